/*
 * Stands in for the school platform's collections (favourites) of a user (not the real server):
 * /user/addConllection.html, /user/canelConllection.html and /user/deleteConllection.html (both remove),
 * /user/getConllections.html. Its seed items are in stubs/server/seed-profiles.json (loaded by Profiles).
 * A collection: id, userId, noticeId, noticeType, type (0 article, 1 homework, 3/4 lessons, 6 micro lesson),
 * title, createTime, and for homework the homeworkId, studentId and studentName its screens open.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Collections {
    private Collections() {
    }

    static void register(SchoolServer server) throws Exception {
        server.route("/user/addConllection.html", request -> {
            JSONObject user = request.user();
            int noticeId = Integer.parseInt(request.param("noticeId")), type = Integer.parseInt(request.param("type"));
            JSONArray list = server.list("collections");
            if (find(list, user.getInt("id"), noticeId, String.valueOf(type)) >= 0) return SchoolServer.envelope("200", "已收藏");
            int homeworkId = 0, studentId = 0;
            if (type == 1 && user.getInt("userType") == 1) {
                // A teacher collects one student's answer: noticeId is the homeworkDone id.
                JSONArray done = server.list("homeworkDone");
                for (int i = 0; i < done.length(); i++) {
                    JSONObject d = done.getJSONObject(i);
                    if (d.getInt("id") == noticeId) {
                        homeworkId = d.getInt("homeworkId");
                        studentId = d.getInt("studentId");
                    }
                }
            } else if (type == 1) {
                homeworkId = noticeId;
                studentId = user.optInt("studentId");
            }
            String studentName = studentId == 0 ? "" : Teachers.find(server.list("students"), studentId).getString("name");
            list.put(new JSONObject().put("id", server.nextId(list)).put("userId", user.getInt("id"))
                    .put("noticeId", noticeId).put("noticeType", request.intParam("noticeType", 0)).put("type", type)
                    .put("title", request.params.getOrDefault("title", "")).put("createTime", SchoolServer.now())
                    .put("homeworkId", homeworkId).put("studentId", studentId).put("studentName", studentName));
            return SchoolServer.envelope("200", "收藏成功");
        });
        SchoolServer.Handler remove = request -> {
            JSONObject user = request.user();
            JSONArray list = server.list("collections");
            int at = find(list, user.getInt("id"), Integer.parseInt(request.param("noticeId")), request.params.get("type"));
            if (at < 0) throw new SchoolServer.Fail("没有这条收藏");
            list.remove(at);
            return SchoolServer.envelope("200", "取消收藏成功");
        };
        server.route("/user/canelConllection.html", remove);
        server.route("/user/deleteConllection.html", remove);
        server.route("/user/getConllections.html", request -> {
            int userId = request.user().getInt("id");
            JSONArray list = server.list("collections"), out = new JSONArray();
            for (int i = list.length() - 1; i >= 0; i--) {
                JSONObject c = list.getJSONObject(i);
                if (c.getInt("userId") == userId) out.put(c);
            }
            return out;
        });
    }

    /** The index of the user's collection of this notice (of this type, when one is given), or -1. */
    static int find(JSONArray list, int userId, int noticeId, String type) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            if (c.getInt("userId") == userId && c.getInt("noticeId") == noticeId
                    && (type == null || type.isEmpty() || c.getInt("type") == Integer.parseInt(type))) return i;
        }
        return -1;
    }
}

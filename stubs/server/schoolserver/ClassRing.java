/*
 * Stands in for the school platform's class ring (not the real server): the posts of the user's class
 * (/getClassRingInfo.html) or of a named class (/getClassRingInfoForTeacher.html), newest first, in pages;
 * a parent's new post of text, pictures or a link (/writeClassRing.html); a teacher's post or shared homework
 * (/writeClassRingForTeacher.html); the user's mark of the ring as read (/getIsReadedClassRingForStu.html).
 * Other endpoints add posts with post(...), as sharing a note does.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClassRing {
    private ClassRing() {
    }

    static void register(SchoolServer server) {
        server.route("/getClassRingInfo.html", request -> list(server, request, request.user().getInt("classId")));
        server.route("/getClassRingInfoForTeacher.html", request -> {
            request.user();
            return list(server, request, request.intParam("classId", 0));
        });
        server.route("/writeClassRing.html", request -> {
            JSONObject user = request.user();
            write(server, request, user, user.getInt("classId"));
            return SchoolServer.envelope("200", "发布成功");
        });
        server.route("/writeClassRingForTeacher.html", request -> {
            JSONObject user = request.user();
            int classId = request.intParam("classId", 0), studentId = request.intParam("studentId", 0);
            if (classId == 0 && studentId != 0) classId = Teachers.find(server.list("students"), studentId).getInt("classId");
            JSONObject m = write(server, request, user, classId == 0 ? user.getInt("classId") : classId);
            m.put("homeworkId", request.intParam("homeworkId", 0)).put("studentId", studentId)
                    .put("studentName", request.params.getOrDefault("studentName", ""))
                    .put("courseName", request.params.getOrDefault("courseName", ""))
                    .put("workType", request.intParam("workType", 0));
            return SchoolServer.envelope("200", m.getInt("homeworkId") == 0 ? "发布成功" : "分享成功");
        });
        server.route("/getIsReadedClassRingForStu.html", request -> {
            JSONObject user = request.user();
            JSONArray moments = server.list("moments");
            int seen = user.optInt("ringReadId");
            for (int i = 0; i < moments.length(); i++) {
                JSONObject m = moments.getJSONObject(i);
                if (m.getInt("classId") == user.getInt("classId")) seen = Math.max(seen, m.getInt("id"));
            }
            user.put("ringReadId", seen);
            return SchoolServer.envelope("200", "已读");
        });
    }

    /** Adds a post by this user to the user's class. */
    static JSONObject post(SchoolServer server, JSONObject user, String content, JSONArray imgKeys) throws Exception {
        JSONArray moments = server.list("moments");
        JSONObject m = new JSONObject().put("id", server.nextId(moments)).put("userId", user.getInt("id"))
                .put("classId", user.getInt("classId")).put("content", content).put("imgKeys", imgKeys)
                .put("videoUrl", "").put("homeworkId", 0).put("createTime", SchoolServer.now())
                .put("likes", new JSONArray()).put("comments", new JSONArray());
        moments.put(m);
        return m;
    }

    /** A post of the form's content, imgKey (urls joined by commas, "0" for none), videoUrl and isClassRing. */
    private static JSONObject write(SchoolServer server, SchoolServer.Request request, JSONObject user, int classId)
            throws Exception {
        String content = request.params.getOrDefault("content", ""), video = request.params.getOrDefault("videoUrl", "");
        JSONArray imgs = new JSONArray();
        for (String url : request.params.getOrDefault("imgKey", "").split(",")) {
            if (!url.trim().isEmpty() && !url.equals("0") && !url.equals("null")) imgs.put(url.trim());
        }
        if (content.trim().isEmpty() && imgs.length() == 0 && video.isEmpty() && request.intParam("homeworkId", 0) == 0) {
            throw new SchoolServer.Fail("内容不能为空");
        }
        return post(server, user, content, imgs).put("classId", classId).put("videoUrl", video)
                .put("isClassRing", request.intParam("isClassRing", 1));
    }

    private static JSONArray list(SchoolServer server, SchoolServer.Request request, int classId) throws Exception {
        int viewer = request.user().getInt("id");
        JSONArray moments = server.list("moments"), out = new JSONArray();
        int size = request.intParam("pageSize", 10), skip = (request.intParam("pageNumber", 1) - 1) * size;
        for (int i = moments.length() - 1; i >= 0 && out.length() < size; i--) {
            JSONObject m = moments.getJSONObject(i);
            if (m.getInt("classId") != classId || skip-- > 0) continue;
            out.put(view(server, m, viewer));
        }
        return out;
    }

    /** A post as the app reads it (Moment.fromJson), seen by the viewer; its comment count takes in the replies. */
    static JSONObject view(SchoolServer server, JSONObject m, int viewer) throws Exception {
        JSONObject author = server.findUser(m.getInt("userId"));
        JSONArray likes = m.getJSONArray("likes"), names = new JSONArray(), comments = m.getJSONArray("comments");
        boolean clicked = false;
        for (int j = 0; j < likes.length(); j++) {
            names.put(server.findUser(likes.getInt(j)).getString("name"));
            clicked |= likes.getInt(j) == viewer;
        }
        int commentNum = comments.length();
        for (int j = 0; j < comments.length(); j++) commentNum += comments.getJSONObject(j).getJSONArray("evaluateItems").length();
        return new JSONObject().put("momentId", m.getInt("id")).put("userId", m.getInt("userId"))
                .put("content", m.getString("content")).put("duty", author.getString("name"))
                .put("createTime", m.getString("createTime")).put("headImageUrl", author.optString("headImg"))
                .put("videoUrl", m.getString("videoUrl")).put("homeworkId", m.getInt("homeworkId"))
                .put("studentId", m.optInt("studentId")).put("studentName", m.optString("studentName"))
                .put("courseName", m.optString("courseName")).put("workType", m.optInt("workType"))
                .put("clickNum", likes.length()).put("commentNum", commentNum)
                .put("isClick", clicked ? 1 : 0).put("imgKeys", m.getJSONArray("imgKeys"))
                .put("likePersons", names).put("comments", comments);
    }
}

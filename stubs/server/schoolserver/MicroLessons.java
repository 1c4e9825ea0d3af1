/*
 * Stands in for the school platform's micro-lesson and note endpoints (not the real server): the courses
 * a lesson is filed under, saving a recorded lesson or a board note (/addMyMicroClass.html, isNoteSaved
 * "1" = note), the user's lessons and notes in pages, deleting a note and sharing it to the class ring.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MicroLessons {
    private MicroLessons() {
    }

    static void register(SchoolServer server) {
        server.route("/getCourseForMyMicroClass.html", request -> {
            JSONObject user = request.user();
            JSONArray courses = server.list("courses"), out = new JSONArray();
            for (int i = 0; i < courses.length(); i++) {
                JSONObject c = courses.getJSONObject(i);
                if (c.optInt("schoolId") == user.optInt("schoolId")) {
                    out.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                            .put("updateTime", c.getString("updateTime")));
                }
            }
            return out;
        });
        server.route("/addMyMicroClass.html", request -> {
            JSONObject user = request.user();
            JSONArray all = server.list("microClasses");
            boolean note = "1".equals(request.params.get("isNoteSaved"));
            JSONObject m = new JSONObject().put("id", server.nextId(all)).put("userId", user.getInt("id"))
                    .put("isNoteSaved", note ? 1 : 0).put("title", request.param("title"))
                    .put("desc", request.params.getOrDefault("desc", "")).put("classType", request.params.getOrDefault("classType", ""))
                    .put("content", request.params.getOrDefault("content", "")).put("imgKey", request.params.getOrDefault("imgKey", ""))
                    .put("noteImg", request.params.getOrDefault("noteImg", "")).put("noteType", request.intParam("noteType", 1))
                    .put("duration", request.params.getOrDefault("duration", "")).put("createTime", SchoolServer.now())
                    .put("isShare", 0).put("classIds", "").put("type", 0).put("playCount", 0).put("commentCount", 0);
            all.put(m);
            return SchoolServer.envelope("200", note ? "笔记保存成功" : "微课保存成功");
        });
        server.route("/getMyMicroClass.html", request -> {
            JSONObject user = request.user();
            JSONArray out = new JSONArray();
            for (JSONObject m : page(server, user.getInt("id"), 0, request)) {
                out.put(new JSONObject().put("id", m.getInt("id")).put("myMicroClassId", m.getInt("id"))
                        .put("title", m.getString("title")).put("address", m.getString("content"))
                        .put("createTime", m.getString("createTime")).put("imgKey", m.getString("imgKey"))
                        .put("duration", m.getString("duration")).put("commentCount", m.getInt("commentCount"))
                        .put("playCount", m.getInt("playCount")).put("classIds", m.getString("classIds"))
                        .put("classId", m.getString("classIds")).put("description", m.getString("desc"))
                        .put("noteType", m.getInt("noteType")).put("type", m.getInt("type"))
                        .put("isShare", m.getInt("isShare")).put("userName", user.getString("name")));
            }
            return out;
        });
        server.route("/getNotes.html", request -> {
            JSONObject user = request.user();
            JSONArray out = new JSONArray();
            for (JSONObject m : page(server, user.getInt("id"), 1, request)) {
                out.put(new JSONObject().put("id", m.getInt("id")).put("title", m.getString("title"))
                        .put("imgKey", m.getString("imgKey")).put("noteTime", m.getString("createTime"))
                        .put("isShare", m.getInt("isShare")).put("noteImg", m.getString("noteImg"))
                        .put("desc", m.getString("desc")).put("classType", m.getString("classType"))
                        .put("noteType", m.getInt("noteType")));
            }
            return out;
        });
        server.route("/deleteNotes.html", request -> {
            JSONObject user = request.user();
            JSONArray all = server.list("microClasses");
            for (int i = 0; i < all.length(); i++) {
                if (own(all.getJSONObject(i), user, request.intParam("myMicroClassId", 0))) {
                    all.remove(i);
                    return SchoolServer.envelope("200", "删除成功");
                }
            }
            throw new SchoolServer.Fail("笔记不存在");
        });
        server.route("/shareNoteToClassRing.html", request -> {
            JSONObject user = request.user();
            JSONArray all = server.list("microClasses");
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                if (own(m, user, request.intParam("noteId", 0)) && m.getInt("isNoteSaved") == 1) {
                    if (m.getInt("isShare") == 1) throw new SchoolServer.Fail("已分享到班级圈");
                    m.put("isShare", 1);
                    JSONArray imgs = new JSONArray();
                    for (String url : m.getString("noteImg").split(",")) if (!url.isEmpty()) imgs.put(url);
                    ClassRing.post(server, user, m.getString("title"), imgs);
                    return SchoolServer.envelope("200", "分享成功");
                }
            }
            throw new SchoolServer.Fail("笔记不存在");
        });
    }

    private static boolean own(JSONObject m, JSONObject user, int id) throws Exception {
        return m.getInt("id") == id && m.getInt("userId") == user.getInt("id");
    }

    /** The user's lessons (note 0) or notes (note 1), newest first, page pageNumber of pageSize. */
    private static java.util.List<JSONObject> page(SchoolServer server, int userId, int note, SchoolServer.Request request)
            throws Exception {
        JSONArray all = server.list("microClasses");
        java.util.List<JSONObject> mine = new java.util.ArrayList<>();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject m = all.getJSONObject(i);
            if (m.getInt("userId") == userId && m.getInt("isNoteSaved") == note) mine.add(m);
        }
        int size = request.intParam("pageSize", 10), from = (request.intParam("pageNumber", 1) - 1) * size;
        return from < 0 || from >= mine.size() ? new java.util.ArrayList<>() : mine.subList(from, Math.min(mine.size(), from + size));
    }
}

/*
 * Stands in for the school platform's class-ring list (not the real server): the posts of the user's class
 * (/getClassRingInfo.html) or of a named class (/getClassRingInfoForTeacher.html), newest first, in pages.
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

    /** A post as the app reads it (Moment.fromJson), seen by the viewer. */
    static JSONObject view(SchoolServer server, JSONObject m, int viewer) throws Exception {
        JSONObject author = server.findUser(m.getInt("userId"));
        JSONArray likes = m.getJSONArray("likes"), names = new JSONArray();
        boolean clicked = false;
        for (int j = 0; j < likes.length(); j++) {
            names.put(server.findUser(likes.getInt(j)).getString("name"));
            clicked |= likes.getInt(j) == viewer;
        }
        return new JSONObject().put("momentId", m.getInt("id")).put("userId", m.getInt("userId"))
                .put("content", m.getString("content")).put("duty", author.getString("name"))
                .put("createTime", m.getString("createTime")).put("headImageUrl", author.optString("headImg"))
                .put("videoUrl", m.getString("videoUrl")).put("homeworkId", m.getInt("homeworkId"))
                .put("studentId", 0).put("studentName", "").put("courseName", "").put("workType", 0)
                .put("clickNum", likes.length()).put("commentNum", m.getJSONArray("comments").length())
                .put("isClick", clicked ? 1 : 0).put("imgKeys", m.getJSONArray("imgKeys"))
                .put("likePersons", names).put("comments", m.getJSONArray("comments"));
    }
}

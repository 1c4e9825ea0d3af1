/*
 * Stands in for the school platform's class-ring post endpoints (not the real server), over the same
 * "moments" ClassRing lists: one post in full (/getClassRingDetail.html), like and take back the like
 * (/clickClassRing.html, /cannelClickClassRing.html), delete one's own post (/delClassRing.html) and
 * comment (/addNewComments.html, answering info.commentId).
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClassRingPosts {
    private ClassRingPosts() {
    }

    static void register(SchoolServer server) {
        server.route("/getClassRingDetail.html",
                request -> ClassRing.view(server, moment(server, request), request.user().getInt("id")));
        server.route("/clickClassRing.html", request -> {
            JSONObject m = moment(server, request);
            int viewer = request.user().getInt("id");
            if (liked(m.getJSONArray("likes"), viewer) >= 0) throw new SchoolServer.Fail("已经点过赞了");
            m.getJSONArray("likes").put(viewer);
            return new JSONObject().put("clickNum", m.getJSONArray("likes").length());
        });
        server.route("/cannelClickClassRing.html", request -> {
            JSONObject m = moment(server, request);
            int at = liked(m.getJSONArray("likes"), request.user().getInt("id"));
            if (at < 0) throw new SchoolServer.Fail("还没有点赞");
            m.getJSONArray("likes").remove(at);
            return new JSONObject().put("clickNum", m.getJSONArray("likes").length());
        });
        server.route("/delClassRing.html", request -> {
            JSONObject m = moment(server, request);
            if (m.getInt("userId") != request.user().getInt("id")) throw new SchoolServer.Fail("只能删除自己的动态");
            JSONArray moments = server.list("moments");
            for (int i = 0; i < moments.length(); i++) if (moments.getJSONObject(i) == m) moments.remove(i--);
            return SchoolServer.envelope("200", "删除成功");
        });
        server.route("/addNewComments.html", request -> {
            JSONObject m = moment(server, request), user = request.user();
            String text = request.param("comments");
            if (text.trim().isEmpty()) throw new SchoolServer.Fail("评论内容不能为空");
            JSONArray comments = m.getJSONArray("comments");
            int id = server.nextId(comments);
            comments.put(new JSONObject().put("id", id).put("userId", user.getInt("id")).put("person", user.getString("name"))
                    .put("duty", user.getString("name")).put("body", text).put("time", SchoolServer.now())
                    .put("image", user.optString("headImg")).put("evaluateItems", new JSONArray()));
            return new JSONObject().put("commentId", id);
        });
    }

    private static JSONObject moment(SchoolServer server, SchoolServer.Request request) throws Exception {
        request.user();
        int id = request.intParam("momentId", 0);
        JSONArray moments = server.list("moments");
        for (int i = 0; i < moments.length(); i++) if (moments.getJSONObject(i).getInt("id") == id) return moments.getJSONObject(i);
        throw new SchoolServer.Fail("该动态已删除");
    }

    private static int liked(JSONArray likes, int userId) throws Exception {
        for (int i = 0; i < likes.length(); i++) if (likes.getInt(i) == userId) return i;
        return -1;
    }
}

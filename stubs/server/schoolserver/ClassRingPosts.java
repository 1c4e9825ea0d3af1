/*
 * Stands in for the school platform's class-ring post endpoints (not the real server), over the same
 * "moments" ClassRing lists: one post in full (/getClassRingDetail.html), like and take back the like
 * (/clickClassRing.html, /cannelClickClassRing.html), delete one's own post (/delClassRing.html),
 * comment (/addNewComments.html, answering info.commentId), reply to a comment (/addNewReply.html, answering
 * info.replyId) and delete one's own reply or comment (/delReply.html, /delComments.html). Comment and reply
 * ids are unique over all posts, as a reply names only its comment.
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
            int id = nextId(server, false);
            comments.put(new JSONObject().put("id", id).put("userId", user.getInt("id")).put("person", user.getString("name"))
                    .put("duty", user.getString("name")).put("body", text).put("time", SchoolServer.now())
                    .put("image", user.optString("headImg")).put("evaluateItems", new JSONArray()));
            return new JSONObject().put("commentId", id);
        });
        server.route("/addNewReply.html", request -> {
            JSONObject user = request.user(), comment = null;
            int commentId = request.intParam("commentId", 0);
            JSONArray moments = server.list("moments");
            for (int i = 0; i < moments.length(); i++) {
                JSONArray comments = moments.getJSONObject(i).getJSONArray("comments");
                for (int j = 0; j < comments.length(); j++) {
                    if (comments.getJSONObject(j).getInt("id") == commentId) comment = comments.getJSONObject(j);
                }
            }
            if (comment == null) throw new SchoolServer.Fail("该评论已删除");
            String text = request.param("replys");
            if (text.trim().isEmpty()) throw new SchoolServer.Fail("回复内容不能为空");
            JSONObject to = server.findUser(request.intParam("byReplyerId", 0));
            int id = nextId(server, true);
            comment.getJSONArray("evaluateItems").put(new JSONObject().put("id", id).put("replyerId", user.getInt("id"))
                    .put("replyer", user.getString("name")).put("byReplyerId", to.getInt("id"))
                    .put("byReplyer", to.getString("name")).put("body", text).put("time", SchoolServer.now()));
            return new JSONObject().put("replyId", id);
        });
        server.route("/delReply.html", request -> {
            JSONArray comments = moment(server, request).getJSONArray("comments");
            int id = request.intParam("replyId", 0);
            for (int i = 0; i < comments.length(); i++) {
                JSONArray replies = comments.getJSONObject(i).getJSONArray("evaluateItems");
                for (int j = 0; j < replies.length(); j++) {
                    if (replies.getJSONObject(j).getInt("id") != id) continue;
                    if (replies.getJSONObject(j).getInt("replyerId") != request.user().getInt("id")) {
                        throw new SchoolServer.Fail("只能删除自己的回复");
                    }
                    replies.remove(j);
                    return SchoolServer.envelope("200", "删除成功");
                }
            }
            throw new SchoolServer.Fail("该回复已删除");
        });
        server.route("/delComments.html", request -> {
            JSONArray comments = moment(server, request).getJSONArray("comments");
            int id = request.intParam("commentId", 0);
            for (int i = 0; i < comments.length(); i++) {
                if (comments.getJSONObject(i).getInt("id") != id) continue;
                if (comments.getJSONObject(i).getInt("userId") != request.user().getInt("id")) {
                    throw new SchoolServer.Fail("只能删除自己的评论");
                }
                comments.remove(i);
                return SchoolServer.envelope("200", "删除成功");
            }
            throw new SchoolServer.Fail("该评论已删除");
        });
    }

    /** One more than the largest comment id (or reply id) of all posts. */
    private static int nextId(SchoolServer server, boolean reply) throws Exception {
        int max = 0;
        JSONArray moments = server.list("moments");
        for (int i = 0; i < moments.length(); i++) {
            JSONArray comments = moments.getJSONObject(i).getJSONArray("comments");
            for (int j = 0; j < comments.length(); j++) {
                JSONObject c = comments.getJSONObject(j);
                max = Math.max(max, reply ? server.nextId(c.getJSONArray("evaluateItems")) - 1 : c.getInt("id"));
            }
        }
        return max + 1;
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

/*
 * Stands in for the school platform's discovery (not the real server): the home (/find/index.html: banner,
 * dynamics, specials), articles (/find/findDetail.html, /find/readFindDetail.html, /find/search.html),
 * specials (/find/findSpecial.html), micro classes and sync classes by grade and course
 * (/find/getGradeCourse.html, /find/getGradeCourseForTea.html, /find/getMicroClasses.html,
 * /find/getMicroClassDetail.html, /find/microSearch.html, /find/getSyncClasses.html,
 * /find/getSyncClassDetail.html, /find/syncSearch.html), likes (/find/findClickLike.html,
 * /find/findCancleClickLike.html), comments (/find/findAddComment.html) and replies to any comment
 * (/addReply.html). Items live in "findArticles", "findSpecials", "findMicroClasses" and "findSyncClasses"
 * (ids unique across the four), comments in the shared "comments"; article and sync pages are served as
 * files. Loads stubs/server/seed-discovery.json.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class Discovery {
    /** The lists of discovery items and the comment target each kind is filed under. */
    private static final String[][] KINDS = {{"findArticles", "find"}, {"findMicroClasses", "micro"}, {"findSyncClasses", "sync"}};

    private Discovery() {
    }

    static void register(SchoolServer server) throws Exception {
        server.seed("stubs/server/seed-discovery.json");
        JSONObject pages = server.data.optJSONObject("findPages");
        if (pages != null) {
            for (java.util.Iterator<String> keys = pages.keys(); keys.hasNext(); ) {
                String key = keys.next();
                server.files.files.put(key, pages.getString(key).getBytes(StandardCharsets.UTF_8));
            }
        }
        server.route("/addReply.html", request -> reply(server, request));
        server.route("/find/index.html", request -> {
            request.user();
            JSONArray articles = server.list("findArticles"), dynamics = new JSONArray(), pictures = new JSONArray();
            for (int i = articles.length() - 1; i >= 0; i--) {
                JSONObject a = articles.getJSONObject(i);
                if (a.optInt("specialId") != 0) continue;
                if (dynamics.length() < request.intParam("pageSize", 6)) dynamics.put(article(server, a));
                pictures.put(new JSONObject().put("id", a.getInt("id")).put("dynamicId", a.getInt("id"))
                        .put("imgKey", a.getString("imgKey")).put("createTime", a.getString("createTime")));
            }
            JSONArray specials = server.list("findSpecials"), returned = new JSONArray();
            for (int i = 0; i < specials.length(); i++) {
                JSONObject s = specials.getJSONObject(i);
                returned.put(new JSONObject().put("id", s.getInt("id")).put("title", s.getString("title"))
                        .put("summary", s.getString("summary")).put("imgKey", s.getString("imgKey")));
            }
            return new JSONObject().put("imagePojos", pictures).put("dynamicAndSpecialPojo",
                    new JSONObject().put("dynamicPojos", dynamics).put("returnSpecialPojos", returned));
        });
        server.route("/find/findDetail.html", request -> {
            JSONObject user = request.user();
            JSONObject a = Teachers.find(server.list("findArticles"), request.intParam("id", 0));
            return new JSONObject().put("id", a.getInt("id")).put("title", a.getString("title"))
                    .put("createTime", a.getString("createTime")).put("detailUrl", a.getString("detailUrl"))
                    .put("isClick", liked(a, user) ? 1 : 0).put("isConllect", collected(server, user, a.getInt("id"), 0))
                    .put("commentsPojos", comments(server, "find:" + a.getInt("id")));
        });
        server.route("/find/readFindDetail.html", request -> {
            request.user();
            JSONObject a = Teachers.find(server.list("findArticles"), request.intParam("id", 0));
            a.put("readCount", a.optInt("readCount") + 1);
            return SchoolServer.envelope("200", "阅读成功");
        });
        server.route("/find/search.html", request -> {
            request.user();
            JSONArray articles = server.list("findArticles"), out = new JSONArray();
            for (int i = articles.length() - 1; i >= 0; i--) {
                if (matches(articles.getJSONObject(i), "title", request)) out.put(article(server, articles.getJSONObject(i)));
            }
            return out;
        });
        server.route("/find/findSpecial.html", request -> {
            request.user();
            int special = Teachers.find(server.list("findSpecials"), request.intParam("specialId", 0)).getInt("id");
            JSONArray articles = server.list("findArticles"), out = new JSONArray();
            int size = request.intParam("pageSize", 10), skip = (request.intParam("pageNo", 1) - 1) * size;
            for (int i = articles.length() - 1; i >= 0 && out.length() < size; i--) {
                if (articles.getJSONObject(i).optInt("specialId") != special || skip-- > 0) continue;
                out.put(article(server, articles.getJSONObject(i)));
            }
            return out;
        });
        server.route("/find/findAddComment.html", request -> {
            JSONObject user = request.user();
            String content = request.param("comments");
            if (content.trim().isEmpty()) throw new SchoolServer.Fail("评论内容不能为空");
            addComment(server, user, target(server, request.intParam("dynamicId", 0)), content);
            return SchoolServer.envelope("200", "评论成功");
        });
        server.route("/find/findClickLike.html", request -> like(server, request, true));
        server.route("/find/findCancleClickLike.html", request -> like(server, request, false));
        server.route("/find/getGradeCourse.html", request -> {
            JSONObject user = request.user();
            JSONArray courses = courses(server, user);
            if (courses.length() == 0) return new JSONObject();
            JSONObject cls = Teachers.find(server.list("classes"), user.getInt("classId"));
            return new JSONObject().put("classId", cls.getInt("id")).put("className", cls.getString("name"))
                    .put("coursePojos", courses);
        });
        server.route("/find/getGradeCourseForTea.html", request -> {
            JSONObject user = request.user();
            JSONArray out = new JSONArray();
            for (int classId : Teachers.classesOf(user)) {
                out.put(new JSONObject().put("classId", classId)
                        .put("className", Teachers.find(server.list("classes"), classId).getString("name"))
                        .put("coursePojos", courses(server, user)));
            }
            return out;
        });
        server.route("/find/getMicroClasses.html", request -> {
            request.user();
            JSONArray out = new JSONArray();
            for (JSONObject m : byCourse(server, "findMicroClasses", request)) out.put(microClass(server, m));
            return out;
        });
        server.route("/find/microSearch.html", request -> {
            request.user();
            JSONArray all = server.list("findMicroClasses"), out = new JSONArray();
            for (int i = all.length() - 1; i >= 0; i--) {
                if (matches(all.getJSONObject(i), "title", request)) out.put(microClass(server, all.getJSONObject(i)));
            }
            return out;
        });
        server.route("/find/getMicroClassDetail.html", request -> {
            JSONObject user = request.user();
            JSONObject m = Teachers.find(server.list("findMicroClasses"), request.intParam("id", 0));
            return microClass(server, m).put("isConllect", collected(server, user, m.getInt("id"), 3))
                    .put("isClick", liked(m, user) ? 1 : 0).put("likePerson", likeNames(server, m))
                    .put("commentsPojos", comments(server, "micro:" + m.getInt("id")));
        });
        server.route("/find/getSyncClasses.html", request -> {
            JSONObject user = request.user();
            JSONArray out = new JSONArray();
            for (JSONObject s : byCourse(server, "findSyncClasses", request)) out.put(syncClass(server, s, user));
            return out;
        });
        server.route("/find/syncSearch.html", request -> {
            JSONObject user = request.user();
            JSONArray all = server.list("findSyncClasses"), out = new JSONArray();
            for (int i = all.length() - 1; i >= 0; i--) {
                if (matches(all.getJSONObject(i), "name", request)) out.put(syncClass(server, all.getJSONObject(i), user));
            }
            return out;
        });
        server.route("/find/getSyncClassDetail.html", request -> {
            JSONObject user = request.user();
            JSONObject s = Teachers.find(server.list("findSyncClasses"), request.intParam("id", 0));
            return syncClass(server, s, user).put("likePerson", likeNames(server, s));
        });
    }

    /** An article as the lists read it (Article.fromJson). */
    private static JSONObject article(SchoolServer server, JSONObject a) throws Exception {
        return new JSONObject().put("id", a.getInt("id")).put("title", a.getString("title"))
                .put("imgKey", a.getString("imgKey")).put("readCount", a.optInt("readCount"))
                .put("commentCount", comments(server, "find:" + a.getInt("id")).length())
                .put("createTime", a.getString("createTime"));
    }

    /** A micro class as the lists read it (SmallClass.ToProject); address is relative to the file host. */
    private static JSONObject microClass(SchoolServer server, JSONObject m) throws Exception {
        return new JSONObject().put("id", m.getInt("id")).put("title", m.getString("title"))
                .put("createTime", m.getString("createTime")).put("imgKey", m.getString("imgKey"))
                .put("address", m.getString("address")).put("duration", m.getString("duration"))
                .put("description", m.getString("description")).put("userName", m.getString("userName"))
                .put("commentCount", comments(server, "micro:" + m.getInt("id")).length())
                .put("playCount", m.optInt("playCount")).put("clickCount", likes(m).length());
    }

    private static JSONObject syncClass(SchoolServer server, JSONObject s, JSONObject user) throws Exception {
        return new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name"))
                .put("imgKey", s.getString("imgKey")).put("detailUrl", s.getString("detailUrl"))
                .put("createTime", s.getString("createTime")).put("isClick", liked(s, user) ? 1 : 0)
                .put("isConllect", collected(server, user, s.getInt("id"), 4))
                .put("commentsPojos", comments(server, "sync:" + s.getInt("id")));
    }

    /** Items of the list filed under the asked course and grade (the class the app sends as gradeId). */
    private static java.util.List<JSONObject> byCourse(SchoolServer server, String list, SchoolServer.Request request)
            throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONArray all = server.list(list);
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject m = all.getJSONObject(i);
            JSONArray grades = m.getJSONArray("gradeIds");
            boolean inGrade = false;
            for (int j = 0; j < grades.length(); j++) inGrade |= grades.getInt(j) == request.intParam("gradeId", 0);
            if (inGrade && m.getInt("courseId") == request.intParam("courseId", 0)) out.add(m);
        }
        return out;
    }

    /** The courses of the user's school. */
    private static JSONArray courses(SchoolServer server, JSONObject user) throws Exception {
        JSONArray courses = server.list("courses"), out = new JSONArray();
        for (int i = 0; i < courses.length(); i++) {
            JSONObject c = courses.getJSONObject(i);
            if (c.optInt("schoolId") == user.optInt("schoolId")) {
                out.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")));
            }
        }
        return out;
    }

    private static boolean matches(JSONObject item, String key, SchoolServer.Request request) throws Exception {
        return item.getString(key).contains(request.param("searchContent"));
    }

    /** The comment target of the discovery item with this id (an article, micro class or sync class). */
    private static String target(SchoolServer server, int id) throws Exception {
        for (String[] kind : KINDS) {
            JSONArray list = server.list(kind[0]);
            for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getInt("id") == id) return kind[1] + ":" + id;
        }
        throw new SchoolServer.Fail("不存在");
    }

    private static Object like(SchoolServer server, SchoolServer.Request request, boolean add) throws Exception {
        JSONObject user = request.user();
        String[] target = target(server, request.intParam("dynamicId", 0)).split(":");
        String list = target[0].equals("find") ? KINDS[0][0] : target[0].equals("micro") ? KINDS[1][0] : KINDS[2][0];
        return toggleLike(Teachers.find(server.list(list), Integer.parseInt(target[1])), user, add);
    }

    /** Adds or removes the user's like of an item (its "likes", user ids); a repeat fails. */
    static String toggleLike(JSONObject item, JSONObject user, boolean add) throws Exception {
        JSONArray likes = likes(item);
        for (int i = 0; i < likes.length(); i++) {
            if (likes.getInt(i) != user.getInt("id")) continue;
            if (add) throw new SchoolServer.Fail("已点赞");
            likes.remove(i);
            return SchoolServer.envelope("200", "取消点赞成功");
        }
        if (!add) throw new SchoolServer.Fail("未点赞");
        likes.put(user.getInt("id"));
        return SchoolServer.envelope("200", "点赞成功");
    }

    static JSONArray likes(JSONObject item) throws Exception {
        if (!item.has("likes")) item.put("likes", new JSONArray());
        return item.getJSONArray("likes");
    }

    static boolean liked(JSONObject item, JSONObject user) throws Exception {
        JSONArray likes = likes(item);
        for (int i = 0; i < likes.length(); i++) if (likes.getInt(i) == user.getInt("id")) return true;
        return false;
    }

    private static JSONArray likeNames(SchoolServer server, JSONObject item) throws Exception {
        JSONArray likes = likes(item), names = new JSONArray();
        for (int i = 0; i < likes.length(); i++) names.put(server.findUser(likes.getInt(i)).getString("name"));
        return names;
    }

    /** 1 when the user's collections (type as the app numbers them) hold this item, else 0. */
    static int collected(SchoolServer server, JSONObject user, int id, int type) throws Exception {
        JSONArray all = server.list("collections");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.optInt("userId") == user.getInt("id") && c.optInt("noticeId") == id && c.optInt("type") == type) return 1;
        }
        return 0;
    }

    /** Adds a comment by this user to the target (e.g. "find:3") in the shared "comments". */
    static JSONObject addComment(SchoolServer server, JSONObject user, String target, String content) throws Exception {
        JSONArray all = server.list("comments");
        JSONObject c = new JSONObject().put("id", server.nextId(all)).put("userId", user.getInt("id"))
                .put("target", target).put("content", content).put("createTime", SchoolServer.now())
                .put("replies", new JSONArray());
        all.put(c);
        return c;
    }

    /** The target's comments, oldest first, as Evaluate.ToProject reads them. */
    static JSONArray comments(SchoolServer server, String target) throws Exception {
        JSONArray all = server.list("comments"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (!target.equals(c.getString("target"))) continue;
            JSONObject author = server.findUser(c.getInt("userId"));
            JSONArray replies = c.getJSONArray("replies"), items = new JSONArray();
            for (int j = 0; j < replies.length(); j++) {
                JSONObject r = replies.getJSONObject(j);
                items.put(new JSONObject().put("id", j + 1).put("replyerId", r.getInt("userId"))
                        .put("replyer", server.findUser(r.getInt("userId")).getString("name"))
                        .put("byReplyer", server.findUser(r.getInt("byReplyerId")).getString("name"))
                        .put("body", r.getString("content")));
            }
            out.put(new JSONObject().put("id", c.getInt("id")).put("userId", author.getInt("id"))
                    .put("person", author.getString("name")).put("duty", author.getString("name"))
                    .put("body", c.getString("content")).put("time", c.getString("createTime"))
                    .put("image", author.optString("headImg")).put("evaluateItems", items));
        }
        return out;
    }

    /** Appends the reply (replys, to byReplyerId) to the comment with id commentId. */
    static String reply(SchoolServer server, SchoolServer.Request request) throws Exception {
        JSONObject user = request.user();
        String content = request.param("replys");
        if (content.trim().isEmpty()) throw new SchoolServer.Fail("回复内容不能为空");
        JSONObject comment = Teachers.find(server.list("comments"), request.intParam("commentId", 0));
        server.findUser(request.intParam("byReplyerId", 0));
        if (!comment.has("replies")) comment.put("replies", new JSONArray());
        comment.getJSONArray("replies").put(new JSONObject().put("userId", user.getInt("id"))
                .put("byReplyerId", request.intParam("byReplyerId", 0)).put("content", content)
                .put("createTime", SchoolServer.now()));
        return SchoolServer.envelope("200", "回复成功");
    }
}

/*
 * Stands in for the school platform's micro-lesson and note endpoints (not the real server): the courses
 * a lesson is filed under, saving a recorded lesson or a board note (/addMyMicroClass.html, isNoteSaved
 * "1" = note), the user's lessons and notes in pages, deleting a note and sharing it to the class ring.
 * Lessons: a class's (/getClassMicroClass.html) and the school's (/getMicroClassForSchool.html, type 1) in
 * pages, one lesson (/getMyMicroClassDetail.html) with its plays (/editPlayNum.html), likes
 * (/clickMyMicroClass.html, /cannelClickMyMicroClass.html), comments and replies
 * (/addMyMicroClassComments.html, /addMyMicroClassReply.html, kept in "comments" as "lesson:<id>"), and the
 * owner's changes: delete (/delMyMicroClass.html), save as a lesson plan (/saveNotes.html: a note copy),
 * publish to the school or take back (/editMyMicroClass.html: type 0/1), send to classes
 * (/addClassMicroClass.html: classIds).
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
                        .put("duration", m.getString("duration")).put("commentCount", commentCount(server, m))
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
        server.route("/getClassMicroClass.html", request -> {
            request.user();
            String classId = request.param("classId");
            return lessons(server, request, m -> java.util.Arrays.asList(m.optString("classIds").split(",")).contains(classId));
        });
        server.route("/getMicroClassForSchool.html", request -> {
            int schoolId = request.user().getInt("schoolId");
            return lessons(server, request, m -> m.optInt("type") == 1
                    && server.findUser(m.optInt("userId")).optInt("schoolId") == schoolId);
        });
        server.route("/delMyMicroClass.html", request -> {
            JSONObject m = ownLesson(server, request, "myMicroClassId");
            JSONArray all = server.list("microClasses");
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i) == m) all.remove(i);
            return SchoolServer.envelope("200", "删除成功");
        });
        server.route("/getMyMicroClassDetail.html", request -> {
            JSONObject user = request.user();
            JSONObject m = lesson(server, request.intParam("myMicroClassId", 0));
            JSONObject author = server.findUser(m.getInt("userId"));
            return listed(server, m).put("clickCount", Discovery.likes(m).length())
                    .put("isClickLike", Discovery.liked(m, user) ? 1 : 0)
                    .put("isConllect", Discovery.collected(server, user, m.getInt("id"), 6))
                    .put("headImg", author.optString("headImg")).put("courseName", m.getString("classType"))
                    .put("commentsPojos", Discovery.comments(server, "lesson:" + m.getInt("id")));
        });
        server.route("/editPlayNum.html", request -> {
            request.user();
            JSONObject m = lesson(server, request.intParam("myMicroClassId", 0));
            m.put("playCount", m.getInt("playCount") + 1);
            return SchoolServer.envelope("200", "播放次数已更新");
        });
        server.route("/clickMyMicroClass.html", request ->
                Discovery.toggleLike(lesson(server, request.intParam("myMicroClassId", 0)), request.user(), true));
        server.route("/cannelClickMyMicroClass.html", request ->
                Discovery.toggleLike(lesson(server, request.intParam("myMicroClassId", 0)), request.user(), false));
        server.route("/addMyMicroClassComments.html", request -> {
            JSONObject user = request.user();
            JSONObject m = lesson(server, request.intParam("myMicroClassId", 0));
            String content = request.param("comments");
            if (content.trim().isEmpty()) throw new SchoolServer.Fail("评论内容不能为空");
            Discovery.addComment(server, user, "lesson:" + m.getInt("id"), content);
            return SchoolServer.envelope("200", "评论成功");
        });
        server.route("/addMyMicroClassReply.html", request -> Discovery.reply(server, request));
        server.route("/saveNotes.html", request -> {
            JSONObject m = lesson(server, request.intParam("myMicroClassId", 0));
            JSONObject user = request.user();
            JSONArray all = server.list("microClasses");
            all.put(new JSONObject(m.toString()).put("id", server.nextId(all)).put("userId", user.getInt("id"))
                    .put("isNoteSaved", 1).put("isShare", 0).put("classIds", "").put("type", 0).put("playCount", 0)
                    .put("likes", new JSONArray()).put("createTime", SchoolServer.now())
                    .put("noteImg", m.optString("noteImg").isEmpty() ? m.getString("imgKey") : m.getString("noteImg")));
            return SchoolServer.envelope("200", "保存成功");
        });
        server.route("/editMyMicroClass.html", request -> {
            JSONObject m = ownLesson(server, request, "id");
            m.put("type", m.getInt("type") == 1 ? 0 : 1);
            return SchoolServer.envelope("200", m.getInt("type") == 1 ? "已发布到学校" : "已取消发布");
        });
        server.route("/addClassMicroClass.html", request -> {
            JSONObject m = ownLesson(server, request, "id");
            JSONObject user = request.user();
            String classIds = request.params.getOrDefault("classIds", "");
            for (String id : classIds.split(",")) {
                if (!id.isEmpty() && (user.getInt("userType") == 1 ? !Teachers.classesOf(user).contains(Integer.parseInt(id))
                        : user.getInt("classId") != Integer.parseInt(id))) throw new SchoolServer.Fail("不是您的班级");
            }
            m.put("classIds", classIds);
            return SchoolServer.envelope("200", classIds);
        });
    }

    private interface Filter {
        boolean test(JSONObject lesson) throws Exception;
    }

    /** The lesson as the class and school lists read it. */
    static JSONObject listed(SchoolServer server, JSONObject m) throws Exception {
        return new JSONObject().put("id", m.getInt("id")).put("myMicroClassId", m.getInt("id"))
                .put("title", m.getString("title")).put("address", m.getString("content"))
                .put("createTime", m.getString("createTime")).put("imgKey", m.getString("imgKey"))
                .put("duration", m.getString("duration")).put("commentCount", commentCount(server, m))
                .put("playCount", m.getInt("playCount")).put("classId", m.getString("classIds"))
                .put("type", m.getInt("type")).put("noteType", m.getInt("noteType")).put("description", m.getString("desc"))
                .put("userName", server.findUser(m.getInt("userId")).getString("name"));
    }

    private static int commentCount(SchoolServer server, JSONObject m) throws Exception {
        return Discovery.comments(server, "lesson:" + m.getInt("id")).length();
    }

    /** Lessons (not notes) that pass the filter, newest first, page pageNumber of pageSize. */
    private static JSONArray lessons(SchoolServer server, SchoolServer.Request request,
                                     Filter filter) throws Exception {
        JSONArray all = server.list("microClasses"), out = new JSONArray();
        int size = request.intParam("pageSize", 10), skip = (request.intParam("pageNumber", 1) - 1) * size;
        for (int i = all.length() - 1; i >= 0 && out.length() < size; i--) {
            JSONObject m = all.getJSONObject(i);
            if (m.getInt("isNoteSaved") != 0 || !filter.test(m) || skip-- > 0) continue;
            out.put(listed(server, m));
        }
        return out;
    }

    /** A lesson (not a note) by id, or a failure. */
    private static JSONObject lesson(SchoolServer server, int id) throws Exception {
        JSONObject m = Teachers.find(server.list("microClasses"), id);
        if (m.getInt("isNoteSaved") != 0) throw new SchoolServer.Fail("微课不存在");
        return m;
    }

    /** The user's own lesson, or a failure. */
    private static JSONObject ownLesson(SchoolServer server, SchoolServer.Request request, String key) throws Exception {
        JSONObject m = lesson(server, request.intParam(key, 0));
        if (m.getInt("userId") != request.user().getInt("id")) throw new SchoolServer.Fail("不是您的微课");
        return m;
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

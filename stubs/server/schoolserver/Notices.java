/*
 * Stands in for the school platform's notices (not the real server), kept in the data as:
 * - "notices": system notices (messageType 0: msgType, msgId, title, content, summary, sendTime, imgUrl,
 *   readers) and school notices (messageType 1: userId of the sender, schoolId, title, content, imgKeys,
 *   attachment, publisher, sendTime, receives = user ids, readers = user ids);
 * - "classNotices": id, userId (sender), classIds, content, voice, createTime, readers (user ids);
 * - "schoolNews": id, schoolId, messageType (0 school updates, 1 parent school, 4 teachers' school), title,
 *   summary, content, imgKey, detailUrl, video, createTime, readCount, readers; their comments are
 *   "comments" with target "school:<id>".
 * Serves /getNotice.html (system and school notices), /addSchoolNoticeForTea.html, /getReadedSchoolNotice.html,
 * /getClassNotices.html, /addClassNotice.html, /getReadedClassNotice.html, /getSchoolNotice.html (the school's
 * news by messageType), /addReadCount.html, /addSchoolComments.html and /getSchoolDetail.html. Reading a page
 * of notices, or counting a read of news, marks them read by the reader. Loads stubs/server/seed-notices.json:
 * its "pages" (text) and "noticeFiles" (base64) become files served back at h5BaseUrl + name.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

public final class Notices {
    private Notices() {
    }

    static void register(SchoolServer server) throws Exception {
        server.seed("stubs/server/seed-notices.json");
        JSONObject pages = server.data.getJSONObject("pages");
        for (Iterator<String> names = pages.keys(); names.hasNext(); ) {
            String name = names.next();
            server.files.files.put(name, pages.getString(name).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject files = server.data.getJSONObject("noticeFiles");
        for (Iterator<String> names = files.keys(); names.hasNext(); ) {
            String name = names.next();
            server.files.files.put(name, Base64.getDecoder().decode(files.getString(name)));
        }
        server.route("/getNotice.html", request -> {
            JSONObject user = request.user();
            int me = user.getInt("id");
            String type = request.params.getOrDefault("messageType", "0");
            JSONArray notices = server.list("notices");
            List<JSONObject> mine = new ArrayList<>();
            for (int i = notices.length() - 1; i >= 0; i--) {
                JSONObject n = notices.getJSONObject(i);
                if (!type.equals(String.valueOf(n.getInt("messageType")))) continue;
                if (n.getInt("messageType") == 0 || n.getInt("userId") == me || has(n.getJSONArray("receives"), me)) mine.add(n);
            }
            JSONArray out = new JSONArray();
            for (JSONObject n : page(mine, request)) {
                read(n, me);
                if (n.getInt("messageType") == 0) {
                    out.put(new JSONObject().put("msgId", n.getInt("msgId")).put("msgType", n.getInt("msgType"))
                            .put("title", n.getString("title")).put("content", n.getString("content"))
                            .put("summary", n.getString("summary")).put("sendTime", n.getString("sendTime"))
                            .put("imgUrl", n.getString("imgUrl")));
                    continue;
                }
                out.put(new JSONObject().put("contentId", n.getInt("id")).put("userId", n.getInt("userId"))
                        .put("content", n.getString("content")).put("sendTime", n.getString("sendTime"))
                        .put("messageSummary", n.getString("title")).put("publisher", n.getString("publisher"))
                        .put("attachment", n.getString("attachment")).put("imgKeys", n.getJSONArray("imgKeys")));
            }
            return out;
        });
        server.route("/addSchoolNoticeForTea.html", request -> {
            JSONObject user = request.user();
            String content = request.params.getOrDefault("content", "").trim();
            JSONArray imgKeys = list(request.params.get("imgKey"));
            if (content.isEmpty() && imgKeys.length() == 0) throw new SchoolServer.Fail("公告内容不能为空");
            JSONArray receives = ids(request.params.get("receives"));
            if (receives.length() == 0) throw new SchoolServer.Fail("请选择接收者");
            JSONArray notices = server.list("notices");
            notices.put(new JSONObject().put("id", server.nextId(notices)).put("messageType", 1)
                    .put("userId", user.getInt("id")).put("schoolId", user.getInt("schoolId"))
                    .put("title", request.params.getOrDefault("noticeTitle", "")).put("content", content)
                    .put("imgKeys", imgKeys).put("attachment", "")
                    .put("publisher", request.params.getOrDefault("senderName", user.getString("name")))
                    .put("sendTime", SchoolServer.now()).put("receives", receives).put("readers", new JSONArray()));
            return SchoolServer.envelope("200", "发布成功");
        });
        server.route("/getReadedSchoolNotice.html", request -> {
            request.user();
            JSONObject notice = Teachers.find(server.list("notices"), request.intParam("id", 0));
            return names(server, notice.getJSONArray("receives"), notice.getJSONArray("readers"), request);
        });
        server.route("/getClassNotices.html", request -> {
            JSONObject user = request.user();
            int me = user.getInt("id");
            List<Integer> classes = Teachers.classesOf(user);
            JSONArray notices = server.list("classNotices");
            List<JSONObject> mine = new ArrayList<>();
            for (int i = notices.length() - 1; i >= 0; i--) {
                JSONObject n = notices.getJSONObject(i);
                JSONArray to = n.getJSONArray("classIds");
                boolean mineToo = n.getInt("userId") == me;
                for (int j = 0; j < to.length() && !mineToo; j++) mineToo = classes.contains(to.getInt(j));
                if (mineToo) mine.add(n);
            }
            JSONArray out = new JSONArray();
            for (JSONObject n : page(mine, request)) {
                read(n, me);
                out.put(new JSONObject().put("id", n.getInt("id")).put("title", "班级通知")
                        .put("userName", server.findUser(n.getInt("userId")).getString("name"))
                        .put("createTime", n.getString("createTime")).put("content", n.getString("content"))
                        .put("voice", n.getString("voice")));
            }
            return out;
        });
        server.route("/addClassNotice.html", request -> {
            JSONObject user = request.user();
            JSONArray classIds = ids(request.params.get("classId"));
            if (classIds.length() == 0) throw new SchoolServer.Fail("请先选择班级");
            String text = request.params.getOrDefault("text", "").trim(), voice = request.params.getOrDefault("voiceData", "");
            if (text.isEmpty() && voice.isEmpty()) throw new SchoolServer.Fail("消息内容不能为空！");
            for (int i = 0; i < classIds.length(); i++) Teachers.find(server.list("classes"), classIds.getInt(i));
            JSONArray notices = server.list("classNotices");
            notices.put(new JSONObject().put("id", server.nextId(notices)).put("userId", user.getInt("id"))
                    .put("classIds", classIds).put("content", text).put("voice", voice)
                    .put("createTime", SchoolServer.now()).put("readers", new JSONArray()));
            return SchoolServer.envelope("200", "发送成功");
        });
        server.route("/getReadedClassNotice.html", request -> {
            request.user();
            JSONObject notice = Teachers.find(server.list("classNotices"), request.intParam("noticeId", 0));
            JSONArray users = server.list("users"), parents = new JSONArray();
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.getInt("userType") == 0 && has(notice.getJSONArray("classIds"), u.optInt("classId"))) parents.put(u.getInt("id"));
            }
            return names(server, parents, notice.getJSONArray("readers"), request);
        });
        server.route("/getSchoolNotice.html", request -> {
            JSONObject user = request.user();
            String type = request.params.getOrDefault("messageType", "0");
            List<JSONObject> news = new ArrayList<>();
            for (JSONObject n : schoolNews(server, user.getInt("schoolId"))) {
                if (type.equals(String.valueOf(n.getInt("messageType")))) news.add(n);
            }
            JSONArray out = new JSONArray();
            for (JSONObject n : page(news, request)) out.put(newsView(server, n));
            return out;
        });
        server.route("/addReadCount.html", request -> {
            JSONObject user = request.user();
            JSONObject news = Teachers.find(server.list("schoolNews"), request.intParam("contentId", 0));
            news.put("readCount", news.getInt("readCount") + 1);
            read(news, user.getInt("id"));
            return SchoolServer.envelope("200", "ok");
        });
        server.route("/addSchoolComments.html", request -> {
            JSONObject user = request.user();
            int newsId = request.intParam("momentId", 0);
            Teachers.find(server.list("schoolNews"), newsId);
            String content = request.params.getOrDefault("comments", "").trim();
            if (content.isEmpty()) throw new SchoolServer.Fail("评论内容不能为空");
            JSONArray comments = server.list("comments");
            comments.put(new JSONObject().put("id", server.nextId(comments)).put("userId", user.getInt("id"))
                    .put("target", "school:" + newsId).put("content", content).put("createTime", SchoolServer.now())
                    .put("replies", new JSONArray()));
            return SchoolServer.envelope("200", "评论成功");
        });
        server.route("/getSchoolDetail.html", request -> {
            request.user();
            JSONObject school = Teachers.find(server.list("schools"), request.intParam("schoolId", 0));
            return new JSONObject().put("id", school.getInt("id")).put("name", school.getString("name"));
        });
    }

    /** The school's news, newest first. */
    static List<JSONObject> schoolNews(SchoolServer server, int schoolId) throws Exception {
        JSONArray all = server.list("schoolNews");
        List<JSONObject> news = new ArrayList<>();
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getInt("schoolId") == schoolId) news.add(all.getJSONObject(i));
        }
        news.sort((a, b) -> b.optString("createTime").compareTo(a.optString("createTime")));
        return news;
    }

    /** A news item as the app reads it (SchoolTtend, SchoolNews), with its comments. */
    static JSONObject newsView(SchoolServer server, JSONObject n) throws Exception {
        return new JSONObject().put("id", n.getInt("id")).put("contentId", n.getInt("id"))
                .put("parentSchoolId", n.getInt("id")).put("teatherSchoolId", n.getInt("id"))
                .put("title", n.getString("title")).put("summary", n.getString("summary"))
                .put("content", n.getString("content")).put("createTime", n.getString("createTime"))
                .put("readCount", n.getInt("readCount")).put("imgKey", n.getString("imgKey"))
                .put("detailUrl", n.getString("detailUrl")).put("video", n.getString("video"))
                .put("commentsPojos", Discovery.comments(server, "school:" + n.getInt("id")));
    }

    /** Page pageNo (or pageNumber) of pageSize; all of them when the caller sends no page. */
    static List<JSONObject> page(List<JSONObject> items, SchoolServer.Request request) {
        int size = request.intParam("pageSize", items.size());
        int from = (request.intParam("pageNo", request.intParam("pageNumber", 1)) - 1) * size;
        return from < 0 || from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(items.size(), from + size));
    }

    /** The names of those who read (type 1) or have not read (otherwise) among these users. */
    private static JSONArray names(SchoolServer server, JSONArray users, JSONArray readers, SchoolServer.Request request)
            throws Exception {
        boolean read = request.intParam("type", 0) == 1;
        JSONArray out = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            if (has(readers, users.getInt(i)) == read) out.put(server.findUser(users.getInt(i)).getString("name"));
        }
        return out;
    }

    /** Marks the item read by the user (its "readers"). */
    private static void read(JSONObject item, int userId) throws Exception {
        if (!item.has("readers")) item.put("readers", new JSONArray());
        if (!has(item.getJSONArray("readers"), userId)) item.getJSONArray("readers").put(userId);
    }

    static boolean has(JSONArray ids, int id) throws Exception {
        for (int i = 0; i < ids.length(); i++) if (ids.getInt(i) == id) return true;
        return false;
    }

    /** "5,8,3" as [5, 8, 3]. */
    private static JSONArray ids(String csv) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray names = list(csv);
        for (int i = 0; i < names.length(); i++) out.put(Integer.parseInt(names.getString(i)));
        return out;
    }

    /** "a,b" as ["a", "b"]; none for null or "". */
    private static JSONArray list(String csv) {
        JSONArray out = new JSONArray();
        if (csv == null) return out;
        for (String s : csv.split(",")) if (!s.trim().isEmpty()) out.put(s.trim());
        return out;
    }
}

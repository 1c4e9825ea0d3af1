/*
 * Stands in for the school platform's accounts (not the real server): login (/userLogin.html), the
 * identities of one mobile (/getUsers.html), the user's profile (/user/getUserInfo.html), SMS codes
 * (/userSendSms.html, logged in the "smsCodes" list), password reset and change (/findPwd.html,
 * /user/updateUserPwd.html), the teacher's ID card (/saveTeacherCard.html), the news tab's summary
 * (/getNoticeSum.html), the daily login point (/addIntegralForLogin.html: an "integrals" item of type "login"), and the
 * app's version XML (/version.xml) and APK (/app.apk). Loads stubs/server/seed-accounts.json.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Accounts {
    private static final Random RANDOM = new Random();

    private Accounts() {
    }

    static void register(SchoolServer server) throws Exception {
        server.seed("stubs/server/seed-accounts.json");
        server.route("/userLogin.html", request -> {
            String name = request.param("userName"), password = request.param("password");
            List<JSONObject> named = new ArrayList<>();
            JSONArray users = server.list("users"), out = new JSONArray();
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (name.equals(u.optString("mobile")) || name.equals(u.optString("userName"))) named.add(u);
            }
            if (named.isEmpty()) throw new SchoolServer.Fail("用户不存在");
            for (JSONObject u : named) {
                if (!password.equals(u.getString("password"))) continue;
                // a new login ends the user's other sessions: their calls now fail ("logged in elsewhere")
                String id = String.valueOf(u.getInt("id"));
                server.tokens.values().removeIf(id::equals);
                out.put(identity(server, u, server.issueToken(u.getInt("id"))));
            }
            if (out.length() == 0) throw new SchoolServer.Fail("密码错误");
            return out;
        });
        server.route("/getUsers.html", request -> {
            request.user();
            String mobile = request.param("mobile");
            JSONArray users = server.list("users"), out = new JSONArray();
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (mobile.equals(u.optString("mobile"))) out.put(identity(server, u, tokenOf(server, u.getInt("id"))));
            }
            return out;
        });
        server.route("/user/getUserInfo.html", request -> {
            JSONObject user = request.user(), info = identity(server, user, request.param("token"));
            JSONObject student = student(server, user);
            String studentName = student == null ? "" : student.getString("name");
            return info.put("headerImg", user.optString("headImg")).put("studentName", studentName)
                    .put("gradeClassName", info.getString("className"))
                    .put("relationName", user.getInt("userType") == 1 ? info.getString("name") + "老师"
                            : studentName + "的" + user.optString("relation"));
        });
        server.route("/userSendSms.html", request -> {
            String mobile = request.param("phoneNum"), code = String.format("%06d", RANDOM.nextInt(1000000));
            JSONArray codes = server.list("smsCodes");
            codes.put(new JSONObject().put("id", server.nextId(codes)).put("mobile", mobile).put("code", code)
                    .put("text", "验证码：" + code).put("createTime", SchoolServer.now()));
            System.out.println("SMS to " + mobile + ": 验证码：" + code);
            return SchoolServer.envelope("200", "验证码已发送");
        });
        server.route("/findPwd.html", request -> {
            String mobile = request.param("phoneNum"), code = null;
            JSONArray codes = server.list("smsCodes"), users = server.list("users");
            for (int i = 0; i < codes.length(); i++) {
                if (codes.getJSONObject(i).getString("mobile").equals(mobile)) code = codes.getJSONObject(i).getString("code");
            }
            if (code == null || !code.equals(request.params.get("sms"))) throw new SchoolServer.Fail("验证码错误");
            int changed = 0;
            for (int i = 0; i < users.length(); i++) {
                if (!mobile.equals(users.getJSONObject(i).optString("mobile"))) continue;
                users.getJSONObject(i).put("password", request.param("password"));
                changed++;
            }
            if (changed == 0) throw new SchoolServer.Fail("该手机号未注册");
            return SchoolServer.envelope("200", "密码修改成功");
        });
        server.route("/user/updateUserPwd.html", request -> {
            JSONObject user = request.user();
            if (!user.getString("password").equals(request.params.get("password"))) throw new SchoolServer.Fail("原密码错误");
            String password = request.param("newpassword");
            if (password.isEmpty() || !password.equals(request.params.get("repassword"))) throw new SchoolServer.Fail("两次输入不一致");
            user.put("password", password).put("isFirstLogin", 1);
            return SchoolServer.envelope("200", "修改成功");
        });
        server.route("/saveTeacherCard.html", request -> {
            request.user().put("card", request.param("idCardNum"));
            return SchoolServer.envelope("200", "保存成功");
        });
        server.route("/getNoticeSum.html", request -> noticeSum(server, request.user()));
        server.route("/addIntegralForLogin.html", request -> {
            int userId = request.user().getInt("id");
            JSONArray points = server.list("integrals");
            String today = SchoolServer.now().substring(0, 10);
            for (int i = 0; i < points.length(); i++) {
                JSONObject p = points.getJSONObject(i);
                if (p.getInt("userId") == userId && "login".equals(p.optString("type"))
                        && p.getString("createTime").startsWith(today)) {
                    throw new SchoolServer.Fail("今天已加过积分");
                }
            }
            JSONObject point = new JSONObject().put("id", server.nextId(points)).put("userId", userId).put("type", "login")
                    .put("count", 1).put("createTime", SchoolServer.now());
            points.put(point);
            return point;
        });
        server.route("/version.xml", request -> {
            JSONObject v = server.data.getJSONObject("version");
            // one element per line: the app's parser reads a tag's text with one next() after its start
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<version>\n"
                    + "<versionCode>" + v.getInt("versionCode") + "</versionCode>\n"
                    + "<versionName>" + v.getString("versionName") + "</versionName>\n"
                    + "<versionStatus>" + v.getInt("versionStatus") + "</versionStatus>\n"
                    + "<versionNews>" + v.getString("versionNews") + "</versionNews>\n"
                    + "<updateTime>" + v.getString("updateTime") + "</updateTime>\n</version>\n";
            return new SchoolServer.Raw(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        });
        server.route("/app.apk", request -> new SchoolServer.Raw(200, "application/vnd.android.package-archive",
                apk(server.data.getJSONObject("version"))));
    }

    /** One identity as login and /getUsers.html send it (a parent's name is its student's). */
    static JSONObject identity(SchoolServer server, JSONObject user, String token) throws Exception {
        JSONObject cls = item(server.list("classes"), user.optInt("classId")), school = item(server.list("schools"), user.optInt("schoolId"));
        JSONObject student = student(server, user);
        JSONArray roles = user.optJSONArray("roleName");
        return new JSONObject().put("id", user.getInt("id")).put("userType", user.getInt("userType"))
                .put("name", student == null ? user.getString("name") : student.getString("name"))
                .put("userName", user.optString("userName", user.optString("mobile"))).put("mobile", user.optString("mobile"))
                .put("password", user.getString("password")).put("token", token).put("headImg", user.optString("headImg"))
                .put("sex", user.optInt("sex")).put("relation", user.optString("relation"))
                .put("isFirstLogin", user.optInt("isFirstLogin", 1)).put("isEditUser", user.optInt("isEditUser", 1))
                .put("isHouse", user.optInt("isHouse")).put("isAdministrator", user.optInt("isAdministrator"))
                .put("isEvaluation", user.optInt("isEvaluation")).put("isCustomered", user.optInt("isCustomered"))
                .put("classId", user.optInt("classId")).put("className", cls == null ? "" : cls.getString("name"))
                .put("schoolId", user.optInt("schoolId")).put("schoolName", school == null ? "" : school.getString("name"))
                .put("roleName", roles == null ? new JSONArray() : roles);
    }

    /** The user's session token, a new one when it has none. */
    static String tokenOf(SchoolServer server, int userId) {
        for (Map.Entry<String, String> e : server.tokens.entrySet()) {
            if (e.getValue().equals(String.valueOf(userId))) return e.getKey();
        }
        return server.issueToken(userId);
    }

    /** A parent's student, or null. */
    static JSONObject student(SchoolServer server, JSONObject user) throws Exception {
        return user.getInt("userType") == 1 ? null : item(server.list("students"), user.optInt("studentId"));
    }

    /** The item with this id, or null. */
    static JSONObject item(JSONArray list, int id) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optInt("id") == id) return list.getJSONObject(i);
        return null;
    }

    /**
     * The news tab's rows: per section its newest item (title, sender, time) and how many the user has not
     * read (of the items that keep "readers", the user ids who read them; for homework, the student's undone
     * ones; for the teacher's statistics, answers not yet graded). Row 8 switches to the mobile's other identities.
     */
    static JSONArray noticeSum(SchoolServer server, JSONObject user) throws Exception {
        int userId = user.getInt("id"), schoolId = user.optInt("schoolId");
        boolean teacher = user.getInt("userType") == 1;
        List<Integer> classes = Teachers.classesOf(user);
        JSONArray rows = new JSONArray(), notices = server.list("notices");
        List<JSONObject> system = new ArrayList<>(), school = new ArrayList<>(), news = new ArrayList<>(), cls = new ArrayList<>();
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.getJSONObject(i);
            if (n.optInt("messageType") == 0) system.add(n);
            else if (n.optInt("userId") == userId || holds(n.optJSONArray("receives"), List.of(userId))) school.add(n);
        }
        for (JSONObject n : items(server.list("schoolNews"))) if (n.optInt("schoolId") == schoolId && n.optInt("messageType") == 0) news.add(n);
        for (JSONObject n : items(server.list("classNotices"))) {
            if (n.optInt("userId") == userId || holds(n.optJSONArray("classIds"), classes)) cls.add(n);
        }
        rows.put(row(server, 1, "系统消息", system, userId, null));
        rows.put(row(server, 2, "校园动态", news, userId, null));
        rows.put(row(server, 3, "学校公告", school, userId, null));
        rows.put(row(server, 4, "班级通知", cls, userId, null));
        List<JSONObject> works = new ArrayList<>(), graded = new ArrayList<>();
        if (teacher) {
            for (JSONObject w : items(server.list("homeworks"))) if (w.optInt("teacherId") == userId) works.add(w);
            for (JSONObject d : items(server.list("homeworkDone"))) {
                for (JSONObject w : works) if (d.optInt("homeworkId") == w.getInt("id") && d.optInt("readOver") == 0) graded.add(d);
            }
            rows.put(row(server, 10, "作业统计", works, userId, graded));
        } else {
            int studentId = user.optInt("studentId");
            List<JSONObject> undone = new ArrayList<>(), evaluations = new ArrayList<>(), marks = new ArrayList<>();
            for (JSONObject w : items(server.list("homeworks"))) {
                if (w.optInt("classId") != user.optInt("classId")) continue;
                works.add(w);
                boolean done = false;
                for (JSONObject d : items(server.list("homeworkDone"))) done |= d.optInt("homeworkId") == w.getInt("id") && d.optInt("studentId") == studentId;
                if (!done) undone.add(w);
            }
            for (JSONObject e : items(server.list("evaluations"))) if (e.optInt("studentId") == studentId) evaluations.add(e);
            for (JSONObject m : items(server.list("marks"))) if (m.optInt("studentId") == studentId) marks.add(m);
            rows.put(row(server, 9, "作业通知", works, userId, undone));
            rows.put(row(server, 7, "在校评价", evaluations, userId, null));
            rows.put(row(server, 5, "成绩报告", marks, userId, null));
        }
        rows.put(row(server, 8, "关联账号", new ArrayList<>(), userId, null));
        return rows;
    }

    /** Whether the array holds one of these ids. */
    private static boolean holds(JSONArray ids, List<Integer> any) {
        for (int i = 0; ids != null && i < ids.length(); i++) if (any.contains(ids.optInt(i))) return true;
        return false;
    }

    private static List<JSONObject> items(JSONArray list) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(list.getJSONObject(i));
        return out;
    }

    /** A summary row: the newest item of the section and the count (unread ones, or the given ones). */
    private static JSONObject row(SchoolServer server, int type, String label, List<JSONObject> items, int userId,
                                  List<JSONObject> counted) throws Exception {
        JSONObject newest = null;
        int unread = 0;
        for (JSONObject item : items) {
            if (newest == null || time(item).compareTo(time(newest)) > 0) newest = item;
            JSONArray readers = item.optJSONArray("readers");
            if (readers != null && !holds(readers, List.of(userId))) unread++;
        }
        String sender = "";
        if (newest != null) {
            int senderId = newest.optInt("teacherId", newest.optInt("userId", newest.optInt("parentId")));
            JSONObject who = item(server.list("users"), senderId);
            sender = newest.optString("sender", who == null ? "" : who.getString("name"));
        }
        return new JSONObject().put("typeIndex", type).put("messageType", label)
                .put("title", newest == null ? "" : newest.optString("title", newest.optString("subject", newest.optString("content"))))
                .put("sender", sender).put("time", newest == null ? "" : time(newest))
                .put("count", counted != null ? counted.size() : unread);
    }

    private static String time(JSONObject item) {
        return item.optString("createTime", item.optString("sendTime", item.optString("dateTime")));
    }

    /** The APK of the published version: a zip naming its version. */
    static byte[] apk(JSONObject version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/version.properties"));
            StringBuilder text = new StringBuilder();
            for (Iterator<String> keys = version.keys(); keys.hasNext(); ) {
                String key = keys.next();
                text.append(key).append('=').append(version.get(key)).append('\n');
            }
            zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}

/*
 * Stands in for the school platform's profile, logout, phone, account, family and points (not the real server):
 * /user/editUserInfo.html (name, sex, picture; a parent's name is its student's), /userOutLogin.html (drops the
 * token), /user/updateUserMobile.html, /cannelAccount.html (the account's phone is unbound and its tokens dropped),
 * /user/getUserParent.html (the parents of the user's student; isDefault 1 marks the user), /user/cannelParent.html,
 * /user/inviteParent.html (a new parent of the student), /getIntegral.html (the user's "integrals": count,
 * createTime; totals of all, this month and last month). SMS codes are checked against the "smsCodes" that
 * /userSendSms.html logs. Loads stubs/server/seed-profiles.json (also the seed collections).
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

public final class Profiles {
    private Profiles() {
    }

    static void register(SchoolServer server) throws Exception {
        server.seed("stubs/server/seed-profiles.json");
        server.route("/user/editUserInfo.html", request -> {
            JSONObject user = request.user(), student = Accounts.student(server, user);
            // a parent's identity is named by its student (as login sends it)
            (student == null ? user : student).put("name", request.param("name"));
            if (request.params.containsKey("headerImg")) user.put("headImg", request.params.get("headerImg"));
            if (request.params.containsKey("sex")) user.put("sex", Integer.parseInt(request.params.get("sex")));
            return SchoolServer.envelope("200", "保存成功");
        });
        server.route("/userOutLogin.html", request -> {
            request.user();
            server.tokens.remove(request.params.get("token"));
            return SchoolServer.envelope("200", "退出成功");
        });
        server.route("/user/updateUserMobile.html", request -> {
            JSONObject user = request.user();
            String mobile = request.param("phoneNum");
            checkCode(server, mobile, request.params.get("sms"));
            for (JSONObject other : users(server, null)) {
                if (other != user && other.optString("mobile").equals(mobile)) throw new SchoolServer.Fail("该号码已被绑定");
            }
            user.put("mobile", mobile);
            return SchoolServer.envelope("200", "绑定成功");
        });
        server.route("/cannelAccount.html", request -> {
            String userId = String.valueOf(request.user().put("mobile", "").getInt("id"));
            server.tokens.values().removeIf(userId::equals);
            return SchoolServer.envelope("200", "解绑成功");
        });
        server.route("/user/getUserParent.html", request -> {
            JSONObject user = request.user();
            int studentId = user.optInt("studentId");
            if (studentId == 0) throw new SchoolServer.Fail("没有绑定学生");
            String studentName = Teachers.find(server.list("students"), studentId).getString("name");
            JSONArray out = new JSONArray();
            for (JSONObject parent : users(server, studentId)) {
                out.put(new JSONObject().put("id", parent.getInt("id")).put("name", parent.getString("name"))
                        .put("relation", parent.optString("relation")).put("studentName", studentName)
                        .put("isDefault", parent == user ? 1 : 0));
            }
            return out;
        });
        server.route("/user/cannelParent.html", request -> {
            JSONObject user = request.user();
            JSONObject parent = server.findUser(Integer.parseInt(request.param("id")));
            if (parent == user || parent.optInt("studentId") != user.optInt("studentId")) throw new SchoolServer.Fail("不能解除该家长");
            JSONArray users = server.list("users");
            for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i) == parent) users.remove(i);
            return SchoolServer.envelope("200", "解除成功");
        });
        server.route("/user/inviteParent.html", request -> {
            JSONObject user = request.user();
            String mobile = request.param("mobile");
            checkCode(server, mobile, request.params.get("code"));
            String password = "123456";
            for (JSONObject other : users(server, null)) {
                if (!other.optString("mobile").equals(mobile)) continue;
                if (other.optInt("studentId") == user.optInt("studentId")) throw new SchoolServer.Fail("该家长已绑定");
                password = other.getString("password");
            }
            JSONArray users = server.list("users");
            users.put(new JSONObject().put("id", server.nextId(users)).put("mobile", mobile).put("password", password)
                    .put("name", request.param("name")).put("relation", request.param("relation")).put("userType", 0)
                    .put("schoolId", user.optInt("schoolId")).put("classId", user.optInt("classId"))
                    .put("studentId", user.optInt("studentId")).put("headImg", ""));
            return SchoolServer.envelope("200", "邀请成功");
        });
        server.route("/getIntegral.html", request -> {
            JSONObject user = request.user();
            YearMonth now = YearMonth.parse(SchoolServer.now().substring(0, 7));
            int total = 0, thisMonth = 0, lastMonth = 0;
            JSONArray integrals = server.list("integrals");
            for (int i = 0; i < integrals.length(); i++) {
                JSONObject item = integrals.getJSONObject(i);
                if (item.getInt("userId") != user.getInt("id")) continue;
                YearMonth month = YearMonth.parse(item.getString("createTime").substring(0, 7));
                total += item.getInt("count");
                if (month.equals(now)) thisMonth += item.getInt("count");
                if (month.equals(now.minusMonths(1))) lastMonth += item.getInt("count");
            }
            return new JSONObject().put("integralCount", total).put("nowMonthIntegralCount", thisMonth)
                    .put("lastMonthIntegralCount", lastMonth).put("teacherName", user.getString("name"));
        });
    }

    /** Fails unless the code is the last one /userSendSms.html sent to this mobile. */
    private static void checkCode(SchoolServer server, String mobile, String code) throws Exception {
        String sent = null;
        JSONArray codes = server.list("smsCodes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getString("mobile").equals(mobile)) sent = codes.getJSONObject(i).getString("code");
        }
        if (sent == null || !sent.equals(code)) throw new SchoolServer.Fail("验证码错误");
    }

    /** The parents (userType 0) of this student, or all users when studentId is null. */
    private static List<JSONObject> users(SchoolServer server, Integer studentId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray users = server.list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (studentId == null || u.optInt("userType") == 0 && u.optInt("studentId") == studentId) out.add(u);
        }
        return out;
    }
}

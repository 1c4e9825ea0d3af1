/*
 * Stands in for the school platform's teacher endpoints (not the real server): the teacher's homework by
 * class and course (/teacher/getHomeworks.html) and who finished one (/teacher/getHomeworkDetail.html),
 * evaluating a student (/addEvaForStudent.html) and the evaluations of a month (/evaluationRecord.html),
 * the class-ring count behind the home badge (/getIsReadClassRingNum.html). Loads stubs/server/seed-teacher.json
 * into the data (lists appended, other keys added when missing) and registers the other teacher-screen files.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Teachers {
    private static final String[] WEEK = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};

    private Teachers() {
    }

    static void register(SchoolServer server) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed-teacher.json")),
                StandardCharsets.UTF_8));
        for (Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray items = seed.optJSONArray(key);
            if (items == null) {
                if (!server.data.has(key)) server.data.put(key, seed.get(key));
                continue;
            }
            JSONArray list = server.list(key);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (!item.has("id")) item.put("id", server.nextId(list));
                list.put(item);
            }
        }
        server.route("/getIsReadClassRingNum.html", request -> {
            int classId = request.user().getInt("classId"), n = 0;
            JSONArray moments = server.list("moments");
            for (int i = 0; i < moments.length(); i++) if (moments.getJSONObject(i).getInt("classId") == classId) n++;
            return n;
        });
        server.route("/teacher/getHomeworks.html", request -> homeworks(server, request));
        server.route("/teacher/getHomeworkDetail.html", request -> {
            request.user();
            JSONObject work = find(server.list("homeworks"), Integer.parseInt(request.param("homeworkId")));
            JSONArray students = server.list("students"), done = server.list("homeworkDone"), out = new JSONArray();
            for (int i = 0; i < students.length(); i++) {
                JSONObject s = students.getJSONObject(i), d = null;
                if (s.getInt("classId") != work.getInt("classId")) continue;
                for (int j = 0; j < done.length() && d == null; j++) {
                    JSONObject r = done.getJSONObject(j);
                    if (r.getInt("homeworkId") == work.getInt("id") && r.getInt("studentId") == s.getInt("id")) d = r;
                }
                out.put(new JSONObject().put("studentId", s.getInt("id")).put("studentName", s.getString("name"))
                        .put("homeworkInfoId", d == null ? "0" : String.valueOf(d.getInt("id")))
                        .put("finishTime", d == null ? "" : d.getString("finishTime")).put("state", d == null ? 0 : 1)
                        .put("type", 0).put("readOver", d == null ? 0 : d.getInt("readOver")));
            }
            return out;
        });
        server.route("/addEvaForStudent.html", request -> {
            JSONObject teacher = request.user();
            int studentId;
            try {
                studentId = Integer.parseInt(request.param("studentId"));
            } catch (NumberFormatException e) {
                throw new SchoolServer.Fail("请选择学生");
            }
            find(server.list("students"), studentId);
            String content = request.param("content");
            if (content.trim().isEmpty()) throw new SchoolServer.Fail("评价内容不能为空");
            JSONArray evaluations = server.list("evaluations");
            evaluations.put(new JSONObject().put("id", server.nextId(evaluations)).put("teacherId", teacher.getInt("id"))
                    .put("studentId", studentId).put("status", request.intParam("status", 2))
                    .put("score", request.intParam("score", 0)).put("content", content).put("createTime", SchoolServer.now()));
            return SchoolServer.envelope("200", "评价成功");
        });
        server.route("/evaluationRecord.html", request -> {
            request.user();
            int studentId = request.intParam("stuId", 0);
            String month = request.param("month");
            JSONObject student = find(server.list("students"), studentId);
            JSONArray evaluations = server.list("evaluations"), details = new JSONArray();
            for (int i = evaluations.length() - 1; i >= 0; i--) {
                JSONObject e = evaluations.getJSONObject(i);
                if (e.getInt("studentId") != studentId || !e.getString("createTime").startsWith(month)) continue;
                details.put(new JSONObject().put("createTime", e.getString("createTime")).put("content", e.getString("content"))
                        .put("teacherName", server.findUser(e.getInt("teacherId")).getString("name"))
                        .put("studentName", student.getString("name")).put("score", String.valueOf(e.getInt("score"))));
            }
            return new JSONArray().put(new JSONObject().put("evaluationDetails", details));
        });
        ClassRingPosts.register(server);
        SchoolInfo.register(server);
        Portal.register(server);
    }

    /** The item of the list with this id, or a failure. */
    static JSONObject find(JSONArray list, int id) throws Exception {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getInt("id") == id) return list.getJSONObject(i);
        throw new SchoolServer.Fail("不存在");
    }

    /** The teacher's homework, one entry per class and course (latest first), its days newest first. */
    private static JSONArray homeworks(SchoolServer server, SchoolServer.Request request) throws Exception {
        int teacherId = request.user().getInt("id");
        JSONArray works = server.list("homeworks");
        Map<String, TreeMap<String, JSONArray>> groups = new LinkedHashMap<>();
        Map<String, String> latest = new LinkedHashMap<>();
        for (int i = 0; i < works.length(); i++) {
            JSONObject w = works.getJSONObject(i);
            if (w.getInt("teacherId") != teacherId) continue;
            String key = w.getInt("classId") + "/" + w.getInt("courseId"), day = w.getString("dateTime");
            groups.computeIfAbsent(key, k -> new TreeMap<>()).computeIfAbsent(day, k -> new JSONArray())
                    .put(new JSONObject().put("id", w.getInt("id")).put("subject", w.getString("subject")));
            latest.merge(key, day, (a, b) -> a.compareTo(b) >= 0 ? a : b);
        }
        List<String> order = new ArrayList<>(groups.keySet());
        order.sort((a, b) -> latest.get(b).compareTo(latest.get(a)));
        int size = request.intParam("pageSize", 10), from = (request.intParam("pageNumber", 1) - 1) * size;
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(order.size(), from + size); i++) {
            String[] ids = order.get(i).split("/");
            JSONObject cls = find(server.list("classes"), Integer.parseInt(ids[0]));
            JSONArray days = new JSONArray();
            for (Map.Entry<String, JSONArray> day : groups.get(order.get(i)).descendingMap().entrySet()) {
                days.put(new JSONObject().put("dateTime", day.getKey()).put("subject", day.getValue())
                        .put("week", WEEK[LocalDate.parse(day.getKey()).getDayOfWeek().getValue() - 1]));
            }
            out.put(new JSONObject().put("classId", cls.getInt("id")).put("className", cls.getString("name"))
                    .put("gradeName", cls.optString("gradeName")).put("courseId", Integer.parseInt(ids[1]))
                    .put("courseName", find(server.list("courses"), Integer.parseInt(ids[1])).getString("name"))
                    .put("returnHomeWorkTeas", days));
        }
        return out;
    }
}

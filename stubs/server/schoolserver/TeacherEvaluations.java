/*
 * Stands in for the school platform's evaluation of students and teachers by teachers (not the real server):
 * a class's students to evaluate (/getStudentsForEva.html), the school's classes with their students by grade
 * (/getSchoolStudents.html, "gradeId" of a class naming one of "grades") and its teachers by teaching group
 * (/getSchoolTeachers.html, the "teacherGroups" by course), evaluating one or several students, or a teacher with
 * type 1 (/addEvaForStudent.html: "evaluations", or "teacherEvaluations" with userId the teacher evaluated; praise
 * and criticism without a score count 1 and -1), the evaluations of one month (/evaluationRecord.html) and the
 * teacher's own weekly statistics of notices, homework, evaluations and class-ring posts (/getTjSendHomework.html).
 * Loads stubs/server/seed-teacher-evaluations.json.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TeacherEvaluations {
    private static final String[] DAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private TeacherEvaluations() {
    }

    static void register(SchoolServer server) throws Exception {
        server.seed("stubs/server/seed-teacher-evaluations.json");
        server.route("/getStudentsForEva.html", request -> {
            request.user();
            JSONObject cls = Teachers.find(server.list("classes"), request.intParam("classId", 0));
            return students(server, cls.getInt("id"), "");
        });
        server.route("/addEvaForStudent.html", request -> {
            JSONObject teacher = request.user();
            boolean ofTeachers = request.intParam("type", 0) == 1;
            List<Integer> ids = new ArrayList<>();
            try {
                for (String id : request.param("studentId").split(",")) ids.add(Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                throw new SchoolServer.Fail("请选择学生");
            }
            for (int id : ids) {
                if (ofTeachers && server.findUser(id).getInt("userType") != 1) throw new SchoolServer.Fail("不存在");
                if (!ofTeachers) Teachers.find(server.list("students"), id);
            }
            String content = request.param("content");
            if (content.trim().isEmpty()) throw new SchoolServer.Fail("评价内容不能为空");
            int status = request.intParam("status", 2);
            int score = request.intParam("score", status == 1 ? 1 : status == 0 ? -1 : 0);
            JSONArray evaluations = server.list(ofTeachers ? "teacherEvaluations" : "evaluations");
            for (int id : ids) {
                evaluations.put(new JSONObject().put("id", server.nextId(evaluations)).put("teacherId", teacher.getInt("id"))
                        .put(ofTeachers ? "userId" : "studentId", id).put("status", status).put("score", score)
                        .put("content", content).put("createTime", SchoolServer.now()));
            }
            return SchoolServer.envelope("200", "评价成功");
        });
        server.route("/evaluationRecord.html", request -> {
            request.user();
            int id = request.intParam("stuId", 0);
            boolean ofTeachers = request.intParam("type", 0) == 1;
            String month = request.param("month");
            String name = ofTeachers ? server.findUser(id).getString("name")
                    : Teachers.find(server.list("students"), id).getString("name");
            JSONArray evaluations = server.list(ofTeachers ? "teacherEvaluations" : "evaluations"), details = new JSONArray();
            for (int i = evaluations.length() - 1; i >= 0; i--) {
                JSONObject e = evaluations.getJSONObject(i);
                if (e.getInt(ofTeachers ? "userId" : "studentId") != id || !e.getString("createTime").startsWith(month)) continue;
                details.put(new JSONObject().put("createTime", e.getString("createTime")).put("content", e.getString("content"))
                        .put("teacherName", server.findUser(e.getInt("teacherId")).getString("name"))
                        .put("studentName", name).put("score", String.valueOf(e.getInt("score"))));
            }
            return new JSONArray().put(new JSONObject().put("evaluationDetails", details));
        });
        server.route("/getSchoolStudents.html", request -> {
            int schoolId = request.user().getInt("schoolId");
            String key = request.params.getOrDefault("searchKey", "").trim();
            Map<Integer, JSONObject> grades = new LinkedHashMap<>();
            JSONArray classes = server.list("classes");
            for (int i = 0; i < classes.length(); i++) {
                JSONObject cls = classes.getJSONObject(i);
                JSONArray students = students(server, cls.getInt("id"), key);
                if (cls.optInt("schoolId") != schoolId || !key.isEmpty() && students.length() == 0) continue;
                int gradeId = cls.optInt("gradeId");
                String gradeName = gradeId == 0 ? "" : Teachers.find(server.list("grades"), gradeId).getString("name");
                if (!grades.containsKey(gradeId)) {
                    grades.put(gradeId, new JSONObject().put("gradeId", gradeId).put("gradeName", gradeName).put("classesPojos", new JSONArray()));
                }
                grades.get(gradeId).getJSONArray("classesPojos").put(new JSONObject().put("id", cls.getInt("id"))
                        .put("name", cls.getString("name")).put("gradeId", gradeId).put("gradeName", gradeName).put("students", students));
            }
            return new JSONArray(grades.values());
        });
        server.route("/getSchoolTeachers.html", request -> {
            int schoolId = request.user().getInt("schoolId");
            String key = request.params.getOrDefault("searchKey", "").trim();
            JSONArray groups = server.list("teacherGroups"), users = server.list("users"), out = new JSONArray();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                if (!"course".equals(group.getString("by")) || group.getInt("schoolId") != schoolId) continue;
                JSONArray teachers = new JSONArray();
                for (int j = 0; j < users.length(); j++) {
                    JSONObject u = users.getJSONObject(j);
                    JSONArray courses = u.optJSONArray("courseIds");
                    boolean teaches = false;
                    for (int k = 0; courses != null && k < courses.length(); k++) teaches |= courses.getInt(k) == group.getInt("ref");
                    if (u.getInt("userType") != 1 || u.optInt("schoolId") != schoolId || !teaches || !u.getString("name").contains(key)) continue;
                    teachers.put(new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"))
                            .put("headImg", u.optString("headImg")));
                }
                if (key.isEmpty() || teachers.length() > 0) {
                    out.put(new JSONObject().put("id", group.getInt("id")).put("name", group.getString("name")).put("teachers", teachers));
                }
            }
            return out;
        });
        server.route("/getTjSendHomework.html", request -> {
            int teacherId = request.user().getInt("id"), type = request.intParam("type", 0);
            List<String> times = new ArrayList<>();
            for (JSONObject item : items(server, type == 1 ? "classNotices" : type == 2 ? "homeworks" : type == 3 ? "evaluations" : "moments")) {
                if (item.optInt(type == 2 || type == 3 ? "teacherId" : "userId") == teacherId) {
                    times.add(item.optString("createTime", item.optString("dateTime")));
                }
            }
            for (JSONObject item : items(server, type == 1 ? "notices" : type == 3 ? "teacherEvaluations" : "")) {
                if (item.optInt(type == 1 ? "userId" : "teacherId") == teacherId) {
                    times.add(item.optString("createTime", item.optString("sendTime")));
                }
            }
            int size = request.intParam("pageSize", 3), from = (request.intParam("pageNumber", 1) - 1) * size;
            LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            JSONArray weeks = new JSONArray();
            for (int w = from; w < from + size; w++) {
                LocalDate start = monday.minusWeeks(w);
                JSONArray days = new JSONArray();
                for (int d = 0; d < 7; d++) days.put(new JSONObject().put("times", DAYS[d]).put("totalNum", count(times, start.plusDays(d), 1)));
                weeks.put(new JSONObject().put("dateTime", start.toString()).put("reportType", type)
                        .put("periodTime", start.toString().substring(5) + "至" + start.plusDays(6).toString().substring(5))
                        .put("num", String.valueOf(count(times, start, 7)))
                        .put("lastNum", String.valueOf(count(times, start.minusWeeks(1), 7))).put("totalPojos", days));
            }
            return weeks;
        });
    }

    /** The class's students whose names hold the key, as the app reads them (id, name, headImgUrl). */
    private static JSONArray students(SchoolServer server, int classId, String key) throws Exception {
        JSONArray students = server.list("students"), out = new JSONArray();
        for (int i = 0; i < students.length(); i++) {
            JSONObject s = students.getJSONObject(i);
            if (s.getInt("classId") != classId || !s.getString("name").contains(key)) continue;
            out.put(new JSONObject().put("id", s.getInt("id")).put("name", s.getString("name")).put("headImgUrl", s.optString("headImg")));
        }
        return out;
    }

    private static List<JSONObject> items(SchoolServer server, String list) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray items = list.isEmpty() ? new JSONArray() : server.list(list);
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i));
        return out;
    }

    /** How many of the times fall within the days from start on. */
    private static int count(List<String> times, LocalDate start, int days) {
        String from = start.toString(), to = start.plusDays(days).toString();
        int n = 0;
        for (String t : times) if (t.compareTo(from) >= 0 && t.compareTo(to) < 0) n++;
        return n;
    }
}

/*
 * Stands in for the school platform's evaluations of a student (not the real server): the teachers'
 * evaluations ("evaluations": status 1 praise, 0 criticism, else a free evaluation with a score) and the graded
 * homework ("homeworkDone" with readOver 1) of the parent's student or of the studentId a teacher names.
 * Serves /user/getUserEvaluations.html (by day, paged by pageNo or pageNumber), /getTotalScore.html, /getWeeks.html
 * (the weeks of the term "evaluationTerm" so far), /getRank.html (a class ranked by score for this week, week N
 * of the term or the whole term), /getSynthesizeEvaluation.html (one month) and /getMark.html (exam results
 * "marks": examId, title, sendTime, studentId, scores by courseId, ranked within the class and the grade).
 * Loads stubs/server/seed-evaluations.json.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Evaluations {
    private Evaluations() {
    }

    static void register(SchoolServer server) throws Exception {
        server.seed("stubs/server/seed-evaluations.json");
        server.route("/user/getUserEvaluations.html", request -> {
            JSONObject student = student(server, request);
            Map<String, JSONArray> days = new LinkedHashMap<>();
            for (JSONObject e : entries(server, student)) {
                days.computeIfAbsent(e.getString("time").substring(0, 10), d -> new JSONArray()).put(e);
            }
            List<JSONObject> groups = new ArrayList<>();
            for (Map.Entry<String, JSONArray> day : days.entrySet()) {
                groups.add(new JSONObject().put("dayTime", day.getKey()).put("returnEvaluationPojos", day.getValue()));
            }
            return new JSONArray(Notices.page(groups, request));
        });
        server.route("/getTotalScore.html", request -> {
            JSONObject student = student(server, request);
            return new JSONObject().put("score", score(server, student.getInt("id"), "", "~"))
                    .put("className", Teachers.find(server.list("classes"), student.getInt("classId")).getString("name"))
                    .put("studentName", student.getString("name"));
        });
        server.route("/getWeeks.html", request -> {
            request.user();
            LocalDate start = termStart(server);
            long now = ChronoUnit.WEEKS.between(start, LocalDate.now()) + 1;
            JSONArray weeks = new JSONArray();
            for (int w = 1; w <= Math.min(now, server.data.getJSONObject("evaluationTerm").getInt("weeks")); w++) {
                weeks.put("第" + w + "周");
            }
            return weeks;
        });
        server.route("/getRank.html", request -> {
            request.user();
            int classId = request.intParam("classId", 0);
            LocalDate from, to;
            if (request.params.containsKey("week")) {
                from = termStart(server).plusWeeks(request.intParam("week", 1) - 1);
                to = from.plusDays(6);
            } else if ("1".equals(request.params.get("term"))) {
                from = termStart(server);
                to = from.plusWeeks(server.data.getJSONObject("evaluationTerm").getInt("weeks")).minusDays(1);
            } else {
                from = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                to = from.plusDays(6);
            }
            JSONArray students = server.list("students");
            List<JSONObject> ranked = new ArrayList<>();
            for (int i = 0; i < students.length(); i++) {
                JSONObject s = students.getJSONObject(i);
                if (s.getInt("classId") != classId || !evaluated(server, s.getInt("id"), from.toString(), to + "~")) continue;
                ranked.add(new JSONObject().put("studentName", s.getString("name"))
                        .put("score", score(server, s.getInt("id"), from.toString(), to + "~")));
            }
            ranked.sort((a, b) -> b.optInt("score") - a.optInt("score"));
            JSONArray out = new JSONArray();
            for (JSONObject r : ranked) out.put(r.put("rank", out.length() + 1));
            return out;
        });
        server.route("/getSynthesizeEvaluation.html", request -> {
            JSONObject student = student(server, request);
            String month = request.param("month");
            Map<String, JSONArray> days = new LinkedHashMap<>();
            for (JSONObject e : entries(server, student)) {
                if (!e.getString("time").startsWith(month)) continue;
                days.computeIfAbsent(e.getString("time").substring(0, 10), d -> new JSONArray())
                        .put(new JSONObject().put("commentType", e.getString("typeName"))
                                .put("courseName", e.getString("courseName")).put("type", e.getInt("homeworkType"))
                                .put("score", e.getString("score")).put("createTime", e.getString("time"))
                                .put("content", e.getString("content")).put("homeworkId", e.getInt("homeworkId"))
                                .put("teacherName", e.getString("teacherName")));
            }
            JSONArray out = new JSONArray();
            for (Map.Entry<String, JSONArray> day : days.entrySet()) {
                out.put(new JSONObject().put("times", day.getKey()).put("evaluationDetails", day.getValue()));
            }
            return new JSONObject().put("score", String.valueOf(score(server, student.getInt("id"), month, month + "~")))
                    .put("stuEvaluations", out);
        });
        server.route("/getMark.html", request -> {
            JSONObject student = student(server, request);
            JSONArray marks = server.list("marks"), out = new JSONArray();
            for (int i = marks.length() - 1; i >= 0; i--) {
                JSONObject m = marks.getJSONObject(i);
                if (m.getInt("studentId") != student.getInt("id")) continue;
                JSONArray scores = new JSONArray();
                for (int j = 0; j < m.getJSONArray("scores").length(); j++) {
                    JSONObject s = m.getJSONArray("scores").getJSONObject(j);
                    scores.put(new JSONObject().put("score", String.valueOf(s.getInt("score")))
                            .put("courseName", Teachers.find(server.list("courses"), s.getInt("courseId")).getString("name")));
                }
                out.put(new JSONObject().put("title", m.getString("title")).put("sendTime", m.getString("sendTime"))
                        .put("classesRand", rank(server, m, true)).put("gradeRand", rank(server, m, false))
                        .put("scores", scores));
            }
            return out;
        });
    }

    /** The student a teacher names (studentId), or the parent's own. */
    private static JSONObject student(SchoolServer server, SchoolServer.Request request) throws Exception {
        JSONObject user = request.user();
        int id = request.intParam("studentId", 0) > 0 ? request.intParam("studentId", 0) : user.optInt("studentId");
        return Teachers.find(server.list("students"), id);
    }

    /** The student's evaluations and graded homework as the app reads them (Evaluation), newest first. */
    private static List<JSONObject> entries(SchoolServer server, JSONObject student) throws Exception {
        JSONObject cls = Teachers.find(server.list("classes"), student.getInt("classId"));
        List<JSONObject> out = new ArrayList<>();
        JSONArray evaluations = server.list("evaluations");
        for (int i = 0; i < evaluations.length(); i++) {
            JSONObject e = evaluations.getJSONObject(i);
            if (e.getInt("studentId") != student.getInt("id")) continue;
            JSONObject teacher = server.findUser(e.getInt("teacherId"));
            int status = e.getInt("status");
            out.add(new JSONObject().put("evaluationId", e.getInt("id")).put("content", e.getString("content"))
                    .put("time", e.getString("createTime")).put("typeName", status == 1 ? "表扬" : status == 0 ? "批评" : "综合评价")
                    .put("teacherName", teacher.getString("name")).put("finishTime", "").put("homeworkType", 0)
                    .put("homeworkId", 0).put("score", String.valueOf(e.getInt("score")))
                    .put("courseName", teacher.optString("courseName")));
        }
        JSONArray done = server.list("homeworkDone");
        for (int i = 0; i < done.length(); i++) {
            JSONObject d = done.getJSONObject(i);
            if (d.getInt("studentId") != student.getInt("id") || d.optInt("readOver") != 1) continue;
            JSONObject work = Teachers.find(server.list("homeworks"), d.getInt("homeworkId"));
            JSONObject teacher = server.findUser(work.getInt("teacherId") > 0 ? work.getInt("teacherId") : work.getInt("parentId"));
            out.add(new JSONObject().put("evaluationId", d.getInt("id")).put("content", d.optString("teaComment"))
                    .put("time", d.optString("gradeTime", d.getString("finishTime"))).put("typeName", "作业评价")
                    .put("teacherName", teacher.getString("name")).put("finishTime", d.getString("finishTime"))
                    .put("homeworkType", work.optInt("type")).put("homeworkId", work.getInt("id"))
                    .put("score", d.optString("score"))
                    .put("courseName", Teachers.find(server.list("courses"), work.getInt("courseId")).getString("name")));
        }
        for (JSONObject e : out) e.put("className", cls.getString("name")).put("gradeName", cls.optString("gradeName"));
        out.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
        return out;
    }

    /** The sum of the student's evaluation scores whose time is within [from, to). */
    private static int score(SchoolServer server, int studentId, String from, String to) throws Exception {
        JSONArray evaluations = server.list("evaluations");
        int sum = 0;
        for (int i = 0; i < evaluations.length(); i++) {
            JSONObject e = evaluations.getJSONObject(i);
            if (e.getInt("studentId") == studentId && within(e, from, to)) sum += e.getInt("score");
        }
        return sum;
    }

    private static boolean evaluated(SchoolServer server, int studentId, String from, String to) throws Exception {
        JSONArray evaluations = server.list("evaluations");
        for (int i = 0; i < evaluations.length(); i++) {
            JSONObject e = evaluations.getJSONObject(i);
            if (e.getInt("studentId") == studentId && within(e, from, to)) return true;
        }
        return false;
    }

    private static boolean within(JSONObject e, String from, String to) throws Exception {
        String time = e.getString("createTime");
        return time.compareTo(from) >= 0 && time.compareTo(to) < 0;
    }

    private static LocalDate termStart(SchoolServer server) throws Exception {
        return LocalDate.parse(server.data.getJSONObject("evaluationTerm").getString("start"));
    }

    /** 1 + the number of students of the same exam with a higher total, in the class or in the grade. */
    private static int rank(SchoolServer server, JSONObject mark, boolean inClass) throws Exception {
        JSONObject mine = Teachers.find(server.list("students"), mark.getInt("studentId"));
        String grade = Teachers.find(server.list("classes"), mine.getInt("classId")).optString("gradeName");
        JSONArray marks = server.list("marks");
        int rank = 1;
        for (int i = 0; i < marks.length(); i++) {
            JSONObject other = marks.getJSONObject(i);
            if (other.getInt("examId") != mark.getInt("examId") || total(other) <= total(mark)) continue;
            JSONObject s = Teachers.find(server.list("students"), other.getInt("studentId"));
            boolean same = inClass ? s.getInt("classId") == mine.getInt("classId")
                    : Teachers.find(server.list("classes"), s.getInt("classId")).optString("gradeName").equals(grade);
            if (same) rank++;
        }
        return rank;
    }

    private static int total(JSONObject mark) throws Exception {
        int sum = 0;
        for (int i = 0; i < mark.getJSONArray("scores").length(); i++) sum += mark.getJSONArray("scores").getJSONObject(i).getInt("score");
        return sum;
    }
}

/*
 * Stands in for the school platform's evaluation of students by teachers (not the real server): evaluating
 * a student (/addEvaForStudent.html) and the evaluations of a month (/evaluationRecord.html).
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TeacherEvaluations {
    private TeacherEvaluations() {
    }

    static void register(SchoolServer server) {
        server.route("/addEvaForStudent.html", request -> {
            JSONObject teacher = request.user();
            int studentId;
            try {
                studentId = Integer.parseInt(request.param("studentId"));
            } catch (NumberFormatException e) {
                throw new SchoolServer.Fail("请选择学生");
            }
            Teachers.find(server.list("students"), studentId);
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
            JSONObject student = Teachers.find(server.list("students"), studentId);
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
    }
}

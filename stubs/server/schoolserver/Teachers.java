/*
 * Stands in for the school platform's teacher endpoints (not the real server): the teacher's homework by
 * class and course (/teacher/getHomeworks.html) and who finished one (/teacher/getHomeworkDetail.html),
 * the class-ring count behind the home badge (/getIsReadClassRingNum.html), the teacher's classes
 * (/getTeatherClass.html). Loads stubs/server/seed-teacher.json and registers the other teacher-screen files.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Teachers {
    private static final String[] WEEK = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};

    private Teachers() {
    }

    static void register(SchoolServer server) throws Exception {
        server.seed("stubs/server/seed-teacher.json");
        server.route("/getIsReadClassRingNum.html", request -> {
            int classId = request.user().getInt("classId"), n = 0;
            JSONArray moments = server.list("moments");
            for (int i = 0; i < moments.length(); i++) if (moments.getJSONObject(i).getInt("classId") == classId) n++;
            return n;
        });
        server.route("/getTeatherClass.html", request -> {
            JSONArray out = new JSONArray();
            for (int classId : classesOf(request.user())) {
                out.put(new JSONObject().put("classId", classId)
                        .put("className", find(server.list("classes"), classId).getString("name")));
            }
            return out;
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
        ClassRingPosts.register(server);
        SchoolInfo.register(server);
        Portal.register(server);
    }

    /** The classes a teacher teaches (its "classIds"), or the user's own class. */
    static List<Integer> classesOf(JSONObject user) throws Exception {
        List<Integer> ids = new ArrayList<>();
        JSONArray taught = user.optJSONArray("classIds");
        if (taught == null) ids.add(user.getInt("classId"));
        else for (int i = 0; i < taught.length(); i++) ids.add(taught.getInt(i));
        return ids;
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

/*
 * Stands in for the school platform's teacher endpoints (not the real server): the teacher's homework by
 * class and course (/teacher/getHomeworks.html, every class and course the teacher "teaches" and those
 * with homework) and of one day (/getNewTeacherHomeworksForToday.html), who finished one
 * (/teacher/getHomeworkDetail.html), one student's answer (/teacher/getHomeworkDetailForTea.html) and its
 * grade and comment (/teacher/addTeaComment.html), publishing homework (/saveTeaHomeworkSecondVersion.html),
 * the teacher's courses (/getTeatherInfo.html), the class-ring count behind the home badge
 * (/getIsReadClassRingNum.html), the teacher's classes (/getTeatherClass.html). Loads
 * stubs/server/seed-teacher.json and stubs/server/seed-teacher-homework.json and registers the other
 * teacher-screen files.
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
        server.seed("stubs/server/seed-teacher-homework.json");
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
            JSONArray students = server.list("students"), out = new JSONArray();
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < students.length(); i++) {
                JSONObject s = students.getJSONObject(i), d = Homework.answer(server, work.getInt("id"), s.getInt("id"));
                if (s.getInt("classId") != work.getInt("classId")) continue;
                rows.add(new JSONObject().put("studentId", s.getInt("id")).put("studentName", s.getString("name"))
                        .put("homeworkInfoId", d == null ? "0" : String.valueOf(d.getInt("id")))
                        .put("finishTime", d == null ? "" : d.getString("finishTime")).put("state", d == null ? 0 : 1)
                        .put("type", work.optInt("type", 0)).put("readOver", d == null ? 0 : d.getInt("readOver")));
            }
            // the finished first, in the order they finished (the first three get medals)
            rows.sort((a, b) -> b.optInt("state") != a.optInt("state") ? b.optInt("state") - a.optInt("state")
                    : a.optString("finishTime").compareTo(b.optString("finishTime")));
            for (JSONObject row : rows) out.put(row);
            return out;
        });
        server.route("/teacher/getHomeworkDetailForTea.html", request -> {
            int viewer = request.user().getInt("id");
            JSONObject work = find(server.list("homeworks"), Integer.parseInt(request.param("homeworkId")));
            JSONObject d = Homework.answer(server, work.getInt("id"), Integer.parseInt(request.param("studentId")));
            if (d == null) throw new SchoolServer.Fail("该学生还没有完成作业");
            JSONArray keys = d.optJSONArray("imgKeys"), images = new JSONArray();
            for (int i = 0; keys != null && i < keys.length(); i++) images.put(url(keys.getString(i)));
            boolean collected = false, shared = false;
            JSONArray collections = server.list("collections"), moments = server.list("moments");
            for (int i = 0; i < collections.length(); i++) {
                JSONObject c = collections.getJSONObject(i);
                collected |= c.optInt("userId") == viewer && c.optInt("noticeId") == d.getInt("id");
            }
            for (int i = 0; i < moments.length(); i++) {
                JSONObject m = moments.getJSONObject(i);
                shared |= m.optInt("homeworkId") == work.getInt("id") && m.optInt("studentId") == d.getInt("studentId");
            }
            // a missing comment or grade is sent as null, which the screens read as the text "null"
            return new JSONObject().put("id", d.getInt("id"))
                    .put("name", find(server.list("courses"), work.getInt("courseId")).getString("name"))
                    .put("body", work.getString("subject")).put("createTime", work.getString("dateTime"))
                    .put("finishTime", d.optString("useTime")).put("evaluate", d.optString("content"))
                    .put("voiceData", d.optString("voiceKey").isEmpty() ? "" : url(d.getString("voiceKey")))
                    .put("teaComment", d.has("teaComment") ? d.get("teaComment") : JSONObject.NULL)
                    .put("score", d.has("score") ? d.get("score") : JSONObject.NULL)
                    .put("isConllect", collected ? 1 : 0).put("isShare", shared ? 1 : 0)
                    .put("imageList", images).put("imageData", join(images));
        });
        server.route("/teacher/addTeaComment.html", request -> {
            request.user();
            JSONObject d = find(server.list("homeworkDone"), Integer.parseInt(request.param("homeworkInfoId")));
            d.put("score", request.param("score")).put("teaComment", request.param("teaComment")).put("readOver", 1);
            return SchoolServer.envelope("200", "评阅成功");
        });
        server.route("/getNewTeacherHomeworksForToday.html", request -> {
            int teacherId = request.user().getInt("id");
            int classId = Integer.parseInt(request.param("classId")), courseId = Integer.parseInt(request.param("courseId"));
            String day = request.param("toDayTime");
            JSONArray works = server.list("homeworks"), out = new JSONArray();
            for (int i = 0; i < works.length(); i++) {
                JSONObject w = works.getJSONObject(i);
                if (w.getInt("teacherId") != teacherId || w.getInt("classId") != classId
                        || w.getInt("courseId") != courseId || !w.getString("dateTime").equals(day)) continue;
                out.put(new JSONObject().put("id", w.getInt("id")).put("subject", w.getString("subject"))
                        .put("courseName", find(server.list("courses"), courseId).getString("name"))
                        .put("toDayTime", day).put("week", week(day)));
            }
            return out;
        });
        server.route("/saveTeaHomeworkSecondVersion.html", request -> {
            int teacherId = request.user().getInt("id");
            JSONArray items = new JSONArray(request.param("homeWork")), works = server.list("homeworks");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                for (String classId : item.getString("classId").split(",")) {
                    works.put(new JSONObject().put("id", server.nextId(works)).put("teacherId", teacherId)
                            .put("classId", Integer.parseInt(classId)).put("courseId", Integer.parseInt(item.getString("courseId")))
                            .put("subject", item.getString("content")).put("dateTime", SchoolServer.now().substring(0, 10))
                            .put("type", Integer.parseInt(item.getString("type"))));
                }
            }
            return SchoolServer.envelope("200", "发布成功");
        });
        server.route("/getTeatherInfo.html", request -> {
            JSONObject user = request.user();
            JSONArray courses = new JSONArray();
            List<Integer> seen = new ArrayList<>();
            for (int[] pair : taught(user)) {
                if (seen.contains(pair[1])) continue;
                seen.add(pair[1]);
                courses.put(find(server.list("courses"), pair[1]));
            }
            return new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name")).put("coursePojos", courses);
        });
        ClassRingPosts.register(server);
        SchoolInfo.register(server);
        Portal.register(server);
    }

    /** The address the uploader serves a stored key at (a key that is already an address stays). */
    static String url(String key) {
        return key.startsWith("http") ? key : "http://files.example/" + key;
    }

    private static String join(JSONArray items) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) out.append(i == 0 ? "" : ",").append(items.getString(i));
        return out.toString();
    }

    private static String week(String day) {
        return WEEK[LocalDate.parse(day).getDayOfWeek().getValue() - 1];
    }

    /** The class and course pairs a teacher "teaches" ({classId, courseId}). */
    private static List<int[]> taught(JSONObject user) throws Exception {
        List<int[]> pairs = new ArrayList<>();
        JSONArray teaches = user.optJSONArray("teaches");
        for (int i = 0; teaches != null && i < teaches.length(); i++) {
            pairs.add(new int[]{teaches.getJSONObject(i).getInt("classId"), teaches.getJSONObject(i).getInt("courseId")});
        }
        return pairs;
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
        for (int[] pair : taught(request.user())) {
            groups.computeIfAbsent(pair[0] + "/" + pair[1], k -> new TreeMap<>());
            latest.putIfAbsent(pair[0] + "/" + pair[1], "");
        }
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
                        .put("week", week(day.getKey())));
            }
            out.put(new JSONObject().put("classId", cls.getInt("id")).put("className", cls.getString("name"))
                    .put("gradeName", cls.optString("gradeName")).put("courseId", Integer.parseInt(ids[1]))
                    .put("courseName", find(server.list("courses"), Integer.parseInt(ids[1])).getString("name"))
                    .put("returnHomeWorkTeas", days));
        }
        return out;
    }
}

/*
 * Stands in for the school platform's parent homework (not the real server): the homework a parent sees
 * (its class's teacher homework and the homework the parent published), by day and course
 * (/parent/homeworkList.html, one page per pageSize days, newest first; /getParentHomeworksForToDay.html,
 * one day), the homework notices (/getHomeWorkList.html), submitting an answer (/parent/submitHomework.html:
 * one "homeworkDone" per student and homework, a resubmission replaces it and waits to be graded again),
 * the answer in full (/parent/homeworkDetail.html), the courses a parent publishes for
 * (/getGradeCourseForHomeWork.html) and publishing (/parent/publishHomework.html).
 * Loads stubs/server/seed-homework.json, whose "files" go to the file storage.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Homework {
    private static final String SEED = "stubs/server/seed-homework.json";

    private Homework() {
    }

    static void register(SchoolServer server) throws Exception {
        server.seed(SEED);
        JSONObject files = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)).getJSONObject("files");
        for (Iterator<String> keys = files.keys(); keys.hasNext(); ) {
            String key = keys.next();
            server.files.files.put(key, Base64.getDecoder().decode(files.getString(key)));
        }
        server.route("/parent/homeworkList.html", request -> {
            List<JSONObject> days = days(server, request.user(), null);
            int size = request.intParam("pageSize", 10), from = (request.intParam("pageNumber", 1) - 1) * size;
            return new JSONArray(days.subList(Math.min(from, days.size()), Math.min(from + size, days.size())));
        });
        server.route("/getParentHomeworksForToDay.html",
                request -> new JSONArray(days(server, request.user(), request.param("toDayTime"))));
        server.route("/getHomeWorkList.html", request -> {
            JSONObject user = request.user();
            List<JSONObject> works = visible(server, user);
            works.sort((a, b) -> createTime(b).compareTo(createTime(a)));
            int size = request.intParam("pageSize", 10), from = (request.intParam("pageNumber", 1) - 1) * size;
            JSONArray out = new JSONArray();
            for (JSONObject w : works.subList(Math.min(from, works.size()), Math.min(from + size, works.size()))) {
                int sender = w.getInt("teacherId") != 0 ? w.getInt("teacherId") : w.getInt("parentId");
                out.put(new JSONObject().put("workId", w.getInt("id")).put("courseName", courseName(server, w))
                        .put("content", w.getString("subject")).put("sendTime", createTime(w))
                        .put("sender", server.findUser(sender).getString("name")));
            }
            return out;
        });
        server.route("/parent/submitHomework.html", request -> {
            JSONObject user = request.user();
            JSONObject work = Teachers.find(server.list("homeworks"), Integer.parseInt(request.param("homeworkId")));
            JSONArray done = server.list("homeworkDone");
            JSONObject answer = answer(server, work.getInt("id"), user.getInt("studentId"));
            if (answer == null) {
                answer = new JSONObject().put("id", server.nextId(done)).put("homeworkId", work.getInt("id"))
                        .put("studentId", user.getInt("studentId"));
                done.put(answer);
            }
            String images = request.params.getOrDefault("imageData", "");
            // a new answer waits for a new grade (the app always sends an empty score)
            answer.remove("score");
            answer.remove("teaComment");
            answer.put("finishTime", SchoolServer.now()).put("readOver", 0)
                    .put("voiceKey", request.params.getOrDefault("voiceData", ""))
                    .put("imgKeys", new JSONArray(images.isEmpty() ? new String[0] : images.split(",")))
                    .put("content", request.params.getOrDefault("comment", ""))
                    .put("useTime", request.params.getOrDefault("finishTime", ""));
            // The rank among the students who have done this homework, by the time they finished.
            int rank = 1, students = 0;
            for (int i = 0; i < done.length(); i++) {
                JSONObject d = done.getJSONObject(i);
                if (d != answer && d.getInt("homeworkId") == work.getInt("id")
                        && d.getString("finishTime").compareTo(answer.getString("finishTime")) <= 0) rank++;
            }
            JSONArray all = server.list("students");
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("classId") == work.getInt("classId")) students++;
            return new JSONObject().put("scoreRank", rank).put("studentCount", students);
        });
        server.route("/parent/homeworkDetail.html", request -> {
            JSONObject user = request.user();
            JSONObject work = Teachers.find(server.list("homeworks"), Integer.parseInt(request.param("homeworkId")));
            JSONObject answer = answer(server, work.getInt("id"), user.getInt("studentId"));
            if (answer == null) throw new SchoolServer.Fail("作业还未完成");
            boolean collected = false;
            JSONArray collections = server.list("collections");
            for (int i = 0; i < collections.length(); i++) {
                JSONObject c = collections.getJSONObject(i);
                collected |= c.getInt("userId") == user.getInt("id") && c.getInt("noticeId") == work.getInt("id") && c.optInt("type") == 1;
            }
            String comment = answer.optString("teaComment");
            JSONArray keys = answer.optJSONArray("imgKeys"), images = new JSONArray();
            for (int i = 0; keys != null && i < keys.length(); i++) images.put(Teachers.url(keys.getString(i)));
            return new JSONObject().put("id", work.getInt("id")).put("name", courseName(server, work))
                    .put("body", work.getString("subject")).put("createTime", createTime(work))
                    .put("finishTime", answer.optString("useTime")).put("evaluate", answer.optString("content"))
                    .put("voiceData", answer.optString("voiceKey").isEmpty() ? "" : Teachers.url(answer.getString("voiceKey")))
                    .put("score", answer.optString("score"))
                    .put("teaComment", comment.isEmpty() ? JSONObject.NULL : comment)
                    .put("isConllect", collected ? 1 : 0).put("isShare", answer.optInt("isShare"))
                    .put("imageList", images)
                    .put("studentName", Teachers.find(server.list("students"), answer.getInt("studentId")).getString("name"));
        });
        server.route("/getGradeCourseForHomeWork.html", request -> {
            JSONObject user = request.user();
            JSONArray courses = server.list("courses"), out = new JSONArray();
            for (int i = 0; i < courses.length(); i++) {
                if (courses.getJSONObject(i).getInt("schoolId") == user.getInt("schoolId")) out.put(courses.getJSONObject(i));
            }
            return new JSONObject().put("coursePojos", out);
        });
        server.route("/parent/publishHomework.html", request -> {
            JSONObject user = request.user();
            JSONArray items = new JSONArray(request.param("homeWork")), works = server.list("homeworks");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                works.put(new JSONObject().put("id", server.nextId(works)).put("teacherId", 0).put("parentId", user.getInt("id"))
                        .put("classId", user.getInt("classId")).put("courseId", item.getInt("courseId"))
                        .put("subject", item.getString("content")).put("type", item.getInt("type"))
                        .put("dateTime", LocalDate.now().toString()).put("createTime", SchoolServer.now()));
            }
            return SchoolServer.envelope("200", "发布成功");
        });
    }

    /** The homework a parent sees: the class's teacher homework and the homework the parent published. */
    private static List<JSONObject> visible(SchoolServer server, JSONObject user) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray works = server.list("homeworks");
        for (int i = 0; i < works.length(); i++) {
            JSONObject w = works.getJSONObject(i);
            if (w.getInt("classId") == user.getInt("classId")
                    && (w.getInt("teacherId") != 0 || w.optInt("parentId") == user.getInt("id"))) out.add(w);
        }
        return out;
    }

    /** The parent's homework by day (newest first; only this day when one is given), each day by course. */
    private static List<JSONObject> days(SchoolServer server, JSONObject user, String only) throws Exception {
        TreeMap<String, Map<Integer, JSONObject>> days = new TreeMap<>();
        for (JSONObject w : visible(server, user)) {
            String day = w.getString("dateTime");
            if (only != null && !only.equals(day)) continue;
            Map<Integer, JSONObject> courses = days.computeIfAbsent(day, k -> new LinkedHashMap<>());
            JSONObject course = courses.get(w.getInt("courseId"));
            if (course == null) {
                course = new JSONObject().put("courseId", w.getInt("courseId")).put("courseName", courseName(server, w))
                        .put("createTime", createTime(w)).put("content", new JSONArray());
                courses.put(w.getInt("courseId"), course);
            }
            JSONObject answer = answer(server, w.getInt("id"), user.getInt("studentId"));
            course.getJSONArray("content").put(new JSONObject().put("id", w.getInt("id")).put("subject", w.getString("subject"))
                    .put("type", w.optInt("type")).put("isfinish", answer == null ? 0 : 1)
                    .put("usetime", answer == null ? "" : answer.optString("useTime")));
        }
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, JSONObject>> day : days.descendingMap().entrySet()) {
            out.add(new JSONObject().put("dateTime", day.getKey()).put("parentHomeworsList", new JSONArray(day.getValue().values())));
        }
        return out;
    }

    /** The student's answer to the homework, or null. */
    static JSONObject answer(SchoolServer server, int homeworkId, int studentId) throws Exception {
        JSONArray done = server.list("homeworkDone");
        for (int i = 0; i < done.length(); i++) {
            JSONObject d = done.getJSONObject(i);
            if (d.getInt("homeworkId") == homeworkId && d.getInt("studentId") == studentId) return d;
        }
        return null;
    }

    private static String courseName(SchoolServer server, JSONObject work) throws Exception {
        return Teachers.find(server.list("courses"), work.getInt("courseId")).getString("name");
    }

    /** When the homework was set: its createTime, or the start of its day. */
    private static String createTime(JSONObject work) {
        return work.optString("createTime", work.optString("dateTime") + " 00:00:00");
    }
}

/*
 * Stands in for the school platform's receivers of a school notice (not the real server), each answer a list of
 * groups {classId, className, receives: [{id, name, gradeName}]} of the logged-in user's school, where a receiver's
 * id is a user id (what /addSchoolNoticeForTea.html gets in "receives"): the teacher groups of the data's
 * "teacherGroups" by school (/getTeaForSchoolNotice.html), by course (/getTeatherForCourse.html, teachers whose
 * "courseIds" hold it) and by class (/getTeatherForClass.html, teachers whose "classIds" hold it); the parents by
 * their child's class (/getStuForSchoolNotice.html, gradeName the child's name). Group ids are one id space, as
 * the app merges the teacher lists by it. Loads stubs/server/seed-receivers.json: teachers 1801 and 1802 (and
 * the "courseIds" of teacher 1), parent 1803 of student 1801 (class 2), the teacher groups, and for the notice
 * screens a school notice of teacher 1801 (see Notices) and a teachers' school article.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Receivers {
    private Receivers() {
    }

    static void register(SchoolServer server) throws Exception {
        server.seed("stubs/server/seed-receivers.json");
        server.route("/getTeaForSchoolNotice.html", request -> teacherGroups(server, request.user(), "school"));
        server.route("/getTeatherForCourse.html", request -> teacherGroups(server, request.user(), "course"));
        server.route("/getTeatherForClass.html", request -> teacherGroups(server, request.user(), "class"));
        server.route("/getStuForSchoolNotice.html", request -> {
            int schoolId = request.user().getInt("schoolId");
            JSONArray classes = server.list("classes"), users = server.list("users"), out = new JSONArray();
            for (int i = 0; i < classes.length(); i++) {
                JSONObject cls = classes.getJSONObject(i);
                if (cls.getInt("schoolId") != schoolId) continue;
                JSONArray receives = new JSONArray();
                for (int j = 0; j < users.length(); j++) {
                    JSONObject u = users.getJSONObject(j);
                    if (u.getInt("userType") != 0 || !u.has("studentId")) continue;
                    JSONObject child = Teachers.find(server.list("students"), u.getInt("studentId"));
                    if (child.getInt("classId") != cls.getInt("id")) continue;
                    receives.put(new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"))
                            .put("gradeName", child.getString("name")));
                }
                out.put(new JSONObject().put("classId", cls.getInt("id")).put("className", cls.getString("name"))
                        .put("receives", receives));
            }
            return out;
        });
    }

    /** The school's teacher groups of this kind ("school", "course" or "class"), each with its teachers. */
    private static JSONArray teacherGroups(SchoolServer server, JSONObject user, String by) throws Exception {
        JSONArray groups = server.list("teacherGroups"), users = server.list("users"), out = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (!group.getString("by").equals(by) || group.getInt("schoolId") != user.getInt("schoolId")) continue;
            JSONArray receives = new JSONArray();
            for (int j = 0; j < users.length(); j++) {
                JSONObject u = users.getJSONObject(j);
                if (u.getInt("userType") != 1 || u.optInt("schoolId") != group.getInt("schoolId")) continue;
                JSONArray refs = by.equals("course") ? u.optJSONArray("courseIds") : new JSONArray(Teachers.classesOf(u));
                if (!by.equals("school") && !holds(refs, group.getInt("ref"))) continue;
                receives.put(new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name")).put("gradeName", ""));
            }
            out.put(new JSONObject().put("classId", group.getInt("id")).put("className", group.getString("name"))
                    .put("receives", receives));
        }
        return out;
    }

    private static boolean holds(JSONArray ids, int id) throws Exception {
        for (int i = 0; ids != null && i < ids.length(); i++) if (ids.getInt(i) == id) return true;
        return false;
    }
}

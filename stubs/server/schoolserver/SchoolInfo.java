/*
 * Stands in for the school platform's school page (not the real server): /getSchoolInfo.html answers the
 * logged-in user's school (name, profile, detail page) with its news, e-books (elePbulictionsPojos), school
 * columns, cover photos and micro lessons, kept per school in the data's "schoolInfo".
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchoolInfo {
    private SchoolInfo() {
    }

    static void register(SchoolServer server) {
        server.route("/getSchoolInfo.html", request -> {
            int schoolId = request.user().getInt("schoolId");
            JSONArray infos = server.list("schoolInfo");
            for (int i = 0; i < infos.length(); i++) {
                JSONObject info = infos.getJSONObject(i);
                if (info.getInt("schoolId") != schoolId) continue;
                return new JSONObject(info.toString())
                        .put("schoolName", Teachers.find(server.list("schools"), schoolId).getString("name"));
            }
            throw new SchoolServer.Fail("学校不存在");
        });
    }
}

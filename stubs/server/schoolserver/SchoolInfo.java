/*
 * Stands in for the school platform's school page (not the real server): /getSchoolInfo.html answers the
 * logged-in user's school (name, profile, detail page and e-books as elePbulictionsPojos, kept per school in
 * the data's "schoolInfo") with its photos, newest first (schoolPhotoCover, see Photos), its news from
 * "schoolNews" (latestNews: school updates, parentSchoolPojos: parent school, teatherSchoolPojos: teachers'
 * school; see Notices) and the lessons its users published to the school ("microClasses" of type 1, as
 * MicroLessons lists them: myMicroClassPojos).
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
                JSONObject out = new JSONObject(info.toString())
                        .put("schoolName", Teachers.find(server.list("schools"), schoolId).getString("name"));
                out.put("latestNews", new JSONArray()).put("parentSchoolPojos", new JSONArray()).put("teatherSchoolPojos", new JSONArray());
                for (JSONObject n : Notices.schoolNews(server, schoolId)) {
                    int type = n.getInt("messageType");
                    String key = type == 0 ? "latestNews" : type == 1 ? "parentSchoolPojos" : type == 4 ? "teatherSchoolPojos" : null;
                    if (key != null) out.getJSONArray(key).put(Notices.newsView(server, n));
                }
                JSONArray lessons = server.list("microClasses"), micro = new JSONArray();
                for (int j = lessons.length() - 1; j >= 0; j--) {
                    JSONObject m = lessons.getJSONObject(j);
                    if (m.getInt("isNoteSaved") != 0 || m.optInt("type") != 1
                            || server.findUser(m.getInt("userId")).optInt("schoolId") != schoolId) continue;
                    micro.put(MicroLessons.listed(server, m));
                }
                JSONArray uploads = Photos.schoolPhotos(server, schoolId), covers = new JSONArray();
                for (int j = 0; j < uploads.length(); j++) {
                    JSONArray photos = uploads.getJSONObject(j).getJSONArray("photos");
                    for (int k = 0; k < photos.length(); k++) covers.put(photos.get(k));
                }
                return out.put("myMicroClassPojos", micro).put("schoolPhotoCover", covers);
            }
            throw new SchoolServer.Fail("学校不存在");
        });
    }
}

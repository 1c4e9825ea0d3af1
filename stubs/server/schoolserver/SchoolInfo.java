/*
 * Stands in for the school platform's school page (not the real server): /getSchoolInfo.html answers the
 * logged-in user's school (name, profile, detail page, e-books as elePbulictionsPojos and the cover photos,
 * kept per school in the data's "schoolInfo") with its news from "schoolNews" (latestNews: school updates,
 * parentSchoolPojos: parent school, teatherSchoolPojos: teachers' school; see Notices) and the lessons of its
 * users from "microClasses" (myMicroClassPojos).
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
                    JSONObject owner = server.findUser(m.getInt("userId"));
                    if (m.getInt("isNoteSaved") != 0 || owner.optInt("schoolId") != schoolId) continue;
                    micro.put(new JSONObject().put("id", m.getInt("id")).put("title", m.getString("title"))
                            .put("address", m.getString("content")).put("createTime", m.getString("createTime"))
                            .put("imgKey", m.getString("imgKey")).put("duration", m.getString("duration"))
                            .put("commentCount", m.getInt("commentCount")).put("playCount", m.getInt("playCount"))
                            .put("classId", m.getString("classIds")).put("userName", owner.getString("name"))
                            .put("description", m.getString("desc")).put("noteType", m.getInt("noteType")));
                }
                return out.put("myMicroClassPojos", micro);
            }
            throw new SchoolServer.Fail("学校不存在");
        });
    }
}

/*
 * Stands in for the school portal the teacher screens read by ID card (not the real portal), answering
 * {"status":"1","data":...,"msg":""} or {"status":"-1","msg":...}: the articles a member has read or not
 * (/wx/RecentUnReadedList.inf, read=1 for the read ones), reading one (/wx/ReadArticle.inf, which adds a
 * point to the member's score list), the score list of a year (/wx/ScoreList.inf) and the year totals
 * (/wx/MemberInfo.inf, score_<year>). State in the data's "portal".
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal {
    private Portal() {
    }

    static void register(SchoolServer server) {
        server.route("/wx/RecentUnReadedList.inf", request -> {
            JSONObject member = member(server, request);
            if (member == null) return answer("-1", null, "用户不存在");
            JSONArray articles = portal(server).getJSONArray("articles"), chosen = new JSONArray();
            boolean read = "1".equals(request.params.get("read"));
            for (int i = articles.length() - 1; i >= 0; i--) {
                if (contains(member.getJSONArray("read"), articles.getJSONObject(i).getInt("id")) == read) {
                    chosen.put(articles.getJSONObject(i));
                }
            }
            return answer("1", new JSONObject().put("page", page(request, chosen)), "");
        });
        server.route("/wx/ReadArticle.inf", request -> {
            JSONObject member = member(server, request);
            if (member == null) return answer("-1", null, "用户不存在");
            int id = request.intParam("id", 0);
            JSONObject article;
            try {
                article = Teachers.find(portal(server).getJSONArray("articles"), id);
            } catch (SchoolServer.Fail e) {
                return answer("-1", null, "文章不存在");
            }
            if (contains(member.getJSONArray("read"), id)) return answer("0", null, "已阅读过");
            member.getJSONArray("read").put(id);
            portal(server).getJSONArray("scores").put(new JSONObject().put("idcard", member.getString("idcard"))
                    .put("description", "阅读《" + article.getString("name") + "》").put("create_time", SchoolServer.now())
                    .put("score", 1));
            return answer("1", new JSONObject(), "");
        });
        server.route("/wx/ScoreList.inf", request -> {
            JSONObject member = member(server, request);
            if (member == null) return answer("-1", null, "用户不存在");
            JSONArray rows = scores(server, member, request.param("year"));
            JSONObject data = page(request, rows);
            return answer("1", data.put("totalRec", rows.length()), "");
        });
        server.route("/wx/MemberInfo.inf", request -> {
            JSONObject member = member(server, request);
            if (member == null) return answer("-1", null, "用户不存在");
            JSONObject data = new JSONObject().put("name", member.getString("name"));
            JSONArray all = scores(server, member, "");
            for (int i = 0; i < all.length(); i++) {
                String key = "score_" + all.getJSONObject(i).getString("create_time").substring(0, 4);
                data.put(key, data.optInt(key) + all.getJSONObject(i).getInt("score"));
            }
            return answer("1", data, "");
        });
    }

    private static JSONObject portal(SchoolServer server) throws Exception {
        return server.data.getJSONObject("portal");
    }

    private static JSONObject member(SchoolServer server, SchoolServer.Request request) throws Exception {
        JSONArray members = portal(server).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("idcard").equals(request.params.get("idcard"))) return members.getJSONObject(i);
        }
        return null;
    }

    /** The member's score records of a year ("" for all), newest first. */
    private static JSONArray scores(SchoolServer server, JSONObject member, String year) throws Exception {
        JSONArray all = portal(server).getJSONArray("scores"), out = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject s = all.getJSONObject(i);
            if (s.getString("idcard").equals(member.getString("idcard")) && s.getString("create_time").startsWith(year)) out.put(s);
        }
        return out;
    }

    /** {"recList": the rows of page "page" of "pageSize"}. */
    private static JSONObject page(SchoolServer.Request request, JSONArray rows) throws Exception {
        int size = request.intParam("pageSize", 10), from = (request.intParam("page", 1) - 1) * size;
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(rows.length(), from + size); i++) out.put(rows.get(i));
        return new JSONObject().put("recList", out);
    }

    private static boolean contains(JSONArray ids, int id) throws Exception {
        for (int i = 0; i < ids.length(); i++) if (ids.getInt(i) == id) return true;
        return false;
    }

    private static String answer(String status, JSONObject data, String msg) throws Exception {
        JSONObject out = new JSONObject().put("status", status).put("msg", msg);
        return (data == null ? out : out.put("data", data)).toString();
    }
}

/*
 * Stands in for the school platform's class photo albums and school photos (not the real server): the albums of
 * a class (/getClassPhotoAlbum.html), made and removed by /saveClassPhotoAlbum.html and /delClassPhotoAlbum.html;
 * the photos of an album (/getClassPhotos.html), added by /saveClassPhoto.html (the uploaded pictures' urls joined
 * by commas) and removed by their uploader or a teacher (/delClassPhoto.html); the photos of the albums of the
 * user's school, grouped by upload (/getPhoto.html). Loads stubs/server/seed-photos.json
 * ("classPhotoAlbums": id, classId, userId, name, createTime, updateTime; "classPhotos": id, albumId, userId,
 * imgKey (url), createTime).
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Photos {
    private Photos() {
    }

    static void register(SchoolServer server) throws Exception {
        server.seed("stubs/server/seed-photos.json");
        server.route("/getClassPhotoAlbum.html", request -> {
            int classId = request.intParam("classId", request.user().getInt("classId"));
            JSONArray albums = server.list("classPhotoAlbums"), out = new JSONArray();
            for (int i = 0; i < albums.length(); i++) {
                JSONObject a = albums.getJSONObject(i);
                if (a.getInt("classId") != classId) continue;
                JSONArray photos = photos(server, a.getInt("id"));
                out.put(new JSONObject().put("id", a.getInt("id")).put("classId", classId).put("name", a.getString("name"))
                        .put("updateTime", a.getString("updateTime")).put("photoNum", photos.length())
                        .put("headImg", photos.length() == 0 ? "" : photos.getJSONObject(0).getString("imgKey")));
            }
            return out;
        });
        server.route("/saveClassPhotoAlbum.html", request -> {
            JSONObject user = request.user();
            int classId = request.intParam("classId", user.getInt("classId"));
            String name = request.param("name").trim();
            if (name.isEmpty()) throw new SchoolServer.Fail("相册名称不能为空");
            JSONArray albums = server.list("classPhotoAlbums");
            for (int i = 0; i < albums.length(); i++) {
                JSONObject a = albums.getJSONObject(i);
                if (a.getInt("classId") == classId && a.getString("name").equals(name)) throw new SchoolServer.Fail("相册名称已存在");
            }
            albums.put(new JSONObject().put("id", server.nextId(albums)).put("classId", classId).put("userId", user.getInt("id"))
                    .put("name", name).put("createTime", SchoolServer.now()).put("updateTime", SchoolServer.now()));
            return SchoolServer.envelope("200", "创建成功");
        });
        server.route("/delClassPhotoAlbum.html", request -> {
            request.user();
            JSONObject album = album(server, request);
            remove(server.list("classPhotoAlbums"), album);
            JSONArray photos = photos(server, album.getInt("id"));
            for (int i = 0; i < photos.length(); i++) remove(server.list("classPhotos"), photos.getJSONObject(i));
            return SchoolServer.envelope("200", "删除成功");
        });
        server.route("/getClassPhotos.html", request -> {
            request.user();
            return photos(server, album(server, request).getInt("id"));
        });
        server.route("/saveClassPhoto.html", request -> {
            JSONObject user = request.user(), album = album(server, request);
            JSONArray photos = server.list("classPhotos");
            String now = SchoolServer.now();
            int added = 0;
            for (String url : request.params.getOrDefault("imgKey", "").split(",")) {
                if (url.trim().isEmpty() || url.equals("null")) continue;
                photos.put(new JSONObject().put("id", server.nextId(photos)).put("albumId", album.getInt("id"))
                        .put("userId", user.getInt("id")).put("imgKey", url.trim()).put("createTime", now));
                added++;
            }
            if (added == 0) throw new SchoolServer.Fail("请选择图片");
            album.put("updateTime", now);
            return SchoolServer.envelope("200", "上传成功");
        });
        server.route("/delClassPhoto.html", request -> {
            JSONObject user = request.user();
            JSONObject photo = Teachers.find(server.list("classPhotos"), request.intParam("classPhotoId", 0));
            if (photo.getInt("userId") != user.getInt("id") && user.getInt("userType") != 1) {
                throw new SchoolServer.Fail("只能删除自己上传的照片");
            }
            remove(server.list("classPhotos"), photo);
            return SchoolServer.envelope("200", "删除成功");
        });
        server.route("/getPhoto.html", request -> schoolPhotos(server, request.user().getInt("schoolId")));
    }

    /** The photos of the albums of the school's classes, newest first, grouped by upload (as /getPhoto.html lists them). */
    static JSONArray schoolPhotos(SchoolServer server, int schoolId) throws Exception {
        JSONArray albums = server.list("classPhotoAlbums"), photos = server.list("classPhotos");
        Map<String, JSONArray> byUpload = new LinkedHashMap<>();
        for (int i = photos.length() - 1; i >= 0; i--) {
            JSONObject p = photos.getJSONObject(i);
            int classId = Teachers.find(albums, p.getInt("albumId")).getInt("classId");
            if (Teachers.find(server.list("classes"), classId).getInt("schoolId") != schoolId) continue;
            String url = p.getString("imgKey");
            byUpload.computeIfAbsent(p.getString("createTime"), k -> new JSONArray()).put(new JSONObject()
                    .put("id", p.getInt("id")).put("createTime", p.getString("createTime"))
                    .put("imgKey", url.substring(url.lastIndexOf('/') + 1)));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byUpload.entrySet()) {
            out.put(new JSONObject().put("createTime", e.getKey()).put("photos", e.getValue()));
        }
        return out;
    }

    /** The album the form's classPhotoAlbumId names, or a failure. */
    private static JSONObject album(SchoolServer server, SchoolServer.Request request) throws Exception {
        JSONArray albums = server.list("classPhotoAlbums");
        int id = request.intParam("classPhotoAlbumId", 0);
        for (int i = 0; i < albums.length(); i++) if (albums.getJSONObject(i).getInt("id") == id) return albums.getJSONObject(i);
        throw new SchoolServer.Fail("相册不存在");
    }

    /** The album's photos, newest first, as the app reads them (id, imgKey, createTime). */
    private static JSONArray photos(SchoolServer server, int albumId) throws Exception {
        JSONArray photos = server.list("classPhotos"), out = new JSONArray();
        for (int i = photos.length() - 1; i >= 0; i--) {
            JSONObject p = photos.getJSONObject(i);
            if (p.getInt("albumId") == albumId) {
                out.put(new JSONObject().put("id", p.getInt("id")).put("imgKey", p.getString("imgKey"))
                        .put("createTime", p.getString("createTime")));
            }
        }
        return out;
    }

    private static void remove(JSONArray list, JSONObject item) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == item.getInt("id")) list.remove(i--);
        }
    }
}

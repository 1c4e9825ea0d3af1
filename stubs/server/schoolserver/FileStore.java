/*
 * Stands in for the cloud file storage the app uploads to (not the real service): /thumToken.html and
 * /uploadFile.html hand out upload tokens, POST /upload?key=..&token=.. stores the raw bytes under the key,
 * GET /<key> serves them back (h5BaseUrl + key) and /<key>?vframe/jpg/offset/<n> answers a JPEG of the
 * stored video's frame at second n, decoded with jcodec.
 */
package schoolserver;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class FileStore {
    private static final String VFRAME = "vframe/jpg/offset/";
    /** key -> bytes */
    public final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> uploadTokens = new HashSet<>();

    private FileStore() {
    }

    static void register(SchoolServer server) throws Exception {
        FileStore store = new FileStore();
        server.files = store;
        JSONObject seed = server.data.optJSONObject("files");
        if (seed != null) {
            for (Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                store.files.put(key, Base64.getDecoder().decode(seed.getString(key)));
            }
        }
        SchoolServer.Handler token = request -> {
            String t = "up" + UUID.randomUUID().toString().replace("-", "");
            store.uploadTokens.add(t);
            return SchoolServer.envelope("200", t);
        };
        server.route("/thumToken.html", token);
        server.route("/uploadFile.html", token);
        server.route("/upload", store::upload);
        server.fallback = store::serve;
    }

    private Object upload(SchoolServer.Request request) throws Exception {
        String key = request.params.get("key");
        if (!uploadTokens.contains(request.params.get("token"))) return json(401, "error", "invalid upload token");
        if (key == null || key.isEmpty() || key.contains("/")) return json(400, "error", "invalid key");
        files.put(key, request.body);
        return json(200, "key", key);
    }

    private Object serve(SchoolServer.Request request) throws Exception {
        String key = request.path.substring(1);
        byte[] bytes = files.get(key);
        if (bytes == null) return json(404, "error", "no such file");
        String query = request.query == null ? "" : request.query;
        if (query.startsWith(VFRAME)) {
            byte[] jpeg = frame(bytes, Integer.parseInt(query.substring(VFRAME.length())));
            return jpeg == null ? json(415, "error", "not a video") : new SchoolServer.Raw(200, "image/jpeg", jpeg);
        }
        String type = key.endsWith(".mp4") ? "video/mp4" : key.endsWith(".png") ? "image/png" : "application/octet-stream";
        return new SchoolServer.Raw(200, type, bytes);
    }

    /** The frame at this second (the last one when the video is shorter) as a JPEG, or null. */
    static byte[] frame(byte[] mp4, int second) {
        try {
            FrameGrab grab = FrameGrab.createFrameGrab(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(mp4)));
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            int frames = meta.getTotalFrames();
            grab.seekToFramePrecise(Math.max(0, Math.min(frames - 1, (int) (second * frames / meta.getTotalDuration()))));
            Picture picture = grab.getNativeFrame();
            if (picture == null) return null;
            Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
            Transform transform = ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB);
            transform.transform(picture, rgb);
            BufferedImage image = new BufferedImage(rgb.getCroppedWidth(), rgb.getCroppedHeight(), BufferedImage.TYPE_INT_RGB);
            byte[] d = rgb.getPlaneData(0);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int off = (y * rgb.getWidth() + x) * 3;
                    image.setRGB(x, y, (d[off] + 128) << 16 | (d[off + 1] + 128) << 8 | (d[off + 2] + 128));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static SchoolServer.Raw json(int code, String name, String value) throws Exception {
        return new SchoolServer.Raw(code, "application/json; charset=utf-8",
                new JSONObject().put(name, value).toString().getBytes(StandardCharsets.UTF_8));
    }
}

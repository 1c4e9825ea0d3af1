// Stands in for the cloud-storage client's upload manager (com.b.a.c.h, not served): POSTs the file's
// bytes to ServerUrls.h5BaseUrl + "upload?key=..&token=.." on a background thread; the server answers
// {"key": ...} and serves the bytes at h5BaseUrl + key. Handlers run on the main looper.
package com.b.a.c;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.b.a.b.j;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class h {

    public void a(String path, String key, String token, f done, i options) {
        a(new File(path), key, token, done, options);
    }

    public void a(final File file, final String key, final String token, final f done, final i options) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                int status = -1;
                JSONObject response = null;
                String resultKey = key;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(ServerUrls.h5BaseUrl + "upload?key="
                            + URLEncoder.encode(key == null ? "" : key, "UTF-8") + "&token="
                            + URLEncoder.encode(token == null ? "" : token, "UTF-8")).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(60000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", options != null && options.mimeType != null
                            ? options.mimeType : "application/octet-stream");
                    final long total = file.length();
                    conn.setFixedLengthStreamingMode(total);
                    try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                        byte[] b = new byte[65536];
                        long sent = 0;
                        for (int n; (n = in.read(b)) > 0; ) {
                            out.write(b, 0, n);
                            sent += n;
                            if (options != null && options.progress != null) {
                                final double percent = total == 0 ? 1 : (double) sent / total;
                                main.post(() -> options.progress.a(key, percent));
                            }
                        }
                    }
                    int code = conn.getResponseCode();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null) {
                        try (InputStream s = in) {
                            byte[] b = new byte[8192];
                            for (int n; (n = s.read(b)) > 0; ) buf.write(b, 0, n);
                        }
                    }
                    conn.disconnect();
                    response = new JSONObject(buf.toString("UTF-8"));
                    status = code;
                    resultKey = response.optString("key", key);
                } catch (Exception e) {
                    Log.w("upload", e);
                }
                final j info = new j(status);
                final JSONObject res = response;
                final String k = resultKey;
                main.post(() -> done.a(k, info, res));
            }
        }.start();
    }
}

/*
 * Sends form-encoded POST requests and returns the response body decoded as UTF-8. An exception
 * and any status other than 200 both return an empty string. The call blocks on the network, so
 * the activities here run it on a worker thread or in an AsyncTask.
 */
package com.gartebex.parent.jtjy_app_parent.utils;

import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
    /** Form POST to baseUrl + path (or to path when it is a full URL); the body, or "" on failure. */
    public static String request(String path, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Joins the URL-encoded pairs with '&'. A null map gives an empty body, and a
                    // null value is sent as empty; for example, a key name with value "a b"
                    // becomes name=a+b.
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
            }
            String url = path.startsWith("http://") || path.startsWith("https://") ? path : ServerUrls.baseUrl + path;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // Any status other than 200 returns "", so a caller cannot tell a server error from a
            // network error.
            if (conn.getResponseCode() != 200) return "";
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) != -1; ) out.write(buf, 0, n);
            is.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}

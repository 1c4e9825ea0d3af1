// Stands in for xUtils' HttpUtils (not served): sends a url-encoded form with HttpURLConnection on a
// background thread and calls the RequestCallBack on the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtils {

    /**
     * Returns nothing, unlike xUtils, whose send returns an HttpHandler that can cancel the
     * request; here each request runs on its own new thread until its callback is posted.
     */
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                     final RequestCallBack<String> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                main.post(callBack::onStart);
                try {
                    StringBuilder form = new StringBuilder();
                    if (params != null) {
                        for (String[] p : params.bodyParams) {
                            if (form.length() > 0) form.append('&');
                            form.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
                                    .append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
                        }
                    }
                    final byte[] body = form.toString().getBytes("UTF-8");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod(method.name());
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    conn.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                    // Progress is reported at most twice, once after the whole body is written and
                    // once after the whole response is read, each time with total equal to
                    // current, whereas xUtils calls onLoading repeatedly as bytes move.
                    main.post(() -> callBack.onLoading(body.length, body.length, true));
                    final int code = conn.getResponseCode();
                    if (code >= 300) {
                        final String reason = code + " " + conn.getResponseMessage();
                        conn.disconnect();
                        main.post(() -> callBack.onFailure(new HttpException(reason, null), reason));
                        return;
                    }
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] b = new byte[8192];
                        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                    }
                    conn.disconnect();
                    final long size = buf.size();
                    final String result = buf.toString("UTF-8");
                    main.post(() -> {
                        callBack.onLoading(size, size, false);
                        callBack.onSuccess(new ResponseInfo<>(result));
                    });
                } catch (final Exception e) {
                    main.post(() -> callBack.onFailure(new HttpException(e.toString(), e), e.toString()));
                }
            }
        }.start();
    }
}

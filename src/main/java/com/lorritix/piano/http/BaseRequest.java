/*
 * Sends a form-encoded POST on a new thread and reports the outcome on the main thread through the
 * listener. send encodes the params as UTF-8 key=value pairs, writes them, and reads the whole
 * body only on a successful status. post then parses that text into a JSONObject and maps each
 * kind of failure to an error code. Exactly one of onSuccess or onError runs for each call.
 */
package com.lorritix.piano.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以表单POST发请求，在后台线程收发，在主线程把JSON应答交给RequestListener。
 * 代理由JVM的http(s).proxyHost / http(s).proxyPort设置。
 */
public class BaseRequest {

    /** 连接失败 */
    public static final int ERROR_NETWORK = -1;
    /** 应答不是JSON */
    public static final int ERROR_JSON = -2;

    /**
     * The callbacks read this field when they run, so whichever listener is set at the moment the
     * answer arrives receives it.
     */
    private RequestListener requestListener;

    public void setRequestListener(RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public void post(final String url, final Map<String, String> params, final Object tag) {
        // Built on the caller's thread but bound to the main looper, so the callbacks run on the
        // main thread wherever post was called from.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int errorCode;
            try {
                JSONObject response = new JSONObject(send(url, params));
                mainHandler.post(() -> requestListener.onSuccess(tag, response));
                // Returning here skips the error post below; this is what guarantees a single
                // callback per request.
                return;
            } catch (HttpStatusException e) {
                errorCode = e.status;
            } catch (JSONException e) {
                errorCode = ERROR_JSON;
            } catch (Exception e) {
                // Every other failure, such as a timeout, an IO error or a malformed URL, is
                // reported as ERROR_NETWORK.
                errorCode = ERROR_NETWORK;
            }
            final int code = errorCode;
            mainHandler.post(() -> requestListener.onError(tag, code));
        }).start();
    }

    private static String send(String url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // An ampersand goes only between pairs, in the map's iteration order; for example
            // {a=1, b=x y} becomes a=1&b=x+y.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Allows 10 s to connect and 15 s between reads; running out of either throws, which
            // post reports as ERROR_NETWORK.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only 200 counts as success; a 404, for example, reaches onError as errorCode 404,
            // alongside the negative ERROR_ codes.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop; each chunk is
                // appended as it arrives.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            // This runs on every path, including after the status exception.
            connection.disconnect();
        }
    }

    private static class HttpStatusException extends Exception {
        final int status;

        HttpStatusException(int status) {
            this.status = status;
        }
    }
}

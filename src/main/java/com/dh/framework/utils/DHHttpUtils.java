/*
 * post and get both go through request, which runs on ExecutorManager's pool. post sends the
 * params as a form body, while get folds them into the URL and sends no body. A 200 answer is read
 * fully by read and handed to onSuccess. Any other status, and any IOException, goes through fail,
 * which reports the status code or -1.
 */
package com.dh.framework.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.ExecutorManager;
import com.dh.logsdk.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Form requests over HttpURLConnection, made off the main thread; the answer comes back on the
 * main thread: onSuccess with the body on HTTP 200, else onFailure. A null value is sent empty.
 */
public class DHHttpUtils {
    /**
     * Bound to the main looper, so both callbacks run on the UI thread whichever thread called
     * post or get.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A null params map sends a POST with no body.
     */
    public static void post(Context context, String url, Map<String, String> params, DHHttpCallBack<String> callBack) {
        request("POST", url, params, callBack);
    }

    public static void get(Context context, String url, Map<String, String> params, DHHttpCallBack<String> callBack) {
        String query = encode(params);
        // A url that already has "?a=1" gets "&b=x+y" appended for params {b: "x y"}, and one
        // without a query gets "?b=x+y". With no params the url is used unchanged.
        request("GET", query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null, callBack);
    }

    private static void request(final String method, final String url, final Map<String, String> params,
                                final DHHttpCallBack<String> callBack) {
        ExecutorManager.post(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // 15-second limits on connecting and on each read. A timeout is an
                    // IOException, so it reaches onFailure with -1.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod(method);
                    // Only post passes params, so a GET never writes a body. setDoOutput must be
                    // set before getOutputStream is called.
                    if (params != null) {
                        byte[] body = encode(params).getBytes(StandardCharsets.UTF_8);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = conn.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    // Sends the request if it has not gone out yet, and blocks until the status
                    // line arrives.
                    final int code = conn.getResponseCode();
                    if (code == 200) {
                        // Read here on the worker thread, so no network I/O happens on the main
                        // thread. It is final so the Runnable can capture it.
                        final String body = read(conn.getInputStream());
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onSuccess(body);
                            }
                        });
                    } else {
                        // getErrorStream is null when the server sent no error body, so the status
                        // message is used instead. onFailure still gets the real status, such as
                        // 404.
                        InputStream err = conn.getErrorStream();
                        fail(callBack, new IOException("HTTP " + code), code,
                                err == null ? conn.getResponseMessage() : read(err));
                    }
                } catch (IOException e) {
                    Log.e(method + " " + url + " failed: " + e);
                    // -1 marks a failure with no HTTP status, such as no connection, a timeout or
                    // a read error.
                    fail(callBack, e, -1, e.toString());
                } finally {
                    if (conn != null) {
                        // Runs on every path, after any body has been read in full.
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Moves the failure onto the main thread, so onFailure runs on the same thread as onSuccess.
     */
    private static void fail(final DHHttpCallBack<String> callBack, final Throwable t, final int code, final String msg) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(t, code, msg);
            }
        });
    }

    /**
     * Joins key=value pairs with &, URL-encoding both parts in UTF-8, so a space becomes +. The
     * order follows the map's iteration. {a: "1", b: null} gives "a=1&b=", and a null or empty map
     * gives "".
     */
    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required on every Java platform, so this is not expected.
                throw new IllegalStateException(e);
            }
        }
        return builder.toString();
    }

    /**
     * Collects the whole stream in 4 KB chunks and decodes it as UTF-8 only at the end, so a
     * multi-byte character split across two chunks stays intact.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int size;
        while ((size = in.read(buffer)) != -1) {
            out.write(buffer, 0, size);
        }
        in.close();
        return out.toString("UTF-8");
    }
}

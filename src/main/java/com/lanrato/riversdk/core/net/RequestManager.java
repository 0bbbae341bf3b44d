/*
 * Runs HTTP requests off the main thread and delivers either the parsed JSON reply or an error on
 * the Activity's UI thread. request starts a new thread for each call, and that thread runs send
 * to encode the parameters, connect and read the body, then parses the body as a JSONObject. Any
 * exception on that path, including a body that is not JSON, ends in callbackError. The Activity
 * is used only to post results back to its UI thread.
 */
package com.lanrato.riversdk.core.net;

import android.app.Activity;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.callback.RequestCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 网络请求：在后台线程发送表单参数，在主线程回调JSON结果
 */
public class RequestManager {
    private static final String TAG = RequestManager.class.getSimpleName();

    private static final RequestManager instance = new RequestManager();

    private RequestManager() {
    }

    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * @param post true时以POST表单发送参数，false时作为GET的查询参数
     */
    public void request(final Activity activity, final String url, final Map<String, String> params, final boolean post, final RequestCallback<JSONObject> callback) {
        // Each call gets a fresh thread with no pool or queue, so concurrent requests may finish
        // in any order.
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject(send(url, params, post));
                activity.runOnUiThread(() -> callback.callbackSuccess(json));
            } catch (Exception e) {
                LogHelper.e(TAG, "request " + url + " failed: " + e);
                // String.valueOf turns a null exception message into the text "null", so the
                // callback never receives null.
                activity.runOnUiThread(() -> callback.callbackError(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    private static String send(String url, Map<String, String> params, boolean post) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Keys and values are form-encoded in the map's iteration order, so a space becomes +
            // and & becomes %26. Example: {a=1, b=x y} gives a=1&b=x+y.
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
        // Connecting and reading each give up after 15 seconds and throw, which ends in
        // callbackError.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws for HTTP error statuses, so a 4xx or 5xx reply reaches the
            // caller as an error rather than as JSON.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            // disconnect runs after success and failure alike and releases the connection.
            connection.disconnect();
        }
    }
}

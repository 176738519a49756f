// Stand-in of the crash-reporting library's network part (com.netease.androidcrashhandler), written for
// this project from the calls in CrashHunter4U3D: multipart/form-data POSTs of an entity's fields and
// file, sent in order on one background thread (Android forbids network on the main thread).
package com.netease.androidcrashhandler;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MyNetworkUtils {
    private static final String TAG = "MyNetworkUtils";
    private static final String BOUNDARY = "----CrashReportBoundary7d4a6d158c9";

    private final MyPostEntity defaultEntity = new MyPostEntity();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "crash-report-sender");
        t.setDaemon(true);
        return t;
    });

    /** The shared entity whose URL and fields every report starts from. */
    public MyPostEntity getDefaultPostEntity() {
        return defaultEntity;
    }

    public Future<Integer> postUserInfo(String urs, String uid, String user_name, String server_name) {
        MyPostEntity entity = new MyPostEntity(defaultEntity);
        entity.setParam("urs", urs);
        return postUser(entity, uid, user_name, server_name);
    }

    public Future<Integer> postUserInfo(String uid, String user_name, String server_name) {
        return postUser(new MyPostEntity(defaultEntity), uid, user_name, server_name);
    }

    private Future<Integer> postUser(MyPostEntity entity, String uid, String user_name, String server_name) {
        entity.setParam("uid", uid);
        entity.setParam("username", user_name);
        entity.setParam("server_name", server_name);
        return post(entity);
    }

    /** Adds the device's fields from android.os.Build to the entity, then posts it. */
    public Future<Integer> postErrorWithDeviceInfo(MyPostEntity entity) {
        entity.setParam("model", Build.MODEL);
        entity.setParam("brand", Build.BRAND);
        entity.setParam("manufacturer", Build.MANUFACTURER);
        entity.setParam("device", Build.DEVICE);
        entity.setParam("os_ver", Build.VERSION.RELEASE);
        entity.setParam("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        return post(entity);
    }

    /** Posts a copy of the entity as it is now; the result is the HTTP status, or -1 when it failed. */
    public Future<Integer> post(MyPostEntity entity) {
        MyPostEntity snapshot = new MyPostEntity(entity);
        return sender.submit(() -> send(snapshot));
    }

    private static int send(MyPostEntity entity) {
        HttpURLConnection conn = null;
        try {
            byte[] body = multipart(entity);
            conn = (HttpURLConnection) new URL(entity.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                if (in != null) {
                    while (in.read() != -1) {
                    }
                }
            }
            Log.i(TAG, "post to " + entity.url + ": " + code);
            return code;
        } catch (Exception e) {
            Log.e(TAG, "post to " + entity.url + " failed: " + e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] multipart(MyPostEntity entity) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : entity.params.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            sb.append("--").append(BOUNDARY).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n")
                    .append(e.getValue()).append("\r\n");
        }
        if (entity.fileName != null) {
            sb.append("--").append(BOUNDARY).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(entity.fileName).append("\"\r\n")
                    .append("Content-Type: ").append(entity.contentType == null ? "application/octet-stream" : entity.contentType).append("\r\n\r\n")
                    .append(entity.fileContent == null ? "" : entity.fileContent).append("\r\n");
        }
        sb.append("--").append(BOUNDARY).append("--\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}

// Stand-in of a crash-report server, for the example and the tests only: an HTTP server on 127.0.0.1 at
// an ephemeral port that parses each multipart/form-data POST, prints its fields and file and keeps it.
package com.netease.crashhunter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class CrashCollector implements Closeable {
    /** One received report: its form fields and its file part (null when it had none). */
    public static final class Report {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String fileName;
        public String fileContentType;
        public String file;

        @Override
        public String toString() {
            return "fields=" + fields + (fileName == null ? "" : ", file " + fileName + " (" + fileContentType + "):\n" + file);
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Report> reports = new LinkedBlockingQueue<>();

    public CrashCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    /** The next report received, waiting up to timeoutMs; null when none came. */
    public Report next(long timeoutMs) throws InterruptedException {
        return reports.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 400;
        try (InputStream in = ex.getRequestBody()) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if ("POST".equals(ex.getRequestMethod()) && b >= 0) {
                Report report = parse(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1), type.substring(b + 9));
                System.out.println("CrashCollector received " + ex.getRequestURI() + ": " + report);
                reports.add(report);
                code = 200;
            }
        }
        byte[] body = (code == 200 ? "ok" : "bad request").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Report parse(String body, String boundary) {
        Report report = new Report();
        String[] parts = body.split("--" + java.util.regex.Pattern.quote(boundary));
        for (String part : parts) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String head = part.substring(0, end);
            String value = utf8(part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()));
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (fileName != null) {
                report.fileName = utf8(fileName);
                report.file = value;
                int t = head.indexOf("Content-Type:");
                report.fileContentType = t < 0 ? null : head.substring(t + 13).split("\r\n")[0].trim();
            } else if (name != null) {
                report.fields.put(utf8(name), value);
            }
        }
        return report;
    }

    private static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) {
            return null;
        }
        int s = i + key.length() + 4;
        return head.substring(s, head.indexOf('"', s));
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}

/*
 * Stand-in for the servers the app talks to and that can't be had here: the theme server
 * (api.themes.example, api.launcher.example), the launcher APK downloads it hands out, and the
 * statistics server (stat.launcher.example). JDK only, run from the project's folder:
 *
 *     java stubs/ThemeServer.java <port>
 *
 * The app keeps its URLs; the JVM's proxy settings (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>) bring them here. Templates and launcher APKs are listed in
 * stubs/server.properties, the APK files lie beside it. Port 0 takes a free port; the port is
 * printed as "listening on <port>".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ThemeServer {
    static final Path DIR = Paths.get("stubs");
    /** the APK goes out in chunks of this size, one every CHUNK_DELAY ms, so a download takes a while */
    static final int CHUNK = 8192;
    static final long CHUNK_DELAY = 100;

    static final Properties DATA = new Properties();
    static final List<String> REPORTS = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream(DIR.resolve("server.properties").toFile())) {
            DATA.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/client/themetemplate/get.do", ThemeServer::template);
        server.createContext("/client/apk/getLastestApk.do", ThemeServer::latestApk);
        server.createContext("/apk/", ThemeServer::apkFile);
        server.createContext("/statistics/upload.do", ThemeServer::statistics);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    /** GET ?templateId&versionCode: the launchers that the template supports */
    static void template(HttpExchange ex) throws IOException {
        String id = query(ex).get("templateId");
        String infos = id == null ? null : DATA.getProperty("template." + id);
        if (infos == null) {
            send(ex, 200, "{\"data\":{\"code\":101}}");
        } else {
            send(ex, 200, "{\"data\":{\"code\":100,\"data\":{\"templateId\":\"" + id
                    + "\",\"themeSupportAppInfos\":" + infos + "}}}");
        }
    }

    /** GET ?version&apkType&channel&sdkVersion: the newest APK of that type, where it is newer than version */
    static void latestApk(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        int version;
        try {
            version = Integer.parseInt(q.get("version"));
        } catch (NumberFormatException e) {
            send(ex, 400, "version must be a number");
            return;
        }
        String entry = DATA.getProperty("apk." + q.get("apkType"));
        if (entry == null || Integer.parseInt(entry.split(",")[1]) <= version) {
            send(ex, 200, "{\"data\":{\"code\":101}}");
            return;
        }
        String file = entry.split(",")[0];
        byte[] apk = Files.readAllBytes(DIR.resolve(file));
        String host = ex.getRequestHeaders().getFirst("Host");
        send(ex, 200, "{\"data\":{\"code\":100,\"md5\":\"" + md5(apk) + "\",\"size\":" + apk.length
                + ",\"url\":\"http://" + host + "/apk/" + file + "\"}}");
    }

    /** GET /apk/<file>, honouring "Range: bytes=N-" and "bytes=N-M" with 206 */
    static void apkFile(HttpExchange ex) throws IOException {
        Path file = DIR.resolve(ex.getRequestURI().getPath().substring("/apk/".length())).normalize();
        if (!file.startsWith(DIR) || !file.toString().endsWith(".apk") || !Files.isRegularFile(file)) {
            send(ex, 404, "no such file");
            return;
        }
        long length = Files.size(file), from = 0, to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                to = Math.min(to, Long.parseLong(bounds[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[CHUNK];
            for (long left = to - from + 1; left > 0; ) {
                int len = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, len);
                out.flush();
                left -= len;
                Thread.sleep(CHUNK_DELAY);
            }
        } catch (InterruptedException | IOException e) {
            // the client paused or went away
        }
        ex.close();
    }

    /** POST: keeps the report and answers success; GET: all reports kept so far, as a JSON array */
    static void statistics(HttpExchange ex) throws IOException {
        synchronized (REPORTS) {
            if ("POST".equals(ex.getRequestMethod())) {
                REPORTS.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, "{\"code\":100}");
            } else {
                send(ex, 200, "[" + String.join(",", REPORTS) + "]");
            }
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

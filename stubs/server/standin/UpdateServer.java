// Stand-in for the chat room's update host (HTTP GET /version.json and the APK file), for local runs and tests.
// It is not the real server, and the APK it serves is a placeholder zip, not an installable app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateServer {

    private final HttpServer http;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final byte[] versionJson, apk;
    private final String apkName;

    private UpdateServer(int port, int versionCode, String versionName) throws IOException, JSONException {
        apkName = "chatroom-" + versionName + ".apk";
        versionJson = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("apk", apkName).toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("STAND-IN.txt"));
            z.write(("Stand-in package for version " + versionCode + " (" + versionName + "), made by a local test "
                    + "server; it is not a real app.\n").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        apk = zip.toByteArray();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) offering the given version. */
    public static UpdateServer start(int port, int versionCode, String versionName) {
        try {
            UpdateServer server = new UpdateServer(port, versionCode, versionName);
            server.http.start();
            return server;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("update stand-in did not start", e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** How many requests reached this path (query string not included), e.g. hits("/version.json"). */
    public int hits(String path) { return hits.getOrDefault(path, 0); }

    /** Options: --port 8092 --versionCode 5 --versionName 1.0.4 */
    public static void main(String[] args) {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            String k = args[i].replaceFirst("^--", "");
            if (!Set.of("port", "versionCode", "versionName").contains(k) || i + 1 >= args.length) {
                throw new IllegalArgumentException("bad option " + args[i]);
            }
            o.put(k, args[i + 1]);
        }
        UpdateServer server = start(Integer.parseInt(o.getOrDefault("port", "8092")),
                Integer.parseInt(o.getOrDefault("versionCode", "5")), o.getOrDefault("versionName", "1.0.4"));
        System.out.println("listening on http://127.0.0.1:" + server.port() + "/version.json");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            boolean get = ex.getRequestMethod().equals("GET");
            if (get && path.equals("/version.json")) {
                send(ex, 200, "application/json; charset=utf-8", versionJson);
            } else if (get && path.equals("/" + apkName)) {
                System.out.println("updates: serving /" + apkName);
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else {
                send(ex, 404, "application/json; charset=utf-8", "{\"error\":\"not-found\"}".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}

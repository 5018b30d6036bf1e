// Stand-in for the chat room's notes server (HTTP POST /note), for local runs and tests.
// It is not the real server: it follows only what the app's client code sends and reads.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotesServer {

    /** One accepted note; at is the server time in ms when it was accepted. */
    public record Note(String text, String device, int audioBytes, long at) {}

    static final int MAX_AUDIO = 800_000, MAX_BODY = 1_200_000;

    private final HttpServer http;
    private final long windowMs;
    private final List<Note> notes = new ArrayList<>();

    private NotesServer(int port, int noteWindowMinutes) throws IOException {
        windowMs = noteWindowMinutes * 60_000L;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one); notes from another device wait noteWindowMinutes. */
    public static NotesServer start(int port, int noteWindowMinutes) {
        try {
            NotesServer server = new NotesServer(port, noteWindowMinutes);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("notes stand-in did not start", e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** A copy of the accepted notes, oldest first. */
    public synchronized List<Note> notes() { return new ArrayList<>(notes); }

    /** Options: --port 8091 --noteWindowMinutes 10 */
    public static void main(String[] args) {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            String k = args[i].replaceFirst("^--", "");
            if (!Set.of("port", "noteWindowMinutes").contains(k) || i + 1 >= args.length) {
                throw new IllegalArgumentException("bad option " + args[i]);
            }
            o.put(k, args[i + 1]);
        }
        NotesServer server = start(Integer.parseInt(o.getOrDefault("port", "8091")),
                Integer.parseInt(o.getOrDefault("noteWindowMinutes", "10")));
        System.out.println("listening on http://127.0.0.1:" + server.port() + "/note");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestURI().getPath().equals("/note")) {
                answer(ex, 404, "not-found");
            } else if (!ex.getRequestMethod().equals("POST")) {
                answer(ex, 405, "method-not-allowed");
            } else {
                byte[] body = ex.getRequestBody().readNBytes(MAX_BODY + 1);
                if (body.length > MAX_BODY) {
                    ex.getRequestBody().transferTo(OutputStream.nullOutputStream()); // so the client reads the answer
                    answer(ex, 413, "太大");
                } else {
                    accept(ex, new String(body, StandardCharsets.UTF_8));
                }
            }
        }
    }

    private void accept(HttpExchange ex, String body) throws IOException {
        JSONObject in;
        try {
            in = new JSONObject(body);
        } catch (JSONException e) {
            answer(ex, 400, "bad-json");
            return;
        }
        String text = in.optString("text"), device = in.optString("device");
        int audioBytes = 0;
        if (in.has("audio")) {
            JSONObject audio = in.optJSONObject("audio");
            byte[] bytes = null;
            if (audio != null && "audio/mp4".equals(audio.optString("mime"))) {
                try {
                    bytes = Base64.getDecoder().decode(audio.optString("b64"));
                } catch (IllegalArgumentException e) {
                    bytes = null;
                }
            }
            if (bytes == null) {
                answer(ex, 415, "这个音频格式不支持");
                return;
            }
            if (bytes.length > MAX_AUDIO) {
                answer(ex, 413, "太大");
                return;
            }
            audioBytes = bytes.length;
        }
        if (text.isBlank() && audioBytes == 0) {
            answer(ex, 400, "写点什么或录一段吧");
            return;
        }
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (int i = notes.size() - 1; i >= 0 && now - notes.get(i).at() < windowMs; i--) {
                if (!notes.get(i).device().equals(device)) {
                    answer(ex, 429, "window-busy");
                    return;
                }
            }
            notes.add(new Note(text, device, audioBytes, now));
        }
        System.out.println("notes: accepted from device=" + device + " text=" + text.length() + " chars, audio="
                + audioBytes + " bytes");
        send(ex, 200, "{\"ok\":true}");
    }

    private static void answer(HttpExchange ex, int code, String error) throws IOException {
        try {
            send(ex, code, new JSONObject().put("error", error).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}

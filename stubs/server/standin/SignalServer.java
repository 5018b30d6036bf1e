// Stand-in for the chat room's signal server (WebSocket at /ws), for local runs and tests.
// It is not the real server: it follows only what the app's client code sends and reads.
package standin;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignalServer extends WebSocketServer {

    /** A TURN entry as handed to clients in "self". */
    public record Turn(List<String> urls, String username, String credential) {}

    /** Server settings; the first four go out as the "limits" object. */
    public static final class Settings {
        public int maxUsers = 6, freeCallMinutes = 60, freePassphraseHours = 2, noteWindowMinutes = 10;
        public List<String> stun = List.of("stun:127.0.0.1:3478");
        public List<Turn> turn = List.of(new Turn(List.of("turn:127.0.0.1:3478"), "chatroom", "chatroom-secret"));
        /** More than joinLimit joins within joinWindowMs on one connection are refused. */
        public int joinLimit = 5;
        public long joinWindowMs = 10_000;
    }

    private static final class Member {
        final WebSocket conn;
        final ArrayDeque<Long> joinTimes = new ArrayDeque<>();
        Room room;
        String peerId, clientId, name;
        boolean muted;
        long joinedAt;
        Member(WebSocket conn) { this.conn = conn; }
    }

    private static final class Room {
        final String id;
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
        String hostId = "";
        boolean started;
        long startedAt;
        ScheduledFuture<?> timeout;
        Room(String id) { this.id = id; }
    }

    private final Settings s;
    private final Map<String, Room> rooms = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "signal-timer");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile Exception startError;
    private long lastJoinedAt;

    private SignalServer(int port, Settings s) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.s = s;
        setReuseAddr(true);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) and returns once it accepts connections. */
    public static SignalServer start(int port, Settings settings) {
        SignalServer server = new SignalServer(port, settings);
        server.start();
        try {
            server.ready.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (server.startError != null || server.ready.getCount() > 0) {
            server.stop();
            throw new IllegalStateException("signal stand-in did not start", server.startError);
        }
        return server;
    }

    public int port() { return getPort(); }

    @Override
    public void stop() {
        timer.shutdownNow();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Options: --port 8090 --maxUsers 6 --freeCallMinutes 60 --freePassphraseHours 2 --noteWindowMinutes 10
     * --stun url[,url] --turn urls|username|credential[;urls|username|credential] (urls comma-separated)
     * --joinLimit 5 --joinWindowMs 10000
     */
    public static void main(String[] args) {
        Map<String, String> o = new HashMap<>();
        Set<String> known = Set.of("port", "maxUsers", "freeCallMinutes", "freePassphraseHours", "noteWindowMinutes",
                "stun", "turn", "joinLimit", "joinWindowMs");
        for (int i = 0; i < args.length; i += 2) {
            String k = args[i].replaceFirst("^--", "");
            if (!known.contains(k) || i + 1 >= args.length) throw new IllegalArgumentException("bad option " + args[i]);
            o.put(k, args[i + 1]);
        }
        Settings s = new Settings();
        s.maxUsers = Integer.parseInt(o.getOrDefault("maxUsers", "" + s.maxUsers));
        s.freeCallMinutes = Integer.parseInt(o.getOrDefault("freeCallMinutes", "" + s.freeCallMinutes));
        s.freePassphraseHours = Integer.parseInt(o.getOrDefault("freePassphraseHours", "" + s.freePassphraseHours));
        s.noteWindowMinutes = Integer.parseInt(o.getOrDefault("noteWindowMinutes", "" + s.noteWindowMinutes));
        s.joinLimit = Integer.parseInt(o.getOrDefault("joinLimit", "" + s.joinLimit));
        s.joinWindowMs = Long.parseLong(o.getOrDefault("joinWindowMs", "" + s.joinWindowMs));
        if (o.containsKey("stun")) s.stun = List.of(o.get("stun").split(","));
        if (o.containsKey("turn")) {
            List<Turn> turns = new ArrayList<>();
            for (String t : o.get("turn").split(";")) {
                String[] p = t.split("\\|", -1);
                if (p.length != 3) throw new IllegalArgumentException("bad --turn entry " + t);
                turns.add(new Turn(List.of(p[0].split(",")), p[1], p[2]));
            }
            s.turn = turns;
        }
        SignalServer server = start(Integer.parseInt(o.getOrDefault("port", "8090")), s);
        System.out.println("listening on ws://127.0.0.1:" + server.port() + "/ws");
    }

    // ---- transport ----

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
            throws InvalidDataException {
        String path = request.getResourceDescriptor();
        if (!path.equals("/ws") && !path.startsWith("/ws?")) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no such path " + path);
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onStart() { ready.countDown(); }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) { conn.setAttachment(new Member(conn)); }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Member m = conn.getAttachment();
        if (m != null) synchronized (this) { leave(m, false); }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            ready.countDown();
            System.out.println("signal: server error " + ex);
            return;
        }
        Member m = conn.getAttachment();
        if (m != null) synchronized (this) { leave(m, false); }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Member m = conn.getAttachment();
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        synchronized (this) {
            switch (msg.optString("type")) {
                case "join" -> join(m, msg);
                case "ping" -> send(m, json("type", "pong", "t", msg.opt("t"), "serverNow", System.currentTimeMillis()));
                case "leave" -> leave(m, true);
                case "start" -> startSession(m);
                case "mute" -> mute(m, msg.optBoolean("muted"));
                case "signal" -> relay(m, msg);
                default -> { }
            }
        }
    }

    // ---- room rules (called with the lock held) ----

    private void join(Member m, JSONObject msg) {
        long now = System.currentTimeMillis();
        while (!m.joinTimes.isEmpty() && now - m.joinTimes.peekFirst() >= s.joinWindowMs) m.joinTimes.pollFirst();
        m.joinTimes.addLast(now);
        if (m.joinTimes.size() > s.joinLimit) {
            send(m, error("rate-limited"));
            return;
        }
        String roomId = msg.optString("roomId");
        if (!roomId.matches("[0-9a-fA-F]{32}")) {
            send(m, error("bad-room"));
            return;
        }
        if (m.room != null) leave(m, false);
        String clientId = msg.optString("clientId");
        Room room = rooms.get(roomId);
        if (room != null && !clientId.isEmpty()) {
            for (Member other : new ArrayList<>(room.members.values())) {
                if (clientId.equals(other.clientId)) {
                    send(other, json("type", "kicked"));
                    leave(other, false);
                }
            }
            room = rooms.get(roomId);
        }
        if (room != null && room.members.size() >= s.maxUsers) {
            send(m, json("type", "error", "reason", "room-full", "maxUsers", s.maxUsers));
            return;
        }
        if (room == null) rooms.put(roomId, room = new Room(roomId));
        String name = msg.optString("name");
        m.room = room;
        m.peerId = newPeerId();
        m.clientId = clientId;
        m.name = name.length() > 24 ? name.substring(0, 24) : name;
        m.muted = false;
        m.joinedAt = lastJoinedAt = Math.max(now, lastJoinedAt + 1);
        if (room.members.isEmpty()) room.hostId = m.peerId;

        JSONArray ice = new JSONArray().put(json("urls", new JSONArray(s.stun)));
        JSONArray turn = new JSONArray();
        for (Turn t : s.turn) {
            turn.put(json("urls", new JSONArray(t.urls()), "username", t.username(), "credential", t.credential()));
        }
        send(m, json("type", "self", "peerId", m.peerId, "iceServers", ice, "turn", turn, "limits", limits()));
        JSONArray members = new JSONArray();
        for (Member other : room.members.values()) {
            members.put(json("peerId", other.peerId, "name", other.name, "muted", other.muted, "joinedAt", other.joinedAt));
        }
        room.members.put(m.peerId, m);
        send(m, put(state(room, "joined"), "peerId", m.peerId, "joinedAt", m.joinedAt, "limits", limits(),
                "members", members));
        JSONObject peerJoined = json("type", "peer-joined", "peerId", m.peerId, "name", m.name, "joinedAt", m.joinedAt);
        for (Member other : room.members.values()) {
            if (other != m) {
                send(other, peerJoined);
                send(other, state(room, "room"));
            }
        }
        System.out.println("signal: join room=" + room.id + " peer=" + m.peerId + " name=" + m.name
                + " count=" + room.members.size());
    }

    private void leave(Member m, boolean tell) {
        if (tell) send(m, json("type", "left"));
        Room room = m.room;
        if (room == null) return;
        m.room = null;
        room.members.remove(m.peerId);
        System.out.println("signal: leave room=" + room.id + " peer=" + m.peerId + " count=" + room.members.size());
        if (room.members.isEmpty()) {
            if (room.timeout != null) room.timeout.cancel(false);
            rooms.remove(room.id);
            return;
        }
        if (m.peerId.equals(room.hostId)) {
            room.hostId = room.members.values().stream().min(Comparator.comparingLong(x -> x.joinedAt)).get().peerId;
        }
        JSONObject peerLeft = json("type", "peer-left", "peerId", m.peerId);
        for (Member other : room.members.values()) send(other, peerLeft);
        broadcastState(room);
    }

    private void startSession(Member m) {
        Room room = m.room;
        if (room == null) return;
        if (!m.peerId.equals(room.hostId)) {
            send(m, error("not-host"));
            return;
        }
        if (room.started) return;
        room.started = true;
        room.startedAt = System.currentTimeMillis();
        broadcastState(room);
        room.timeout = timer.schedule(() -> {
            synchronized (this) {
                if (rooms.get(room.id) != room) return;
                System.out.println("signal: timeout room=" + room.id);
                for (Member other : room.members.values()) send(other, json("type", "timeout"));
            }
        }, durationMs(), TimeUnit.MILLISECONDS);
        System.out.println("signal: start room=" + room.id + " by=" + m.peerId + " durationMs=" + durationMs());
    }

    private void mute(Member m, boolean muted) {
        if (m.room == null) return;
        m.muted = muted;
        JSONObject note = json("type", "peer-mute", "peerId", m.peerId, "muted", muted);
        for (Member other : m.room.members.values()) {
            if (other != m) send(other, note);
        }
    }

    private void relay(Member m, JSONObject msg) {
        if (m.room == null) return;
        Member to = m.room.members.get(msg.optString("to"));
        if (to == null) return;
        send(to, json("type", "signal", "from", m.peerId, "data", msg.opt("data")));
    }

    // ---- helpers ----

    private long durationMs() { return s.freeCallMinutes * 60_000L; }

    private JSONObject limits() {
        return json("maxUsers", s.maxUsers, "freeCallMinutes", s.freeCallMinutes,
                "freePassphraseHours", s.freePassphraseHours, "noteWindowMinutes", s.noteWindowMinutes);
    }

    private JSONObject state(Room room, String type) {
        return json("type", type, "hostId", room.hostId, "sessionStarted", room.started,
                "sessionStartedAt", room.started ? room.startedAt : 0L, "durationMs", durationMs(),
                "count", room.members.size(), "serverNow", System.currentTimeMillis());
    }

    private void broadcastState(Room room) {
        for (Member other : room.members.values()) send(other, state(room, "room"));
    }

    private static JSONObject error(String reason) { return json("type", "error", "reason", reason); }

    /** A JSON object from key/value pairs; a null value leaves its key out. */
    private static JSONObject json(Object... kv) { return put(new JSONObject(), kv); }

    private static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String newPeerId() {
        byte[] b = new byte[6];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void send(Member m, JSONObject msg) {
        if (!m.conn.isOpen()) return;
        try {
            m.conn.send(msg.toString());
        } catch (RuntimeException ignored) {
            // the socket closed meanwhile; its onClose does the clean-up
        }
    }
}

/*
 * Holds the client side of one room: signal connection, roster, limits, room state, server clock
 * offset and per-peer TURN fallback timers. applyLimits and applyState turn JSON objects into new
 * immutable RoomLimits and RoomState values. sendPing and the join path in SessionTask write
 * through signal. scheduleTurnFallback arms a BackgroundTask that later reads turnStates. The
 * volatile fields can be read from other threads without locking, while peers, peerHandlers and
 * turnStates are unsynchronized maps.
 */
package R;

import android.os.Handler;
import android.os.Looper;

import app.mesh.ChatRoom;
import b0.Intrinsics;
import com.raldelor.android.MainActivity;
import kotlin.collections.CollectionsKt;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * State of one room membership. leave closes the signal connection and resets the peers, room
 * state, clock sync and TURN timers; roomId, token, clientId, name and limits keep their values,
 * and MainActivity builds a new RoomSession for each room.
 */
public final class RoomSession {
    public final MainActivity context;
    public final ChatRoom mesh;
    public final MainActivity activity;
    public SignalClient signal;
    /**
     * Always replaced as a whole new RoomState, never changed in place, so a reader sees one
     * consistent snapshot.
     */
    public volatile RoomState state;
    public final Handler handler;
    public String roomId;
    public String token;
    public String clientId;
    public String name;
    /**
     * Insertion-ordered, so peerList returns members in the order they were added.
     */
    public final LinkedHashMap peers;
    public RoomLimits limits;
    public boolean joined;
    public long epoch;
    /**
     * Server clock minus local clock in milliseconds; applyState sets it only while syncState is
     * 0.
     */
    public volatile long serverOffset;
    public volatile int syncState;
    public volatile int pingState;
    public final HashMap peerHandlers;
    /**
     * Delay between a TURN fallback firing and the follow-up peer check it posts.
     */
    public final long peerTimeoutMs;
    /**
     * Long.MAX_VALUE is the value set at construction and restored by leave.
     */
    public volatile long nextRetryAt;
    /**
     * Peer id to connection state string; BackgroundTask treats only connected and completed as a
     * working direct path.
     */
    public final HashMap turnStates;

    public RoomSession(MainActivity context, ChatRoom mesh, MainActivity activity) {
        Intrinsics.e(mesh, "mesh");
        this.context = context;
        this.mesh = mesh;
        this.activity = activity;
        this.state = new RoomState();
        this.handler = new Handler(Looper.getMainLooper());
        this.roomId = "";
        this.token = "";
        this.clientId = "";
        this.name = "";
        this.peers = new LinkedHashMap();
        this.limits = new RoomLimits(6, 60, 2, 10);
        this.peerHandlers = new HashMap();
        this.peerTimeoutMs = 15000L;
        this.nextRetryAt = Long.MAX_VALUE;
        this.turnStates = new HashMap();
    }

    /**
     * Returns a new list copied from peers, so callers can iterate it while the map changes.
     */
    public final List peerList() {
        Collection values = this.peers.values();
        Intrinsics.d(values, "<get-values>(...)");
        return CollectionsKt.toList(values);
    }

    /**
     * Null input keeps the current limits; each missing key keeps its current value, so
     * {"maxUsers":8} on the defaults gives 8, 60, 2, 10.
     */
    public final void applyLimits(JSONObject jSONObject) {
        if (jSONObject == null) {
            return;
        }
        this.limits = new RoomLimits(jSONObject.optInt("maxUsers", this.limits.maxUsers), jSONObject.optInt("freeCallMinutes", this.limits.freeCallMinutes), jSONObject.optInt("freePassphraseHours", this.limits.freePassphraseHours), jSONObject.optInt("noteWindowMinutes", this.limits.noteWindowMinutes));
    }

    public final void applyState(JSONObject jSONObject) {
        long optLong = jSONObject.optLong("durationMs", 0L);
        // A missing, zero or negative durationMs falls back to the free call length; with 60
        // minutes that is 3,600,000 ms.
        if (optLong <= 0) {
            optLong = this.limits.freeCallMinutes * 60000L;
        }
        String optString = jSONObject.optString("hostId");
        Intrinsics.d(optString, "optString(...)");
        // count defaults to peers.size() + 1, counting this client with its peers; serverNow
        // defaults to the local clock.
        this.state = new RoomState(optString, jSONObject.optBoolean("sessionStarted"), jSONObject.optLong("sessionStartedAt", 0L), optLong, jSONObject.optInt("count", this.peers.size() + 1), jSONObject.optLong("serverNow", System.currentTimeMillis()));
        // The offset is taken only while syncState is 0 and serverNow is positive; for example,
        // serverNow 1500 ms ahead of local time gives 1500. A missing serverNow defaults to local
        // time, so the offset comes out near 0.
        if (this.syncState == 0 && this.state.serverNow > 0) {
            this.serverOffset = this.state.serverNow - System.currentTimeMillis();
        }
    }

    public final void leave() {
        try {
            SignalClient signal = this.signal;
            if (signal != null) {
                // The leave message goes out while the socket is still attached, before teardown.
                String message = new JSONObject().put("type", "leave").toString();
                Intrinsics.d(message, "toString(...)");
                signal.send(message);
            }
            if (signal != null) {
                // Clearing enabled and removing all pending handler callbacks keeps queued
                // heartbeat, connect and reconnect SignalTasks from running again, because each of
                // them checks enabled or is removed.
                signal.enabled = false;
                signal.connected = false;
                signal.disconnecting = false;
                signal.mainHandler.removeCallbacksAndMessages(null);
                signal.heartbeatTask = null;
                signal.connectTimeoutTask = null;
                signal.reconnectTask = null;
                okhttp3.WebSocket socket = signal.socket;
                // The socket is detached before closing it, so the field is already null while
                // close runs.
                signal.socket = null;
                if (socket != null) {
                    try {
                        // Status 1000 is a normal WebSocket closure; any exception from close is
                        // ignored so teardown continues.
                        socket.close(1000, "client-close");
                    } catch (Throwable th) {
                    }
                }
            }
            this.signal = null;
            this.joined = false;
            this.peers.clear();
            this.epoch = 0L;
            this.state = new RoomState();
            this.serverOffset = 0L;
            this.nextRetryAt = Long.MAX_VALUE;
            this.syncState = 0;
            this.pingState = 0;
            // Cancels each peer's pending TURN fallback; the key is read but not used.
            for (Map.Entry entry : (java.util.Set<Map.Entry>) this.peerHandlers.entrySet()) {
                String key = (String) entry.getKey();
                ((Handler) entry.getValue()).removeCallbacksAndMessages(null);
            }
            this.peerHandlers.clear();
            this.turnStates.clear();
            // The mesh closes last, after all session state has been reset.
            this.mesh.close();
        } catch (Throwable th2) {
            // Rethrows anything raised above, JSON errors included, unchanged to the caller.
            throw sneakyThrow(th2);
        }
    }

    public final void scheduleTurnFallback(String str) {
        // At most one pending fallback per peer; the entry stays until BackgroundTask removes it
        // on firing or leave clears the map.
        if (this.peerHandlers.containsKey(str)) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // The direct connection gets 5000 ms before the fallback checks its state.
        handler.postDelayed(new BackgroundTask(this, 0, str), 5000L);
        this.peerHandlers.put(str, handler);
    }

    public final void sendPing(boolean z) {
        try {
            SignalClient signal = this.signal;
            if (signal == null) {
                return;
            }
            if (z) {
                // Passing true marks this as a sync ping with pingState 4; passing false leaves
                // pingState unchanged.
                this.pingState = 4;
            }
            long now = System.currentTimeMillis();
            // t carries the local send time in milliseconds.
            String message = new JSONObject().put("type", "ping").put("t", now).toString();
            Intrinsics.d(message, "toString(...)");
            signal.send(message);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}

package J;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import R.SignalClient;

/**
 * Brings one socket event to the main thread. Kind 3 is a failure (payload is the Throwable) and
 * schedules a reconnect; any other kind carries one text message from the server: a ping reply
 * ("pong") goes to the clock-offset handler, everything else to the message dispatcher.
 */
public final class ClientEventTask implements Runnable {
    public final SignalClient client;
    public final int kind;
    public final Object payload;

    public ClientEventTask(SignalClient client, int kind, Object payload) {
        this.client = client;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        SignalClient client = this.client;
        if (this.kind == 3) {
            Throwable error = (Throwable) this.payload;
            client.scheduleReconnect(error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
            return;
        }
        if (!client.enabled) {
            return;
        }
        JSONObject message;
        try {
            message = new JSONObject((String) this.payload);
        } catch (JSONException e) {
            Log.w("ChatRoom.Signal", "信令消息不是 JSON：" + this.payload);
            return;
        }
        // Any message from the server answers the heartbeat's pending ping.
        client.reconnecting = false;
        if ("pong".equals(message.optString("type"))) {
            // Only the pings that carried their send time ("t") can calibrate the clock.
            if (message.has("t") && message.has("serverNow")) {
                client.pongHandler.invoke(message.optLong("serverNow"), message.optLong("t"));
            }
            return;
        }
        client.messageHandler.invoke(message);
    }
}

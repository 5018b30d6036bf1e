/*
 * Receives OkHttp WebSocket callbacks for the one socket that SignalClient.connect created,
 * together with the generation that was current at that moment. Each callback first compares its
 * generation with the client's socketGeneration and returns if a newer connect has replaced this
 * socket. Only stale onFailure and onOpen events are logged; stale onClosed and onMessage events
 * are dropped silently.
 */
package R;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The signal socket's listener. owner is the SignalClient; every callback hands its event to the
 * client's main-thread handler.
 */
public final class SocketListener extends WebSocketListener {
    public int generation;
    /**
     * Typed as Object, so every callback casts it to SignalClient before reading the generation or
     * the handler.
     */
    public final Object owner;

    public SocketListener(int generation, SignalClient client) {
        this.generation = generation;
        this.owner = client;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String str) {
        if (this.generation != ((SignalClient) this.owner).socketGeneration) {
            return;
        }
        SignalClient signalClient = (SignalClient) this.owner;
        signalClient.mainHandler.post(new SignalTask(4, signalClient));
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable exc, Response response) {
        if (this.generation != ((SignalClient) this.owner).socketGeneration) {
            // Logged at debug level only, so failures of a cancelled older socket never reach the
            // client's handler.
            Log.d("ChatRoom.Signal", "忽略过期 socket 的 onFailure（第 " + this.generation + " 代，当前第 " + ((SignalClient) this.owner).socketGeneration + " 代）：" + exc.getMessage());
            return;
        }
        SignalClient signalClient = (SignalClient) this.owner;
        signalClient.mainHandler.post(new J.ClientEventTask(signalClient, 3, exc));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        if (this.generation != ((SignalClient) this.owner).socketGeneration) {
            return;
        }
        SignalClient signalClient = (SignalClient) this.owner;
        signalClient.mainHandler.post(new J.ClientEventTask(signalClient, 0, text));
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        if (this.generation != ((SignalClient) this.owner).socketGeneration) {
            Log.d("ChatRoom.Signal", "忽略过期 socket 的 onOpen（第 " + this.generation + " 代，当前第 " + ((SignalClient) this.owner).socketGeneration + " 代）");
            return;
        }
        SignalClient signalClient = (SignalClient) this.owner;
        // These fields are written directly on OkHttp's callback thread, before anything is
        // posted. Resetting failureCount makes the next backoff start again at 300 ms, and setting
        // connected to true lets send begin writing.
        signalClient.failureCount = 0;
        signalClient.reconnecting = false;
        signalClient.connectionState = 2;
        signalClient.connected = true;
        SignalClient signalClient2 = (SignalClient) this.owner;
        ConnectTimeoutTask connectTimeoutTask = signalClient2.connectTimeoutTask;
        if (connectTimeoutTask != null) {
            // Removing the timeout stops ConnectTimeoutTask from running later. Even if it did
            // run, connected being true would keep it from cancelling the socket.
            signalClient2.mainHandler.removeCallbacks(connectTimeoutTask);
        }
        signalClient2.connectTimeoutTask = null;
        SignalClient signalClient3 = (SignalClient) this.owner;
        signalClient3.mainHandler.post(new SignalTask(3, signalClient3));
    }
}

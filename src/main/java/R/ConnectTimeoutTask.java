/*
 * Runnable that SignalClient.connect posts with a 15000 ms delay to abandon a WebSocket handshake
 * that has not opened. It cancels the client's socket only if the client is still enabled, is not
 * yet connected, and is on the same socket generation captured when the task was made.
 */
package R;

import android.util.Log;

import okhttp3.WebSocket;

public final class ConnectTimeoutTask implements Runnable {
    public final SignalClient client;
    public final int generation;

    public ConnectTimeoutTask(int generation, SignalClient client) {
        this.client = client;
        this.generation = generation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SignalClient signalClient = this.client;
        int generation = this.generation;
        // Cleared first, so the client never keeps a reference to a task that has already run.
        signalClient.connectTimeoutTask = null;
        // Only abandon the handshake if it still belongs to the current socket and has not opened yet
        if (signalClient.enabled && !signalClient.connected && generation == signalClient.socketGeneration) {
            Log.w("ChatRoom.Signal", "连接建立超时（15000ms 没连上），主动放弃这次握手");
            try {
                WebSocket webSocket = signalClient.socket;
                if (webSocket != null) {
                    webSocket.cancel();
                }
            } catch (Throwable unused) {
            }
        }
    }
}

/*
 * Manages one reconnecting WebSocket signalling connection, with every timer posted on a
 * main-looper Handler. connect opens a socket tagged with a fresh generation number and arms a
 * 15-second connect timeout; SocketListener compares each callback's generation with
 * socketGeneration so that events from superseded sockets are dropped. scheduleReconnect tears the
 * socket down, resets the heartbeat and posts SignalTask kind 1 after a backoff delay taken from
 * RETRY_DELAYS_MS. scheduleHeartbeat keeps a single pending heartbeat task. SocketListener.onOpen
 * sets failureCount back to zero.
 */
package R;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.chatroom.ui.SignalHandler;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import java.net.ProtocolException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public final class SignalClient {
    /**
     * Backoff table indexed by failureCount, capped at index 6, so the seventh and every later
     * consecutive failure waits 5000 ms; for example, failureCount 2 gives 2000 ms.
     */
    public static final long[] RETRY_DELAYS_MS = {300, 1000, 2000, 3000, 3000, 5000, 5000};
    public WebSocket socket;
    public boolean enabled;
    public int failureCount;
    public boolean reconnecting;
    public int connectionState;
    public boolean disconnecting;
    public int missedPings;
    public SignalTask heartbeatTask;
    public ConnectTimeoutTask connectTimeoutTask;
    public SignalTask reconnectTask;
    /**
     * Volatile because SocketListener reads it from OkHttp's callback threads to reject events
     * from older sockets.
     */
    public volatile int socketGeneration;
    /**
     * Set true in SocketListener.onOpen and false in scheduleReconnect; send and
     * ConnectTimeoutTask test it before touching the socket.
     */
    public volatile boolean connected;
    public final SessionTask scheduler;
    public final SignalHandler messageHandler;
    public final SessionTask keepAlive;
    public final SignalHandler pongHandler;
    public final OkHttpClient httpClient;
    public final Handler mainHandler;
    public long heartbeatIntervalMs;

    public SignalClient(SessionTask scheduler, SignalHandler signalHandler, SessionTask sessionTask, TrueCondition trueCondition, SignalHandler signalHandler2) {
        this.scheduler = scheduler;
        this.messageHandler = signalHandler;
        this.keepAlive = sessionTask;
        this.pongHandler = signalHandler2;
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        // A read timeout of zero disables OkHttp's read timeout, so long quiet periods between
        // messages do not fail the socket.
        httpClientBuilder.readTimeout(0L, timeUnit);
        TimeUnit timeUnit2 = TimeUnit.SECONDS;
        // The 6-second TCP connect timeout is shorter than the 15-second handshake timeout that
        // connect arms separately.
        httpClientBuilder.connectTimeout(6L, timeUnit2);
        httpClientBuilder.retryOnConnectionFailure(true);
        DnsResolver dnsResolver = DnsResolver.INSTANCE;
        httpClientBuilder.dns(dnsResolver);
        this.httpClient = httpClientBuilder.build();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.heartbeatIntervalMs = 12000L;
    }

    /**
     * Sets missedPings to zero and restores the 12000 ms interval, logging only when the interval
     * had differed from that value.
     */
    public final void resetHeartbeat() {
        this.missedPings = 0;
        if (this.heartbeatIntervalMs != 12000) {
            this.heartbeatIntervalMs = 12000L;
            Log.i("ChatRoom.Signal", "连接不稳 → 心跳打回地板 " + 12000L + "ms");
        }
    }

    /**
     * Does nothing while disabled. Before opening the new socket, it removes any pending heartbeat
     * and any earlier timeout, so timers left from a previous attempt cannot act on the new
     * socket.
     */
    public final void connect() {
        if (!this.enabled) {
            return;
        }
        if (Boolean.TRUE) {
            SignalTask heartbeatTask = this.heartbeatTask;
            if (heartbeatTask != null) {
                this.mainHandler.removeCallbacks(heartbeatTask);
            }
            this.heartbeatTask = null;
            Request.Builder requestBuilder = new Request.Builder();
            // The chatroom.signal system property overrides the endpoint; otherwise the built-in
            // default URL is used.
            requestBuilder.url(System.getProperty("chatroom.signal", "wss://signal.example/ws"));
            Request request = requestBuilder.build();
            // Incrementing before the timeout and listener are created gives both of them the new
            // value, so callbacks from an earlier socket now fail their generation check; for
            // example, after a step from 3 to 4, a listener holding 3 is ignored.
            this.socketGeneration++;
            int generation = this.socketGeneration;
            ConnectTimeoutTask connectTimeoutTask = this.connectTimeoutTask;
            if (connectTimeoutTask != null) {
                this.mainHandler.removeCallbacks(connectTimeoutTask);
            }
            int timeoutGeneration = this.socketGeneration;
            ConnectTimeoutTask connectTimeoutTask2 = new ConnectTimeoutTask(timeoutGeneration, this);
            this.connectTimeoutTask = connectTimeoutTask2;
            // When it fires, ConnectTimeoutTask cancels only if onOpen has not set connected and
            // no later connect has raised the generation again.
            this.mainHandler.postDelayed(connectTimeoutTask2, 15000L);
            OkHttpClient httpClient = this.httpClient;
            SocketListener socketListener = new SocketListener(generation, this);
            httpClient.getClass();
            WebSocket webSocket = httpClient.newWebSocket(request, socketListener);
            this.socket = webSocket;
            return;
        }
        Log.i("ChatRoom.Signal", "网络还没就绪（无默认路由），先不连，等就绪后自动重试");
        Runnable runnable = this.reconnectTask;
        if (runnable != null) {
            this.mainHandler.removeCallbacks(runnable);
        }
        this.reconnectTask = new SignalTask(0, this);
        this.mainHandler.postDelayed(this.reconnectTask, 2000L);
    }

    /**
     * The disconnecting flag set here turns repeated calls into no-ops while it stays true, so one
     * outage schedules only one retry.
     */
    public final void scheduleReconnect(String reason) {
        if (this.enabled && !this.disconnecting) {
            this.disconnecting = true;
            resetHeartbeat();
            this.connected = false;
            // Errors from cancel() are swallowed so the reconnect below is always scheduled.
            try {
                WebSocket webSocket = this.socket;
                if (webSocket != null) {
                    webSocket.cancel();
                }
            } catch (Throwable unused) {
            }
            this.socket = null;
            SignalTask heartbeatTask = this.heartbeatTask;
            if (heartbeatTask != null) {
                this.mainHandler.removeCallbacks(heartbeatTask);
            }
            this.heartbeatTask = null;
            this.keepAlive.invoke();
            // Worked example: failureCount 0 waits 300 ms and then becomes 1. From 6 upward the
            // index stays at 6, giving 5000 ms. The log reports the incremented count as the
            // attempt number.
            long delay = RETRY_DELAYS_MS[Math.min(this.failureCount, 6)];
            this.failureCount++;
            Log.i("ChatRoom.Signal", "信令断开（" + reason + "），" + delay + "ms 后重连（第 " + this.failureCount + " 次）");
            this.mainHandler.postDelayed(new SignalTask(1, this), delay);
        }
    }

    /**
     * Removing the previous task before posting keeps at most one heartbeat pending; the new one
     * fires after the current heartbeatIntervalMs.
     */
    public final void scheduleHeartbeat() {
        if (!this.enabled) {
            return;
        }
        SignalTask heartbeatTask = this.heartbeatTask;
        if (heartbeatTask != null) {
            this.mainHandler.removeCallbacks(heartbeatTask);
        }
        SignalTask heartbeatTask2 = new SignalTask(2, this);
        this.heartbeatTask = heartbeatTask2;
        this.mainHandler.postDelayed(heartbeatTask2, this.heartbeatIntervalMs);
    }

    /**
     * Messages are dropped silently when not connected or socket is null, and errors from
     * webSocket.send are swallowed, so the caller gets no delivery signal.
     */
    public final void send(String str) {
        if (!this.connected) {
            return;
        }
        try {
            WebSocket webSocket = this.socket;
            if (webSocket != null) {
                webSocket.send(str);
            }
        } catch (Throwable unused) {
        }
    }
}

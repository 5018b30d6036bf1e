package R;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import P.PeerLogger;
import P.SignalHandler;
import g0.s_2;
import g0.t_2;
import g0.u_2;

import java.net.ProtocolException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public final class SignalClient {
    /**
     * Reconnect delays in ms, indexed by failureCount capped at 6; from the seventh failure on
     * every wait is 5000.
     */
    public static final long[] RETRY_DELAYS_MS = {300, 1000, 2000, 3000, 3000, 5000, 5000};
    public t0.g_2 socket;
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
     * volatile because SocketListener callbacks and send() read these; socketGeneration decides
     * which callbacks are stale.
     */
    public volatile int socketGeneration;
    public volatile boolean connected;
    public final SessionTask scheduler;
    public final SignalHandler dns;
    public final SessionTask keepAlive;
    public final SignalHandler proxyAuthenticator;
    public final g0.r_2 httpClient;
    public final Handler mainHandler;
    public long heartbeatIntervalMs;

    public SignalClient(SessionTask scheduler, SignalHandler signalHandler, SessionTask sessionTask, TrueCondition trueCondition, SignalHandler signalHandler2) {
        this.scheduler = scheduler;
        this.dns = signalHandler;
        this.keepAlive = sessionTask;
        this.proxyAuthenticator = signalHandler2;
        g0.q_2 httpClientBuilder = new g0.q_2();
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        b0.c_2.e(timeUnit, "unit");
        httpClientBuilder.w = h0.b.b(0L, timeUnit);
        TimeUnit timeUnit2 = TimeUnit.SECONDS;
        b0.c_2.e(timeUnit2, "unit");
        httpClientBuilder.v = h0.b.b(6L, timeUnit2);
        httpClientBuilder.f = true;
        DnsResolver dnsResolver = DnsResolver.INSTANCE;
        if (!dnsResolver.equals(httpClientBuilder.k)) {
            httpClientBuilder.z = null;
        }
        httpClientBuilder.k = dnsResolver;
        this.httpClient = new g0.r_2(httpClientBuilder);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // 12000 ms is the heartbeat floor that resetHeartbeat() restores.
        this.heartbeatIntervalMs = 12000L;
    }

    /**
     * Logs only when the interval actually changes, so repeated resets stay quiet.
     */
    public final void resetHeartbeat() {
        this.missedPings = 0;
        if (this.heartbeatIntervalMs != 12000) {
            this.heartbeatIntervalMs = 12000L;
            Log.i("ChatRoom.Signal", "连接不稳 → 心跳打回地板 " + 12000L + "ms");
        }
    }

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
            t_2 requestBuilder = new t_2();
            requestBuilder.d("wss://signal.example/ws");
            u_2 request = requestBuilder.a();
            // Bumping the generation first makes every pending callback and timeout of the
            // previous socket stale, so they are ignored.
            this.socketGeneration++;
            int generation = this.socketGeneration;
            // Only one connect timeout is pending at a time; the old one would carry a stale
            // generation anyway.
            ConnectTimeoutTask connectTimeoutTask = this.connectTimeoutTask;
            if (connectTimeoutTask != null) {
                this.mainHandler.removeCallbacks(connectTimeoutTask);
            }
            int timeoutGeneration = this.socketGeneration;
            ConnectTimeoutTask connectTimeoutTask2 = new ConnectTimeoutTask(timeoutGeneration, this);
            this.connectTimeoutTask = connectTimeoutTask2;
            this.mainHandler.postDelayed(connectTimeoutTask2, 15000L);
            g0.r_2 httpClient = this.httpClient;
            SocketListener socketListener = new SocketListener(generation, this);
            httpClient.getClass();
            t0.g_2 webSocket = new t0.g_2(j0.d_2.i, request, socketListener, new Random(), 0, httpClient.y);
            // A caller-set extensions header fails the socket via webSocket.c without a network
            // call; the socket is still stored below.
            if (((g0.l_2) request.d).a("Sec-WebSocket-Extensions") != null) {
                webSocket.c(new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"));
            } else {
                // Copy of the shared client, restricted to the WebSocket-capable protocols
                g0.q_2 httpClientBuilder = new g0.q_2();
                httpClientBuilder.a = httpClient.a;
                httpClientBuilder.b_2 = httpClient.b_2;
                U.o_2.L(httpClientBuilder.c, httpClient.c);
                U.o_2.L(httpClientBuilder.d, httpClient.d);
                httpClientBuilder.f = httpClient.f;
                httpClientBuilder.g = httpClient.g;
                httpClientBuilder.h = httpClient.h;
                httpClientBuilder.i = httpClient.i;
                httpClientBuilder.j = httpClient.j;
                httpClientBuilder.k = httpClient.k;
                httpClientBuilder.l = httpClient.l;
                httpClientBuilder.m = httpClient.m;
                httpClientBuilder.n = httpClient.n;
                httpClientBuilder.o = httpClient.o;
                httpClientBuilder.p = httpClient.p;
                httpClientBuilder.q = httpClient.q;
                httpClientBuilder.r = httpClient.r;
                httpClientBuilder.s = httpClient.s;
                httpClientBuilder.t = httpClient.t;
                httpClientBuilder.u = httpClient.u;
                httpClientBuilder.v = httpClient.v;
                httpClientBuilder.w = httpClient.w;
                httpClientBuilder.x = httpClient.x;
                httpClientBuilder.y = httpClient.y;
                httpClientBuilder.z = httpClient.z;
                // Only the copy gets the PeerLogger; the shared httpClient keeps its own e.
                httpClientBuilder.e = new PeerLogger();
                List protocols = t0.g_2.w;
                b0.c_2.e(protocols, "protocols");
                ArrayList protocolList = new ArrayList(protocols);
                s_2 priorKnowledge = s_2.H2_PRIOR_KNOWLEDGE;
                // These checks throw IllegalArgumentException out of connect(); SPDY_3 is dropped
                // silently instead of rejected.
                if (!protocolList.contains(priorKnowledge) && !protocolList.contains(s_2.HTTP_1_1)) {
                    throw new IllegalArgumentException(("protocols must contain h2_prior_knowledge or http/1.1: " + protocolList).toString());
                }
                if (protocolList.contains(priorKnowledge) && protocolList.size() > 1) {
                    throw new IllegalArgumentException(("protocols containing h2_prior_knowledge cannot use other protocols: " + protocolList).toString());
                }
                if (protocolList.contains(s_2.HTTP_1_0)) {
                    throw new IllegalArgumentException(("protocols must not contain http/1.0: " + protocolList).toString());
                }
                if (protocolList.contains(null)) {
                    throw new IllegalArgumentException("protocols must not contain null");
                }
                protocolList.remove(s_2.SPDY_3);
                // z is cleared whenever the protocol list differs, matching how the constructor
                // clears it when k changes.
                if (!protocolList.equals(httpClientBuilder.r)) {
                    httpClientBuilder.z = null;
                }
                List unmodifiableList = Collections.unmodifiableList(protocolList);
                b0.c_2.d(unmodifiableList, "unmodifiableList(protocolsCopy)");
                httpClientBuilder.r = unmodifiableList;
                g0.r_2 webSocketClient = new g0.r_2(httpClientBuilder);
                t_2 upgradeBuilder = request.e();
                upgradeBuilder.b("Upgrade", "websocket");
                upgradeBuilder.b("Connection", "Upgrade");
                upgradeBuilder.b("Sec-WebSocket-Key", webSocket.f);
                // Version 13 is the one RFC 6455 defines.
                upgradeBuilder.b("Sec-WebSocket-Version", "13");
                upgradeBuilder.b("Sec-WebSocket-Extensions", "permessage-deflate");
                u_2 upgradeRequest = upgradeBuilder.a();
                k0.j_2 call = new k0.j_2(webSocketClient, upgradeRequest, true);
                webSocket.g = call;
                F.a_2 callback = new F.a_2(webSocket, upgradeRequest);
                // compareAndSet allows a single enqueue per call; a second attempt throws
                // IllegalStateException.
                if (call.f.compareAndSet(false, true)) {
                    o0.n_2 platform = o0.n_2.a;
                    call.g = o0.n_2.a.g();
                    k0.g_2 asyncCall = new k0.g_2(call, callback);
                    S.d_2 dispatcher = webSocketClient.a;
                    dispatcher.getClass();
                    // The queue is changed under the dispatcher lock; dispatcher.i() runs after
                    // the lock is released.
                    synchronized (dispatcher) {
                        ((ArrayDeque) dispatcher.b_2).add(asyncCall);
                    }
                    dispatcher.i();
                } else {
                    throw new IllegalStateException("Already Executed");
                }
            }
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

    public final void scheduleReconnect(String reason) {
        // disconnecting makes repeated calls no-ops until it is cleared; without it every error
        // would post another reconnect.
        if (this.enabled && !this.disconnecting) {
            this.disconnecting = true;
            resetHeartbeat();
            // Cleared before teardown so send() drops messages from this point.
            this.connected = false;
            // Errors from call.d() are swallowed so the reconnect below is always scheduled.
            try {
                t0.g_2 webSocket = this.socket;
                if (webSocket != null) {
                    k0.j_2 call = webSocket.g;
                    b0.c_2.b(call);
                    call.d();
                }
            } catch (Throwable unused) {
            }
            this.socket = null;
            SignalTask heartbeatTask = this.heartbeatTask;
            if (heartbeatTask != null) {
                this.mainHandler.removeCallbacks(heartbeatTask);
            }
            this.heartbeatTask = null;
            this.keepAlive.execute();
            // Index taken before incrementing: first failure waits 300 ms, second 1000, third
            // 2000, seventh and later 5000.
            long delay = RETRY_DELAYS_MS[Math.min(this.failureCount, 6)];
            this.failureCount++;
            Log.i("ChatRoom.Signal", "信令断开（" + reason + "），" + delay + "ms 后重连（第 " + this.failureCount + " 次）");
            this.mainHandler.postDelayed(new SignalTask(1, this), delay);
        }
    }

    /**
     * Replaces any pending heartbeat so only one is ever scheduled; the interval is read when
     * posting.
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
     * webSocket.g are swallowed, so the caller gets no delivery signal.
     */
    public final void send(String str) {
        if (!this.connected) {
            return;
        }
        try {
            t0.g_2 webSocket = this.socket;
            if (webSocket != null) {
                webSocket.g(str);
            }
        } catch (Throwable unused) {
        }
    }
}

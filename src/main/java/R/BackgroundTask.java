package R;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import Q.IceServer;
import S.ChatRoom;
import S.PeerState;
import b0.Intrinsics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Dispatches on kind. Case 0 is the per-peer TURN fallback timer from scheduleTurnFallback. The
 * other cases act on target with argument.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public BackgroundTask(Object target, int i, Object argument) {
        this.kind = i;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RoomSession session = (RoomSession) this.target;
                // The timer has fired, so its entry is dropped. This lets scheduleTurnFallback arm
                // a new one for this peer.
                session.peerHandlers.remove(this.argument);
                String str = (String) session.turnStates.get(this.argument);
                // Only "connected" or "completed" count as a working direct path. A state that was
                // never recorded (null) also triggers TURN.
                if (!Intrinsics.areEqual(str, "connected") && !Intrinsics.areEqual(str, "completed")) {
                    Log.i("ChatRoom.Session", "直连没成（state=" + str + "），注入 TURN peer=" + this.argument);
                    ChatRoom mesh = session.mesh;
                    String peerId = (String) this.argument;
                    PeerState peer = (PeerState) mesh.peers.get(peerId);
                    if (peer != null) {
                        // turnInjected.add returns false for a peer that was already handled. TURN
                        // is therefore injected at most once per peer, and only when TURN servers
                        // are configured.
                        if (!mesh.turnServers.isEmpty() && mesh.turnInjected.add(peerId)) {
                            PeerConnection pc = peer.connection;
                            if (pc != null) {
                                try {
                                    ArrayList arrayList = new ArrayList();
                                    Iterable stunUrls = mesh.stunUrls;
                                    ArrayList iceServerUrlsList = new ArrayList();
                                    for (Object obj : stunUrls) {
                                        String iceUrl = (String) obj;
                                        if (!f0.d_2.g0(iceUrl)) {
                                            iceServerUrlsList.add(obj);
                                        }
                                    }

                                    // STUN URLs go first, then every URL of every TURN server with
                                    // its credentials. For example, 2 STUN URLs plus one TURN
                                    // server with 3 URLs give 5 servers.
                                    for (String url : (ArrayList<String>) iceServerUrlsList) {
                                        arrayList.add(PeerConnection.IceServer.builder(url).createIceServer());
                                    }
                                    for (IceServer turnServer : (List<IceServer>) mesh.turnServers) {
                                        for (String url : (ArrayList<String>) turnServer.urls) {
                                            arrayList.add(PeerConnection.IceServer.builder(url).setUsername(turnServer.username).setPassword(turnServer.credential).createIceServer());
                                        }
                                    }
                                    // The configuration is replaced only when at least one server
                                    // was collected. Renegotiation follows so the new servers take
                                    // effect.
                                    if (!arrayList.isEmpty()) {
                                        pc.setConfiguration(new PeerConnection.RTCConfiguration(arrayList));
                                        Log.i("ChatRoom.Mesh", "注入 TURN 并重协商 peer=" + peerId + " (STUN+TURN 共 " + arrayList.size() + " 个)");
                                        mesh.renegotiate(peerId);
                                    }
                                } catch (Throwable th) {
                                    // Failures are only logged, so the follow-up check below is
                                    // still scheduled.
                                    Log.w("ChatRoom.Mesh", "注入 TURN 失败 peer=".concat(peerId), th);
                                }
                            }
                        }
                    }
                    // The check is posted after peerTimeoutMs (15,000 ms) whether or not injection
                    // happened.
                    new Handler(Looper.getMainLooper()).postDelayed(new J.PeerCheckTask(session, 1, (String) this.argument), session.peerTimeoutMs);
                    return;
                }
                return;
            case 1:
                ((p.a_2) this.target).a = this.argument;
                return;
            case 2:
                ((Application) this.target).unregisterActivityLifecycleCallbacks((p.a_2) this.argument);
                return;
            case 3:
                try {
                    Method method = p.b.d;
                    Object obj = this.argument;
                    Object obj2 = this.target;
                    if (method != null) {
                        // Uses the three-argument form with a reason string when it is available,
                        // otherwise the two-argument form.
                        method.invoke(obj2, obj, Boolean.FALSE, "AppCompat recreation");
                        return;
                    } else {
                        p.b.e.invoke(obj2, obj, Boolean.FALSE);
                        return;
                    }
                } catch (RuntimeException e) {
                    // Only a plain RuntimeException whose message starts with "Unable to stop" is
                    // rethrown. Other runtime exceptions are swallowed, and other throwables are
                    // logged.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                    return;
                } catch (Throwable th2) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", th2);
                    return;
                }
            case 4:
                f0.c_2 callback = (f0.c_2) ((A.m_2) this.target).b_2;
                if (callback != null) {
                    callback.b((Typeface) this.argument);
                    return;
                }
                return;
            default:
                ((w.f) this.target).a(this.argument);
                return;
        }
    }
}

/*
 * Links the session's signaling channel to the peer mesh. invoke(Object) takes each parsed server
 * message and dispatches on its "type". It updates the shared RoomSession state (token, epoch,
 * peers, turnStates, peerHandlers), configures the ChatRoom mesh, and posts UI tasks on the
 * session handler. The outbound direction is handled by sendSdp and, in mode 1, by the
 * two-argument invoke: they wrap local SDP and ICE candidates in "signal" messages addressed to
 * one peer. In any other mode the two-argument invoke folds ping replies into the server clock
 * offset instead.
 */
package app.chatroom.ui;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import func.Callback1;
import func.Callback2;
import kotlin.jvm.internal.Intrinsics;
import text.Strings;
import R.RoomSession;
import R.SignalClient;
import R.UiUpdateTask;
import R.PeerEventTask;
import R.PeerInfo;
import app.mesh.ChatRoom;
import app.mesh.PeerState;
import app.mesh.RemoteSdpObserver;
import app.update.IceServer;
import kotlin.collections.CollectionsKt;
import range.IntSpan;
import range.IntSpanIterator;
import std.RangeUtil;
import unit.NoValue;

public final class SignalHandler implements Callback2, Callback1 {

    /**
     * A value of 1 selects ICE forwarding in invoke(Object, Object), and any other value selects
     * ping handling. sendSdp and invoke(Object) ignore this field.
     */
    public final int mode;

    public final RoomSession room;

    public SignalHandler(RoomSession room, int mode) {
        this.mode = mode;
        this.room = room;
    }

    /**
     * 把本端的 SDP 经服务端信令转发给对端。
     */
    public final void sendSdp(Object obj, String type, String str) {
        try {
            String to = (String) obj;
            SignalClient s = this.room.signal;
            // Without a signal client the SDP is silently dropped. The shape {type:"signal", to,
            // data:{sdp:{type, sdp}}} is exactly what the "signal" case below reads back.
            if (s != null) {
                String msg = new JSONObject().put("type", "signal").put("to", to)
                        .put("data", new JSONObject().put("sdp", new JSONObject().put("type", (Object) type).put("sdp", (Object) str))).toString();
                s.send(msg);
            }
        } catch (Throwable th) {
            // JSON building throws the checked JSONException, so failures are rethrown as-is
            // through sneakyThrow instead of being wrapped.
            throw sneakyThrow(th);
        }
    }

    /**
     * {@link Callback2} 回调。mode 1：把本端生成的 ICE 候选经服务端转发给对端；
     * 其余：ping 回包，按往返时间校准与服务端的时钟偏差。
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        try {
            switch (this.mode) {
                case 1:
                    // The first argument is the target peer id and the second is the locally
                    // gathered candidate.
                    String str = (String) obj;
                    IceCandidate iceCandidate = (IceCandidate) obj2;
                    String str2 = iceCandidate.sdpMid;
                    int i = iceCandidate.sdpMLineIndex;
                    String str3 = iceCandidate.sdp;
                    SignalClient s = this.room.signal;
                    if (s != null) {
                        JSONObject put = new JSONObject().put("candidate", (Object) str3);
                        // sdpMid is left out when it is null. The receiving side maps an absent or
                        // blank sdpMid back to null, so this round trip keeps it unchanged.
                        if (str2 != null) {
                            put.put("sdpMid", (Object) str2);
                        }
                        JSONObject put2 = put.put("sdpMLineIndex", i);
                        JSONObject put3 = new JSONObject().put("candidate", (Object) put2);
                        String msg = new JSONObject().put("type", "signal").put("to", str).put("data", put3).toString();
                        s.send(msg);
                    }
                    return NoValue.INSTANCE;
                default:
                    // The first argument is used as the remote timestamp and the second as the
                    // local send time, so j2 is the round-trip time.
                    long j = ((Number) obj).longValue();
                    long longValue = ((Number) obj2).longValue();
                    long currentTimeMillis = System.currentTimeMillis();
                    long j2 = currentTimeMillis - longValue;
                    // A sample is discarded entirely, counters included, if its round trip is
                    // negative (the local clock went backwards) or longer than 10 seconds.
                    if (j2 >= 0 && j2 <= 10000) {
                        // This assumes the remote stamped its time at the midpoint of the round
                        // trip. Example: sent at 1000, received at 1200, remote time 5150 gives a
                        // round trip of 200, a midpoint of 1100 and an offset of 4050.
                        long j3 = j - ((longValue + currentTimeMillis) / 2);
                        RoomSession se = this.room;
                        // nextRetryAt holds the smallest round trip accepted so far. Only a faster
                        // sample replaces serverOffset, so the offset always comes from the least
                        // delayed ping.
                        if (j2 < se.nextRetryAt) {
                            se.nextRetryAt = j2;
                            se.serverOffset = j3;
                        }
                        // syncState counts every accepted sample, whether or not it improved the
                        // offset.
                        se.syncState++;
                        // pingState is a remaining budget. While it is positive, each accepted
                        // reply decrements it and schedules UiUpdateTask mode 5 after 150 ms. Once
                        // it reaches zero, replies schedule nothing more.
                        if (se.pingState > 0) {
                            se.pingState--;
                            se.handler.postDelayed(new UiUpdateTask(se, 5), 150L);
                        }
                    }
                    return NoValue.INSTANCE;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * {@link Callback1} 回调：处理服务端发来的信令消息，按 type 分派。
     */
    @Override
    public final Object invoke(Object p0) {
        RoomSession se = this.room;
        JSONObject msg = (JSONObject) p0;
        // A missing type reads as an empty string and falls through to the default branch, which
        // ignores the message.
        switch (msg.optString("type")) {
            case "joined":
                // epoch is the server's join time, or the local clock when that is absent. It is
                // later compared with each peer's joinedAt to decide which side offers.
                se.epoch = msg.optLong("joinedAt", System.currentTimeMillis());
                String p = msg.optString("peerId");
                // A blank peerId keeps the previous token.
                if (!Strings.isBlank(p)) {
                    se.token = p;
                }
                se.applyLimits(msg.optJSONObject("limits"));
                se.applyState(msg);
                se.joined = true;
                // The peer map is rebuilt from scratch, which drops entries from any earlier
                // session. Blank ids and the client's own id are skipped, so the local client
                // never lists itself as a peer.
                se.peers.clear();
                JSONArray optJSONArray = msg.optJSONArray("members");
                if (optJSONArray != null) {
                    for (int i = 0; i < optJSONArray.length(); i++) {
                        JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                        if (optJSONObject != null) {
                            String p2 = optJSONObject.optString("peerId");
                            if (!Strings.isBlank(p2) && !p2.equals(se.token)) {
                                Map map = se.peers;
                                String optString = optJSONObject.optString("name");
                                // A missing joinedAt defaults to 0, which is never later than
                                // epoch, so this side never offers to such members here.
                                map.put(p2, new PeerInfo(p2, optString, optJSONObject.optBoolean("muted"), optJSONObject.optLong("joinedAt", 0L)));
                            }
                        }
                    }
                }
                // The UI task is posted before any connection is set up for the listed peers.
                se.handler.post(new UiUpdateTask(se, 6));
                for (Object o : se.peers.values()) {
                    PeerInfo peerInfo = (PeerInfo) o;
                    // This side offers only when the peer joined strictly later than epoch.
                    // Example: with epoch 1000, a peer at 1500 gets ensurePeer(true) plus
                    // startOffer; a peer at 800 gets only ensurePeer(false) and is left to wait.
                    boolean z = se.epoch < peerInfo.joinedAt;
                    se.mesh.ensurePeer(peerInfo.peerId, z);
                    if (z) {
                        se.mesh.startOffer(peerInfo.peerId);
                    }
                    // The TURN fallback is scheduled for every listed peer, whether or not this
                    // side offered.
                    se.scheduleTurnFallback(peerInfo.peerId);
                }
                return NoValue.INSTANCE;
            case "self":
                // Unlike "joined", this overwrites the token unconditionally, even with a blank
                // value.
                se.token = msg.optString("peerId");
                ChatRoom mesh = se.mesh;
                JSONArray optJSONArray2 = msg.optJSONArray("iceServers");
                // turnList starts as an empty list and is replaced only after the turn loop. Until
                // then it also serves as the empty result for an absent iceServers array and for
                // turn entries whose urls is neither a string nor an array.
                Collection turnList = CollectionsKt.emptyList();
                Collection list;
                if (optJSONArray2 == null) {
                    list = turnList;
                } else {
                    ArrayList arrayList = new ArrayList(optJSONArray2.length());
                    for (int i2 = 0; i2 < optJSONArray2.length(); i2++) {
                        JSONObject optJSONObject2 = optJSONArray2.optJSONObject(i2);
                        if (optJSONObject2 != null) {
                            // urls may be a single string or an array. All entries are flattened
                            // into one list of STUN URLs. A null value or any other type
                            // contributes nothing.
                            Object opt = optJSONObject2.opt("urls");
                            if (opt != null) {
                                if (opt instanceof String) {
                                    arrayList.add(opt);
                                } else if (opt instanceof JSONArray) {
                                    JSONArray jSONArray = (JSONArray) opt;
                                    for (int i3 = 0; i3 < jSONArray.length(); i3++) {
                                        arrayList.add(jSONArray.optString(i3));
                                    }
                                }
                            }
                        }
                    }
                    // Blank URLs are filtered out only after flattening, so an empty string inside
                    // an array is dropped too.
                    ArrayList arrayList2 = new ArrayList();
                    for (Object obj : arrayList) {
                        if (!Strings.isBlank((String) obj)) {
                            arrayList2.add(obj);
                        }
                    }
                    list = arrayList2;
                }
                JSONArray optJSONArray3 = msg.optJSONArray("turn");
                // When "turn" is absent, turnList stays the empty list.
                if (optJSONArray3 != null) {
                    ArrayList arrayList3 = new ArrayList(optJSONArray3.length());
                    for (int i4 = 0; i4 < optJSONArray3.length(); i4++) {
                        JSONObject optJSONObject3 = optJSONArray3.optJSONObject(i4);
                        if (optJSONObject3 != null) {
                            Object opt2 = optJSONObject3.opt("urls");
                            Iterable z2;
                            if (opt2 instanceof String) {
                                z2 = CollectionsKt.listOf(opt2);
                            } else if (opt2 instanceof JSONArray) {
                                JSONArray urlArray = (JSONArray) opt2;
                                // The range runs from 0 up to the array length, with the end
                                // excluded. For example, three URLs give indices 0, 1 and 2.
                                IntSpan span = RangeUtil.until(0, urlArray.length());
                                ArrayList urls = new ArrayList(CollectionsKt.collectionSizeOrDefault(span, 10));
                                Iterator iterator = span.iterator();
                                // 逐个取区间里的下标：到末值时清掉 hasMore，否则按步长前进
                                while (((IntSpanIterator) iterator).hasMore) {
                                    IntSpanIterator spanIterator = (IntSpanIterator) iterator;
                                    int index = spanIterator.nextValue;
                                    if (index == spanIterator.finalValue) {
                                        if (!spanIterator.hasMore) {
                                            throw new NoSuchElementException();
                                        }
                                        spanIterator.hasMore = false;
                                    } else {
                                        spanIterator.nextValue = spanIterator.step + index;
                                    }
                                    urls.add(urlArray.optString(index));
                                }
                                z2 = urls;
                            } else {
                                z2 = turnList;
                            }
                            ArrayList arrayList4 = new ArrayList();
                            for (Object obj2 : z2) {
                                if (!Strings.isBlank((String) obj2)) {
                                    arrayList4.add(obj2);
                                }
                            }
                            // An entry left with no non-blank URL is dropped, so no IceServer is
                            // ever built with an empty URL list. The username and credential come
                            // back empty when absent.
                            if (!arrayList4.isEmpty()) {
                                String optString2 = optJSONObject3.optString("username");
                                String optString3 = optJSONObject3.optString("credential");
                                arrayList3.add(new IceServer(arrayList4, optString2, optString3));
                            }
                        }
                    }
                    turnList = arrayList3;
                }
                // Both lists are copied into the mesh with toList, replacing the previous
                // configuration. Limits are applied afterwards.
                mesh.stunUrls = CollectionsKt.toList(list);
                mesh.turnServers = CollectionsKt.toList(turnList);
                se.applyLimits(msg.optJSONObject("limits"));
                return NoValue.INSTANCE;
            case "room":
                // The room snapshot is applied first, then UiUpdateTask mode 7 is posted.
                se.applyState(msg);
                se.handler.post(new UiUpdateTask(se, 7));
                return NoValue.INSTANCE;
            case "peer-joined":
                String p3 = msg.optString("peerId");
                // Blank ids and the echo of this client's own join are ignored.
                if (!Strings.isBlank(p3) && !p3.equals(se.token)) {
                    String optString4 = msg.optString("name");
                    // A missing joinedAt defaults to now, which is normally later than epoch, so
                    // this side makes the offer. A newly joined peer always starts unmuted.
                    long optLong = msg.optLong("joinedAt", System.currentTimeMillis());
                    se.peers.put(p3, new PeerInfo(p3, optString4, false, optLong));
                    boolean z3 = se.epoch < optLong;
                    se.mesh.ensurePeer(p3, z3);
                    if (z3) {
                        se.mesh.startOffer(p3);
                    }
                    se.scheduleTurnFallback(p3);
                    se.handler.post(new UiUpdateTask(se, 0));
                }
                return NoValue.INSTANCE;
            case "peer-left":
                String optString5 = msg.optString("peerId");
                // Every removal runs even for a blank or unknown id, because removing an absent
                // key leaves each map unchanged.
                se.peers.remove(optString5);
                ChatRoom mesh2 = se.mesh;
                mesh2.removePeer(optString5);
                Handler handler = (Handler) se.peerHandlers.remove(optString5);
                if (handler != null) {
                    // A null token removes every pending callback and message on the peer's own
                    // handler, so nothing already queued for the peer runs after it leaves.
                    handler.removeCallbacksAndMessages(null);
                }
                se.turnStates.remove(optString5);
                se.handler.post(new UiUpdateTask(se, 1));
                return NoValue.INSTANCE;
            case "peer-mute":
                String optString6 = msg.optString("peerId");
                // PeerInfo is rebuilt with only the muted flag changed. An unknown peer is
                // ignored, but the UI update is still posted.
                PeerInfo peerInfo2 = (PeerInfo) se.peers.get(optString6);
                if (peerInfo2 != null) {
                    Map map2 = se.peers;
                    boolean optBoolean = msg.optBoolean("muted");
                    String str = peerInfo2.peerId;
                    String optString7 = peerInfo2.name;
                    map2.put(optString6, new PeerInfo(str, optString7, optBoolean, peerInfo2.joinedAt));
                }
                se.handler.post(new UiUpdateTask(se, 2));
                return NoValue.INSTANCE;
            case "signal":
                String p4 = msg.optString("from");
                JSONObject optJSONObject4 = msg.optJSONObject("data");
                // A message with a blank sender or no data object is dropped.
                if (Strings.isBlank(p4)) {
                    return NoValue.INSTANCE;
                }
                ChatRoom mesh3 = se.mesh;
                if (optJSONObject4 == null) {
                    return NoValue.INSTANCE;
                }
                Map map3 = mesh3.peers;
                PeerState peerState = (PeerState) map3.get(p4);
                // Signaling from a peer not yet known creates it lazily with the flag false, which
                // starts no offer, and then looks it up again. If ensurePeer did not register it,
                // the message is dropped.
                if (peerState == null) {
                    Log.i("ChatRoom.Mesh", "收到未知 peer 的信令，懒建连接 peer=".concat(p4));
                    mesh3.ensurePeer(p4, false);
                    peerState = (PeerState) map3.get(p4);
                    if (peerState == null) {
                        return NoValue.INSTANCE;
                    }
                }
                JSONObject optJSONObject5 = optJSONObject4.optJSONObject("sdp");
                JSONObject optJSONObject6 = optJSONObject4.optJSONObject("candidate");
                // sdp is checked first, so a message carrying both sdp and candidate handles only
                // the sdp. A blank type, a blank sdp or a missing connection drops the message.
                if (optJSONObject5 != null) {
                    String optString8 = optJSONObject5.optString("type");
                    String optString9 = optJSONObject5.optString("sdp");
                    if (optString8 != null && !Strings.isBlank(optString8)) {
                        if (!Strings.isBlank(optString9)) {
                            PeerConnection peerConnection = peerState.connection;
                            if (peerConnection == null) {
                                return NoValue.INSTANCE;
                            }
                            // The type is parsed from its lowercase canonical form, such as
                            // "offer" or "answer". A null result is logged and the message
                            // dropped.
                            SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(optString8);
                            if (type == null) {
                                Log.w("ChatRoom.Mesh", "SDP 类型不认识：".concat(optString8));
                                return NoValue.INSTANCE;
                            }
                            // Glare, where both sides are offering: the offering side ignores the
                            // other's offer and keeps its own.
                            if (type == SessionDescription.Type.OFFER && peerState.ignoreOffer && peerState.makingOffer) {
                                Log.w("ChatRoom.Mesh", "检测到 glare，忽略对方 offer peer=".concat(p4));
                                return NoValue.INSTANCE;
                            }
                            // The observer receives the peer state, the mesh, the peer id and the
                            // type, so it can continue once the remote description is applied.
                            peerConnection.setRemoteDescription(new RemoteSdpObserver(peerState, mesh3, p4, type), new SessionDescription(type, optString9));
                            return NoValue.INSTANCE;
                        }
                    }
                } else if (optJSONObject6 != null) {
                    String optString10 = optJSONObject6.optString("sdpMid");
                    // A blank sdpMid becomes null, and a missing or negative index becomes -1.
                    // This mirrors what the sending side writes.
                    if (Strings.isBlank(optString10)) {
                        optString10 = null;
                    }
                    int optInt = optJSONObject6.optInt("sdpMLineIndex", -1);
                    Integer valueOf = optInt >= 0 ? Integer.valueOf(optInt) : null;
                    IceCandidate iceCandidate = new IceCandidate(optString10, valueOf != null ? valueOf.intValue() : -1, optJSONObject6.optString("candidate"));
                    PeerConnection peerConnection2 = peerState.connection;
                    // A candidate can be applied only after the remote description is set. Until
                    // the connection exists and remoteSet is true, candidates queue in
                    // pendingCandidates. A failure in addIceCandidate is logged and not
                    // propagated.
                    if (peerConnection2 != null && peerState.remoteSet) {
                        try {
                            peerConnection2.addIceCandidate(iceCandidate);
                        } catch (Throwable th) {
                            Log.w("ChatRoom.Mesh", "加候选失败 peer=".concat(p4), th);
                        }
                    } else {
                        peerState.pendingCandidates.add(iceCandidate);
                    }
                }
                return NoValue.INSTANCE;
            case "kicked":
            case "left":
                // "kicked" and "left" both post the same task, mode 3.
                se.handler.post(new UiUpdateTask(se, 3));
                return NoValue.INSTANCE;
            case "timeout":
                se.handler.post(new UiUpdateTask(se, 8));
                return NoValue.INSTANCE;
            case "error":
                // Known reasons map to fixed user messages. Any other reason, including an empty
                // one, keeps the generic prefix followed by the raw reason. For "room-full" the
                // message includes maxUsers, which defaults to 6.
                String p5 = msg.optString("reason");
                String str2 = "出错了：" + p5;
                if (p5 != null) {
                    switch (p5) {
                        case "room-full":
                            str2 = "这个房间已经满了（上限 " + msg.optInt("maxUsers", 6) + " 人）";
                            break;
                        case "bad-room":
                            str2 = "口令不对";
                            break;
                        case "rate-limited":
                            str2 = "操作太频繁了，慢一点";
                            break;
                        case "not-host":
                            str2 = "只有房主能开始会话";
                            break;
                        default:
                            break;
                    }
                }
                Intrinsics.areEqual(p5, "room-full");
                // The raw reason and the final text are posted together as PeerEventTask mode 0.
                se.handler.post(new PeerEventTask(se, p5, str2, 0));
                return NoValue.INSTANCE;
            default:
                return NoValue.INSTANCE;
        }
    }

    /**
     * Because of type erasure the cast is unchecked, so the original throwable, checked or not,
     * escapes without being wrapped. The declared RuntimeException return type lets callers write
     * throw sneakyThrow(th), so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

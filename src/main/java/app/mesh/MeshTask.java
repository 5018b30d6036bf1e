package app.mesh;

import A.m_2;

import android.content.Context;

import androidx.emoji2.text.k_2;
import androidx.emoji2.text.p_2;
import androidx.emoji2.text.q_2;

import app.chatroom.ui.PeerStateListener;
import app.chatroom.ui.SignalHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import o0.l_2;

import org.webrtc.AudioTrack;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

/**
 * 经 handler 执行的任务：kind 0–3 转发对端的 ICE 候选、连接状态，
 * 并登记远端音频轨道；其余 kind 执行 emoji 元数据加载与视频渲染。
 */
public final class MeshTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object room;
    public final Object text;

    @Override
    public final void run() {
        // Kinds 0–3 expect a ChatRoom in room and the peer id in text. Any kind above 6 falls
        // through to video frame rendering.
        switch (this.kind) {
            case 0: {
                SignalHandler signalHandler = ((ChatRoom) this.room).iceHandler;
                if (signalHandler != null) {
                    signalHandler.onEvent((String) this.text, (IceCandidate) this.payload);
                }
                return;
            }
            case 1:
                PeerStateListener peerStateListener = ((ChatRoom) this.room).peerStateListener;
                if (peerStateListener != null) {
                    peerStateListener.onPeerState((String) this.text, (String) this.payload);
                }
                return;
            case 2:
                Object obj = null;
                // The transceiver or its receiver may be null. Only AudioTrack instances are
                // stored, keyed by peer id.
                RtpTransceiver rtpTransceiver = (RtpTransceiver) this.payload;
                MediaStreamTrack track;
                if (rtpTransceiver != null) {
                    RtpReceiver receiver = rtpTransceiver.getReceiver();
                    if (receiver != null) {
                        obj = receiver.track();
                    }
                }
                track = (MediaStreamTrack) obj;
                // onTrack (kind 2) and onAddTrack (kind 3) can both report the same track, so the
                // entry may be put twice for one peer.
                if (track instanceof AudioTrack) {
                    ((ChatRoom) this.room).remoteAudioTracks.put((String) this.text, track);
                }
                return;
            case 3: {
                RtpReceiver rtpReceiver = (RtpReceiver) this.payload;
                MediaStreamTrack mediaStreamTrack;
                if (rtpReceiver != null) {
                    mediaStreamTrack = rtpReceiver.track();
                } else {
                    mediaStreamTrack = null;
                }
                if (mediaStreamTrack instanceof AudioTrack) {
                    ((ChatRoom) this.room).remoteAudioTracks.put((String) this.text, mediaStreamTrack);
                }
                return;
            }
            case 4: {
                m_2 loader = (m_2) this.room;
                o0.d_2 callback = (o0.d_2) this.text;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.payload;
                loader.getClass();
                // Any failure, including a missing font provider, goes to the callback and shuts
                // the executor down. On success the executor is handed to the loader and left
                // running.
                try {
                    q_2 config = l_2.j((Context) loader.b_2);
                    if (config != null) {
                        p_2 metadataLoader = (p_2) config.a;
                        // The executor is assigned under the loader's lock before loading starts,
                        // so the load sees it.
                        synchronized (metadataLoader.d) {
                            metadataLoader.f = threadPoolExecutor;
                        }
                        config.a.d(new k_2(callback, threadPoolExecutor));
                    } else {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                } catch (Throwable th) {
                    callback.E(th);
                    threadPoolExecutor.shutdown();
                }
                return;
            }
            case 5:
                CountDownLatch countDownLatch = (CountDownLatch) this.text;
                EglRenderer.FrameListener frameListener = (EglRenderer.FrameListener) this.payload;
                EglRenderer.f((EglRenderer) this.room, countDownLatch, frameListener);
                return;
            case 6:
                EglRenderer.RenderListener renderListener = (EglRenderer.RenderListener) this.payload;
                EglRenderer.b((EglRenderer) this.room, (CountDownLatch) this.text, renderListener);
                return;
        }
        VideoFrame videoFrame = (VideoFrame) this.payload;
        VideoFileRenderer.d((VideoFileRenderer) this.room, (VideoFrame.I420Buffer) this.text, videoFrame);
    }

    /**
     * Argument order is payload, room, peer id, kind. The other constructor takes room first, so
     * swapping them puts values in the wrong fields.
     */
    public MeshTask(
        Object payload,
        ChatRoom room,
        String str,
        int i5
    ) {
        this.kind = i5;
        this.payload = payload;
        this.room = room;
        this.text = str;
    }

    /**
     * Used for kinds whose room, text and payload are not a ChatRoom and peer id.
     */
    public MeshTask(
        Object room,
        Object text,
        Object payload,
        int kind
    ) {
        this.kind = kind;
        this.room = room;
        this.text = text;
        this.payload = payload;
    }
}

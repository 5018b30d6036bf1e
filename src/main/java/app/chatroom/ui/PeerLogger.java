/*
 * Provides one object for two callback shapes. The two-argument form logs a peer's warning text
 * under the "ChatRoom" tag. The one-argument form renders an InetAddress as readable text.
 */
package app.chatroom.ui;

import android.util.Log;

import java.net.InetAddress;

import func.Callback1;
import func.Callback2;
import unit.NoValue;

/**
 * A single stateless object serving two callback interfaces.
 */
public final class PeerLogger implements Callback2, Callback1 {

    /**
     * {@link Callback2} 回调——把 peer 的告警写进日志。
     */
    @Override
    public final Object invoke(Object peerId, Object msg) {
        String str = (String) peerId;
        String str2 = (String) msg;
        Log.w("ChatRoom", "peer " + str + ": " + str2);
        return NoValue.INSTANCE;
    }

    /**
     * {@link Callback1} 回调——把地址拼成“主机地址(类名)”的可读形式。
     */
    @Override
    public final Object invoke(Object obj) {
        InetAddress inetAddress = (InetAddress) obj;
        String hostAddress = inetAddress.getHostAddress();
        // A null host address is shown as "?", so the result always has the form
        // host(SimpleClassName), for example "?(Inet4Address)".
        if (hostAddress == null) {
            hostAddress = "?";
        }
        return hostAddress + "(" + inetAddress.getClass().getSimpleName() + ")";
    }
}

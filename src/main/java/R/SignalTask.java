/*
 * Timed callbacks for a SignalClient, chosen by kind. 0 starts a connection when the reconnect
 * timer fires, 1 reconnects after a disconnect finishes, 2 is the heartbeat probe, 3 runs the
 * client's scheduler and rearms the heartbeat, and any other kind reports a closed connection.
 * Every branch but the default checks enabled first, so RoomSession.leave, which clears enabled
 * and removes pending callbacks, stops them.
 */
package R;

import android.os.Handler;
import android.util.Log;

public final class SignalTask implements Runnable {
    public final int kind;
    public final SignalClient signal;

    public SignalTask(int kind, SignalClient signal) {
        this.kind = kind;
        this.signal = signal;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SignalClient signal = this.signal;
                // This task is the pending reconnect, so the field is cleared before anything else
                // happens.
                signal.reconnectTask = null;
                if (signal.enabled) {
                    if (Boolean.TRUE) {
                        Log.i("ChatRoom.Signal", "网络就绪 → 发起连接");
                        // A fresh connection attempt starts with failureCount reset to 0.
                        signal.failureCount = 0;
                        signal.connect();
                    } else {
                        Handler handler = signal.mainHandler;
                        Runnable runnable = signal.reconnectTask;
                        if (runnable != null) {
                            handler.removeCallbacks(runnable);
                        }
                        SignalTask retry = new SignalTask(0, signal);
                        signal.reconnectTask = retry;
                        handler.postDelayed(retry, 2000);
                    }
                }
                return;
            }
            case 1: {
                SignalClient signal = this.signal;
                // Clearing the flag first marks the disconnect as finished before connect runs.
                signal.disconnecting = false;
                if (signal.enabled) {
                    signal.connect();
                    return;
                }
                return;
            }
            case 2: {
                SignalClient signal = this.signal;
                // This task is the pending heartbeat, so the field is cleared before a new one may
                // be scheduled.
                signal.heartbeatTask = null;
                if (signal.enabled) {
                    // reconnecting set means the previous probe is still outstanding; if it is
                    // clear, this tick only sets it, sends a ping and schedules the next probe.
                    if (!signal.reconnecting) {
                        signal.reconnecting = true;
                        signal.send("{\"type\":\"ping\"}");
                        signal.scheduleHeartbeat();
                        return;
                    }
                    int remaining = signal.connectionState;
                    // A probe still outstanding uses up one grace chance from connectionState.
                    // With 2 chances the next two missed probes log 1 and then 0 left and send a
                    // fresh ping, and the third declares the connection dead.
                    if (remaining > 0) {
                        int left = remaining - 1;
                        signal.connectionState = left;
                        Log.w("ChatRoom.Signal", "刚连上，宽限期内不判死（还剩 " + left + " 次探活机会）");
                        signal.resetHeartbeat();
                        signal.reconnecting = false;
                        signal.send("{\"type\":\"ping\"}");
                        signal.scheduleHeartbeat();
                        return;
                    }
                    Log.w("ChatRoom.Signal", "心跳无应答，判定连接已死");
                    // With no grace left the heartbeat is reset before the reconnect is scheduled.
                    signal.resetHeartbeat();
                    signal.scheduleReconnect("心跳无应答");
                    return;
                }
                return;
            }
            case 3: {
                SignalClient signal = this.signal;
                if (signal.enabled) {
                    signal.scheduler.invoke();
                    // The heartbeat is rearmed after the scheduler callback has run.
                    signal.scheduleHeartbeat();
                    return;
                }
                return;
            }
            default:
                this.signal.scheduleReconnect("连接被关闭");
                return;
        }
    }
}

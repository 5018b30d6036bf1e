/*
 * Reacts to a peer's connection-state change by storing the latest state in the session's
 * turnStates map. It then posts a PeerEventTask to the session handler and asks the activity to
 * refresh its member list.
 */
package app.chatroom.ui;

import com.raldelor.android.MainActivity;

import func.Callback2;
import R.RoomSession;
import R.PeerEventTask;
import unit.NoValue;

public final class PeerStateListener implements Callback2 {

    public final MainActivity activity;

    public final RoomSession room;

    public PeerStateListener(RoomSession room, MainActivity activity) {
        this.room = room;
        this.activity = activity;
    }

    /**
     * {@link Callback2} 回调：peer 连接状态变化。记下最新状态、投递到主线程，再刷成员列表。
     */
    @Override
    public final Object invoke(Object peerObj, Object stateObj) {
        String str = (String) peerObj;
        String peer = (String) stateObj;
        // The state is stored before the task is posted and the list is refreshed, so both already
        // see the new value. A repeated peer id overwrites its earlier state.
        this.room.turnStates.put(str, peer);
        RoomSession se = this.room;
        se.handler.post(new PeerEventTask(se, str, peer, 1));
        this.activity.refreshMemberList();
        return NoValue.INSTANCE;
    }
}

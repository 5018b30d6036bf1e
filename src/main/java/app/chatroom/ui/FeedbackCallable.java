/*
 * Turns an update-check outcome into UI on the activity. Mode 0 just shows the update bar, while
 * other modes reset flagUnused and pick a status message by the kind of state. It returns
 * Unit.INSTANCE to satisfy the Kotlin Function0 contract.
 */
package app.chatroom.ui;

import app.update.UpdateAvailable;
import app.update.UpdateEvent;
import app.update.UpdateInfo;
import app.update.UpdateSignal;

import com.raldelor.android.MainActivity;
import com.raldelor.android.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Callback for an update check result. Mode 0 only shows the update bar;
 * any other mode also clears the activity's flag and posts a status
 * message for the outcome.
 */
public final class FeedbackCallable implements Function0 {

    public final int mode;

    public final MainActivity activity;

    public final UpdateEvent state;

    public FeedbackCallable(MainActivity activity, UpdateEvent state, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Mode 0 assumes the state is an UpdateAvailable; any other state fails this cast
                // with a ClassCastException.
                activity.showUpdateBar(((UpdateAvailable) this.state).info);
                return Unit.INSTANCE;
            default:
                activity.flagUnused = false;
                if (state instanceof UpdateAvailable) {
                    Object[] formatArgs = new Object[1];

                    UpdateInfo info = ((UpdateAvailable) this.state).info;
                    activity.showUpdateBar(info);

                    // The version name fills the single placeholder of update_status_found, so a
                    // version name of 2.3 appears inside the found message.
                    formatArgs[0] = info.versionName;
                    String message = activity.getString(R.string.update_status_found, formatArgs);
                    MainActivity.postStatus(activity, message);
                } else if (state.equals(UpdateSignal.SKIPPED)) {
                    String message = activity.getString(R.string.update_status_latest);
                    MainActivity.postStatus(activity, message);
                } else if (this.state.equals(UpdateSignal.DONE)) {
                    String message = activity.getString(R.string.update_status_no_answer);
                    MainActivity.postStatus(activity, message);
                } else {
                    // Only UpdateAvailable, SKIPPED and DONE are handled; any other state throws
                    // rather than posting nothing.
                    throw new NoWhenBranchMatchedException();
                }
                return Unit.INSTANCE;
        }
    }
}

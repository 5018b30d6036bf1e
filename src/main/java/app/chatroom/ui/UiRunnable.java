/*
 * Looks up a reachable update and hands the result to a FeedbackCallable on the main thread. The
 * callable runs immediately when run() is already on the main looper; otherwise it is wrapped in a
 * DispatchRunnable and sent through runOnUiThread. Mode 0 proceeds only when the result is an
 * UpdateAvailable and otherwise does nothing. Any other mode always forwards whatever result the
 * lookup returned.
 */
package app.chatroom.ui;

import android.os.Looper;

import com.raldelor.android.MainActivity;

import app.update.UpdateAvailable;
import app.update.UpdateManager;
import app.update.UpdateEvent;
import kotlin.jvm.internal.Intrinsics;

public final class UiRunnable implements Runnable {

    public final int mode;

    public final MainActivity activity;

    public UiRunnable(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity this_runOnUi = this.activity;
        switch (this.mode) {
            case 0:
                UpdateEvent updateEvent = UpdateManager.findReachableUpdate();
                UpdateEvent a2 = updateEvent;
                // Any result that is not an UpdateAvailable, including null, ends mode 0 silently.
                if (!(a2 instanceof UpdateAvailable)) {
                    a2 = null;
                }
                if (a2 != null) {
                    FeedbackCallable feedbackCallable = new FeedbackCallable(this_runOnUi, updateEvent, 0);
                    // Comparing loopers lets run() be called from any thread while the callable
                    // still runs only on the main thread.
                    if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                        feedbackCallable.invoke();
                        return;
                    } else {
                        this_runOnUi.runOnUiThread(new DispatchRunnable(0, feedbackCallable));
                        return;
                    }
                } else {
                    return;
                }
            default:
                // This branch forwards the lookup result unconditionally, so the callable in mode
                // 1 must handle every kind of UpdateEvent, including null.
                UpdateEvent updateEvent2 = UpdateManager.findReachableUpdate();
                FeedbackCallable feedbackCallable2 = new FeedbackCallable(this_runOnUi, updateEvent2, 1);
                if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                    feedbackCallable2.invoke();
                    return;
                } else {
                    this_runOnUi.runOnUiThread(new DispatchRunnable(0, feedbackCallable2));
                    return;
                }
        }
    }
}

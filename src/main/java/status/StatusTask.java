package status;

import android.widget.Toast;

import com.raldelor.android.MainActivity;

/** Shows a status message as a toast on the UI thread, replacing the one still showing. */
public final class StatusTask implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final int duration;

    public StatusTask(MainActivity activity, String message, int duration) {
        this.activity = activity;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.toast != null) {
            activity.toast.cancel();
        }
        activity.toast = Toast.makeText(activity, this.message, this.duration);
        activity.toast.show();
    }
}

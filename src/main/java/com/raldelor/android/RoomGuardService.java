/*
 * A started, unbound service that puts itself in the foreground with an ongoing notification and
 * leaves it on destroy. The static state field lets other code check whether it is running.
 */
package com.raldelor.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** 在房间里时的前台保活服务：常驻通知，让系统不回收通话中的进程。 */
public final class RoomGuardService extends Service {
    public static final String CHANNEL_ID = "room_guard";
    public static final int NOTIFICATION_ID = 1;

    /** 1 while the service runs, 0 otherwise. */
    public static volatile int state;

    /** The notification channel the service posts to (API 26+); creating it again is harmless. */
    public static void createChannel(Context context) {
        // Notification channels exist only from API 26; older systems post the notification
        // without one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.room_guard_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        state = 1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createChannel(this);
        // Same API split: the channel-taking constructor from 26, the plain one below it.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        Notification notification = builder.setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.room_guard_text))
                .setSmallIcon(R.drawable.ic_mic_on)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // true also removes the notification when leaving the foreground.
        stopForeground(true);
        state = 0;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only start and stop commands drive the service.
        return null;
    }
}

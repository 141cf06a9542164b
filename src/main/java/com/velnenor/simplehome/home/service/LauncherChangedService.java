/*
 * Foreground service that keeps a LauncherChangedReceiver registered for
 * ACTION_PREFERRED_ACTIVITY_CHANGED while it runs. onCreate posts an empty, minimum-importance
 * notification so the service runs in the foreground. onStartCommand registers the receiver once,
 * when SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST is set, and onDestroy unregisters
 * it. The receiver stops this service after handling a change of default Home to another package.
 */
package com.velnenor.simplehome.home.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeApplication;
import com.velnenor.simplehome.home.receiver.LauncherChangedReceiver;

/**
 * LauncherChangedService
 * Register LauncherChangedReceiver
 */
public class LauncherChangedService extends Service {
    /** Tag name. */
    private static final String TAG = LauncherChangedService.class.getSimpleName();

    /**
     * Channel id shared by createNotificationChannel and the notification builder; on API 26 and
     * above they must match for the notification to be posted.
     */
    private static final String CHANNEL_ID = "ForegroundServiceChannel";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Null until registered and again after onDestroy; the null check in onStartCommand keeps
     * repeated start commands from registering a second receiver.
     */
    private LauncherChangedReceiver launcherChangedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created before the notification is built, since on Android 8.0 and later
        // a notification must name an existing channel.
        createNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.home_notification_badge);
        Notification notification = builder.build();

        // Called in onCreate, so it runs once per service instance, before the first
        // onStartCommand.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, ": onStartCommand");

        // When the flag is false nothing is registered, yet the service stays in the foreground
        // and sticky.
        if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST && launcherChangedReceiver == null) {
            launcherChangedReceiver = new LauncherChangedReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PREFERRED_ACTIVITY_CHANGED);

            // RECEIVER_EXPORTED lets broadcasts from the system and other apps reach the receiver.
            registerReceiver(launcherChangedReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            Log.d(TAG, "register LauncherChangedReceiver");
        }

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs with a null intent, which this method never reads.
        return START_STICKY;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "ForegroundServiceNotification",
                    NotificationManager.IMPORTANCE_MIN
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, ": Bind");
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, ": UnBind");
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, ": ReBind");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, TAG + ": Destroy");

        // The null check skips unregistering when onStartCommand never registered the receiver;
        // unregistering an unregistered receiver throws IllegalArgumentException.
        if (launcherChangedReceiver != null) {
            unregisterReceiver(launcherChangedReceiver);
            launcherChangedReceiver = null;
            Log.d(TAG, "unregist LauncherChangedReceiver");
        }
    }
}

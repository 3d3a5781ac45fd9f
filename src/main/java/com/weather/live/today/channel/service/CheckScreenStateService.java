package com.weather.live.today.channel.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.receiver.LockScreenReceiver;


/**
 * Runs while the lock-screen weather is on (BaseApplication.startScreenStateService; stopped when
 * it is turned off). It registers LockScreenReceiver for screen-off, which starts LockScreenService
 * so the weather pages are already shown when the screen comes back on. Being a foreground
 * service it also keeps the process, and with it the ScreenStateReceiver that BaseApplication
 * registers for the weather news, alive.
 */
public class CheckScreenStateService extends Service {

    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private LockScreenReceiver lockScreenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        lockScreenReceiver = new LockScreenReceiver();
        // ACTION_SCREEN_OFF reaches only receivers registered at runtime, not ones declared in the
        // manifest. This receiver therefore works only while the service is alive.
        registerReceiver(lockScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * The service is started with startForegroundService, so every start posts the foreground
     * notification. START_STICKY has the system restart it after the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This is paired with the registration in onCreate. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(lockScreenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Uses the silent lock-screen channel of LockScreenService, with its own notification id.
     */
    private void startForegroundNotification() {
        // Creating a channel whose id already exists does not reset the user's settings for it.
        // Repeating this on every start is therefore harmless.
        NotificationChannel channel = new NotificationChannel("weather_lock_screen_mute",
                "Weather Lock Screen Service", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // Id 112 must differ from LockScreenService's notification id, or one service would
        // replace the other's notification.
        startForeground(112, new NotificationCompat.Builder(this, channel.getId()).setOngoing(true)
                .setSmallIcon(R.drawable.ic_lock).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.txt_lock_screen)).build());
    }
}

/*
 * Sets up process-wide services when the app starts. onCreate stores itself as the instance,
 * initializes the utility library, registers the job creator and schedules the periodic update
 * job, then registers the screen, clock and power-save receivers again. It then starts the ongoing
 * notification and the screen-state service when their conditions hold. The class also keeps a
 * lazily created Volley request queue and a static foreground flag that only changes through
 * enterForeground and enterBackground.
 */
package com.weather.live.today.channel;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.blankj.utilcode.util.Utils;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobManagerCreateException;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.job.FrequencyUpdateJob;
import com.weather.live.today.channel.job.OngoingNotificationJob;
import com.weather.live.today.channel.job.WeatherJobCreator;
import com.weather.live.today.channel.news.WeatherNewsHelper;
import com.weather.live.today.channel.service.CheckScreenStateService;
import com.weather.live.today.channel.utils.NotificationScheduler;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.widgets.WidgetUpdater;

public class BaseApplication extends MultiDexApplication {
    public static final String TAG = "BaseApplication";
    public static boolean mainActivityRunning;
    private static BaseApplication instance;
    private RequestQueue requestQueue;
    private static boolean foreground;

    public static boolean isForeground() {
        return foreground;
    }

    public static void enterForeground() {
        foreground = true;
    }

    public static void enterBackground() {
        foreground = false;
    }

    /**
     * onCreate assigns instance, so after startup this returns the running application object. A
     * call made before onCreate builds a plain new BaseApplication through its constructor
     * instead.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }


    /**
     * The queue is built from the application context on first use, and the same queue is returned
     * after that.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag is replaced by "BaseApplication", so every queued request carries a
        // non-empty tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any other setup so that getInstance returns this context-bearing
        // object during the rest of onCreate.
        instance = this;
        DebugLog.DEBUG = false;
        Utils.init(this);
        // isAppBeingReplaced kills the process when resources are missing, and all setup below is
        // skipped.
        if (isAppBeingReplaced()) return;

        try {
            // The job manager must be created before scheduleUpdate runs. If creation fails, the
            // stack trace is printed, scheduling is skipped, and the rest of onCreate still runs.
            JobManager.create(this).addJobCreator(new WeatherJobCreator());
            FrequencyUpdateJob.scheduleUpdate();
        } catch (JobManagerCreateException e) {
            e.printStackTrace();
        }
        SharedPreference.setPreferenceMode(this, SharedPreference.PreferenceMode.MODE_PRIVATE);
        // Each receiver is unregistered first and then registered again, in that order.
        WeatherNewsHelper.unregisterScreenReceiver(this);
        WeatherNewsHelper.registerScreenReceiver(this);
        WidgetUpdater.unregisterClockReceiver(this);
        WidgetUpdater.registerClockReceiver(this);
        // The power-save receiver is only handled on API 21 (Lollipop) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WidgetUpdater.unregisterPowerSaveReceiver(this);
            WidgetUpdater.registerPowerSaveReceiver(this);
        }

        // The notification and its recurring job start only when the stored preference is true.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            NotificationScheduler.startOngoingNotification(this);
            OngoingNotificationJob.scheduleOngoing();
        }
        if (WeatherUtils.shouldStartScreenService(this)) {
            startScreenStateService(this);

        }
    }

    /**
     * ContextCompat uses startForegroundService on API 26+ and startService below that. Any
     * exception from starting the service is logged and not rethrown.
     */
    public static void startScreenStateService(Context context) {
        try {
            Intent intent = new Intent(context, CheckScreenStateService.class);
            android.support.v4.content.ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Null resources are taken to mean the app is being replaced, so the process kills itself and
     * tells the caller to stop.
     */
    private boolean isAppBeingReplaced() {
        if (getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            Process.killProcess(Process.myPid());
            return true;
        }
        return false;
    }
}

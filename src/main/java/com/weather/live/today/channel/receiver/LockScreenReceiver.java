/*
 * Starts the lock-screen service when a broadcast arrives and the lock screen is enabled, using
 * audio focus on the voice-call stream as a gate. onReceive stores the AudioManager in a field and
 * requests focus. An immediate grant, a gain or a full or can-duck loss leads to startLockScreen.
 * A transient loss waits 100 ms and hides the lock screen if the phone is ringing or in a call.
 * The field is shared by these steps and cleared once the service starts.
 */
package com.weather.live.today.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;

import com.utility.DebugLog;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.service.LockScreenService;
import com.weather.live.today.channel.utils.WeatherUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Set on each enabled broadcast before requestAudioFocus, which needs it non-null;
     * startLockScreen clears it.
     */
    private AudioManager audioManager;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // When disabled, any shown lock screen is hidden and no focus is requested.
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherUtils.hideLockScreen(context);
            return;
        }
        final String action = intent.getAction();
        DebugLog.loge("action: " + action);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The lock screen service is started through audio focus, not directly, so it waits out
        // calls and reacts to other audio apps.
        requestAudioFocus(context.getApplicationContext(), action);
    }

    private void startLockScreen(final Context context, String action) {
        if (context == null) {
            return;
        }
        try {
            DebugLog.loge("");
            Intent intent = new Intent(context, LockScreenService.class);
            // The service starts only when at least one address is saved, but focus is
            // re-requested either way.
            if (!ApplicationModules.getAddressList(context).isEmpty()) {
                ContextCompat.startForegroundService(context, intent);
            }
            if (audioManager != null) {
                // Asks for focus again with no listener, then drops the field so this happens at
                // most once per stored manager.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                audioManager = null;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Must run after the field is set, as onReceive does; otherwise the request dereferences null.
     */
    public void requestAudioFocus(final Context context, String action) {
        AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> onFocusChange(context, action, focusChange);
        // Request audio focus
        int result = audioManager.requestAudioFocus(focusChangeListener,
                // Use the voice call stream.
                AudioManager.STREAM_VOICE_CALL,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        // The listener hears only later changes: focus granted now (no call going on) is a gain.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            onFocusChange(context, action, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void onFocusChange(final Context context, String action, int focusChange) {
        // Full loss, can-duck loss and gain all start the lock screen; any other value is ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            this.startLockScreen(context, action);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(() -> handleAudioMode(context), 100, TimeUnit.MILLISECONDS);
            // The scheduled check still runs; the thread ends after it.
            executor.shutdown();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            DebugLog.loge("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            this.startLockScreen(context, action);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            this.startLockScreen(context, action);
        }
    }

    /**
     * Only ringing and in-call modes hide the lock screen; normal and other modes leave it in
     * place.
     */
    private void handleAudioMode(final Context context) {
        // The field is dropped once the lock screen has started, so the manager is looked up here.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        DebugLog.loge("onAudioFocusChange defer mode = " + audioManager.getMode());
        switch (audioManager.getMode()) {
            case AudioManager.MODE_RINGTONE:
            case AudioManager.MODE_IN_CALL:
                WeatherUtils.hideLockScreen(context);
        }
    }

}

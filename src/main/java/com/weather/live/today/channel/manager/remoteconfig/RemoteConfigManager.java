/*
 * Lazily created singleton around Firebase Remote Config. fetchRemoteData initialises Firebase on
 * first use and fetches with a one-hour cache, which drops to zero in developer or debug mode. On
 * success it activates the fetched values and copies wtnews_random into SharedPreference. The
 * getters read the active values and return false or 0 while no config exists, so they depend on
 * fetchRemoteData having run first.
 */
package com.weather.live.today.channel.manager.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.weather.WeatherConstants;

public class RemoteConfigManager {
    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    /**
     * Returns false after logging if any Firebase setup step throws; remoteConfig may then stay
     * null.
     */
    private boolean initRemoteConfig(Context context) {
        try {
            FirebaseApp.initializeApp(context.getApplicationContext());
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();
            remoteConfig.setConfigSettings(configSettings);
            // set default
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            return true;
        }catch (Exception e){
            DebugLog.loge(e);
        }
        return false;
    }

    public void fetchRemoteData(final Context context) {
        // Initialises only when no config exists yet, and stops if initialisation fails.
        if (remoteConfig == null && !initRemoteConfig(context)){
            return;
        }
        // Cache lifetime in seconds; 3600 means a fetch within an hour of the last one can be
        // served from the cache.
        long cacheExpiration = 3600;
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        // Debug mode
        if (WeatherConstants.debugMode) {
            cacheExpiration = 0;
        }
        DebugLog.loge("Before Fetch Remote Data\n" +
                "isEnableCubiqSDK: "+isElnezoSdkEnabled()
                +"\nMustShowGDPRComplianceValue: "+getMustShowGdprCompliance());
        // The fetch completes asynchronously, so values read right after this call are still the
        // previously active ones.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(task -> onFetchComplete(context, task));
    }

    private void onFetchComplete(final Context context, final Task task) {
        if (task.isSuccessful()) {
            if (remoteConfig != null) {
                // Activation makes the fetched values visible to the getLong calls below.
                remoteConfig.activateFetched();
            }
            DebugLog.loge("Fetch Succeeded\n" +
                    "isEnableCubiqSDK: "+isElnezoSdkEnabled()
                    +"\nMustShowGDPRComplianceValue: "+getMustShowGdprCompliance());
            // check wtnews
            SharedPreference.setLong(context, "wtnews_random", remoteConfig.getLong("wtnews_random"));
        } else {
            DebugLog.loge("Fetch Failed");
        }
    }

    public boolean isWtnewsRandom(Context context) {
        // True only for a stored value of 1; an unset key reads as 0 and gives false.
        return SharedPreference.getLong(context, "wtnews_random", 0L) == 1;
    }

    public boolean isElnezoSdkEnabled() {
        boolean isEnable;
        if (remoteConfig == null) {
            return false;
        }
        // The build variant check decides which remote key controls the SDK; only a value of 1
        // enables it.
        if (WeatherUtils.isWf2LiveNew()) {
            isEnable = (remoteConfig.getLong("enable_elnezo_sdk_wf2_live_new") == 1);
        } else {
            isEnable = (remoteConfig.getLong("enable_elnezo_sdk") == 1);
        }
        return isEnable;
    }

    public long getMustShowGdprCompliance() {
        // 0 when config is not initialised, which ElnezoGdprManager treats as consent.
        return (remoteConfig != null ? remoteConfig.getLong("must_show_GDPR_compliance") : 0);
    }
}

package com.weather.live.today.channel.manager;

import android.app.Activity;

import com.elnezo.cuebiqsdk.ElnezoSDK;
import com.utility.DebugLog;
import com.weather.live.today.channel.manager.remoteconfig.RemoteConfigManager;

/**
 * <h2>Elnezo Sdk Gdpr</h2>
 * Class use for show Gdpr
 */

public class ElnezoGdprManager {

    /**
     * <b>public static method</b>
     * <p>
     * This function used to show Gdpr or tell the Elnezo SDK that the user
     * gave consent, depending on the remote config value
     *
     * @param context: context of activity
     */
    public static void applyGdprConsent(Activity context) {
        // Reads the remote config singleton; before fetchRemoteData has run, it reports the SDK
        // disabled and the compliance value as 0.
        DebugLog.loge("\nisEnableCubiqSDK: "+RemoteConfigManager.getInstance().isElnezoSdkEnabled()
                    +"\nMustShowGDPRComplianceValue: "+RemoteConfigManager.getInstance().getMustShowGdprCompliance());
        // When the SDK is disabled, neither the compliance dialog nor consent is sent.
        if (!RemoteConfigManager.getInstance().isElnezoSdkEnabled()) {
            return;
        }
        // Only 1 shows the dialog and only 0 records consent; any other value does nothing.
        if (RemoteConfigManager.getInstance().getMustShowGdprCompliance() == 1) {
            ElnezoSDK.initGDPRCompliance(context, "Elnezo GDPR Compliance", 112);
        } else if (RemoteConfigManager.getInstance().getMustShowGdprCompliance() == 0) {
            ElnezoSDK.userGaveGDPRConsent(context);
        }
    }
}

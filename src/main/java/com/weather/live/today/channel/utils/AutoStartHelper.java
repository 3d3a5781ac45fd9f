package com.weather.live.today.channel.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.live.today.channel.R;

import java.util.Locale;

/**
 * Some makers (Xiaomi, Oppo, Vivo, Huawei...) stop apps' background work unless the user allows
 * "auto start" in the maker's own settings screen. This finds that screen, asks the user once and
 * opens it.
 */
public class AutoStartHelper {

    /**
     * Set once a maker's screen has actually been started. isAutoStartEnabled relies on this flag
     * and does not check the real setting.
     */
    private static final String KEY_AUTO_START_OPENED = "KEY_AUTO_START_OPENED";
    /**
     * Set after either answer to the dialog. It hides the toolbar warning icon.
     */
    private static final String KEY_AUTO_START_DIALOG_SHOWN = "KEY_AUTO_START_DIALOG_SHOWN";

    /** The makers' auto-start screens. */
    private static final ComponentName[] AUTO_START_SCREENS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")
    };

    /**
     * Each name is matched as a substring of the lower-cased manufacturer. The first screen in
     * AUTO_START_SCREENS that resolves is the one that opens.
     */
    private static final String[] RESTRICTED_MAKERS = {"xiaomi", "letv", "huawei", "honor", "oppo", "vivo", "asus"};

    /** Whether the device's maker restricts auto start and this device has its settings screen. */
    public static boolean isRestrictedDevice(Context context) {
        // Locale.US keeps lower-casing independent of the device language; a Turkish locale would
        // turn "I" into a dotless ı.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        boolean restrictedMaker = false;
        for (String name : RESTRICTED_MAKERS) {
            if (maker.contains(name)) {
                restrictedMaker = true;
                break;
            }
        }
        // Both conditions must hold. A listed maker whose settings screen does not resolve counts
        // as unrestricted, because there is nowhere to send the user.
        return restrictedMaker && getAutoStartIntent(context) != null;
    }

    /**
     * Unrestricted devices need nothing; on the others the user is taken to have allowed auto
     * start once the settings screen was opened from the app.
     */
    public static boolean isAutoStartEnabled(Context context) {
        // The flag is never cleared, so the reminder stops even if the user left the setting off.
        return !isRestrictedDevice(context) || SharedPreference.getBoolean(context, KEY_AUTO_START_OPENED, false);
    }

    public static boolean shouldShowEnableAutoStart(Context context) {
        return !isAutoStartEnabled(context);
    }

    /**
     * The warning icon on the home toolbar is shown until the user has answered the dialog once;
     * after that the reminder stays in the drawer only.
     */
    public static boolean canShowWarningIcon(Context context) {
        return !SharedPreference.getBoolean(context, KEY_AUTO_START_DIALOG_SHOWN, false);
    }

    public static void showAutoStartDialog(Context context, MaterialDialog.SingleButtonCallback callback) {
        // The positive button goes through openAutoStartSettings, which records the flags itself.
        // The negative button records only that the dialog was answered, so the drawer reminder
        // stays.
        new MaterialDialog.Builder(context)
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.button_settings)
                .negativeText(R.string.lbl_later)
                .onPositive((dialog, which) -> openAutoStartSettings(context, callback))
                .onNegative((dialog, which) -> {
                    SharedPreference.setBoolean(context, KEY_AUTO_START_DIALOG_SHOWN, true);
                    if (callback != null) {
                        callback.onClick(dialog, which);
                    }
                })
                .show();
    }

    /** Opens the maker's auto-start screen; the callback (may be null) runs afterwards. */
    public static void openAutoStartSettings(Context context, MaterialDialog.SingleButtonCallback callback) {
        Intent intent = getAutoStartIntent(context);
        if (intent != null) {
            try {
                // Needed when the context is not an Activity, because starting an activity from
                // such a context without a new task throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Recorded only after startActivity returns. A start that throws leaves this flag
                // unset.
                SharedPreference.setBoolean(context, KEY_AUTO_START_OPENED, true);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        // Recorded even when no screen resolved or the start failed, so the dialog and the toolbar
        // icon are not offered again.
        SharedPreference.setBoolean(context, KEY_AUTO_START_DIALOG_SHOWN, true);
        if (callback != null) {
            // No dialog exists on this path, so callbacks must accept a null dialog.
            callback.onClick(null, DialogAction.POSITIVE);
        }
    }

    private static Intent getAutoStartIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (ComponentName screen : AUTO_START_SCREENS) {
            Intent intent = new Intent().setComponent(screen);
            // Screens missing on this device do not resolve and are skipped. The first one that
            // resolves, in array order, wins.
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }
}

package com.weather.live.today.channel.fragments;

import a.b.i_2;
import a.b.j_2;
import a.b.k;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.g;
import android.support.v4.app.r;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.f;
import com.google.gson.reflect.TypeToken;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.AppConfig;
import com.weather.live.today.channel.BaseApplication;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.job.OngoingNotificationJob;
import com.weather.live.today.channel.models.Event;
import com.weather.live.today.channel.models.Settings;
import com.weather.live.today.channel.network.HttpFetcher;
import com.weather.live.today.channel.news.WeatherNewsHelper;
import com.weather.live.today.channel.service.CheckScreenStateService;
import com.weather.live.today.channel.utils.AutoStartHelper;
import com.weather.live.today.channel.utils.Constants;
import com.weather.live.today.channel.utils.CountryLists;
import com.weather.live.today.channel.utils.LocaleHelper;
import com.weather.live.today.channel.utils.NotificationChecker;
import com.weather.live.today.channel.utils.NotificationScheduler;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.widget_guide.AppWidgetsGuideActivity;

import org.greenrobot.eventbus.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NavigationMenuRadar extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private View fullVersionView;
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingToggle;
    private ToggleButton dailyNewsToggle;
    private ToggleButton darkBackgroundToggle;
    private f newsPermissionDialog;
    // Set before a programmatic change of the lock screen toggle so its listener skips that change.
    private boolean suppressLockListener = false;
    private boolean hideRate = false;
    private NotificationChecker notificationChecker;

    private OnNavigationListener navigationListener;

    public interface OnNavigationListener {
        void onNavigate(CountryLists.NavigationTarget target);
    }

    public void setOnNavigationListener(OnNavigationListener l) {
        this.navigationListener = l;
    }

    public static NavigationMenuRadar newInstance(boolean hideRate) {
        
        Bundle args = new Bundle();
        args.putBoolean("hideRate", hideRate);
        NavigationMenuRadar fragment = new NavigationMenuRadar();
        // The "hideRate" argument is read back when the fragment's Bundle is restored, so the flag
        // survives recreation.
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        if (j() != null) {
            hideRate = j().getBoolean("hideRate");
        }
        notificationChecker = new NotificationChecker(n());
        d(true);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        setupViews();
        try {
            // A failed registration is ignored, and the menu still builds without live updates.
            n().registerReceiver(unlockReceiver, new IntentFilter("com.weather.live.today.channel.live.forecast.weather.unlock"));
        } catch (Exception ignored) {
        }
        return rootView;
    }

    @Override
    public void x() {
        super.x();
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", n())));
        ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", n()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", n()));
        dailyNewsToggle.setChecked(WeatherNewsHelper.isEnabled(n()));
        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(l(), "KEY_DARK_BACKGROUND_ENABLE", false));
    }

    public void setupViews() {
        TextView mTxtVersion = (TextView) rootView.findViewById(R.id.tv_version);
        try {
            PackageInfo pInfo = n().getPackageManager().getPackageInfo(n().getPackageName(), 0);
            mTxtVersion.setText(o().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception ignored) {
        }

        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llFullVersion = (LinearLayout) rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llRadarWeather = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llUnitSettings = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llWeatherWidgets = (LinearLayout) rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llLanguagesSettings = (LinearLayout) rootView.findViewById(R.id.ll_languages_settings);

        View ivAutoStartHelp = rootView.findViewById(R.id.iv_auto_start_description);
        // The auto-start row is always hidden here, even though its click handlers stay bound.
        rlAutoStartManager.setVisibility(View.GONE);
        
        if (hideRate) {
            llRate.setVisibility(View.GONE);
        }

        fullVersionView = rootView.findViewById(R.id.rl_get_full_version);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = (ToggleButton) rootView.findViewById(R.id.tg_dark_background);

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llFullVersion.setOnClickListener(this);
        llRadarWeather.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llLanguagesSettings.setOnClickListener(this);
        ivAutoStartHelp.setOnClickListener(this);
        // The radar and dark background rows are hidden even though their listeners are set.
        llRadarWeather.setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_dark_background).setVisibility(View.GONE);


        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {

        }.getType(), n());
        if (settings == null) {
            settings = new Settings();
        }

        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", n()));
        // If notifications are disabled, the daily toggle stops responding to taps and ongoing
        // starts unchecked.
        if (notificationChecker.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingToggle.setChecked(false);
        }

        // When the remember flag is set, the stored values replace the ongoing state derived from
        // notification permission just above.
        if (isRemember) {
            dailyNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", n()));
            ongoingToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", n())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", n()));
        } else {
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // Listeners are attached only after the initial setChecked calls, so restoring saved state
        // never schedules, stops or saves anything.
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> this.onLockScreenChanged(buttonView, isChecked));
        dailyNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> this.onDailyNotificationChanged(buttonView, isChecked));
        ongoingToggle.setOnCheckedChangeListener((buttonView, isChecked) -> this.onOngoingChanged(buttonView, isChecked));
        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> this.onDailyNewsChanged(buttonView, isChecked));
        darkBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> this.onDarkBackgroundChanged(buttonView, isChecked));

        hideFullVersionIfPro();
    }

    private void onLockScreenChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is consumed by the first change that sees it, so each programmatic setChecked
        // needs its own set just before it.
        if (suppressLockListener) {
            suppressLockListener = false;
            return;
        }
        if (!isChecked) {
            confirmLockScreenOff();
        } else if (WeatherUtils.canDrawOverlays(n())) {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, n());
            showLockScreenEnabled();
        } else {
            WeatherUtils.requestOverlayPermission(n());
        }
    }

    private void onDailyNotificationChanged(CompoundButton buttonView, boolean isChecked) {
        // With notifications disabled, nothing is scheduled or saved, so the toggle can show a
        // state that is not stored.
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                NotificationScheduler.enableDailyNotification(n());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", n());
            } else {
                NotificationScheduler.disableDailyNotification(n());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", n());
            }
        } else {
            Toast.makeText(n(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    private void onOngoingChanged(CompoundButton buttonView, boolean isChecked) {
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                // The ongoing job is scheduled only when the service is not running, which avoids
                // a second schedule.
                if (!WeatherUtils.isOngoingServiceRunning(l())) {
                    OngoingNotificationJob.scheduleOngoing();
                }
                NotificationScheduler.startOngoingNotification(n());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, n());
            } else {
                NotificationScheduler.stopOngoingNotification(n());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, n());
            }
        } else {
            Toast.makeText(n(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    private void onDailyNewsChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Only a real off-to-on change acts. When the turn-off dialog sets the toggle back on,
            // news is still enabled, so nothing runs again.
            if (!WeatherNewsHelper.isEnabled(n())) {
                WeatherNewsHelper.setEnabled(n(), true);
                if (!RuntimePermissions.checkOverlayPermission(n())) {
                    showOverlayPermissionDialog();
                }
            }
        } else {
            // After the dialog disables news and unchecks the toggle, this check is false, so the
            // dialog does not reopen.
            if (WeatherNewsHelper.isEnabled(n())) {
                showNewsTurnOffDialog();
            }
        }
    }

    private void onDarkBackgroundChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            SharedPreference.setBoolean(l(), "KEY_DARK_BACKGROUND_ENABLE", true);
            // Both branches post the same event, which does not carry the new value, so the
            // preference is written first.
            c.a().c(Event.DARK_BACKGROUND_ENABLE);
        } else {
            SharedPreference.setBoolean(l(), "KEY_DARK_BACKGROUND_ENABLE", false);
            c.a().c(Event.DARK_BACKGROUND_ENABLE);
        }
        // Widgets are refreshed after the preference is written, so they use the new value.
        WeatherUtils.updateWidgets(l());
    }

    public void showOverlayPermissionDialog() {
        // The dialog is built only while news is enabled and overlays are not allowed.
        if (WeatherNewsHelper.isEnabled(n())) {
            if (!WeatherUtils.canDrawOverlays(n())) {
                // A dialog that is already showing is kept, so repeated toggles do not stack
                // copies.
                if (newsPermissionDialog != null && newsPermissionDialog.isShowing()) {
                    return;
                }
                newsPermissionDialog = new f.a_2(n())
                        .a(R.string.lbl_today_weather_news)
                        .b(R.string.lbl_description_today_weather_news_permission)
                        .d(R.string.button_cancel)
                        .c(R.string.lbl_grant)
                        .a((dialog, which) -> {
                            RuntimePermissions.requestOverlayPermission(n());
                        })
                        .b();
                newsPermissionDialog.show();
            }
        }
    }

    public void showNewsTurnOffDialog() {
        // Keep the toggle on until the user confirms turning the news off.
        dailyNewsToggle.setChecked(true);
        new f.a_2(n())
                .a(R.string.lbl_daily_weather_news)
                .b(R.string.lbl_confirm_turn_off_weather_news)
                .d(R.string.txt_turn_off)
                .b((dialog, which) -> {
                    WeatherNewsHelper.setEnabled(n(), false);
                    dailyNewsToggle.setChecked(false);
                })
                .c(R.string.txt_keep)
                .b().show();
    }

    public void hideFullVersionIfPro() {
        if (AppConfig.isProVersion) fullVersionView.setVisibility(View.GONE);
    }

    private void showLockScreenEnabled() {
        Toast.makeText(n(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        BaseApplication.startLockScreenService(activity);
    }

    private void confirmLockScreenOff() {
        new f.a_2(n())
                .a(false)
                .b(R.string.txt_off_lock_screen)
                .c(R.string.txt_turn_off)
                .a((dialog, which) -> {
                    n().stopService(new Intent(n(), CheckScreenStateService.class));
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, n());
                })
                .d(R.string.txt_keep)
                .b((dialog, which) -> {
                    // Choosing keep puts the toggle back on; the flag stops that change from being
                    // treated as a new enable request.
                    suppressLockListener = true;
                    lockScreenToggle.setChecked(true);
                })
                .b().show();
    }

    private void navigate(CountryLists.NavigationTarget target) {
        if (navigationListener != null) {
            navigationListener.onNavigate(target);
        }
    }

    private void showUnitSettings() {
        r ft = n().f().a();
        // Any fragment already tagged "dialog" is removed in the same transaction, so only one
        // unit dialog exists.
        g prev = n().f().a("dialog");
        if (prev != null) {
            ft.a(prev);
        }
        ft.a("dialog");

        // The unit dialog is shown 500 ms later, using the transaction built above.
        new Handler().postDelayed(() -> {
            showUnitDialog(ft);
        }, 500);
    }

    private static void showUnitDialog(r ft) {
        UnitSettingsDialog.newInstance().a(ft, "dialog");
    }

    private void showLanguageDialog(String countryCode) {
        String[] langTags = l().getResources().getStringArray(R.array.key_language_support);
        List<String> strLangs = new ArrayList<>();

        // Until a supported tag matches the current language, the Auto label stands as the current
        // selection.
        String locale = l().getString(R.string.lbl_auto);
        String countryLocale = WeatherUtils.getLanguageForCountry(l(), countryCode);
        boolean hasCountryLocale = false;
        for (String langTag : langTags) {
            String[] splits = langTag.split("-");
            Locale loc = splits.length > 1 ? new Locale(splits[0], splits[1]) : new Locale(langTag);

            if (langTag.equalsIgnoreCase(LocaleHelper.getLanguage(l()))) {
                locale = loc.getDisplayName(loc);
            }

            // English is left out here because it is added at a fixed position after sorting.
            if (!langTag.equalsIgnoreCase("en")) {
                if (langTag.equalsIgnoreCase(countryLocale)) {
                    hasCountryLocale = true;
                }
                strLangs.add(WeatherUtils.capitalize(loc.getDisplayName(loc)));
            }
        }

        // Sorting comes before the fixed entries are inserted, so they stay at the top. Each
        // insert goes to index 0, so the last one inserted ends up first. From [Deutsch, Español]
        // with country code "fr", the list becomes [Auto, English, français, Deutsch, Español].
        Collections.sort(strLangs);

        // The country's own language goes first, then English, then "auto".
        if (!countryLocale.equalsIgnoreCase("en") && hasCountryLocale) {
            strLangs.add(0, WeatherUtils.capitalize(new Locale(countryLocale).getDisplayName(new Locale(countryLocale))));
        }

        strLangs.add(0, WeatherUtils.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
        strLangs.add(0, WeatherUtils.capitalize(l().getString(R.string.lbl_auto)));

        // If no entry matches the current language, index 0 (Auto) is preselected.
        int selectIndex = 0;
        for (int i = 0; i < strLangs.size(); i++) {
            if (strLangs.get(i).equalsIgnoreCase(locale)) {
                selectIndex = i;
                break;
            }
        }

        LocaleHelper.getLanguage(l());
        int finalSelectIndex = selectIndex;
        new f.a_2(l())
                .a(R.string.lbl_select_language)
                .a(strLangs)
                .a(finalSelectIndex, (dialog, itemView, which, text) -> canSelectLanguage(dialog, itemView, which, text))
                .c(R.string.Done)
                .a((dialog, which) -> {
                    // Nothing happens unless the choice differs from the preselected entry. Index
                    // 0 is always Auto.
                    if (dialog.h() != finalSelectIndex) {
                        if (dialog.h() == 0) {
                            LocaleHelper.setLanguage(l(), "auto");
                            showRestartDialog();
                        } else {
                            String selectedLang = strLangs.get(dialog.h());
                            for (String langTag : langTags) {
                                String[] splits = langTag.split("-");
                                Locale loc = splits.length > 1 ? new Locale(splits[0], splits[1]) : new Locale(langTag);
                                // The chosen text is mapped back to a tag by comparing display
                                // names. The first supported tag whose name matches is stored.
                                if (selectedLang.equalsIgnoreCase(loc.getDisplayName(loc))) {
                                    LocaleHelper.setLanguage(l(), langTag);
                                    showRestartDialog();
                                    break;
                                }
                            }
                        }
                    }
                })
                .c();
    }

    private static boolean canSelectLanguage(f dialog, View itemView, int position, CharSequence text) {
        return true;
    }

    private void showRestartDialog() {
        final f dialog = new f.a_2(l())
                .b(R.string.msg_restart_to_change_config)
                .a(false)
                .b(false)
                .c();

        // The notice shows for 3000 ms. Then the task is cleared and the main screen is started
        // again.
        new Handler().postDelayed(() -> {
            dialog.dismiss();
            // The ongoing notification is started again only if its toggle is on. Widgets are
            // refreshed before the restart.
            if (ongoingToggle.isChecked()) {
                NotificationScheduler.startOngoingNotification(l());
            }
            WeatherUtils.updateWidgets(l());
            Intent i = new Intent(l(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            l().startActivity(i);
        }, 3000);
    }

    @SuppressLint("CheckResult")
    void showLanguageSettings() {
        // SIM/network country first, IP lookup as fallback, "US" if neither gives one.
        i_2.a(countryCodeBySim(),
                        countryCodeByIp())
                .a(s -> !TextUtils.isEmpty(s))
                .b("US")
                .b(a.b.i.a_2.b())
                .a(a.b.a.b.a_2.a())
                .a(country -> onCountryCodeResolved(country), error -> onCountryError(error));
    }

    private void onCountryCodeResolved(String country) throws Exception {
        showLanguageDialog(country);
    }

    /**
     * If either source fails, the dialog still opens with "US".
     */
    private void onCountryError(Throwable error) throws Exception {
        showLanguageDialog("US");
    }

    public i_2<String> countryCodeByIp() {
        return i_2.a((k<String>) this::fetchCountryCodeByIp);
    }

    private void fetchCountryCodeByIp(j_2<String> emitter) throws Exception {
        try {
            String countryCode = "";
            try {
                // A cached code avoids a new lookup.
                countryCode = SharedPreference.getString(l(), "KEY_COUNTRY_CODE_BY_IP", countryCode);
                if (!countryCode.isEmpty()) {
                    emitter.a(countryCode);
                    return;
                }
            } catch (Exception ignored) {
                // A failed cache read emits an empty code. The filter above drops it, so the
                // lookup falls back to the next source or "US".
                emitter.a("");
                return;
            }
            HttpFetcher f = new HttpFetcher();
            countryCode = f.fetch("http://gsp1.apple.com/pep/gcc");
            // Only a non-empty result is cached, so a failed lookup is retried next time.
            if (countryCode != null && !countryCode.isEmpty()) {
                SharedPreference.setString(l(), "KEY_COUNTRY_CODE_BY_IP", countryCode);
            }
            emitter.a(countryCode.toLowerCase());
        } catch (Exception ignored) {
        } finally {
            // Completion is signalled on every path, including errors, so the combined stream can
            // go on to the next source.
            emitter.L_();
        }
    }

    private i_2<String> countryCodeBySim() {
        return i_2.a((k<String>) this::loadSimCountry);
    }

    private void loadSimCountry(j_2<String> emitter) throws Exception {
        try {
            TelephonyManager tm = (TelephonyManager) l().getSystemService(Context.TELEPHONY_SERVICE);
            String countryId = tm.getSimCountryIso();
            // Only two-letter ISO codes are emitted, lowercased with a fixed locale so the result
            // does not depend on the device language.
            if (countryId != null && countryId.length() == 2) {
                emitter.a(countryId.toLowerCase(Locale.US));
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // The network country is unreliable on CDMA phones.
                String countryId1 = tm.getNetworkCountryIso();
                if (countryId1 != null && countryId1.length() == 2) {
                    emitter.a(countryId1.toLowerCase(Locale.US));
                }
            }
        } catch (Exception ignored) {
            // A failure emits an empty code, which the filter drops, and then the stream
            // completes.
            emitter.a("");
        } finally {
            emitter.L_();
        }
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        // For this request code, a denied overlay permission turns the toggle back off and shows a
        // toast. A granted one saves and enables the lock screen.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(n())) {
                UtilsLib.showToast(n(), n().getString(R.string.lbl_alert_overlay_permission_denied));
                // Without the flag, unchecking here would open the turn-off confirmation for a
                // switch the user never turned on.
                suppressLockListener = true;
                lockScreenToggle.setChecked(false);
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, n());
                showLockScreenEnabled();
            }
        }
    }

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both toggles are reloaded from stored values; only the lock screen toggle has a skip
            // flag, so the daily toggle's listener runs as for any change.
            suppressLockListener = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };

    @Override
    public void z() {
        try {
            // Unregistering is wrapped because registration may have failed above.
            n().unregisterReceiver(unlockReceiver);
        } catch (Exception ignored) {
        }
        super.z();
    }

    Unbinder unbinder;
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;
    @BindView(R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llHome:
                navigate(CountryLists.NavigationTarget.HOME);
                break;
            case R.id.llMoreApp:
                
                // A null target is passed to the listener before actions that do not change the
                // main screen.
                navigate(null);
                Constants.moreApps(n());
                break;
            case R.id.llShare:
                
                navigate(null);
                Constants.shareApp(n());
                break;
            case R.id.llRate:
                
                navigate(null);
                Constants.rateApp(n());
                break;
            case R.id.ll_get_full_version:
                
                navigate(null);
                Constants.getFullVersion(n());
                break;
            case R.id.llWeatherRadar:
                
                navigate(CountryLists.NavigationTarget.WEATHER_FORECAST);
                break;
            case R.id.llLocation:
                
                navigate(CountryLists.NavigationTarget.MANAGER_LOCATION);
                break;
            case R.id.ll_unit_settings:
                
                navigate(null);
                showUnitSettings();
                break;
            case R.id.ll_languages_settings:
                
                navigate(null);
                showLanguageSettings();
                break;
            case R.id.ll_report_problem:
                
                navigate(null);
                Constants.reportProblem(l());
                break;
            case R.id.ll_weather_widgets:
                
                navigate(null);
                a(new Intent(l(), AppWidgetsGuideActivity.class));
                break;
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;
        }
    }

    @Override
    public void h() {
        super.h();
        unbinder.unbind();
    }

    @OnClick(R.id.ll_auto_start_manager)
    public void onViewClicked() {
        AutoStartHelper.openAutoStartSettings(l(), null);
    }

    private void showAutoStartDialog() {
        new f.a_2(l())
                
                .b(R.string.lbl_enable_auto_start_content)
                .c(R.string.lbl_ok_got_it)
                
                .b()
                .show();
    }

}

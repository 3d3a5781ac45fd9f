/*
 * Runs the app's side menu as a fragment: it inflates the drawer layout, sends every menu row to
 * one click handler and wires five toggles to listeners that save each choice and start or stop
 * the matching notification, service or setting. The toggles are first filled from stored
 * preferences in setupViews and filled again in onResume. Two flags stop setChecked calls made by
 * the code from setting off listener side effects. Rows that change the main screen report a
 * target to the host through OnNavigationListener; other rows report null and then act on their
 * own. Choosing a language first works out a country code (SIM or network, then an IP lookup, then
 * "US"), builds a single-choice list from it and, after a change, relaunches the app.
 */
package com.weather.live.today.channel.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

import com.afollestad.materialdialogs.MaterialDialog;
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

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Implements View.OnClickListener so that every menu row registered in setupViews ends up in the
 * one switch in onClick.
 */
public class NavigationMenuRadar extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private View fullVersionView;
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingToggle;
    private ToggleButton dailyNewsToggle;
    private ToggleButton darkBackgroundToggle;
    /**
     * Kept so that showOverlayPermissionDialog can return early while its dialog is still showing,
     * instead of stacking a second one.
     */
    private MaterialDialog newsPermissionDialog;
    // Set before a programmatic change of the lock screen toggle so its listener skips that change.
    private boolean suppressLockListener = false;
    // Raised while onResume reloads the toggles from storage, so their listeners skip those changes.
    private boolean reloadingToggles = false;
    /**
     * Read from the arguments in onCreate; when true, setupViews hides the rate row.
     */
    private boolean hideRate = false;
    /**
     * Created in onCreate, before onCreateView runs setupViews, which already asks it whether
     * notifications are enabled.
     */
    private NotificationChecker notificationChecker;

    /**
     * May be null, in which case navigate() does nothing.
     */
    private OnNavigationListener navigationListener;

    /**
     * The host gets the chosen target, or null for rows whose action is handled inside this
     * fragment.
     */
    public interface OnNavigationListener {
        void onNavigate(CountryLists.NavigationTarget target);
    }

    public void setOnNavigationListener(OnNavigationListener l) {
        this.navigationListener = l;
    }

    /**
     * Stores the flag under "hideRate", the same key onCreate reads back.
     */
    public static NavigationMenuRadar newInstance(boolean hideRate) {
        
        Bundle args = new Bundle();
        args.putBoolean("hideRate", hideRate);
        NavigationMenuRadar fragment = new NavigationMenuRadar();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment was built without arguments, hideRate keeps its default of false.
        if (getArguments() != null) {
            hideRate = getArguments().getBoolean("hideRate");
        }
        notificationChecker = new NotificationChecker(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Binding has to come before setupViews, because setupViews uses the bound
        // rlAutoStartManager field.
        unbinder = ButterKnife.bind(this, rootView);
        setupViews();
        try {
            // The receiver keeps the lock screen and daily toggles in step with storage when that
            // action is broadcast. A registration failure is swallowed, and onDestroy unregisters
            // it under the same kind of guard.
            getActivity().registerReceiver(unlockReceiver, new IntentFilter("com.weather.live.today.channel.live.forecast.weather.unlock"));
        } catch (Exception ignored) {
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag makes the daily, ongoing and lock screen listeners return early, so refilling
        // them from storage does not schedule, stop or save anything. The news and dark background
        // toggles are set after the flag is lowered. Their listeners do not check it.
        reloadingToggles = true;
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        reloadingToggles = false;
        // Setting this from the stored news state does nothing further: onDailyNewsChanged only
        // acts when the toggle differs from the stored state.
        dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getActivity()));
        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
    }

    /**
     * Called once from onCreateView. It finds the views, hides rows that are not offered and fills
     * the toggles. It attaches the change listeners only at the end, so the initial setChecked
     * calls run no listener code.
     */
    public void setupViews() {
        TextView versionText = rootView.findViewById(R.id.tv_version);
        // If the package lookup fails, the version text keeps whatever the layout gave it.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionText.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception ignored) {
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llRadarWeather = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout llReportProblem = rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llLanguagesSettings = rootView.findViewById(R.id.ll_languages_settings);

        View ivAutoStartHelp = rootView.findViewById(R.id.iv_auto_start_description);
        // The auto-start row is always hidden here, although its bound click handler stays in
        // place.
        rlAutoStartManager.setVisibility(View.GONE);
        
        if (hideRate) {
            llRate.setVisibility(View.GONE);
        }

        fullVersionView = rootView.findViewById(R.id.rl_get_full_version);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = rootView.findViewById(R.id.tg_dark_background);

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
        // The radar and dark background rows get hidden even though they were given click handling
        // above.
        llRadarWeather.setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_dark_background).setVisibility(View.GONE);


        // Reads the stored Settings object through Gson's TypeToken. It is null when nothing is
        // stored, and then the defaults of a new Settings are used.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {

        }.getType(), getActivity());
        if (settings == null) {
            settings = new Settings();
        }

        // KEY_REMEMBER is stored as a string, so it is parsed here. A missing or non-"true" value
        // counts as false.
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // The daily toggle can be tapped only while the app may post notifications.
        if (notificationChecker.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingToggle.setChecked(false);
        }

        // When remembered, each toggle reads the same key its listener writes. Otherwise the
        // values come from the Settings object.
        if (isRemember) {
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> this.onLockScreenChanged(buttonView, isChecked));
        dailyNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> this.onDailyNotificationChanged(buttonView, isChecked));
        ongoingToggle.setOnCheckedChangeListener((buttonView, isChecked) -> this.onOngoingChanged(buttonView, isChecked));
        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> this.onDailyNewsChanged(buttonView, isChecked));
        darkBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> this.onDarkBackgroundChanged(buttonView, isChecked));

        // In the pro build the "full version" row is removed.
        hideFullVersionIfPro();
    }

    /**
     * The suppress flag is used up once: it is raised before a setChecked from the keep branch in
     * confirmLockScreenOff, from a denial in onActivityResult, or from the receiver, and lowered
     * on the first callback so the next real tap is handled. Turning off only opens a
     * confirmation, and nothing is saved until the user confirms. Turning on saves at once when
     * the overlay permission is held. Otherwise it requests the permission, and onActivityResult
     * finishes the job.
     */
    private void onLockScreenChanged(CompoundButton buttonView, boolean isChecked) {
        if (suppressLockListener) {
            suppressLockListener = false;
            return;
        }
        if (reloadingToggles) {
            return;
        }
        if (!isChecked) {
            confirmLockScreenOff();
        } else if (WeatherUtils.hasOverlayPermission(getActivity())) {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
            showLockScreenEnabled();
        } else {
            WeatherUtils.requestOverlayPermission(getActivity());
        }
    }

    /**
     * When notifications are disabled only a toast is shown and nothing is scheduled or saved. The
     * stored value is the string "true" or "false", which onResume and the receiver parse with
     * Boolean.parseBoolean.
     */
    private void onDailyNotificationChanged(CompoundButton buttonView, boolean isChecked) {
        if (reloadingToggles) {
            return;
        }
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                NotificationScheduler.scheduleDailyNotification(getActivity());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
            } else {
                NotificationScheduler.stopDailyNotification(getActivity());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Schedules the ongoing job only when the service is not already running. It then starts the
     * notification and saves the choice as a boolean.
     */
    private void onOngoingChanged(CompoundButton buttonView, boolean isChecked) {
        if (reloadingToggles) {
            return;
        }
        if (notificationChecker.areNotificationsEnabled()) {
            if (isChecked) {
                if (!WeatherUtils.isOngoingServiceRunning(getContext())) {
                    OngoingNotificationJob.scheduleOngoing();
                }
                NotificationScheduler.startOngoingNotification(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
            } else {
                NotificationScheduler.stopOngoingNotification(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each branch first compares with the stored news state, so a setChecked that matches storage
     * is a no-op. Example: the user unchecks while news is stored as on, and showNewsTurnOffDialog
     * runs. Its setChecked(true) calls back here with checked and stored on, so nothing happens.
     * Enabling saves the flag first and then asks for the overlay permission if it is missing.
     */
    private void onDailyNewsChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (!WeatherNewsHelper.isWeatherNewsEnabled(getActivity())) {
                WeatherNewsHelper.setWeatherNewsEnabled(getActivity(), true);
                if (!RuntimePermissions.checkOverlayPermission(getActivity())) {
                    showOverlayPermissionDialog();
                }
            }
        } else {
            if (WeatherNewsHelper.isWeatherNewsEnabled(getActivity())) {
                showNewsTurnOffDialog();
            }
        }
    }

    /**
     * Saves the new flag, posts the same Event in both cases and then refreshes the widgets.
     */
    private void onDarkBackgroundChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        } else {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        }
        WeatherUtils.updateWidgets(getContext());
    }

    /**
     * The dialog appears only while news is enabled and the overlay permission is missing. The
     * "grant" button sends the user to the system overlay permission request.
     */
    public void showOverlayPermissionDialog() {
        if (WeatherNewsHelper.isWeatherNewsEnabled(getActivity())) {
            if (!WeatherUtils.hasOverlayPermission(getActivity())) {
                if (newsPermissionDialog != null && newsPermissionDialog.isShowing()) {
                    return;
                }
                newsPermissionDialog = new MaterialDialog.Builder(getActivity())
                        .title(R.string.lbl_today_weather_news)
                        .content(R.string.lbl_description_today_weather_news_permission)
                        .negativeText(R.string.button_cancel)
                        .positiveText(R.string.lbl_grant)
                        .onPositive((dialog, which) -> {
                            RuntimePermissions.requestOverlayPermission(getActivity());
                        })
                        .build();
                newsPermissionDialog.show();
            }
        }
    }

    public void showNewsTurnOffDialog() {
        // Keep the toggle on until the user confirms turning the news off.
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> {
                    // Saving false before unchecking matters. When setChecked(false) calls
                    // onDailyNewsChanged, the stored state is already off, so the confirmation
                    // dialog is not opened again.
                    WeatherNewsHelper.setWeatherNewsEnabled(getActivity(), false);
                    dailyNewsToggle.setChecked(false);
                })
                .positiveText(R.string.txt_keep)
                .build().show();
    }

    public void hideFullVersionIfPro() {
        if (AppConfig.isProVersion) fullVersionView.setVisibility(View.GONE);
    }

    /**
     * Shared by a direct enable and by a granted permission in onActivityResult. It shows a toast
     * and then starts the screen state service.
     */
    private void showLockScreenEnabled() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        BaseApplication.startScreenStateService(getActivity());
    }

    /**
     * The dialog cannot be cancelled, so the user has to pick one of the two buttons. "Turn off"
     * stops the service before saving false.
     */
    private void confirmLockScreenOff() {
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .content(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off)
                .onPositive((dialog, which) -> {
                    getActivity().stopService(new Intent(getActivity(), CheckScreenStateService.class));
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                })
                .negativeText(R.string.txt_keep)
                .onNegative((dialog, which) -> {
                    // Without the flag, re-checking the toggle would run the enable path and save
                    // the setting and start the service again.
                    suppressLockListener = true;
                    lockScreenToggle.setChecked(true);
                })
                .build().show();
    }

    /**
     * Forwards to the host only if a listener was set.
     */
    private void navigate(CountryLists.NavigationTarget target) {
        if (navigationListener != null) {
            navigationListener.onNavigate(target);
        }
    }

    /**
     * Removes any fragment already tagged "dialog" and adds the transaction to the back stack. It
     * then shows UnitSettingsDialog 500 ms later. The transaction is committed by show() when the
     * delayed call runs.
     */
    private void showUnitSettings() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack("dialog");

        new Handler().postDelayed(() -> {
            showUnitDialog(ft);
        }, 500);
    }

    private static void showUnitDialog(FragmentTransaction ft) {
        UnitSettingsDialog.newInstance().show(ft, "dialog");
    }

    /**
     * Builds one label per tag in key_language_support. A tag such as "pt-BR" is split into
     * language and country, and a tag without "-" becomes a language-only Locale. Each label is
     * the locale's display name written in that same language. English is skipped here and added
     * later.
     */
    private void showLanguageDialog(String countryCode) {
        String[] langTags = getContext().getResources().getStringArray(R.array.key_language_support);
        List<String> strLangs = new ArrayList<>();

        // Defaults to the "auto" label, so if the saved language matches no tag, the auto entry at
        // index 0 is preselected.
        String currentLanguage = getContext().getString(R.string.lbl_auto);
        String countryLocale = WeatherUtils.getLanguageByCountry(getContext(), countryCode);
        boolean hasCountryLocale = false;
        for (String langTag : langTags) {
            String[] splits = langTag.split("-");
            Locale loc = splits.length > 1 ? new Locale(splits[0], splits[1]) : new Locale(langTag);

            // The stored display name is not capitalized. The lookup below compares with
            // equalsIgnoreCase, so it still finds the capitalized entry.
            if (langTag.equalsIgnoreCase(LocaleHelper.getLanguage(getContext()))) {
                currentLanguage = loc.getDisplayName(loc);
            }

            if (!langTag.equalsIgnoreCase("en")) {
                if (langTag.equalsIgnoreCase(countryLocale)) {
                    hasCountryLocale = true;
                }
                strLangs.add(WeatherUtils.capitalize(loc.getDisplayName(loc)));
            }
        }

        Collections.sort(strLangs);

        // The country's own language goes first (moved from its sorted place, so it is listed
        // once), then English, then "auto".
        if (!countryLocale.equalsIgnoreCase("en") && hasCountryLocale) {
            String countryLanguage = WeatherUtils.capitalize(new Locale(countryLocale).getDisplayName(new Locale(countryLocale)));
            strLangs.remove(countryLanguage);
            strLangs.add(0, countryLanguage);
        }

        strLangs.add(0, WeatherUtils.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
        strLangs.add(0, WeatherUtils.capitalize(getContext().getString(R.string.lbl_auto)));

        // Index 0 is always the auto entry, which the Done handler relies on.
        int selectIndex = 0;
        for (int i = 0; i < strLangs.size(); i++) {
            if (strLangs.get(i).equalsIgnoreCase(currentLanguage)) {
                selectIndex = i;
                break;
            }
        }

        LocaleHelper.getLanguage(getContext());
        int finalSelectIndex = selectIndex;
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language)
                .items(strLangs)
                .itemsCallbackSingleChoice(finalSelectIndex, (dialog, itemView, which, text) -> canSelectLanguage(dialog, itemView, which, text))
                .positiveText(R.string.Done)
                .onPositive((dialog, which) -> {
                    // Nothing happens if the selection did not change. Index 0 saves "auto". Any
                    // other label is matched back to its tag by comparing case-insensitively with
                    // each tag's display name. The first match is saved and triggers the restart,
                    // and if nothing matches, no language is saved.
                    if (dialog.getSelectedIndex() != finalSelectIndex) {
                        if (dialog.getSelectedIndex() == 0) {
                            LocaleHelper.setLanguage(getContext(), "auto");
                            showRestartDialog();
                        } else {
                            String selectedLang = strLangs.get(dialog.getSelectedIndex());
                            for (String langTag : langTags) {
                                String[] splits = langTag.split("-");
                                Locale loc = splits.length > 1 ? new Locale(splits[0], splits[1]) : new Locale(langTag);
                                if (selectedLang.equalsIgnoreCase(loc.getDisplayName(loc))) {
                                    LocaleHelper.setLanguage(getContext(), langTag);
                                    showRestartDialog();
                                    break;
                                }
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Returns true for every choice, so any item can be selected.
     */
    private static boolean canSelectLanguage(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        return true;
    }

    /**
     * Shows a message the user cannot dismiss. After 3 seconds it closes it, restarts the ongoing
     * notification if that toggle is on, refreshes the widgets and launches MainActivity with
     * NEW_TASK and CLEAR_TASK, which replaces the current task.
     */
    private void showRestartDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();

        new Handler().postDelayed(() -> {
            dialog.dismiss();
            if (ongoingToggle.isChecked()) {
                NotificationScheduler.startOngoingNotification(getContext());
            }
            WeatherUtils.updateWidgets(getContext());
            Intent i = new Intent(getContext(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(i);
        }, 3000);
    }

    /**
     * concat subscribes to the IP source only if the SIM source completes without a non-empty
     * code, because first() stops at the first value that passes the filter. If both finish empty,
     * "US" is emitted. The lookups run on the io scheduler, and the dialog is built on the main
     * thread.
     */
    @SuppressLint("CheckResult")
    void showLanguageSettings() {
        // SIM/network country first, IP lookup as fallback, "US" if neither gives one.
        Observable.concat(countryCodeBySim(),
                        countryCodeByIp())
                .filter(s -> !TextUtils.isEmpty(s))
                .first("US")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(country -> onCountryCodeResolved(country), error -> onCountryError(error));
    }

    private void onCountryCodeResolved(String country) throws Exception {
        showLanguageDialog(country);
    }

    /**
     * Any error in the chain falls back to the "US" country code.
     */
    private void onCountryError(Throwable error) throws Exception {
        showLanguageDialog("US");
    }

    public Observable<String> countryCodeByIp() {
        return Observable.create(this::fetchCountryCodeByIp);
    }

    /**
     * A cached code is emitted as it was stored, and the return still reaches the finally block,
     * so the stream completes. A failed cache read emits "", which the filter drops. Otherwise the
     * code is fetched over the network on the io thread, a non-empty result is cached, and it is
     * emitted in lower case. Exceptions are swallowed, and onComplete always runs, so the chain
     * can move on to its default.
     */
    private void fetchCountryCodeByIp(ObservableEmitter<String> emitter) throws Exception {
        try {
            String countryCode = "";
            try {
                // A cached code avoids a new lookup.
                countryCode = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", countryCode);
                if (!countryCode.isEmpty()) {
                    emitter.onNext(countryCode);
                    return;
                }
            } catch (Exception ignored) {
                emitter.onNext("");
                return;
            }
            countryCode = new HttpFetcher().fetch("http://gsp1.apple.com/pep/gcc");
            if (countryCode != null && !countryCode.isEmpty()) {
                SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", countryCode);
            }
            emitter.onNext(countryCode.toLowerCase());
        } catch (Exception ignored) {
        } finally {
            emitter.onComplete();
        }
    }

    private Observable<String> countryCodeBySim() {
        return Observable.create(this::loadSimCountry);
    }

    /**
     * Uses the SIM country when it is exactly two letters and lowercases it with Locale.US.
     * Otherwise it tries the network country on non-CDMA phones. If neither applies it emits
     * nothing. An exception emits "", which the filter drops, and the source always completes.
     */
    private void loadSimCountry(ObservableEmitter<String> emitter) throws Exception {
        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String countryId = tm.getSimCountryIso();
            if (countryId != null && countryId.length() == 2) {
                emitter.onNext(countryId.toLowerCase(Locale.US));
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // The network country is unreliable on CDMA phones.
                String networkCountryId = tm.getNetworkCountryIso();
                if (networkCountryId != null && networkCountryId.length() == 2) {
                    emitter.onNext(networkCountryId.toLowerCase(Locale.US));
                }
            }
        } catch (Exception ignored) {
            emitter.onNext("");
        } finally {
            emitter.onComplete();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the result of the overlay request made in onLockScreenChanged. On denial it
        // shows a toast and unchecks the toggle under the suppress flag, so the off confirmation
        // dialog does not open.
        if (requestCode == WeatherUtils.REQUEST_OVERLAY_PERMISSION) {
            if (!WeatherUtils.hasOverlayPermission(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));
                suppressLockListener = true;
                lockScreenToggle.setChecked(false);
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                showLockScreenEnabled();
            }
        }
    }

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps this update from reaching onLockScreenChanged's confirm or enable paths.
            suppressLockListener = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            // Lowered again in case the toggle already matched and no change consumed it.
            suppressLockListener = false;
            // This toggle is set without a guard. If its state changes, its listener schedules or
            // stops the daily notification and saves the same value again.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };

    @Override
    public void onDestroy() {
        try {
            // A failed unregister, for example when registration in onCreateView had failed, is
            // ignored.
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Set in onCreateView and released in onDestroyView.
     */
    Unbinder unbinder;
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;
    @BindView(R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;

    @Override
    public void onClick(View v) {
        // Rows that change the main screen pass their target. The others call navigate(null)
        // before their own action. The auto-start help icon only opens its dialog and does not
        // notify the host.
        switch (v.getId()) {
            case R.id.llHome:
                navigate(CountryLists.NavigationTarget.HOME);
                break;
            case R.id.llMoreApp:
                
                navigate(null);
                Constants.openMoreApps(getActivity());
                break;
            case R.id.llShare:
                
                navigate(null);
                Constants.shareApp(getActivity());
                break;
            case R.id.llRate:
                
                navigate(null);
                Constants.rateApp(getActivity());
                break;
            case R.id.ll_get_full_version:
                
                navigate(null);
                Constants.getFullVersion(getActivity());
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
                Constants.reportProblem(getContext());
                break;
            case R.id.ll_weather_widgets:
                
                navigate(null);
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the view is gone, which releases the ButterKnife bindings made in
        // onCreateView.
        unbinder.unbind();
    }

    @OnClick(R.id.ll_auto_start_manager)
    public void onViewClicked() {
        // Opens the device's auto-start settings through AutoStartHelper.
        AutoStartHelper.openAutoStartSettings(getContext(), null);
    }

    /**
     * An information dialog with a single acknowledgement button and no action attached.
     */
    private void showAutoStartDialog() {
        new MaterialDialog.Builder(getContext())
                
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it)
                
                .build()
                .show();
    }

}

/*
 * Drives the app's side drawer: navigation rows, a set of feature switches and the language
 * picker, all built in initViews() after ButterKnife binds the layout. Each switch is set from its
 * stored preference before its listener is attached, and is set again in onResume(), in an unlock
 * broadcast and on EventBus events, so the switches follow changes made elsewhere. The listeners
 * save the new state, start or stop the matching background work and ask MainActivity to refresh
 * its auto-start warning. Two flags, suppressListener and ignoreChanges, keep changes made from
 * code from being handled as taps. Row taps close the drawer and either report a position to the
 * host activity or open a dialog or screen.
 */
package com.weather.live.today.channel.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.live.today.channel.AppConfig;
import com.weather.live.today.channel.BaseApplication;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.job.OngoingNotificationJob;
import com.weather.live.today.channel.models.Event;
import com.weather.live.today.channel.network.HttpFetcher;
import com.weather.live.today.channel.news.WeatherNewsHelper;
import com.weather.live.today.channel.service.CheckScreenStateService;
import com.weather.live.today.channel.utils.AutoStartHelper;
import com.weather.live.today.channel.utils.Constants;
import com.weather.live.today.channel.utils.LocaleHelper;
import com.weather.live.today.channel.utils.NotificationChecker;
import com.weather.live.today.channel.utils.NotificationScheduler;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.weather.listeners.LockStateListener;
import com.weather.live.today.channel.widget_guide.AppWidgetsGuideActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, LockStateListener {
    /**
     * Static, so closeDrawer() and selectItem() use whatever layout the last setUp() call stored;
     * both stay null until setUp() runs, which is why most uses check for null.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private static ActionBarDrawerToggle drawerToggle;

    private MainActivity mainActivity;

    /**
     * Shared preference key tracking whether the user has already opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private View fragmentView;

    /**
     * Drawer position last reported through selectItem(); it starts at 1, the value the home row
     * sends, and is kept across recreation through onSaveInstanceState().
     */
    private int selectedPosition = 1;
    /**
     * True once the drawer has been opened at least once; read from default preferences in
     * onCreate() and written the first time onDrawerOpened fires.
     */
    private boolean learned;
    private NotificationChecker notificationHelper;
    /**
     * Receives lock-state changes made from this drawer so another screen can update its lock
     * icon; it is only assigned through setLockListener(), and the lock handlers call it without a
     * null check.
     */
    private LockStateListener lockListener;
    /**
     * Source tag passed with the last setLockIcon() call, for example "LOCK_SETTINGS".
     */
    private String lockSource;

    private LinearLayout rateLayout;
    private ToggleButton lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle,
            weatherNewsToggle, darkBackgroundToggle;
    private View fullVersionView;

    /**
     * Must be called before the user changes the lock switch, since the enable and turn-off paths
     * both dereference the listener.
     */
    public void setLockListener(LockStateListener listener) {
        this.lockListener = listener;
    }

    // Ongoing notification toggle changes are ignored until the views have settled
    private boolean ignoreChanges = true;
    // Set while a toggle is changed programmatically so its listener skips the change
    private boolean suppressListener = false;
    Unbinder unbinder;
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;
    @BindView(R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;

    @Override
    public void onResume() {
        super.onResume();
        // Only the lock switch's listener reads this flag. If the lock value changes here, that
        // listener clears the flag and does nothing; the reset after the block covers the case
        // where nothing changed. The other switches' listeners do run if their stored value
        // differs from what is shown.
        suppressListener = true;
        // The daily flag is stored as a string, so anything but "true" in any letter case,
        // including a missing value, reads as off.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        // The ongoing listener returns early during the first second after initViews(), so a
        // change made here in that window is not acted on.
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        weatherNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
        suppressListener = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationHelper = new NotificationChecker(getContext());

        // Read once, so a drawer opened in this session still counts as learned after the fragment
        // is recreated.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        learned = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // Restores the key written by onSaveInstanceState(); without a saved bundle the
            // default of 1 stays.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // Throws ClassCastException if the host is not MainActivity; the reference is kept so the
        // receiver below can be unregistered in onDestroy().
        mainActivity = (MainActivity) getActivity();
        // The unlock receiver is registered here and unregistered in onDestroy(). Both are done on the
        // same MainActivity reference.
        mainActivity.registerReceiver(unlockReceiver, new IntentFilter("com.weather.live.today.channel.live.forecast.weather.unlock"));
        // Needed so onOptionsItemSelected() is called and the drawer toggle can handle the
        // toolbar's home button.
        setHasOptionsMenu(true);
        // Registration is paired with the unregister call in onDestroy(), so events reach this
        // fragment for its whole lifetime and not just while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        mainActivity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        // The null check covers events that come in before onCreateView() has run initViews().
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED && weatherNewsToggle != null) {
            // Setting the switch can fire onWeatherNewsToggled(), but since the helper already
            // reports the new state, that listener finds the state already matching and does
            // nothing.
            weatherNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Binding has to happen before initViews(), which reads the bound rlAutoStartManager
        // field.
        unbinder = ButterKnife.bind(this, fragmentView);

        setHasOptionsMenu(true);

        initViews();
        // Registers this fragment with MainActivity through LockStateListener, so lock changes
        // made there come back through setLockIcon().
        mainActivity.setLockListener(this);

        return fragmentView;
    }

    @SuppressLint("ObsoleteSdkInt")
    public void initViews() {
        TextView version = fragmentView.findViewById(R.id.tv_version);
        // If the package lookup fails, the exception is dropped and the version label keeps its
        // layout text.
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            version.setText(String.format("%s %s", getResources().getString(R.string.app_version), versionName));
        } catch (Exception ignored) {
        }

        LinearLayout layItemNavigation = fragmentView.findViewById(R.id.llNavigation);
        LinearLayout layItemHome = fragmentView.findViewById(R.id.llHome);
        LinearLayout layItemShare = fragmentView.findViewById(R.id.llShare);
        LinearLayout layReportError = fragmentView.findViewById(R.id.ll_report_problem);
        LinearLayout layItemMoreApps = fragmentView.findViewById(R.id.llMoreApp);
        LinearLayout layItemUseCurrentLocation = fragmentView.findViewById(R.id.llLocation);
        LinearLayout layItemUnlockFullVersion = fragmentView.findViewById(R.id.ll_get_full_version);
        LinearLayout layItemWeatherRadar = fragmentView.findViewById(R.id.llWeatherRadar);
        LinearLayout layHomeWidgets = fragmentView.findViewById(R.id.ll_weather_widgets);

        LinearLayout layUnitSettings = fragmentView.findViewById(R.id.ll_unit_settings);
        LinearLayout layLanguageSettings = fragmentView.findViewById(R.id.ll_languages_settings);

        rateLayout = fragmentView.findViewById(R.id.llRate);

        // Hidden at start; showAutoStartManager() and updateAutoStartVisibility() switch it later.
        rlAutoStartManager.setVisibility(View.GONE);

        fullVersionView = fragmentView.findViewById(R.id.rl_get_full_version);
        lockScreenToggle = fragmentView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = fragmentView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = fragmentView.findViewById(R.id.tg_notifi_ongoing);
        weatherNewsToggle = fragmentView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = fragmentView.findViewById(R.id.tg_dark_background);

        // Below API 21 the radar row is hidden but still gets a click listener, which cannot fire
        // while the row is gone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            layItemWeatherRadar.setVisibility(View.GONE);
        }

        layItemUseCurrentLocation.setOnClickListener(this);
        layItemNavigation.setOnClickListener(this);
        layItemHome.setOnClickListener(this);
        layItemShare.setOnClickListener(this);
        layReportError.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        layItemMoreApps.setOnClickListener(this);
        layItemUnlockFullVersion.setOnClickListener(this);
        layItemWeatherRadar.setOnClickListener(this);
        layHomeWidgets.setOnClickListener(this);
        layUnitSettings.setOnClickListener(this);
        layLanguageSettings.setOnClickListener(this);

        // With system notifications off, the daily switch cannot be tapped. The ongoing switch's
        // checked state set here is replaced by the stored preference a few lines later.
        if (notificationHelper.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // These values are applied before any listener is attached, so loading the saved states
        // triggers no saving, scheduling or dialogs.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onLockScreenToggled(buttonView, isChecked));

        dailyNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) ->
                onDailyNotificationToggled(buttonView, isChecked));

        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onOngoingNotificationToggled(buttonView, isChecked));

        weatherNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onWeatherNewsToggled(buttonView, isChecked));

        darkBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onDarkBackgroundToggled(buttonView, isChecked));

        // Runs after the toggles are found, since it uses the full-version view found above.
        hideFullVersionEntry();

        // Opens the ongoing-notification listener after a fixed 1000 ms; until then
        // endInitialization() has not cleared ignoreChanges and that listener ignores every
        // change.
        new Handler().postDelayed(this::endInitialization, 1000);

    }

    /**
     * A raised suppressListener means the change came from code; the flag is used up by this one
     * call, so only the next lock change is skipped.
     */
    private void onLockScreenToggled(CompoundButton buttonView, boolean isChecked) {
        if (suppressListener) {
            suppressListener = false;
            return;
        }

        // Turning on requires overlay permission. Without it the preference is not saved and the
        // permission screen is requested instead.
        if (isChecked) {
            if (WeatherUtils.hasOverlayPermission(getActivity())) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                //update Main screen
                lockListener.setLockIcon(true, "LOCK_SETTINGS");
                enableLockScreen();
            } else {
                // The flag stays raised so the next lock change, for example the switch being set
                // back to the stored value when the fragment resumes, is not handled as a user
                // turning it off, which would open the turn-off dialog.
                suppressListener = true;
                WeatherUtils.requestOverlayPermission(getActivity());
            }

        } else {
            // Turning off is not applied right away; the dialog's buttons either stop the service
            // or put the switch back on.
            showLockScreenOffDialog();
        }

        ((MainActivity) getContext()).updateAutoStartWarning();
    }

    /**
     * Runs each time the daily switch changes, including changes made from code by onResume() and
     * the unlock receiver. Each such run schedules or stops the daily notification again and saves
     * the flag as "true" or "false".
     */
    private void onDailyNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        if (notificationHelper.areNotificationsEnabled()) {
            if (isChecked) {
                NotificationScheduler.scheduleDailyNotification(getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
            } else {
                NotificationScheduler.stopDailyNotification(getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
            }
            ((MainActivity) getContext()).updateAutoStartWarning();
        } else {
            // With notifications blocked, only a toast is shown: nothing is scheduled or saved,
            // and the switch is not moved back.
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Suppressed during the first second after initViews() through ignoreChanges; after that, any
     * change from code is handled like a tap.
     */
    private void onOngoingNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            return;
        }

        if (notificationHelper.areNotificationsEnabled()) {
            if (isChecked) {
                // The job is scheduled only when the ongoing notification is not already on, while
                // the notification itself is started each time the switch turns on.
                if (!WeatherUtils.isOngoingNotificationEnabled(getContext())) {
                    OngoingNotificationJob.scheduleOngoing();
                }
                NotificationScheduler.startOngoingNotification(getContext());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
            } else {
                NotificationScheduler.stopOngoingNotification(getContext());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
            }
            ((MainActivity) getContext()).updateAutoStartWarning();
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turning on does something only when news is not yet enabled; turning off runs only while it
     * is still enabled. Because of this, setting the switch from code to the state the helper
     * already reports does nothing.
     */
    private void onWeatherNewsToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Enables news first and then asks MainActivity to show its permission dialog, passing
            // false.
            if (!WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                WeatherNewsHelper.setWeatherNewsEnabled(getContext(), true);
                ((MainActivity) getContext()).showNewsPermissionDialog(false);
            }
        } else {
            if (WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                // skipNewsConfirmation on MainActivity is a one-shot flag: when set, news is
                // turned off with no dialog and the flag is cleared, so the next switch-off asks
                // again.
                if (((MainActivity) getContext()).skipNewsConfirmation) {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                    weatherNewsToggle.setChecked(false);
                    ((MainActivity) getContext()).skipNewsConfirmation = false;
                } else { // show dialog
                    showWeatherNewsDialog();
                }
            }
        }
    }

    /**
     * Both branches post the same event, which carries no on/off value, so the preference is
     * written before the post; widgets are refreshed in either case.
     */
    private void onDarkBackgroundToggled(CompoundButton buttonView, boolean isChecked) {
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
     * Posted from initViews() 1000 ms after the listeners are attached; from then on
     * ongoing-switch changes are acted on.
     */
    private void endInitialization() {
        ignoreChanges = false;
    }

    /**
     * The null check allows calls after onDestroyView() has released the bound views.
     */
    public void showAutoStartManager() {
        if (rlAutoStartManager != null) {
            rlAutoStartManager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the auto-start row only when none of the four background features (ongoing
     * notification, lock screen, daily notification, widget updates) is on. If any one is on, the
     * row's visibility is left as it is.
     */
    public void updateAutoStartVisibility() {
        if (WeatherUtils.isOngoingNotificationEnabled(getContext())
                || PreferenceHelper.isLockScreenEnable(getContext())
                || WeatherUtils.isDailyNotificationEnabled(getContext())
                || WeatherUtils.isWidgetUpdateEnabled(getContext())) {
            DebugLog.loge("RETURN when has at less one background running function have enabled");
            return;
        }

        if (rlAutoStartManager != null) {
            rlAutoStartManager.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before initViews() has found the rate row.
     */
    public void setRateVisibility(boolean hidden) {
        if (rateLayout != null) {
            if (hidden) {
                rateLayout.setVisibility(View.GONE);
            } else {
                rateLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // Show Weather News dialog
    public void showWeatherNewsDialog() {
        // The user has just turned the switch off, so it is put back on while the dialog is open.
        // The listener that fires sees news still enabled and does nothing. Only the turn-off
        // button disables news; keeping it or dismissing the dialog leaves it on.
        weatherNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((materialDialog, dialogAction) -> onTurnOffWeatherNews(materialDialog, dialogAction))
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    /**
     * Disables news before clearing the switch, so the listener that fires finds news already off
     * and does not open this dialog again.
     */
    private void onTurnOffWeatherNews(MaterialDialog materialDialog, DialogAction dialogAction) {
        WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
        weatherNewsToggle.setChecked(false);
    }

    public void hideFullVersionEntry() {
        // In the pro build the full-version row is hidden; otherwise it stays as the layout
        // defines it.
        if (AppConfig.isProVersion) {
            fullVersionView.setVisibility(View.GONE);
        }
    }

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restores the lock and daily toggles from stored values. The flag makes the lock
            // toggle's change here a no-op, so the refresh does not save anything or open a
            // dialog; it is lowered again when the toggle already matched and nothing fired.
            suppressListener = true;
            // Unlike the lock switch, the daily switch below gets no suppression, so a changed
            // value runs its listener, which schedules or stops the notification again and saves
            // the same value back.
            lockScreenToggle
                    .setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            suppressListener = false;
            dailyNotificationToggle
                    .setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        }
    };

    /**
     * Called only after the preference is saved and the overlay permission check has passed; shows
     * a toast and starts the screen-state service through the application class.
     */
    private void enableLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        BaseApplication.startScreenStateService(context);
    }

    /**
     * Not cancelable, so the dialog can only be closed with a button; this makes sure the switch
     * ends up either confirmed off or set back on.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder lockScreenDialogBuilder = new AlertDialog.Builder(getContext());
        lockScreenDialogBuilder.setMessage(R.string.txt_off_lock_screen);
        lockScreenDialogBuilder.setPositiveButton(getContext().getString(R.string.txt_turn_off), (dialog, id) ->
                onLockScreenOffConfirmed(dialog, id)
        );
        lockScreenDialogBuilder.setNegativeButton(getContext().getString(R.string.txt_keep), (dialog, id) ->
                onLockScreenOffCancelled(dialog, id)
        );
        lockScreenDialogBuilder.setCancelable(false);
        lockScreenDialogBuilder.show();
    }

    private void onLockScreenOffConfirmed(DialogInterface dialog, int id) {
        // Stops the screen-state service before saving the preference, then tells the lock
        // listener and MainActivity about the new state.
        getActivity().stopService(new Intent(getActivity(), CheckScreenStateService.class));
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());

        lockListener.setLockIcon(false, "LOCK_SETTINGS");
        ((MainActivity) getContext()).updateAutoStartWarning();
    }

    /**
     * The switch is off at this point, so setting it on is a real change; the raised flag makes
     * the lock listener skip it instead of asking for permission and saving again.
     */
    private void onLockScreenOffCancelled(DialogInterface dialog, int id) {
        suppressListener = true;
        lockScreenToggle.setChecked(true);
    }

    // Show unit config dialog
    private void showUnitSettings() {
        // Any fragment already tagged "dialog" is removed in the same transaction, so only one
        // unit dialog is shown.
        FragmentTransaction ftr = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ftr.remove(prev);
        }
        // Add the transaction to the back stack
        ftr.addToBackStack(null);
        // The transaction is held and committed 500 ms later when the dialog is shown with it; the
        // drawer has already been asked to close by then.
        new Handler().postDelayed(() -> showDialogFragment(ftr), 500);
    }

    private static void showDialogFragment(FragmentTransaction ftr) {
        // Uses the same "dialog" tag that showUnitSettings() looks up, so a later call finds and
        // removes this instance.
        UnitSettingsDialog.newInstance().show(ftr, "dialog");
    }

    // Show Language dialog
    private void showLanguageDialog(String country) {
        // Builds the list in this order: Auto, English, the country's language if one is
        // supported, then the other supported languages sorted by their own native names. Tags
        // such as "xx-YY" are split into language and region so each entry is named in its own
        // language.
        String[] langArrays = getContext().getResources().getStringArray(R.array.key_language_support);
        List<String> langList = new ArrayList<>();
        // Default used to find the preselected row; if the stored language tag matches no entry,
        // "Auto" at index 0 stays selected.
        String selectedItem = getContext().getString(R.string.lbl_auto);
        String countryLanguageTag = WeatherUtils.getLanguageByCountry(getContext(), country);
        boolean hasCountryLanguageTag = false;

        for (String item : langArrays) {
            Locale locale;
            String[] parts = item.split("-");

            if (parts.length > 1) {
                locale = new Locale(parts[0], parts[1]);
            } else {
                locale = new Locale(item);
            }

            // Picks the native name of the current language, in the case the locale gives it. The
            // lookup below uses equalsIgnoreCase, so it still matches the capitalized list entry.
            if (item.equalsIgnoreCase(LocaleHelper.getLanguage(getContext()))) {
                selectedItem = locale.getDisplayName(locale);
            }

            // English is skipped here and put back at index 1 below, so it is never listed twice
            // or sorted in with the rest.
            if (item.equalsIgnoreCase("en")) {
                continue;
            }

            // Moves the country's language to the top only if its tag is in the supported array.
            if (item.equalsIgnoreCase(countryLanguageTag)) {
                hasCountryLanguageTag = true;
            }

            langList.add(WeatherUtils.capitalize(locale.getDisplayName(locale)));
        }

        Collections.sort(langList);

        // Example: with a country that maps to "fr", the list starts Auto, English, Français.
        // Français is moved there from its sorted place further down, so it is listed once.
        if (!countryLanguageTag.equalsIgnoreCase("en") && hasCountryLanguageTag) {
            // Named from the bare tag with no region, so a country whose tag carries a region gets
            // a name that may not match a list entry; in that case remove() finds nothing and the
            // language appears twice.
            String countryLanguage = WeatherUtils.capitalize(new Locale(countryLanguageTag).getDisplayName(new Locale(countryLanguageTag)));
            langList.remove(countryLanguage);
            langList.add(0, countryLanguage);
        }

        // Both are inserted at index 0, English first, so Auto ends up first and English second.
        langList.add(0, WeatherUtils.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
        langList.add(0, WeatherUtils.capitalize(getContext().getString(R.string.lbl_auto)));

        int index = 0;

        // Finds the row of the current language; if nothing matches, index stays 0, which is Auto.
        for (int i = 0; i < langList.size(); i++) {
            String item = langList.get(i);
            if (item.equalsIgnoreCase(selectedItem)) {
                index = i;
                break;
            }
        }

        LocaleHelper.getLanguage(getContext());
        // Copied into an effectively final local so the positive-button lambda can compare the
        // user's choice with the starting selection.
        int finalIndex = index;
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language)
                .items(langList)
                .itemsCallbackSingleChoice(index, (dialog, itemView, which, text) -> allowLanguageSelection(dialog, itemView, which, text))
                .positiveText(R.string.Done)
                .onPositive((materialDialog, dialogAction) ->
                        onLanguageSelected(finalIndex, langList, langArrays, materialDialog, dialogAction))
                .show();

    }

    /**
     * Returning true accepts every row the user taps; the choice is only read when the positive
     * button is pressed.
     */
    private static boolean allowLanguageSelection(@SuppressWarnings("UnusedParameters") MaterialDialog dialog,
                                                  @SuppressWarnings("UnusedParameters") View itemView,
                                                  @SuppressWarnings("UnusedParameters") int which,
                                                  @SuppressWarnings("UnusedParameters") CharSequence text) {
        return true;
    }

    /**
     * Leaving the selection unchanged does nothing. Row 0 stores "auto". Any other row is matched
     * back to its tag by comparing native display names without regard to case, then stored, and a
     * restart follows.
     */
    private void onLanguageSelected(int finalIndex, List<String> langList, String[] langArrays, MaterialDialog materialDialog, DialogAction dialogAction) {
        if (materialDialog.getSelectedIndex() == finalIndex) {
            return;
        } else if (materialDialog.getSelectedIndex() == 0) {
            LocaleHelper.setLanguage(getContext(), "auto");
            showRestartDialog();
            return;
        }

        String item = langList.get(materialDialog.getSelectedIndex());

        // Loops over the full tag array, English included, so the English row at index 1 also
        // finds its tag. If no name matches, nothing is stored and no restart happens.
        for (String langTag : langArrays) {
            Locale locale;
            String[] parts = langTag.split("-");
            if (parts.length > 1) {
                locale = new Locale(parts[0], parts[1]);
            } else {
                locale = new Locale(langTag);
            }

            if (item.equalsIgnoreCase(locale.getDisplayName(locale))) {
                LocaleHelper.setLanguage(getContext(), langTag);
                showRestartDialog();
                return;
            }
        }
    }

    /**
     * The message cannot be dismissed by the user; after 3000 ms restartApp() closes it and
     * relaunches the app.
     */
    private void showRestartDialog() {
        MaterialDialog restartDialog = new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();
        new Handler().postDelayed(() -> restartApp(restartDialog), 3000);
    }

    private void restartApp(MaterialDialog restartDialog) {
        restartDialog.dismiss();
        // Restarts the ongoing notification when its switch is on and refreshes widgets before
        // relaunching, so both pick up the newly stored language.
        if (ongoingNotificationToggle.isChecked()) {
            NotificationScheduler.startOngoingNotification(getContext());
        }
        WeatherUtils.updateWidgets(getContext());
        Intent mainActivity = new Intent(getContext(), MainActivity.class);
        // NEW_TASK combined with CLEAR_TASK clears the current task, so MainActivity starts fresh
        // with the new language.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(mainActivity);
    }

    @SuppressLint("CheckResult")
    void showLanguageSettings() {
        // concat runs the SIM lookup first and subscribes to the IP lookup only if the SIM lookup
        // emits nothing non-empty; first() takes the first non-empty code and falls back to "US"
        // when neither gives one. Both lookups run on the io scheduler and the dialog is shown on
        // the main thread.
        Observable
                .concat(observeCountryBySim(), observeCountryByIp())
                .filter(s -> !TextUtils.isEmpty(s))
                .first("US")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onCountryDetected, this::onCountryDetectionFailed);
    }

    private void onCountryDetected(String countryCode) throws Exception {
        showLanguageDialog(countryCode);
    }

    private void onCountryDetectionFailed(Throwable throwable) throws Exception {
        // Any error in the chain still opens the language dialog, using "US" as the country.
        showLanguageDialog("US");
    }

    public Observable<String> observeCountryByIp() {
        return Observable.create(this::fetchCountryByIp);
    }

    /**
     * A cached code is emitted as stored. Otherwise a code is fetched from a fixed address, cached
     * if non-empty, and emitted in lower case. If the fetch throws or returns null, the inner
     * catch swallows it and only completion is signalled; an error before that, such as in the
     * cache read, emits "" first.
     */
    private void fetchCountryByIp(ObservableEmitter<String> emmiter) throws Exception {
        try {
            String code = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
            if (code.isEmpty()) {
                try {
                    code = new HttpFetcher().fetch("http://gsp1.apple.com/pep/gcc");
                    if (code != null && !code.isEmpty()) {
                        SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", code);
                    }
                    emmiter.onNext(code.toLowerCase());
                } catch (Exception ignored) {
                }
            } else {
                emmiter.onNext(code);
            }
        } catch (Exception ignored) {
            emmiter.onNext("");
        }

        // Always completes, so concat ends and first() can apply its "US" default.
        emmiter.onComplete();
    }

    private Observable<String> observeCountryBySim() {
        return Observable.create(this::fetchCountryBySim);
    }

    /**
     * Uses the SIM country when it is exactly two letters. Otherwise, on phones other than CDMA,
     * it tries the network country with the same length check. Valid codes are lowercased with
     * Locale.US so the result does not depend on the device locale.
     */
    private void fetchCountryBySim(ObservableEmitter<String> emmiter) throws Exception {
        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

            String countryIsoCode = tm.getSimCountryIso();
            if (countryIsoCode != null && countryIsoCode.length() == 2) {
                emmiter.onNext(countryIsoCode.toLowerCase(Locale.US));
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryIsoCode = tm.getNetworkCountryIso();
                if (countryIsoCode != null && countryIsoCode.length() == 2) {
                    emmiter.onNext(countryIsoCode.toLowerCase(Locale.US));
                }
            }
        } catch (Exception ignored) {
            emmiter.onNext("");
        }

        // Completes even when nothing was emitted, so concat moves on to the IP lookup.
        emmiter.onComplete();
    }

    /**
     * Safe to call before setUp(); it does nothing while no drawer layout is stored.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Locks the drawer closed before reporting position 0. Unlike closeDrawer(), this line
            // has no null check and needs setUp() to have run.
            case R.id.llLocation:
                closeDrawer();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;

            // Reports position 1 first; selectItem() already closes the drawer, so the
            // closeDrawer() call after it repeats that.
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;

            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar is opened only when the fragment's context is MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;

            case R.id.llMoreApp:
                closeDrawer();
                Constants.openMoreApps(getContext());
                break;

            case R.id.llRate:
                closeDrawer();
                Constants.rateApp(getContext());
                break;

            case R.id.llShare:
                closeDrawer();
                Constants.shareApp(getActivity());
                break;

            case R.id.ll_report_problem:
                closeDrawer();
                Constants.reportProblem(getContext());
                break;

            case R.id.ll_weather_widgets:
                closeDrawer();
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;

            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettings();
                break;

            // This id is given no listener in initViews(), so this case runs only if a click
            // listener is set on that view elsewhere.
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;

            case R.id.ll_languages_settings:
                closeDrawer();
                showLanguageSettings();
                break;

            case R.id.ll_get_full_version:
                closeDrawer();
                Constants.getFullVersion(getContext());
                break;

        }
    }

    private void showAutoStartDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it)
                .build()
                .show();
    }

    /**
     * Must be called by the host after the fragment is attached, since it looks up the drawer view
     * through getActivity(). It stores the layout and view in the static fields used by
     * closeDrawer() and selectItem().
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;

        // ActionBarDrawerToggle ties together the interactions between
        // the sliding drawer and the action bar.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can close after the fragment is detached; the isAdded() check keeps
                // getActivity() from being used then.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                // Writes the learned flag only on the first open and saves it with apply(), so
                // later opens do not write it again.
                if (!learned) {
                    learned = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Posted so it runs after the drawer layout has been laid out. It turns off the toggle's
        // drawer indicator and syncs its state with the drawer's current open or closed position.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails early with a clear message if the host activity cannot receive item selections.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem() stops reporting to an activity that is no longer attached.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the toolbar's home button first. This needs setUp() to
        // have created the toggle, or it throws a NullPointerException.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the position, closes the drawer when animate is true and a layout is stored, and
     * reports the position to the host if one is attached.
     */
    public void selectItem(int position, boolean animate) {
        selectedPosition = position;

        if (drawerLayout != null && animate) {
            drawerLayout.closeDrawer(drawerView);
        }

        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Called from outside this drawer; the flag makes the lock listener skip this change, so
     * nothing is saved and no dialog opens. The reset covers the case where the switch already
     * matched and no listener ran.
     */
    @Override
    public void setLockIcon(boolean turned, String source) {
        suppressListener = true;
        lockScreenToggle.setChecked(turned);
        suppressListener = false;
        lockSource = source;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, rlAutoStartManager and llAutoStartManager are no longer valid, which is why
        // the methods that use them check for null.
        unbinder.unbind();
    }

    @OnClick(R.id.ll_auto_start_manager)
    public void onViewClicked() {
        // Requires the fragment to be attached to MainActivity; requireNonNull throws if
        // getContext() is null, and MainActivity's auto-start listener is passed to the helper.
        AutoStartHelper.openAutoStartSettings(getContext(), ((MainActivity) Objects.requireNonNull(getContext())).autoStartListener);
    }
}

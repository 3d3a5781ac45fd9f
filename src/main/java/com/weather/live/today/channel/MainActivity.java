/*
 * Runs the app's home screen. It shows a swipeable pager of saved weather locations, with an
 * advertisement entry always moved to the end of the list, plus a navigation drawer, a toolbar
 * title, a lock-screen toggle and either a live video or a static background. onCreate registers
 * five broadcast receivers, builds the views and pager, starts an interstitial load and runs a
 * splash countdown. When the splash ends, initLocationFlow finds the current position through a
 * device fix or an IP lookup, and each result refills addressList and refreshes the pager. Flags
 * such as waitingLocation, locationError and inBackground steer the shared flow, and back presses
 * and exit requests all pass through handleBack.
 */
package com.weather.live.today.channel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.newstuff.lib.NewStuffLoader;
import com.newstuff.lib.NewStuffManager;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.adapters.WeatherPagerAdapter;
import com.weather.live.today.channel.activities.BaseActivity;
import com.weather.live.today.channel.activities.MyLocationActivity;
import com.weather.live.today.channel.activities.radar.RadarActivity;
import com.weather.live.today.channel.custom.CustomViewPager;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.LocationDetector;
import com.weather.live.today.channel.fragments.NavigationDrawerFragment;
import com.weather.live.today.channel.fragments.DailyWeatherFragment;
import com.weather.live.today.channel.fragments.HourlyListFragment;
import com.weather.live.today.channel.fragments.HourlyWeatherFragment;
import com.weather.live.today.channel.utils.PlaceStore;
import com.weather.live.today.channel.utils.Constants;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.utils.AdLoader;
import com.weather.live.today.channel.utils.AutoStartHelper;
import com.weather.live.today.channel.utils.LocaleHelper;
import com.weather.live.today.channel.utils.NotificationScheduler;
import com.weather.live.today.channel.models.Event;
import com.weather.live.today.channel.models.FamousCity;
import com.weather.live.today.channel.models.LiveBackgroundRes;
import com.weather.live.today.channel.models.LocationNetwork;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.Geometry;
import com.weather.live.today.channel.models.location.Location;
import com.weather.live.today.channel.service.CheckScreenStateService;
import com.weather.live.today.channel.service.LocationService;
import com.weather.live.today.channel.service.OngoingNotificationService;
import com.weather.live.today.channel.weather.GlobalState;
import com.weather.live.today.channel.weather.listeners.LockStateListener;
import com.weather.live.today.channel.weather.listeners.SafeClickListener;
import com.weather.live.today.channel.weather.customview.PageChangeAdapter;
import com.weather.live.today.channel.weather.indicator.CirclePageIndicator;
import com.weather.live.today.channel.widget_guide.AppWidgetSettingActivity;
import com.weather.live.today.channel.news.WeatherNewsHelper;
import com.weather.live.today.channel.manager.ElnezoGdprManager;
import com.elnezo.cuebiqsdk.ElnezoSDK;
import com.weather.live.today.channel.manager.location.LocationFetcher;
import com.weather.live.today.channel.manager.location.LocationCallback;
import com.weather.live.today.channel.video.VideoBackgroundPlayer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the permission-result callback, the drawer's item-selection callback and
 * LockStateListener, so other components can update the home lock icon through setLockIcon.
 */
public class MainActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, LockStateListener {
    /**
     * Assigned to the running activity in onCreate. It is static, so other classes can reach this
     * screen without holding a reference.
     */
    public static MainActivity instance;

    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    @BindView(R.id.iv_warning_auto_start_manager)
    AppCompatImageView ivWarningAutoStartManager;
    public DailyWeatherFragment weatherFragment;
    public HourlyListFragment forecastFragment;
    public HourlyWeatherFragment detailFragment;
    /**
     * Handles the positive button of the auto-start dialog opened from the warning icon. It hides
     * the icon and lets the drawer recompute its own auto-start entry so the two stay in step.
     */
    public MaterialDialog.SingleButtonCallback autoStartListener = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if (navigationDrawer != null) {
                navigationDrawer.updateAutoStartVisibility();
            }
        }
    };

    /**
     * Shortest splash time in milliseconds. It is also the delay before startPostSplashWork runs,
     * and the base of the countdown length in startSplashCountdown.
     */
    private static int SPLASH_DELAY_TIME = 2000; //ms
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;

    private CustomViewPager viewPager;
    private PageChangeAdapter pageChangeListener;
    private WeatherPagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;
    private RelativeLayout videoLayout;
    private VideoBackgroundPlayer videoPlayer;
    /**
     * Video resource chosen by updateBackground in live mode. restoreBackground and
     * openNavigationMenu replay it when the home view comes back after a fragment is popped.
     */
    private int videoBackgroundRes = 0;
    private LinearLayout titleLayout;
    private LinearLayout locationLayout;
    private ImageView homeBackground;
    private ImageView locationIcon;
    private LinearLayout lockHomeLayout;
    private TextView lockHomeText;
    private ImageView lockIcon;
    /**
     * Cached copy of the KEY_LOCK_SCREEN preference, refreshed from preferences before every use.
     */
    private boolean lockScreenOn = false;
    private ImageView giftIcon;
    private TextView titleText;
    /**
     * Created lazily by resetTitleScroll and reused so that the pending marquee switch can be
     * cancelled when the title changes again.
     */
    Handler handler;
    private RelativeLayout optionHomeLayout;
    private ConnectivityManager connectivityManager;
    /**
     * Pager data source: saved addresses followed by one advertisement entry added by
     * ensureAdAtEnd. Every path that refills it calls ensureAdAtEnd, so after a refill the list
     * holds at least one entry, which setupViewPager relies on when it reads index 0 for the
     * title.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private boolean currentLocationChecked;
    /**
     * Holds a drawable resource id when the live background is off, and a value passed to
     * setBackgroundColor when it is on. Zero means no background has been chosen yet, and
     * restoreBackground then uses bg1.
     */
    private int currentBackground;
    public static NavigationDrawerFragment navigationDrawer;
    /**
     * Loaded from the KEY_FIRT_SETTINGS preference. While true, the first location flow with GPS
     * off shows the GPS settings dialog and clears the flag, both here and in preferences, so the
     * dialog appears only once.
     */
    private boolean firstSettings = false;

    /**
     * Set from the launching intent. When true, the pager scrolls to widgetLocation after loading.
     * A tap on the location icon clears it, so a fresh fix is not overridden.
     */
    private boolean hasWidget;
    private String widgetLocation;
    private Toolbar toolbar;

    private MaterialDialog newsPermissionDialog;
    private AlertDialog locationErrorDialog;
    private String titleString;
    /**
     * Retry counters for each ad slot. Each slot tries its main ad unit and then two retry units,
     * and resets its counter to zero once all of them have failed or one has loaded.
     * fullscreenRetryCount belongs to the gift ad.
     */
    private int fullscreenRetryCount = 0;
    private int bannerRetryCount = 0;
    private int bannerPageRetryCount = 0;
    private int bannerExitRetryCount = 0;
    private int interstitialRetryCount = 0;
    /**
     * Counts back-stack pops. countInterstitialShown shows an interstitial when the count is 0 or
     * a multiple of 3.
     */
    private int interstitialShownCount = 0;
    /**
     * Set by onLocationUnavailable. handleBack then skips the library rate dialog, and openRadar
     * passes the flag on as HIDE_RATE.
     */
    public boolean locationError = false;
    private AlertDialog exitDialog;
    private View splashView;
    /**
     * True while the user is waiting for their own location after tapping the location icon. When
     * a location arrives with two or more list entries, the pager jumps to page 1. Only
     * onResponse, the declined-permission branch and the low-accuracy cancel clear it.
     */
    private boolean waitingLocation = false;
    /**
     * Set when the launching intent carries OPEN_APP_SETTINGS. openMenuIfRequested then opens the
     * drawer, and scheduleProVersionCheck skips the pro prompt.
     */
    public boolean openSettingsRequested = false;
    // Read and cleared by NavigationDrawerFragment: when set, turning weather news off skips its confirmation dialog
    public boolean skipNewsConfirmation = false;
    private MaterialDialog proVersionDialog;
    private ProgressDialog progressDialog;
    /**
     * True between onStop and the next onResume. While it is set, refreshPagers does not reload
     * pages and onSplashFinished does not show the interstitial.
     */
    public volatile boolean inBackground = false;
    /**
     * Set by localeReceiver and read in onRestoreInstanceState, which restarts the task so the new
     * language takes effect.
     */
    public volatile boolean localeChanged = false;
    /**
     * Cleared first thing in onDestroy, so IP lookup results that arrive later are ignored by
     * onResponse and onError.
     */
    public volatile boolean activityAlive = true;
    /**
     * Set when countInterstitialShown shows the interstitial. showExitAdOrDialog then goes
     * straight to the exit dialog instead of showing the same ad again.
     */
    public volatile boolean interstitialShown = false;
    /**
     * Set when the splash hands over to the interstitial. onAdClosed then finishes the start flow
     * that onSplashFinished skipped.
     */
    private volatile boolean interstitialWaiting = false;
    /**
     * Set when back press shows the interstitial. onAdOpened then builds the exit dialog.
     */
    private volatile boolean exitAdWaiting = false;
    /**
     * Set from outside through setLockListener. The lock toggle and the overlay result use it
     * without a null check, so it must be assigned before those run.
     */
    private LockStateListener lockListener;
    private LocationFetcher addressLoader; //one shot to get location
    private LocationDetector locationRequester; //get location address by ip request
    private InterstitialAd interstitialAd;
    /**
     * Kept so that onTick can cancel the countdown early once the interstitial is ready or no ad
     * object exists.
     */
    private CountDownTimer splashCountDown;
    private Handler exitHandler = new Handler();
    /**
     * Switches the title from end ellipsis to an endlessly repeating marquee (a repeat limit of
     * -1). resetTitleScroll posts it 3 seconds after each title change.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    // Polls until the library allows exiting, then finishes the activity
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (NewStuffManager.isExitReady()) {
                // Clears the library flag so that a later exit check waits for a new ready signal.
                NewStuffManager.setExitReady(false);
                exitHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                exitHandler = null;
                finish();
            } else {
                exitHandler.postDelayed(this, 100);
            }
        }
    };

    public void setLockListener(LockStateListener listener) {
        this.lockListener = listener;
    }

    public static MainActivity getInstance() {
        if (instance == null)
            instance = new MainActivity();
        return instance;
    }

    /**
     * Receives the location service broadcast. An intent carrying DETECT_LOCATION asks for an IP
     * lookup. Any other intent reloads the stored addresses, rebuilds or refreshes the pager, and
     * mirrors the onAddressFound path in requestLocationAndLoad.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras()
                    .containsKey("DETECT_LOCATION")) {
                requestLocationByIp(true);
            } else {
                dismissProgressDialog();
                List<Address> list = ApplicationModules.getAddressList(context);
                addressList.clear();
                addressList.addAll(list);
                ensureAdAtEnd(addressList);
                if (pagerAdapter == null)
                    setupViewPager();
                else
                    pagerAdapter.notifyDataSetChanged();
                if (viewPager != null && addressList.size() >= 2 && waitingLocation) {
                    viewPager.setCurrentItem(1);
                }
                // Page 1 is rebound even when the page did not change, so it shows the data that
                // just arrived.
                if (viewPager.getCurrentItem() == 1)
                    pagerAdapter.rebindPage(1);
            }
        }
    };

    /**
     * Only marks the change. The restart happens later, in onRestoreInstanceState.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };

    /**
     * Reacts to connectivity broadcasts. When online it dismisses the network error dialog, then
     * either runs an IP lookup (current location wanted but none stored) or reloads the saved
     * addresses. When offline it hides the progress dialog and shows a toast. Exceptions from both
     * steps are swallowed.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNetworkConnected = false;
            try {
                isNetworkConnected = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception ex) {
            }
            try {
                if (isNetworkConnected) {
                    if (locationErrorDialog != null && locationErrorDialog.isShowing()) {
                        locationErrorDialog.dismiss();
                    }
                    // Read again from preferences, because the setting may have changed since
                    // loadLocationOnStart. This local shadows the field of the same name.
                    boolean currentLocationChecked = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION",
                            MainActivity.this);
                    if (ApplicationModules.getCurrentAddress(getContext()) == null && currentLocationChecked) {
                        requestLocationByIp(true);
                    } else {
                        reloadAddresses();
                    }
                } else {
                    dismissProgressDialog();
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Fired when the lock-screen setting changes elsewhere. It redraws the home lock icon and the
     * drawer's lock icon from the stored KEY_LOCK_SCREEN value.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context))
                lockIcon.setImageResource(R.drawable.ic_lock_home);
            else
                lockIcon.setImageResource(R.drawable.ic_unlock_home);

            if (navigationDrawer != null) {
                navigationDrawer.setLockIcon(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context), "LOCK_HOME");
            }
        }
    };

    /**
     * Forwards the system's once-a-minute time tick to GlobalState.TimeTicker, so clock displays
     * can update.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GlobalState.TimeTicker.onTimeTick();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means the framework restores no saved fragment
        // state on re-creation.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        NewStuffManager.language = LocaleHelper.getLocale(getResources())
                .getLanguage();
        BaseApplication.mainActivityRunning = true;
        UtilsLib.preventCrashError(this);
        locationRequester = new LocationDetector(this);
        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // Each of the five receivers registered here is unregistered in onDestroy, so a new
        // registration needs a matching unregister there.
        registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(localeReceiver,
                new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver,
                new IntentFilter("com.weather.live.today.channel.live.forecastBROADCAST_LOCATION_SERVICE_ACTION"));
        registerReceiver(lockReceiver, new IntentFilter("com.weather.live.today.channel.live.forecast.weather.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        instance = this;

        connectivityManager = (ConnectivityManager) getSystemService(Context
                .CONNECTIVITY_SERVICE);

        // initViews must run before updateAutoStartWarning, because it binds navigationDrawer and
        // the warning icon.
        initViews();
        updateAutoStartWarning();
        new Thread(this::loadInterstitialAdTask).run();
        startSplashCountdown();

        //Open widget settings if requested by the launching intent
        openWidgetSettingsIfRequested();

        //Load famous cities when none are stored yet
        preloadFamousCities();

        // After SPLASH_DELAY_TIME (2000 ms) the content library is loaded and the three banner
        // slots start loading.
        new Handler().postDelayed(this::startPostSplashWork, SPLASH_DELAY_TIME);
        scheduleHourlyDataCleanup();
        EventBus.getDefault().register(this);

        // Without a network at start, the activity is marked as having no location, which hides
        // the rate prompts.
        if (!UtilsLib.isNetworkConnect(this)) {
            onLocationUnavailable();
        }
    }

    /**
     * Loads the app-open interstitial. While interstitialAd is null the splash countdown ends on
     * its first tick.
     */
    private void loadInterstitialAdTask() {
        loadInterstitialAd(getString(R.string.interstitial_open_app));
    }

    /**
     * Deferred start work, posted from onCreate after the splash delay.
     */
    private void startPostSplashWork() {
        initNewStuff();
        loadAllAds();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.DARK_BACKGROUND_ENABLE) {
            updateDarkBackground();
        } else if (event == Event.RECREATE_APP) {
            recreate();
        } else if (event == Event.OPEN_NAV_MENU) {
            openNavigationMenu();
        } else if (event == Event.CHECK_AUTO_START_MANAGER) {
            updateAutoStartWarning();
        }
    }

    /**
     * Shows the auto-start warning only if at least one background feature is enabled: ongoing
     * notification, daily notification, lock screen or widget updates. With all four off, the icon
     * is hidden. An icon that is already visible stays as it is. Otherwise AutoStartHelper decides
     * whether to show the toolbar icon or the drawer entry.
     */
    public void updateAutoStartWarning() {
        if (!WeatherUtils.isOngoingNotificationEnabled(getContext())
                && !WeatherUtils.isDailyNotificationEnabled(getContext())
                && !PreferenceHelper.isLockScreenEnable(getContext())
                && !WeatherUtils.isWidgetUpdateEnabled(getContext())) {
            DebugLog.loge("RETURN when do not any background running function have enabled");
            if (ivWarningAutoStartManager != null)
                ivWarningAutoStartManager.setVisibility(View.GONE);

            if (navigationDrawer != null)
                navigationDrawer.updateAutoStartVisibility();
            return;
        }

        if (ivWarningAutoStartManager != null && ivWarningAutoStartManager.getVisibility() == View.VISIBLE)
            return;

        if (AutoStartHelper.shouldShowEnableAutoStart(getContext())) {
            DebugLog.loge("shouldShowEnableAutoStart");
            if (AutoStartHelper.canShowWarningIcon(getContext())) {
                ivWarningAutoStartManager.setVisibility(View.VISIBLE);
            } else {
                if (navigationDrawer != null) {
                    navigationDrawer.showAutoStartManager();
                }
            }
        } else {
            ivWarningAutoStartManager.setVisibility(View.GONE);

            if (navigationDrawer != null) {
                navigationDrawer.updateAutoStartVisibility();
            }
        }
    }

    /**
     * Runs once the splash is gone, either from onSplashFinished or from onAdClosed. Location is
     * requested only when a network exists. The lock service sync, the settings-menu check, the
     * pro prompt, the news permission dialog and the consent step run in every case.
     */
    private void initLocationFlow() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                // On the first run with GPS off, the GPS settings dialog is shown instead of
                // starting a fix, and the flag is persisted as false so this happens once.
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS",
                            false, getContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocationAndLoad();
                }
            } else RuntimePermissions.requestLocationPermission(getContext());
        }

        // checkOpenAppSettings must run before scheduleProVersionCheck, because it sets
        // openSettingsRequested, which suppresses the pro prompt.
        applyLockScreenService();
        checkOpenAppSettings();

        //Check if pop up dialog should be call to ask for Get pro version?
        scheduleProVersionCheck();
        showNewsPermissionDialog(true);
        ElnezoGdprManager.applyGdprConsent(this);
    }

    /**
     * Ends the splash. If the app is in the foreground and the interstitial is loaded, it shows
     * the ad and defers initLocationFlow to onAdClosed. Otherwise it starts the flow directly. The
     * splash view is hidden in both cases.
     */
    private void onSplashFinished() {
        if (!inBackground && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialWaiting = true;
            interstitialAd.show();
        } else {
            initLocationFlow();
            mProgressLoading.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    /**
     * Runs a countdown that ticks every 100 ms. While an ad object exists but is not loaded, or
     * the app is in the background, it keeps waiting and only hides the splash image after the
     * minimum time. Once the ad is ready, or there is no ad object, it ends at once.
     */
    private void startSplashCountdown() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        // Example: a free build waits 2000 + 5000 = 7000 ms at most, and a pro build 2000 ms.
        final long startMillis = SPLASH_DELAY_TIME + (AppConfig.isProVersion ? 0 : 5000);
        splashCountDown = new CountDownTimer(startMillis, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: in a free build with the ad still loading after 2500 ms, elapsed = 7000
                // - 4500 = 2500 ≥ 2000, so the splash image is hidden while the loading overlay
                // stays up.
                if (interstitialAd != null && (!interstitialAd.isLoaded() || !BaseApplication.isForeground())) {
                    if (startMillis - millisUntilFinished >= SPLASH_DELAY_TIME) {
                        splashView.setVisibility(View.GONE);
                    }
                } else {
                    splashCountDown.cancel();
                    onSplashFinished();
                }
            }

            @Override
            public void onFinish() {
                onSplashFinished();
            }
        };
        splashCountDown.start();
    }

    /**
     * Opens widget settings when the launching intent asks for it, then removes the extra so a
     * later call does not open the screen again.
     */
    public void openWidgetSettingsIfRequested() {
        if (getIntent().getExtras() != null && getIntent().getExtras()
                .containsKey("OPEN_WIDGET_SETTINGS")) {
            startActivity(new Intent(getContext(), AppWidgetSettingActivity.class));
            getIntent().removeExtra("OPEN_WIDGET_SETTINGS");
        }
    }

    /**
     * The drawer opens 200 ms later rather than at once, through openMenuIfRequested.
     */
    public void checkOpenAppSettings() {
        if (getIntent().getExtras() != null && getIntent().getExtras()
                .containsKey("OPEN_APP_SETTINGS")) {
            openSettingsRequested = true;
        }

        new Handler().postDelayed(this::openMenuIfRequested, 200);
    }

    private void openMenuIfRequested() {
        if (openSettingsRequested)
            openNavigationMenu();
    }

    /**
     * On exit, shows the interstitial if it is loaded and has not been shown from the back stack
     * yet. Otherwise it shows the exit dialog straight away. In the ad case, onAdOpened builds the
     * dialog.
     */
    public void showExitAdOrDialog() {
        if (interstitialAd != null && interstitialAd.isLoaded() && !interstitialShown) {
            exitAdWaiting = true;
            interstitialAd.show();
        } else {
            showExitDialog();
        }
    }

    /**
     * Persists how many times the overlay permission prompt for weather news was cancelled.
     */
    private void incrementOverlayCancelCount() {
        int count = SharedPreference.getInt(this,
                "com.weather.live.today.channel.live.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        count++;
        SharedPreference.setInt(this,
                "com.weather.live.today.channel.live.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", count);
    }

    /**
     * Example: stored count 0 after one cancel is 1, so the limit is not reached. After the second
     * cancel it is 2, and the next check returns true.
     */
    private boolean isOverlayPromptCancelLimitReached() {
        int count = SharedPreference.getInt(this,
                "com.weather.live.today.channel.live.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return count >= 2;
    }

    /**
     * Asks for the overlay permission only when weather news is enabled and the permission is
     * missing. A dialog that is already showing is not doubled.
     */
    public void showNewsPermissionDialog(boolean shouldCheckMaxAllowed) {
        if (WeatherNewsHelper.isWeatherNewsEnabled(getContext())
                && !WeatherUtils.hasOverlayPermission(this)) {
            if (newsPermissionDialog != null && newsPermissionDialog.isShowing()) return;

            // With the limit reached and checking requested, weather news is switched off instead
            // of asking a third time. The call from initLocationFlow checks the limit.
            if (isOverlayPromptCancelLimitReached() && shouldCheckMaxAllowed) {
                WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                return;
            }

            newsPermissionDialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.lbl_today_weather_news)
                    .content(R.string.lbl_description_today_weather_news_permission)
                    .negativeText(R.string.button_cancel).onNegative(this::onNewsPermissionCancelled)
                    .positiveText(R.string.lbl_grant).onPositive(this::onNewsPermissionGranted)
                    .build();
            newsPermissionDialog.show();
        }
    }

    private void onNewsPermissionCancelled(MaterialDialog dialog, DialogAction which) {
        incrementOverlayCancelCount();
    }

    private void onNewsPermissionGranted(MaterialDialog dialog, DialogAction which) {
        RuntimePermissions.requestOverlayPermission(this);
    }

    /**
     * Builds the interstitial through AdLoader. It does nothing when ads are off or the device is
     * offline, which leaves interstitialAd null.
     */
    private void loadInterstitialAd(final String adsId) {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext())) return;

        interstitialAd = AdLoader.loadInterstitialAd(getContext(), adsId,
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // With ad retries disabled, a failure drops the ad at once, so the splash
                        // and exit paths treat it as absent.
                        if (!WeatherUtils.isAdRetryEnabled()) {
                            interstitialAd = null;
                            return;
                        }

                        DebugLog.loge("\n---" +
                                "\nadsId: " + adsId +
                                "\ntryToReloadInterstitialOPA: " + interstitialRetryCount +
                                "\n---");
                        // Failures walk through the main ad unit, retry unit 1 and retry unit 2.
                        // After the third failure the ad is set to null and the counter goes back
                        // to 0.
                        if (interstitialRetryCount < 2) {
                            interstitialRetryCount++;
                            if (interstitialRetryCount == 1) {
                                loadInterstitialAd(getString(R.string.interstitial_open_app_retry_1));
                            } else if (interstitialRetryCount == 2) {
                                loadInterstitialAd(getString(R.string.interstitial_open_app_retry_2));
                            }
                        } else {
                            interstitialAd = null;
                            interstitialRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        //exit was requested while the ad was shown, show the exit dialog now
                        if (exitAdWaiting) {
                            exitAdWaiting = false;
                            showExitDialog();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        //the ad was shown from the splash screen, continue with the start flow
                        if (interstitialWaiting) {
                            interstitialWaiting = false;
                            mProgressLoading.setVisibility(View.GONE);
                            initLocationFlow();
                        }
                    }
                });
    }

    /**
     * Deletes old hourly weather data 3 seconds after start.
     */
    private void scheduleHourlyDataCleanup() {
        new Handler().postDelayed(this::clearOldHourlyWeather, 3000);
    }

    private void clearOldHourlyWeather() {
        ApplicationModules
                .getInstants().clearOldDataOfHourlyWeather(getContext());
    }

    /**
     * Skips the pro prompt in the pro build and when the launch asked to open the settings menu.
     * Otherwise it checks 500 ms later.
     */
    private void scheduleProVersionCheck() {
        if (AppConfig.isProVersion || openSettingsRequested)
            return;
        new Handler().postDelayed(this::checkProVersionPrompt, 500);
    }

    /**
     * Counts launches in GET_PRO_APP_VERSION and shows the dialog on count 3 and on every multiple
     * of 5. Example: launches 1 and 2 show nothing. Launch 3 shows the dialog and stores 5, so the
     * next launches count 6, 7, 8, 9, and 10 shows it again, then 15, 20 and so on. Either dialog
     * button except Later disables the prompt for good.
     */
    private void checkProVersionPrompt() {
        if (SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false))
            return;

        int countGetProAppVersion = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0);
        countGetProAppVersion++;

        SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", countGetProAppVersion);
        if (countGetProAppVersion <= 0)
            return;

        if (countGetProAppVersion == 3 || countGetProAppVersion % 5 == 0) {
            if (countGetProAppVersion == 3)
                SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);

            showProVersionDialog();
        }
    }

    /**
     * Built only once per activity, because a non-null proVersionDialog makes later calls return
     * early, even after it is dismissed.
     */
    public void showProVersionDialog() {
        if (proVersionDialog != null)
            return;

        proVersionDialog = new MaterialDialog.Builder(this)
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok)).onPositive(this::onProVersionAccepted)
                .neutralText(getString(R.string.lbl_no_thanks)).onNeutral(this::onProVersionDeclined)
                .build();
        try {
            proVersionDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Disables further prompts and then hands off to Constants.getFullVersion.
     */
    private void onProVersionAccepted(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        Constants.getFullVersion(getContext());
    }

    private void onProVersionDeclined(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }

    /**
     * Starts a one-shot device fix. If GPS is on but the location mode is not high accuracy, it
     * warns first. The fetcher is created once and reused, and a new request starts only when none
     * is running. It always returns true.
     */
    public boolean requestLocationAndLoad() {
        // The warning does not block: the fix request below still runs while the dialog is shown.
        if (!isLocationModeEnabled() && isGpsEnabled()) {
            showLowAccuracyDialog();
        }

        // The callback refills addressList from storage, updates the pager as the broadcast path
        // does, then starts the ongoing notification service if enabled and updates widgets. A
        // failure falls back to the IP lookup.
        if (addressLoader == null) {
            addressLoader = new LocationFetcher(getContext(), new LocationCallback() {
                @Override
                public void onAddressFound(Address address) {
                    dismissProgressDialog();
                    List<Address> list = ApplicationModules.getAddressList(getContext());
                    addressList.clear();
                    addressList.addAll(list);
                    ensureAdAtEnd(addressList);
                    if (pagerAdapter == null)
                        setupViewPager();
                    else
                        pagerAdapter.notifyDataSetChanged();
                    if (viewPager != null && addressList.size() >= 2 && waitingLocation) {
                        viewPager.setCurrentItem(1);
                    }
                    if (viewPager.getCurrentItem() == 1)
                        pagerAdapter.rebindPage(1);
                    if (WeatherUtils.isOngoingNotificationEnabled(getContext())) {
                        OngoingNotificationService.start(getContext(), new Intent());
                    }
                    WeatherUtils.updateWidgets(getContext());
                }

                @Override
                public void onLocationFailed(String type) {
                    requestLocationByIp(true);
                }
            });
        }
        if (!addressLoader.isLocating()) {
            addressLoader.requestLocation(getContext());
        }
        return true;
    }

    /**
     * From KitKat on, returns true only for LOCATION_MODE_HIGH_ACCURACY. A missing setting leaves
     * the mode at LOCATION_MODE_OFF and returns false. On older versions, any non-empty list of
     * allowed providers counts as enabled.
     */
    public boolean isLocationModeEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }

        String locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return !TextUtils.isEmpty(locationProviders);
    }

    /**
     * Not cancelable, so the user must pick one of the two buttons. Settings returns with request
     * code 116, handled in onActivityResult.
     */
    private void showLowAccuracyDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false)
                .negativeText(R.string.button_cancel).onNegative(this::onLowAccuracyCancelled)
                .positiveText(R.string.settings).onPositive(this::onLowAccuracySettingsClicked).build().show();
    }

    /**
     * Cancel abandons the wait for the user's own location and removes the detecting dialog.
     */
    private void onLowAccuracyCancelled(MaterialDialog dialog, DialogAction which) {
        waitingLocation = false;
        dismissProgressDialog();
    }

    private void onLowAccuracySettingsClicked(MaterialDialog dialog, DialogAction which) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
    }

    /**
     * Reloads the current pager page only while in the foreground. Banner slots on the three
     * detail fragments are refreshed whenever those fragments exist. It runs on resume, after a
     * banner loads and after each back press.
     */
    private void refreshPagers() {
        if (pagerAdapter != null && viewPager != null && !inBackground) {
            pagerAdapter.reloadFragment(viewPager.getCurrentItem());
        }

        if (weatherFragment != null) weatherFragment.updateBottomBanner();
        if (forecastFragment != null) forecastFragment.updateBottomBanner();
        if (detailFragment != null) detailFragment.updateBottomBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (WeatherUtils.isLiveBackgroundEnabled()) {
            videoPlayer.resume();
        }
        inBackground = false;
        BaseApplication.enterForeground();
        updateLockIcon();
        refreshPagers();

        if (pagerAdapter != null) {
            pagerAdapter.notifyPageVisible(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.enterBackground();
        //Video background
        if (WeatherUtils.isLiveBackgroundEnabled()) {
            videoPlayer.pause();
        }
    }

    @Override
    protected void onStop() {
        inBackground = true;
        WeatherUtils.setFullScreen(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        activityAlive = false;
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(networkReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);

        EventBus.getDefault().unregister(this);
        BaseApplication.mainActivityRunning = false;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (localeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Starts loading the home banner, the page banner and the exit-dialog banner. It runs from
     * startPostSplashWork.
     */
    private void loadAllAds() {
        //preload 3 Ads using in app
        if (AppConfig.adsEnabled) {
            new Thread(this::loadBannerAdsTask).run();
            new Thread(this::loadBannerPageAdsTask).run();
            new Thread(this::loadExitDialogAdsTask).run();
        }
    }

    private void loadBannerAdsTask() {
        loadBannerAds(getContext().getResources().getString(R.string.banner_ads));
    }

    private void loadBannerPageAdsTask() {
        loadBannerPageAds(getString(R.string.banner_medium_ads_page));
    }

    private void loadExitDialogAdsTask() {
        loadExitDialogAds(getString(R.string.banner_medium_exit_dialog));
    }

    /**
     * Stores the home banner in GlobalState.bannerAdView for the fragments to show. A successful
     * load resets the retry counter, shows the view and calls refreshPagers so that pages pick it
     * up.
     */
    private void loadBannerAds(final String adsId) {
        GlobalState.bannerAdView = AdLoader.loadBannerAd(getContext(),
                adsId,
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (GlobalState.bannerAdView != null)
                            GlobalState.bannerAdView.setVisibility(View.GONE);

                        if (!WeatherUtils.isAdRetryEnabled()) return;

                        DebugLog.loge("\n---" +
                                "\nadsId: " + adsId +
                                "\ntryToReloadBannerAds: " + bannerRetryCount +
                                "\n---");
                        // Before a retry, the failed view is detached from its parent so the
                        // replacement can be added without a parent conflict.
                        if (bannerRetryCount < 2) {
                            if (GlobalState.bannerAdView != null
                                    && GlobalState.bannerAdView.getParent() != null)
                                ((ViewGroup) GlobalState.bannerAdView.getParent())
                                        .removeView(GlobalState.bannerAdView);

                            bannerRetryCount++;
                            if (bannerRetryCount == 1) {
                                loadBannerAds(getString(R.string.banner_ads_retry_1));
                            } else if (bannerRetryCount == 2) {
                                loadBannerAds(getString(R.string.banner_ads_retry_2));
                            }
                        } else {
                            bannerRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        bannerRetryCount = 0;
                        GlobalState.bannerAdView.setVisibility(View.VISIBLE);
                        refreshPagers();
                    }
                });
    }

    /**
     * Same retry scheme as the home banner, for the medium banner stored in
     * GlobalState.pageAdView. A successful load only makes it visible.
     */
    private void loadBannerPageAds(final String adsId) {
        GlobalState.pageAdView = AdLoader.loadMediumBannerAd(getContext(),
                adsId,
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        GlobalState.pageAdView.setVisibility(View.GONE);
                        if (!WeatherUtils.isAdRetryEnabled()) return;

                        DebugLog.loge("\n---" +
                                "\nadsId: " + adsId +
                                "\ntryToReloadBannerAdsPage: " + bannerPageRetryCount +
                                "\n---");
                        if (bannerPageRetryCount < 2) {
                            //NOTE: remove the old one
                            if (GlobalState.pageAdView != null
                                    && GlobalState.pageAdView.getParent() != null)
                                ((ViewGroup) GlobalState.pageAdView.getParent())
                                        .removeView(GlobalState.pageAdView);

                            bannerPageRetryCount++;
                            if (bannerPageRetryCount == 1) {
                                loadBannerPageAds(getString(R.string.banner_medium_ads_page_retry_1));
                            } else if (bannerPageRetryCount == 2) {
                                loadBannerPageAds(getString(R.string.banner_medium_ads_page_retry_2));
                            }
                        } else {
                            bannerPageRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        bannerPageRetryCount = 0;
                        GlobalState.pageAdView.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Medium banner for the exit dialog, stored in GlobalState.exitDialogAdView. showExitDialog
     * inserts it into the dialog layout through AdLoader.addAdView.
     */
    private void loadExitDialogAds(final String adsId) {
        if (!AppConfig.adsEnabled) return;

        GlobalState.exitDialogAdView = AdLoader.loadMediumBannerAd(this,
                adsId,
                new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (GlobalState.exitDialogAdView != null)
                            GlobalState.exitDialogAdView.setVisibility(View.VISIBLE);

                        bannerExitRetryCount = 0;
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (GlobalState.exitDialogAdView != null)
                            GlobalState.exitDialogAdView.setVisibility(View.GONE);
                        if (!WeatherUtils.isAdRetryEnabled()) return;

                        DebugLog.loge("\n---" +
                                "\nadsId: " + adsId +
                                "\ntryToReloadBannerDialogQuitApp: " + bannerExitRetryCount +
                                "\n---");
                        if (bannerExitRetryCount < 2) {
                            //NOTE: remove the old one
                            if (GlobalState.exitDialogAdView != null
                                    && GlobalState.exitDialogAdView.getParent() != null)
                                ((ViewGroup) GlobalState.exitDialogAdView.getParent())
                                        .removeView(GlobalState.exitDialogAdView);

                            bannerExitRetryCount++;
                            if (bannerExitRetryCount == 1) {
                                loadExitDialogAds(getString(R.string.banner_medium_exit_dialog_retry_1));
                            } else if (bannerExitRetryCount == 2) {
                                loadExitDialogAds(getString(R.string.banner_medium_exit_dialog_retry_2));
                            }
                        } else {
                            bannerExitRetryCount = 0;
                        }
                    }
                });
    }

    /**
     * Creates the gift interstitial. The gift icon is shown only while an ad is loaded. After each
     * close it reloads, so the next tap has an ad ready.
     */
    private void loadGiftAd() {
        //reset icon first
        giftIcon.setVisibility(View.GONE);
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(this)) return;

        GlobalState.giftInterstitialAd = AdLoader.createInterstitialAd(getContext());
        GlobalState.giftInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                giftIcon.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                giftIcon.setVisibility(View.GONE);
                fullscreenRetryCount = 0;
                GlobalState.giftInterstitialAd.loadAd(AdLoader.buildAdRequest(getContext()));
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                giftIcon.setVisibility(View.GONE);
                // A failed load is retried with a new request up to 3 times, 4 attempts in all,
                // then the counter resets.
                if (fullscreenRetryCount < 3) {
                    GlobalState.giftInterstitialAd.loadAd(AdLoader.buildAdRequest(getContext()));
                    fullscreenRetryCount++;
                } else {
                    fullscreenRetryCount = 0;
                }
            }
        });
    }

    /**
     * Reads only the GPS provider. The network provider is not considered.
     */
    public boolean isGpsEnabled() {
        return ((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    /**
     * Cancel is routed to onLocationSettingsDeclined, and Settings returns with request code 116.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, this::onGpsSettingsClicked);
        builder.setNegativeButton(R.string.button_cancel, this::onLocationSettingsDeclined);
        builder.setCancelable(false);
        builder.show();
    }

    private void onGpsSettingsClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
    }

    /**
     * If the user is waiting for their own location, the IP lookup takes over. Otherwise, below
     * Android O, LocationService is started through startForegroundService.
     */
    private void onLocationSettingsDeclined(DialogInterface dialog, int which) {
        if (waitingLocation) {
            requestLocationByIp(true);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(getContext(), new Intent(this, LocationService.class));
        }
        dialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1004:
                boolean isPermissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isPermissionGranted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        requestLocationAndLoad();
                    }
                } else {
                    waitingLocation = false;
                    requestLocationByIp(true);
                }
                break;
            case 1010:
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                        Manifest.permission.READ_PHONE_STATE)) {
                    UtilsLib.showToast(MainActivity.this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
            case 112:
                ElnezoSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Returns true and opens Wi-Fi settings (result code 115) only when there is no connected
     * network.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
            return true;
        }
        return false;
    }

    /**
     * Starts or stops the screen-state service to match the stored KEY_LOCK_SCREEN preference.
     */
    private void applyLockScreenService() {
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockService();
        } else {
            stopLockService();
        }
    }

    private void startLockService() {
        BaseApplication.startScreenStateService(getContext());
    }

    private void stopLockService() {
        stopService(new Intent(this, CheckScreenStateService.class));
    }

    private void initNewStuff() {
        try {
            NewStuffLoader.load(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any previous progress dialog is dismissed first, so progressDialog always refers to the one
     * on screen. Show failures are logged, not thrown.
     */
    private void showDetectingDialog(String message) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills addressList from storage before the pager exists. When online, and current location is
     * wanted but the stored current address or its geometry is missing, it starts an IP lookup
     * with the detecting dialog. When offline it shows the network dialog.
     */
    private void loadLocationOnStart() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        ensureAdAtEnd(addressList);
        currentLocationChecked = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (WeatherUtils.isNetworkAvailable(this)) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentLocationChecked && (currentAddress == null || currentAddress.getGeometry() == null)) {
                requestLocationByIp(true);
            }
        } else {
            showNetworkNotFoundDialog();
        }
    }

    /**
     * Returns at once if a lookup is already running. It also needs a network and the
     * KEY_CURRENT_LOCATION setting. The reply is handled in onResponse and onError under
     * RequestType.CURRENT_LOCATION_IP.
     */
    private void requestLocationByIp(boolean showDetectDialog) {
        if (locationRequester.isLocating()) {
            return;
        }
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
                DebugLog.loge("requestLocationIP");
                if (showDetectDialog) {
                    showDetectingDialog(getString(R.string.alert_detecting_data));
                }
                locationRequester.detectLocation(getContext());
            }
        }
    }

    /**
     * Stored in locationErrorDialog so that networkReceiver and the Wi-Fi settings result can
     * dismiss it once a connection appears.
     */
    private void showNetworkNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettingsIfOffline();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        locationErrorDialog = builder.create();
        locationErrorDialog.show();
    }

    /**
     * Builds a new adapter and indicator binding for the current addressList. The indicator radius
     * is 5 dp, for example 5 × 3.0 = 15 px on a density-3 screen. All exceptions are swallowed, so
     * a failure leaves the pager as it was.
     */
    private void setupViewPager() {
        try {
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addressList);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setRadius(5 * getResources().getDisplayMetrics().density);
            pageChangeListener = new PageChangeAdapter(viewPager, pagerAdapter, addressList);
            pageChangeListener.setExternalListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (pagerAdapter != null) {
                        pagerAdapter.preloadNextPage(position);
                    }
                }

                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            pageIndicator.setOnPageChangeListener(pageChangeListener);

            // With at least one saved address plus the advertisement entry, the pager opens on
            // page 1 rather than page 0.
            if (addressList.size() >= 2) {
                viewPager.setCurrentItem(1);
            }

            // Index 0 always exists, because ensureAdAtEnd has already added the advertisement
            // entry.
            setTitle(addressList.get(0).getFormatted_address());
            if (addressList.size() == 1)
                pagerAdapter.rebindPage(0);

            //Dark background on the first page and on the page before the last one
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    int defaultColor = ContextCompat.getColor(MainActivity.this,
                            R.color.color_bg_partly_cloudy_day);

                    // Example: with an adapter count of 5, pages 0 and 3 get the dark colour and
                    // pages 1, 2 and 4 get the partly-cloudy colour.
                    if (position == 0 || (viewPager.getAdapter() != null
                            && position == viewPager.getAdapter().getCount() - 2)) {
                        defaultColor = ContextCompat.getColor(MainActivity.this,
                                R.color.dark);
                    }
                    homeBackground.setBackgroundColor(defaultColor);

                    // The video layer is hidden on every page change. updateBackground shows it
                    // again for the new page's weather.
                    if (videoLayout != null) {
                        videoLayout.clearAnimation();
                        videoLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Pager positions are list indexes plus one, so a match at index i selects page i + 1. The
     * first case-insensitive match wins, and an unknown address leaves the page unchanged.
     */
    private void scrollToAddress(String address) {
        if (viewPager == null)
            return;

        for (int i = 0; i < addressList.size(); i++) {
            if (addressList.get(i).getFormatted_address().equalsIgnoreCase(address)) {
                viewPager.setCurrentItem(i + 1);
                break;
            }
        }
    }

    /**
     * Replaces addressList with a newly loaded list object and rebuilds the whole pager around it.
     * The other reload paths refill the same list in place. It then scrolls to the widget's
     * location when launched from a widget.
     */
    public void reloadAddresses() {
        ArrayList<Address> addressList = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
        ensureAdAtEnd(addressList);
        this.addressList = addressList;
        setupViewPager();

        if (hasWidget) {
            scrollToAddress(widgetLocation);
        }
    }

    /**
     * Binds the views and sets up the pager, background, drawer and click handlers.
     * loadLocationOnStart fills addressList before setupViewPager uses it.
     */
    private void initViews() {
        boolean isCurrentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        loadLocationOnStart();

        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);

        // The widget scroll is posted with a 1000 ms delay, so it runs after this method has built
        // the pager.
        new Handler().postDelayed(this::scrollToWidgetLocation, 1000);

        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        optionHomeLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View rlNav = findViewById(R.id.navigation_drawer);
        splashView = findViewById(R.id.rl_splash);
        titleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        lockHomeLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        homeBackground = (ImageView) findViewById(R.id.ivHome);
        locationIcon = (ImageView) findViewById(R.id.ivLocation);
        giftIcon = (ImageView) findViewById(R.id.iv_gift_home);
        lockHomeText = (TextView) findViewById(R.id.tv_lock_home);
        lockIcon = (ImageView) findViewById(R.id.iv_lock_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        // Built once the title view exists, since setupViewPager sets the title.
        setupViewPager();

        giftIcon.setVisibility(View.GONE);
        if (WeatherUtils.isLiveBackgroundEnabled()) {
            VideoView videoBackground = (VideoView) findViewById(R.id.videoViewHome);
            videoLayout = (RelativeLayout) findViewById(R.id.rll_video);
            videoPlayer = new VideoBackgroundPlayer(videoBackground, getPackageName());
            videoPlayer.init();
            int color = ContextCompat.getColor(this, R.color.color_bg_partly_cloudy_day);
            homeBackground.setBackgroundColor(color);
            videoLayout.setBackgroundColor(color);
            videoLayout.setVisibility(View.VISIBLE);
        } else {
            WeatherUtils.loadImage(this, R.drawable.bg1, homeBackground);
        }

        ivWarningAutoStartManager.setVisibility(View.GONE);

        navigationDrawer =
                (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
                        R.id.navigation_drawer);
        navigationDrawer.setLockListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        assert rlNav != null;
        // The drawer takes 80% of the screen width. Example: 1080 px wide gives 1080 × 8 / 10 =
        // 864 px.
        rlNav.getLayoutParams().width = screenWidth * 8 / 10;
        if (isCurrentLocationEnabled) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);
        navigationDrawer.setUp(
                R.id.navigation_drawer,
                drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }
        });

        toolbar.setNavigationOnClickListener(this::onNavIconClicked);
        // Opens the location list (result code 110) when online and locks the drawer closed while
        // it is open. A tap while the drawer is open is ignored.
        titleLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START))
                    return;

                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent mIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(mIntent, 110);
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkNotFoundDialog();
                }
            }
        });
        assert locationLayout != null;
        locationIcon.setOnClickListener(this::onLocationIconClicked);
        giftIcon.setOnClickListener(this::onGiftIconClicked);
        //Lock icon
        lockHomeLayout.setOnClickListener(this::onLockHomeClicked);
        updateLockIcon();

        updateDarkBackground();
    }

    /**
     * Posted from initViews. It scrolls to the location passed by the widget.
     */
    private void scrollToWidgetLocation() {
        if (hasWidget) {
            scrollToAddress(widgetLocation);
        }
    }

    private void onNavIconClicked(View view) {
        openNavigationMenu();
    }

    @OnClick(R.id.iv_warning_auto_start_manager)
    void showDialogAutoStartManager() {
        AutoStartHelper.showAutoStartDialog(getContext(), autoStartListener);
    }

    /**
     * Clears the widget target so that it cannot override the fix, and sets waitingLocation so
     * that the pager jumps to page 1 when the location arrives. It then checks, in turn, network,
     * permission and GPS before starting the fix.
     */
    private void onLocationIconClicked(View v) {
        hasWidget = false;
        waitingLocation = true;
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (isGpsEnabled()) {
                    showDetectingDialog(getString(R.string.alert_detecting_data));
                    requestLocationAndLoad();
                } else {
                    showGpsSettingsDialog();
                }
            } else RuntimePermissions.requestLocationPermission(getContext());
        } else {
            showNetworkNotFoundDialog();
        }
    }

    /**
     * Online, it shows the gift ad or starts loading one. Offline, it opens Wi-Fi settings.
     */
    private void onGiftIconClicked(View v) {
        if (WeatherUtils.isNetworkAvailable(getContext())) {
            showInterstitialOrFallback();
        } else {
            openWifiSettingsIfOffline();
        }
    }

    /**
     * Turning the lock screen on needs the overlay permission. With it, the setting is saved, both
     * icons are updated, the screen-state service starts and the auto-start warning is
     * re-evaluated. Without it, the permission screen opens, and onActivityResult finishes the
     * switch. Turning it off goes through a confirmation dialog.
     */
    private void onLockHomeClicked(View v) {
        lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        GlobalState.lockScreenPrompted = false;
        if (!lockScreenOn) {
            if (WeatherUtils.hasOverlayPermission(this)) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockIcon.setImageResource(R.drawable.ic_lock_home);
                lockListener.setLockIcon(true, "LOCK_HOME");
                Toast.makeText(getContext(),
                        R.string.msg_lock_screen_on,
                        Toast.LENGTH_LONG)
                        .show();
                startLockService();
                updateAutoStartWarning();
            } else {
                WeatherUtils.requestOverlayPermission(this);
            }
        } else {
            showTurnOffLockDialog();
        }
    }

    /**
     * When dark mode is off, the last background key is applied again through updateBackground.
     * When it is on, the dark overlay is shown and the video is hidden.
     */
    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            ivDarkBackground.setVisibility(View.GONE);
            updateBackground(currentBackgroundKey);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
            if (videoLayout != null) {
                videoLayout.setVisibility(View.GONE);
            }
        }
    }

    public TextView getLockHomeText() {
        return lockHomeText;
    }

    @Override
    public boolean onSupportNavigateUp() {
        handleBack();
        return super.onSupportNavigateUp();
    }

    /**
     * Turn off clears the setting, switches both icons, stops the service and re-evaluates the
     * auto-start warning. Keep does nothing.
     */
    private void showTurnOffLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                lockIcon.setImageResource(R.drawable.ic_unlock_home);
                lockListener.setLockIcon(false, "LOCK_HOME");
                stopLockService();
                updateAutoStartWarning();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Redraws only this screen's lock icon. The drawer's icon is updated elsewhere.
     */
    private void updateLockIcon() {
        lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        if (lockScreenOn) {
            lockIcon.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Enables or disables taps on both the location row and the title row.
     */
    public void setTitleClickable(boolean value) {
        locationLayout.setClickable(value);
        titleLayout.setClickable(value);
    }

    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    /**
     * Remembers the text in titleString, so handleBack and openNavigationMenu can restore it after
     * a fragment is popped.
     */
    public void setTitle(String title) {
        titleText.setText(title);
        resetTitleScroll();
        titleString = title;
    }

    /**
     * Shows the title ellipsized first. Removing any pending marquee switch before posting a new
     * one restarts the 3-second delay on each title change.
     */
    public void resetTitleScroll() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showPlainBackground(int drawableID) {
        homeBackground.setBackgroundResource(drawableID);
        locationIcon.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionHomeLayout.setVisibility(View.GONE);
    }

    /**
     * With true, shows the add-location background. With false, the static mode uses
     * currentBackground, or bg1 when it is 0, and live mode replays the stored video and colour.
     */
    public void restoreBackground(boolean setAddLocationBackground) {
        if (!setAddLocationBackground) {
            if (!WeatherUtils.isLiveBackgroundEnabled()) {
                if (currentBackground != 0) {
                    homeBackground.setBackgroundResource(currentBackground);
                } else {
                    homeBackground.setBackgroundResource(R.drawable.bg1);
                }
            } else {
                videoPlayer.playVideo(videoBackgroundRes);
                videoLayout.setBackgroundColor(currentBackground);
                homeBackground.setBackgroundColor(currentBackground);
            }
        } else {
            homeBackground.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Last key given to updateBackground in live mode. updateDarkBackground applies it again when
     * dark mode is turned off.
     */
    private String currentBackgroundKey = null;

    /**
     * Static mode maps the key to an image. Live mode shows the dark overlay for dark mode or the
     * add-location key. Otherwise it applies the key's colour and video. The video layer is hidden
     * when the key changes to DEFAULT_BACKGROUND.
     */
    public void updateBackground(String backgroundKey) {
        if (!WeatherUtils.isLiveBackgroundEnabled()) {
            currentBackground = WeatherUtils.getBackgroundResource(backgroundKey);
            homeBackground.setImageResource(currentBackground);
        } else {

            if (SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)
                    || TextUtils.equals(backgroundKey, "ADD_LOCATION_BACKGROUND")) {
                currentBackgroundKey = backgroundKey;
                ivDarkBackground.setVisibility(View.VISIBLE);
                if (videoLayout != null) {
                    videoLayout.setVisibility(View.GONE);
                }
                return;
            }

            ivDarkBackground.setVisibility(View.GONE);
            LiveBackgroundRes liveBackgroundRes = WeatherUtils.getLiveBackground(backgroundKey, this);
            if (liveBackgroundRes != null) {
                currentBackground = liveBackgroundRes.getColorBackgroundRes();
                homeBackground.setBackgroundColor(currentBackground);
                videoLayout.setBackgroundColor(currentBackground);
                videoLayout.setVisibility(View.VISIBLE);

                // The DEFAULT_BACKGROUND hide applies only when the key differs from the last one,
                // so repeating the same key leaves visibility as set above.
                if (!TextUtils.equals(currentBackgroundKey, backgroundKey)) {
                    currentBackgroundKey = backgroundKey;
                    if (TextUtils.equals(backgroundKey, "DEFAULT_BACKGROUND")) {
                        videoLayout.setVisibility(View.GONE);
                    }
                }

                videoBackgroundRes = liveBackgroundRes.getVideoBackgroundRes();
                videoPlayer.setVideo(videoBackgroundRes);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean CURRENT_LOCATION_ENABLED = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Back from Wi-Fi settings: if now online, it drops the error dialog and either rebinds
        // the current page or obtains a current address through GPS or the IP lookup.
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (locationErrorDialog != null && locationErrorDialog.isShowing()) {
                    locationErrorDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getContext()) && CURRENT_LOCATION_ENABLED && !isGpsEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }
                // A rebind is enough when a current address with geometry is stored or current
                // location is off. Otherwise a new location is needed.
                if ((currentAddress != null && currentAddress.getGeometry() != null) || !CURRENT_LOCATION_ENABLED) {
                    if (pagerAdapter != null)
                        pagerAdapter.rebindPage(viewPager.getCurrentItem());
                } else {
                    if (WeatherUtils.isGpsEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext()))
                        requestLocationAndLoad();
                    else requestLocationByIp(true);
                }
            } else {
                showNetworkNotFoundDialog();
            }
        }
        //Result from the location list screen
        if (resultCode == RESULT_OK && requestCode == 110) {
            updateLocationButtonState();
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressList();
                setupViewPager();
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                scrollToAddress(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }
        // Back from location settings: with GPS now on, it starts a fix with the detecting dialog.
        // Otherwise the IP lookup is used.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showDetectingDialog(getString(R.string.alert_detecting_data));
                requestLocationAndLoad();
            } else {
                requestLocationByIp(true);
            }
        }

        // Completes the lock toggle started in onLockHomeClicked once the overlay permission is
        // granted. Without it, the listener's icon is reset to unlocked.
        if (requestCode == WeatherUtils.REQUEST_OVERLAY_PERMISSION) {
            if (!WeatherUtils.hasOverlayPermission(this)) {
                lockListener.setLockIcon(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockIcon.setImageResource(R.drawable.ic_lock_home);
                lockListener.setLockIcon(true, "LOCK_HOME");
                Toast.makeText(getContext(),
                        R.string.msg_lock_screen_on,
                        Toast.LENGTH_LONG)
                        .show();
                startLockService();
                updateAutoStartWarning();
            }
            updateLockIcon();
        }

        //Result from the radar screen
        if (resultCode == RESULT_OK && requestCode == 888 && data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressList();
                setupViewPager();
            }
            scrollToAddress(data.getExtras().getString("ADDRESS_NAME"));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refills addressList in place. If the first entry is a current address without geometry, it
     * starts an IP lookup. The location icon follows the KEY_CURRENT_LOCATION setting.
     */
    private void reloadAddressList() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        ensureAdAtEnd(addressList);
        if (!addressList.isEmpty()) {
            if (addressList.get(0).isCurrentAddress && addressList.get(0).getGeometry() == null) {
                requestLocationByIp(true);
            }
        }

        boolean CURRENT_LOCATION_ENABLED = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        if (CURRENT_LOCATION_ENABLED) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Can be called whether or not a dialog is showing. The field is cleared so a later call does
     * nothing.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used when the IP lookup fails with no usable stored address. It rebuilds the pager from the
     * list in Preference, which is a different store from ApplicationModules.
     */
    private void fallbackToSavedAddresses() {
        try {
            dismissProgressDialog();
            addressList.clear();
            if (Preference.getAddressList(this) != null) {
                addressList.addAll(Preference.getAddressList(this));
            }
            ensureAdAtEnd(addressList);
            setupViewPager();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        onLocationUnavailable();
        dismissProgressDialog();
    }

    @Override
    public void onError(RequestType requestType, int responseCode, String errorStr) {
        super.onError(requestType, responseCode, errorStr);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && activityAlive) {
            onLocationUnavailable();
            dismissProgressDialog();
            Address pref = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    new TypeToken<Address>() {
                    }.getType(), getContext());
            if (pref == null || pref.getGeometry() == null) {
                fallbackToSavedAddresses();
                UtilsLib.showToast(this, errorStr);
            }
        }
    }

    @Override
    public void onResponse(RequestType requestType, String response, String statusLine) {
        super.onResponse(requestType, response, statusLine);
        try {
            // Only a reply containing the text country_code is treated as a location, and anything
            // else counts as a failure.
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && activityAlive && response.contains("country_code")) {
                //Load current address
                locationIcon.setVisibility(View.VISIBLE);
                LocationNetwork locationNetwork = parseLocationNetwork(response);
                Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                if (currentAddress == null) {
                    currentAddress = new Address();
                    currentAddress.isCurrentAddress = true;
                }
                try {
                    // Example: city Lyon and country France give the formatted address
                    // "Lyon,France", with no space. If parsing fails, an empty address becomes the
                    // current-location label.
                    currentAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
                } catch (Exception e) {
                    if (currentAddress.getFormatted_address() == null
                            || currentAddress.getFormatted_address().isEmpty()) {
                        currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                    }
                }
                if (WeatherUtils.isOngoingNotificationEnabled(this) && ApplicationModules.getCurrentAddress(this) == null) {
                    NotificationScheduler.startOngoingNotification(this);
                }
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                if (WeatherUtils.isOngoingNotificationEnabled(getContext())) {
                    if (!WeatherUtils.isNullOrEmpty(addressList) || addressList.get(0).isAdView())
                        OngoingNotificationService.start(getContext(), new Intent());
                }
                addressList.clear();
                addressList.addAll(ApplicationModules.getAddressList(getContext()));
                ensureAdAtEnd(addressList);
                dismissProgressDialog();
                if (pagerAdapter == null)
                    setupViewPager();
                else
                    pagerAdapter.notifyDataSetChanged();
                // The reply arrived while the user was waiting, so the wait ends here and the
                // pager moves to the first location page.
                if (viewPager != null && addressList.size() >= 2 && waitingLocation) {
                    waitingLocation = false;
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1)
                    pagerAdapter.rebindPage(1);
                if (hasWidget) {
                    scrollToAddress(widgetLocation);
                }
                PlaceStore.initLocalCities(this, locationNetwork.getCountry());
            } else {
                onLocationUnavailable();
            }
        } catch (Exception ex) {
            dismissProgressDialog();
            onLocationUnavailable();
        }
    }

    /**
     * Parses the response into a JsonObject and then into LocationNetwork. It returns null if
     * either step throws.
     */
    private LocationNetwork parseLocationNetwork(String json) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            Type locationNetworkType = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonObject, locationNetworkType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the content of fragment_container, adding a back-stack entry when asked. Commit
     * errors, such as commit after the state is saved, are swallowed.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the interstitial on every third back-stack pop, starting with the first. Example: pops
     * 1, 4 and 7 see counts 0, 3 and 6, and show an ad if one is loaded. The count increases
     * either way.
     */
    private void countInterstitialShown() {
        if (AppConfig.adsEnabled) {
            if (interstitialShownCount == 0 || interstitialShownCount % 3 == 0) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    interstitialShown = true;
                }
            }
            interstitialShownCount++;
        }
    }

    @Override
    public synchronized void finishOnce() {
        handleBack();
    }

    /**
     * Ignored while the loading overlay is visible. A back-stack pop restores the home screen.
     * Otherwise back closes an open drawer or starts the exit flow, which is a rate dialog from
     * the library, the exit ad or dialog, or finishing at once.
     */
    public void handleBack() {
        try {
            if (mProgressLoading != null && mProgressLoading.getVisibility() == View.VISIBLE) {
                return;
            }

            // Popping returns from a detail fragment, so fragment references are dropped and the
            // pager, option bar, title, menu icon and drawer are restored.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                try {
                    weatherFragment = null;
                    forecastFragment = null;
                    detailFragment = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                WeatherUtils.setFullScreen(this, false);
                countInterstitialShown();
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                restoreBackground(false);
                setTitle(titleString);
                setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                updateLocationButtonState();
                optionHomeLayout.setVisibility(View.VISIBLE);
                setLocationUnclickable(false);
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    // With locationError set, the library dialog is skipped by short-circuit. When
                    // it is not shown, EXIT_APP_SEL decides: false shows the exit ad or dialog,
                    // true finishes at once. When it is shown, exitRunnable waits for the
                    // library's exit signal.
                    if (locationError || !NewStuffManager.showAlertDialog(this, 1, GlobalState.rateUrl,
                            getString(R.string.app_name))) {
                        SharedPreferences preferences = MainActivity.this
                                .getSharedPreferences(
                                        "com.tohsoft.weatherforecast.EXIT_APP_PREF", 0);
                        boolean quitApp = preferences.getBoolean("EXIT_APP_SEL", false);

                        if (!quitApp) {
                            showExitAdOrDialog();
                        } else {
                            finish();
                        }
                    } else {
                        postExitCheck();
                    }
                }
            }
            refreshPagers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the 100 ms polling of exitRunnable.
     */
    private void postExitCheck() {
        exitHandler.postDelayed(exitRunnable, 100);
    }

    /**
     * Re-enables the title row. The location icon is enabled and shown only while current location
     * is on.
     */
    private void updateLocationButtonState() {
        titleLayout.setEnabled(true);
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationIcon.setEnabled(true);
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the exit layout, places the preloaded exit banner in it and binds the
     * never-show-again checkbox. Yes finishes after a short delay, No cancels. Any failure is
     * logged, and no dialog is shown.
     */
    private void showExitDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    MainActivity.this);
            builder.setTitle(R.string.msg_exit_app);

            View view = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
            RelativeLayout masterAdsLayout = (RelativeLayout) view.findViewById(R.id.ll_ads_container_exit);
            AdLoader.addAdView(masterAdsLayout, GlobalState.exitDialogAdView);
            CheckBox cbNotShowAgain = (CheckBox) view.findViewById(R.id.cb_never_show_again);
            cbNotShowAgain.setOnCheckedChangeListener(this::onNeverShowAgainChanged);
            builder.setView(view);
            builder.setPositiveButton(R.string.btn_yes, this::onExitConfirmed);
            builder.setNegativeButton(R.string.btn_no, MainActivity::onExitCancelled);
            exitDialog = builder.create();
            exitDialog.show();
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Saves the checkbox state at once. While it is true, later back presses finish the activity
     * without the dialog.
     */
    private void onNeverShowAgainChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences preferences = getSharedPreferences(
                "com.tohsoft.weatherforecast.EXIT_APP_PREF", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("EXIT_APP_SEL", isChecked);
        editor.apply();
    }

    /**
     * The dialog is dismissed before finishing. The finish waits 150 ms through finishAfterDelay.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        exitDialog.dismiss();
        finishAfterDelay();
    }

    private static void onExitCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Shows the loaded gift ad. If none is loaded, it starts loading, and the icon reappears only
     * after the load.
     */
    public void showInterstitialOrFallback() {
        if (GlobalState.giftInterstitialAd != null && GlobalState.giftInterstitialAd.isLoaded()) {
            GlobalState.giftInterstitialAd.show();
        } else {
            loadGiftAd();
        }
    }

    private void finishAfterDelay() {
        new Handler().postDelayed(this::finishActivity, 150);
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Bound to the menu icon. When fragments are stacked, it pops one instead of opening the
     * drawer and restores the home views. Otherwise it toggles the drawer.
     */
    public void openNavigationMenu() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                if (!WeatherUtils.isLiveBackgroundEnabled()) {
                    homeBackground.setBackgroundResource(currentBackground);
                } else {
                    videoPlayer.playVideo(videoBackgroundRes);
                    homeBackground.setBackgroundColor(currentBackground);
                    videoLayout.setBackgroundColor(currentBackground);
                }
                WeatherUtils.setFullScreen(this, false);
                // popBackStack is asynchronous, so the count still includes the entry being
                // popped. More than one means a fragment remains, and the back icon stays.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    restoreBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButtonState();
                    setTitle(titleString);
                    setLocationUnclickable(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    NavigationDrawerFragment.drawerLayout
                            .closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout
                            .openDrawer(NavigationDrawerFragment.drawerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(this)) {
                    Intent mIntent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(mIntent, 110);
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkNotFoundDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Same as drawer item 0, without the network check.
     */
    public void openMyLocation() {
        Intent mIntent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(mIntent, 110);
        NavigationDrawerFragment.drawerLayout
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * The reverse of setTitleClickable: true makes both rows unclickable.
     */
    public void setLocationUnclickable(boolean value) {
        if (value) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    // Moves the advertisement entry to the end of the list, adding one if missing
    private void ensureAdAtEnd(ArrayList<Address> list) {
        // Example: [Ad, A, B] becomes [A, B, Ad], and [A, B] becomes [A, B, Ad] with a new
        // advertisement entry. Only the first advertisement entry found is moved.
        Address addressAd = null;
        try {
            if (list == null) {
                list = new ArrayList<>();
            }
            for (int i = 0; i < list.size(); i++) {
                Address item = list.get(i);
                if (item.isAdView()) {
                    list.remove(i);
                    addressAd = item;
                    break;
                }
            }
            if (addressAd != null) {
                list.add(addressAd);
            } else {
                Address address = new Address(getString(R.string.txt_advertisement), true);
                list.add(address);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void setLockIcon(boolean isLock, String from) {
        if (isLock) {
            lockIcon.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    @SuppressLint("CheckResult")
    public void preloadFamousCities() {
        Observable.create(this::loadFamousCities)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MainActivity::handleRxResult, MainActivity::logError);
    }

    private static void handleRxResult(Boolean success) throws Exception {
    }

    /**
     * Runs on the IO scheduler. When no famous cities are stored, it inserts them from the
     * Famous_Cities asset file, then emits true.
     */
    private void loadFamousCities(ObservableEmitter<Boolean> emitter) throws Exception {
        try {
            List<FamousCity> famousCities = ApplicationModules.getInstants().getFamousCities(MainActivity.this);
            if (famousCities == null || famousCities.isEmpty()) {
                //load from json
                PlaceStore.insertFamousCities(MainActivity.this, WeatherUtils.readAssetFile(MainActivity.this,
                        "Famous_Cities"));
            }

            emitter.onNext(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            emitter.onError(ex);
        }
        emitter.onComplete();
    }

    private static void logError(Throwable throwable) throws Exception {
        DebugLog.loge(throwable.getMessage());
    }

    /**
     * Marks location as unavailable. handleBack then skips the library rate dialog, openRadar
     * passes HIDE_RATE, and the drawer and pager adapter are told about the change.
     */
    public void onLocationUnavailable() {
        locationError = true;
        if (navigationDrawer != null) {
            navigationDrawer.setRateVisibility(true);
        }

        if (pagerAdapter != null)
            pagerAdapter.setRateHidden(true);
    }

    /**
     * Opens the radar for the current page's address, expecting a result with code 888. It needs a
     * network and at least one stored address, and does nothing before the pager adapter exists.
     */
    public void openRadar() {
        if (!UtilsLib.isNetworkConnect(this)) {
            UtilsLib.showToast(this, getString(R.string.network_not_found));
            return;
        }

        if (WeatherUtils.isNullOrEmpty(ApplicationModules.getAddressList(this))) {
            UtilsLib.showToast(this, R.string.lbl_location_not_found);
            return;
        }

        if (pagerAdapter != null) {
            try {
                int currentIndex = pagerAdapter.getAddressIndex(viewPager.getCurrentItem());
                Address address = addressList.get(currentIndex);
                // On the advertisement page, the first list entry is used instead, as long as the
                // list holds more than one entry.
                if (address.isAdView() && addressList.size() >= 2) {
                    address = addressList.get(0);
                }

                // An address without a location gets a Geometry at latitude and longitude 0.0
                // before getAddressId is called.
                if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null)
                        address = new Address();

                    Location location = new Location(0.0, 0.0);
                    address.setGeometry(new Geometry(location));
                }
                String addressId = ApplicationModules.getAddressId(address);
                Intent intent = new Intent(getContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_ID", addressId);
                intent.putExtra("HIDE_RATE", locationError);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Gives the loading overlay and splash view a click handler, so they take taps that would
     * otherwise reach the views beneath.
     */
    @OnClick({R.id.progress_loading, R.id.rl_splash})
    void fakeClick() {
    }
}

/*
 * Runs a full-screen weather lock screen drawn over other apps through two WindowManager overlay
 * windows. onCreate checks the lock-screen preference and the overlay permission, and adding the
 * windows is part of that check. It then wires up the views and loads the first saved address and
 * its cached weather on an IO thread, handing the result to the main thread. From there it either
 * shows the weather, starts location detection, or requests fresh data, whose responses are parsed
 * and saved on an IO thread before display. Unlock swipes and button taps stop the service, and
 * onDestroy removes both windows, abandons audio focus and unregisters listeners.
 */
package com.weather.live.today.channel.service;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.weather.live.today.channel.BaseApplication;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.adapters.LockScreenPagerAdapter;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.Event;
import com.weather.live.today.channel.models.LocationNetwork;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.Geometry;
import com.weather.live.today.channel.models.location.Location;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.network.LocationDetector;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.WeatherCallback;
import com.weather.live.today.channel.network.WeatherRequester;
import com.weather.live.today.channel.utils.AutoStartHelper;
import com.weather.live.today.channel.utils.Constants;
import com.weather.live.today.channel.utils.LocaleHelper;
import com.weather.live.today.channel.utils.NotificationChecker;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.weather.indicator.CirclePageIndicatorLockScreen;
import com.weather.live.today.channel.weather.kenburnsview.KenBurnsView;
import com.weather.live.today.channel.weather.listeners.ForecastClickListener;
import com.weather.live.today.channel.weather.listeners.LockScreenEventListener;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as its own callback for pager-adapter events, weather network responses, Volley errors,
 * forecast clicks and EventBus events, so all state lives in these fields and is touched from the
 * main thread, except during the background load and parse steps.
 */
public class LockScreenService extends Service implements Response.ErrorListener, LockScreenPagerAdapter.LockScreenListener, WeatherCallback, ForecastClickListener, LockScreenEventListener {

    /**
     * SharedPreference key counting whether the overlay-permission settings screen was already
     * opened; a value of 1 or more means the request was made once before.
     */
    private final String overlayPermissionFlag = "FLAG_GRANT_OVERLAY_PERMISSION";
    /**
     * dummyView becomes a 0x0 overlay window added before the full-screen lockScreenView;
     * onDestroy removes both.
     */
    private View lockScreenView, dummyView;
    private Context context;
    private SwipeLayout swipeLayout;
    private SwipeRefreshLayout refreshLayout;
    private ViewPager viewPager;
    private KenBurnsView backgroundView;
    private LockScreenPagerAdapter pagerAdapter;
    private CirclePageIndicatorLockScreen pageIndicator;
    /**
     * Starts non-null so that onLoadResult and onResponse can read its fields; it is replaced by
     * the first saved address or by a current-address event.
     */
    private Address currentAddress = new Address();

    private NotificationChecker notificationChecker;
    private ImageView darkBackground;
    /**
     * Last weather shown or loaded; while it is null, every failure handler stops the service
     * because there is nothing to display.
     */
    private WeatherEntity weatherEntity;
    private LinearLayout preparingLayout;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private WindowManager windowManager;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context applies the app's locale, so getString calls in this service
        // return localized text.
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }

    @SuppressLint({"InflateParams", "InlinedApi", "CheckResult"})
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // When the lock screen is turned off, the service returns before any view, subscription or
        // audio request is created.
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            stopSelf();
            return;
        }
        // Registration enables onMessageEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
        audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        notificationChecker = new NotificationChecker(context);
        dummyView = new View(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        // Inflated with no parent because it is attached to the WindowManager rather than to an
        // activity's view tree.
        lockScreenView = inflater.inflate(R.layout.view_lock_screen, null);
        // ensureOverlayPermission also adds the overlay windows when it returns true, so initViews
        // and the load work on views that are already attached.
        if (ensureOverlayPermission()) {
            initViews();
            requestAudioFocus();
            // Load the saved address and weather in the background
            Observable.create(emitter -> fetchLocationWeather(emitter))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onLoadResult, this::onLoadError);
        } else stopSelf();
    }

    /**
     * Runs on the IO thread and signals true when weatherEntity now holds cached data, or false
     * when the data must be located or fetched; a missing address signals an error. Example: the
     * first entry is the current-location entry with no geometry, so false is emitted and
     * onLoadResult starts location detection.
     */
    private void fetchLocationWeather(ObservableEmitter emitter) throws Exception {
        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);
            if (addressList == null || addressList.isEmpty()) {
                emitter.onError(new NullPointerException(getString(R.string.lbl_location_not_found)));
                return;
            }
            // Only the first saved address is used by the lock screen.
            currentAddress = addressList.get(0);
            if (currentAddress == null) {
                emitter.onError(new NullPointerException(getString(R.string.lbl_location_not_found)));
                return;
            }
            // A current-location entry without geometry has no coordinates yet, so there is no
            // cache key worth checking.
            if (currentAddress.isCurrentAddress && currentAddress.getGeometry() == null) {
                emitter.onNext(false);
                return;
            }
            // Cached weather is looked up by the same address id that parseAndSaveWeather saves
            // under.
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(currentAddress));
            if (weatherEntity != null) {
                // Puts the saved address name on the entity so the pager shows it.
                weatherEntity.setAddressFormatted(currentAddress.getFormatted_address());
                emitter.onNext(true);
                return;
            }

            emitter.onNext(false);
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        } finally {
            emitter.onComplete();
        }
    }

    /**
     * Runs on the main thread with the Boolean emitted by fetchLocationWeather.
     */
    private void onLoadResult(Object result) throws Exception {
        DebugLog.loge("");
        if ((boolean) result) {
            showWeather(weatherEntity);
        } else {
            if (currentAddress.isCurrentAddress && currentAddress.getGeometry() == null) {
                // onResponse handles a CURRENT_LOCATION_IP response by filling in this address and
                // fetching its weather.
                new LocationDetector(this).detectLocation(context);
            } else {
                // Passing null skips the 15-minute freshness check, so a request is sent whenever
                // the address has coordinates.
                fetchWeather(null);
            }
        }
    }


    /**
     * Any load failure, such as no saved address, ends the service.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        DebugLog.loge(throwable.getMessage());
        stopSelf();
    }

    /**
     * Read by ensureOverlayPermission to tell a first start without permission from a later one.
     */
    private boolean isOverlayFlagSet() {
        return SharedPreference.getInt(context, overlayPermissionFlag, 0) >= 1;
    }

    /**
     * Returns true only on the paths that call addOverlayViews. Without permission, the first
     * start opens the system settings screen and sets the flag. A later start turns the
     * lock-screen preference off and broadcasts the unlock action instead. Both of these paths
     * return false, and onCreate then stops the service.
     */
    public boolean ensureOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                if (isOverlayFlagSet()) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    if (!AutoStartHelper.isAutoStartEnabled(context)) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    }
                    // Sends the same unlock action that the tvDoneLock branch of onViewClicked
                    // sends.
                    sendBroadcast(new Intent("com.weather.live.today.channel.live.forecast.weather.unlock"));
                    return false;
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Marks the settings screen as shown, so the next start without permission
                    // takes the disable branch.
                    SharedPreference.setInt(context, overlayPermissionFlag, 1);
                    return false;
                }
            } else {
                addOverlayViews();
                return true;
            }
        } else {
            // Below API 23 the overlay permission is not granted at runtime, so the windows are
            // added directly.
            addOverlayViews();
            return true;
        }
    }

    public void addOverlayViews() {
        if (RuntimePermissions.checkOverlayPermission(this)) {
            DebugLog.loge("");
            try {
                // From API 26 apps must use TYPE_APPLICATION_OVERLAY; older versions use the
                // system overlay types.
                int overLayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                // The 0x0 window is neither focusable nor touch-modal, so touches outside it pass
                // through to whatever is below.
                WindowManager.LayoutParams dummyViewParam = new WindowManager.LayoutParams(0, 0, overLayType,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                assert windowManager != null;
                windowManager.addView(dummyView, dummyViewParam);

                // Older versions use TYPE_SYSTEM_ALERT for the full-screen window, unlike the 0x0
                // window.
                overLayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

                // With flags 0 the window is focusable and touch-modal, so key and touch input go
                // to the lock screen and not to the app behind it.
                WindowManager.LayoutParams backgroundParam = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        overLayType,
                        0,  // Không dùng flag "FLAG_NOT_FOCUSABLE"
                        PixelFormat.TRANSLUCENT);

                // Add background overlay view to window manager
                windowManager.addView(lockScreenView, backgroundParam);
            } catch (Exception ex) {
                // The exception is only logged, so the service keeps running with whichever window
                // was added before the failure.
                ex.printStackTrace();
            }
        }
    }

    /**
     * The listener is kept in a field because onDestroy must abandon focus with the same object.
     */
    public void requestAudioFocus() {
        afChangeListener = this::onAudioFocusChange;

        audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Only a transient loss leads to action; a duckable loss is just logged, and other values are
     * ignored.
     */
    private void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DebugLog.loge("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Reads the audio mode 100 ms later on a separate single-thread executor instead
                // of inside the focus callback.
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(this::stopIfCallMode, 100, TimeUnit.MILLISECONDS);
                // The scheduled check still runs; the thread ends after it.
                executor.shutdown();
                break;
        }
    }

    /**
     * Runs on the executor thread and stops the service only while the mode is ringtone or
     * in-call.
     */
    private void stopIfCallMode() {
        DebugLog.loge("onAudioFocusChange defer mode = " + audioManager.getMode());
        // Stop while the phone is ringing or in a call
        switch (audioManager.getMode()) {
            case AudioManager.MODE_RINGTONE:
            case AudioManager.MODE_IN_CALL:
                stopSelf();
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 26 a started service must promote itself to the foreground, so the notification
        // is posted on every start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @SuppressLint({"ClickableViewAccessibility", "InlinedApi"})
    private void initViews() {
        // Converts dp to pixels for the indicator: 5 dp at density 3 gives a 15 px radius.
        float density = getResources().getDisplayMetrics().density;
        swipeLayout = lockScreenView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = lockScreenView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = lockScreenView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = lockScreenView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = lockScreenView.findViewById(R.id.indicator_lock);
        darkBackground = lockScreenView.findViewById(R.id.iv_dark_background);
        preparingLayout = lockScreenView.findViewById(R.id.ll_preparing_data);
        preparingLayout.setVisibility(View.VISIBLE);
        pageIndicator.setRadius(5 * density);
        // Pull-to-refresh starts disabled; when it fires, refreshWeather goes through the
        // 15-minute freshness check.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(this::refreshWeather);
        //noinspection AndroidLintClickableViewAccessibility
        pageIndicator.setOnTouchListener(LockScreenService::consumeTouch);
        // The pager starts on page 0, which pairs with a left-edge drag.
        enableLeftSwipe();
        updateDarkBackground();
        // Immersive flags need API 16 or later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Hide the navigation bar in sticky immersive mode
            lockScreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened swipe counts as unlocking.
                onUnlocked();
            }

            @Override
            public void onClose(SwipeLayout layout) {
                viewPager.setAlpha(1f);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // Fades the pager linearly over a 300 px drag: an offset of 150 gives alpha 0.5
                // and an offset of 300 gives 0.
                viewPager.setAlpha((300 - Math.abs(leftOffset)) / 300f);
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }
        });
    }

    /**
     * Returning true marks every event as consumed.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Passes the current entity so data less than 15 minutes old is not requested again.
     */
    private void refreshWeather() {
        fetchWeather(weatherEntity);
    }

    /**
     * The preference defaults to false, which hides the dark overlay image.
     */
    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else darkBackground.setVisibility(View.VISIBLE);
    }

    /**
     * Enables only the left edge so the swipe opens in one direction; img_background is the view
     * pulled out.
     */
    private void enableLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of enableLeftSwipe for the right edge, used on page 1.
     */
    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Stops the swipe layout from intercepting while a list inside a page is touched, so scrolling
     * the list does not turn into an unlock drag.
     */
    @Override
    public void onListTouched() {
        if (swipeLayout != null) {
            DebugLog.loge("");
            swipeLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Page 0 unlocks with a left drag and page 1 with a right drag; other pages keep the current
     * edge.
     */
    private void updateSwipeForPage() {
        if (viewPager.getCurrentItem() == 0) {
            enableLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            enableRightSwipe();
        }
    }

    /**
     * Returns silently when the address has no coordinates, for example a current-location entry
     * still being detected.
     */
    private void fetchWeather(WeatherEntity weatherEntity) {

        if (currentAddress == null || currentAddress.getGeometry() == null || currentAddress.getGeometry().getLocation() == null)
            return;

        double latitude = currentAddress.getGeometry().getLocation().getLat();
        double longitude = currentAddress.getGeometry().getLocation().getLng();

        // Skip the request while the saved weather is less than 15 minutes old
        if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 900000L) {
            // Reached when the entity's timestamp is under 900000 ms (15 minutes) old. For
            // example, data saved 10 minutes ago is 600000 ms old, so no request is sent and only
            // the spinner stops.
            refreshLayout.setRefreshing(false);
        } else {
            // The response comes back through onResponse as WEATHER_REQUEST, and failures through
            // onError or onErrorResponse.
            WeatherRequester weatherRequester = new WeatherRequester(RequestType.WEATHER_REQUEST, this);
            weatherRequester.getWeatherData(latitude, longitude, 0);
        }
    }


    /**
     * Builds the pager adapter on the first call only, with or without data. Later calls change
     * the background and call notifyDataSetChanged, but do not hand the new entity to the adapter.
     */
    private void showWeather(WeatherEntity weatherEntity) {

        if (weatherEntity != null) {

            preparingLayout.setVisibility(View.GONE);
            // The background image is chosen from the current-conditions icon.
            backgroundView.setImageResource(WeatherUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
            String address = weatherEntity.getAddressFormatted();

            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, weatherEntity, address, this, this, this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }

        } else {
            if (pagerAdapter == null) {
                // With no weather, the adapter is created without entity or address.
                pagerAdapter = new LockScreenPagerAdapter(this, null, null, this, this, this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }
        pagerAdapter.notifyDataSetChanged();

        // Page changes switch the unlock swipe edge to match the new page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeForPage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Reached only from the API 26 branch of onStartCommand, so creating the NotificationChannel
     * is valid here. Low importance and a null sound keep the ongoing notification silent.
     */
    private void startForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "weather_lock_screen_mute");
        builder.setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.txt_lock_screen))
                .setSmallIcon(R.drawable.ic_lock)
                .setSound(null)
                .setCategory("service");
        // The channel id matches the one given to the builder, which is required for the
        // notification to show on API 26 and above.
        NotificationChannel channel = new NotificationChannel("weather_lock_screen_mute",
                "Weather Lock Screen Service",
                NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.enableVibration(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
        startForeground(113, builder.build());
    }

    /**
     * Delivered on the main thread, so the adapter can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.CURRENT_ADDRESS_CHANGED) {
            // Ignored unless the app is set to use the current location.
            if (WeatherUtils.isUsingCurrentLocation(context)) {
                Address tempAddress = ApplicationModules.getCurrentAddress(context);
                if (tempAddress != null) {
                    currentAddress = tempAddress;
                    if (pagerAdapter != null)
                        pagerAdapter.updateAddress(currentAddress.getFormatted_address());
                }
            }
        }
    }

    @Override
    public void onViewClicked(View view, boolean isUseReview) {
        switch (view.getId()) {
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_camera_lock:
                // When this app's package differs from the one named here, that package's launcher
                // activity is opened. Otherwise MainActivity is started in a fresh task, but only
                // if the app is not already in the foreground.
                if (!WeatherUtils.isCurrentPackage(context, "com.weather.live.today.channel.live.forecast")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.weather.live.today.channel.live.forecast");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } else if (!BaseApplication.isForeground()) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                Constants.rateApp(context);
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                Constants.shareApp(context);
                break;

            case R.id.tvDoneLock:
                // Only closes the lock screen when the lock-screen preference is off, and then
                // broadcasts the unlock action.
                if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.weather.live.today.channel.live.forecast.weather.unlock"));
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("LockScreenService destroy");
        EventBus.getDefault().unregister(this);
        try {
            // Removing views that were never added throws; the catch covers this, for example when
            // onCreate stopped early.
            if (lockScreenView != null && windowManager != null) {
                windowManager.removeView(dummyView);
                windowManager.removeView(lockScreenView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (audioManager != null)
            audioManager.abandonAudioFocus(afChangeListener);

        if (pagerAdapter != null)
            pagerAdapter.unregisterTimeReceiver();
        super.onDestroy();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onResponse(RequestType requestType, String response, String extra) {
        DebugLog.loge(requestType);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // The spinner stops as soon as a response arrives, before parsing, which happens off
            // the main thread.
            refreshLayout.setRefreshing(false);
            Observable.create(emitter -> parseAndSaveWeather(response, emitter))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::applyLoadedWeather, this::onWeatherError);
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // An IP-based location lookup finished. The current-location entry takes its place and
            // position, and the weather there is fetched.
            LocationNetwork location = new Gson().fromJson(response, LocationNetwork.class);
            // The name is built as city and country joined by a comma with no space, for example
            // "Paris,France".
            currentAddress.setFormatted_address(location.getCity() + "," + location.getCountry());
            currentAddress.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
            // Passes the current entity so the 15-minute check still applies.
            fetchWeather(weatherEntity);
        }
    }

    /**
     * Runs on the IO thread. It parses the response, stamps it with the current time, saves it
     * under the address id and emits it for applyLoadedWeather.
     */
    private void parseAndSaveWeather(String response, ObservableEmitter emitter) throws Exception {

        try {
            WeatherEntity entity = WeatherUtils.parseWeatherEntity(response);

            if (entity != null) {
                // This timestamp is what fetchWeather compares against its 15-minute window.
                entity.setUpdatedTime(System.currentTimeMillis());

                if (currentAddress != null) {
                    entity.setAddressFormatted(currentAddress.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(currentAddress), entity);
                }
            }

            emitter.onNext(entity);
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }

        emitter.onComplete();
    }

    /**
     * Runs on the main thread and replaces the shown weather. Without a new entity, the old one
     * stays, and the service stops only if nothing was ever shown.
     */
    private void applyLoadedWeather(Object response) throws Exception {
        if (response != null) {
            weatherEntity = (WeatherEntity) response;
            showWeather(weatherEntity);
        } else {
            if (weatherEntity == null)
                stopSelf();
        }
    }

    /**
     * A parse failure ends the service only when there is no earlier weather to keep showing.
     */
    private void onWeatherError(Throwable throwable) throws Exception {
        if (weatherEntity == null)
            stopSelf();

        DebugLog.loge(throwable.getMessage());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Network failures stop the spinner. With weather already shown, the adapter hides its
        // rate button instead of stopping.
        refreshLayout.setRefreshing(false);
        if (weatherEntity == null)
            stopSelf();
        else {
            if (pagerAdapter != null)
                pagerAdapter.hideRateButton();
        }
    }

    @Override
    public void onError(RequestType requestType, int error, String message) {
        DebugLog.loge(requestType);

        refreshLayout.setRefreshing(false);

        if (weatherEntity == null)
            stopSelf();
        else {
            if (pagerAdapter != null)
                pagerAdapter.hideRateButton();
        }
    }

    @Override
    public void onUnlockBarTouched() {
        // Keeps the pager from paging while the unlock bar is dragged.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onUnlocked() {
        stopSelf();
        onDestroy();
    }

}

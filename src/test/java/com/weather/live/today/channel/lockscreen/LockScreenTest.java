/*
 * Walks the lock-screen flow under Robolectric on a 360x640 dp xhdpi screen. First-run settings
 * enable the feature and the screen-state service is started; a screen-off broadcast then leads to
 * LockScreenService, whose overlay window is found through the shadow window manager. Services are
 * started by hand from the intents the app recorded, then created and sent a start command as the
 * system would. The overlay's values are compared with the cached WeatherEntity for the address
 * shown, in Fahrenheit or Celsius as the settings chose. Frame callbacks are paused in setUp, so
 * animations advance only with the clock.
 */
package com.weather.live.today.channel.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weather.live.today.channel.BaseApplication;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.StandInTest;
import com.weather.live.today.channel.activities.SettingActivity;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.Geometry;
import com.weather.live.today.channel.models.location.Location;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.service.CheckScreenStateService;
import com.weather.live.today.channel.service.LockScreenService;
import com.weather.live.today.channel.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

/**
 * Lock-screen weather (job 11): the first-run settings turn it on, screen-off brings up the overlay
 * with the weather from the stand-in in the chosen unit, the unlock bar dismisses it and its
 * settings dialog turns the feature off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockScreenTest extends StandInTest {
    private Application app;
    /**
     * Its shadow lists the views currently added to the window manager, which is how the overlay
     * is found and checked for removal.
     */
    private WindowManager windowManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        windowManager = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        // The overlay permission is granted so the service may add its window.
        ShadowSettings.setCanDrawOverlays(true);
        // The background pans on without end: frames run only when the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // The first test expects the shown address to start with London, the city set here.
        server.setCallerCity("London");
    }

    @Test
    public void screenOffShowsTheWeatherAndUnlockDismissesIt() {
        // Fahrenheit is chosen.
        firstRunSettings(true);
        // Right after the first run the current location has no position yet: the lock screen
        // finds it by IP and fetches its weather.
        Service lock = screenOffOn();
        View root = shownLockScreen();
        // The current location's weather is cached under the id CURRENT_ADDRESS.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, "CURRENT_ADDRESS");
        assertNotNull(weather);
        assertTrue(text(root, R.id.tv_address_lock).startsWith("London"));
        assertEquals(String.valueOf(Math.round(weather.getCurrently().getTemperature())), text(root, R.id.tv_temperature_lock));
        // The unit letter is lower case: "f" for Fahrenheit.
        assertEquals("f", text(root, R.id.tv_type_temperate_lock));
        assertEquals(WeatherUtils.translateSummary(weather.getCurrently().getSummary(), app), text(root, R.id.tv_summary_lock));
        assertEquals(String.valueOf(Math.round(weather.getHourly().getData().get(0).getTemperature())),
                firstRow(root, R.id.rv_hour_weather, R.id.tvTemperature));
        assertEquals(String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())),
                firstRow(root, R.id.rv_day_lock_details, R.id.tvMaxTemperature));

        // Sliding the unlock bar to its end dismisses the overlay.
        View bar = root.findViewById(R.id.iv_unlock);
        // The slide runs along the bar's vertical middle from x = 10 to its full width; the sizes
        // are valid because shownLockScreen laid the window out.
        int y = bar.getHeight() / 2;
        touch(bar, MotionEvent.ACTION_DOWN, 10, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth(), y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth(), y);
        // The overlay view must be gone from the window manager and the service must have stopped
        // itself.
        assertFalse(lockViews().contains(root));
        assertTrue(shadowOf(lock).isStoppedBySelf());
    }

    @Test
    public void savedAddressInCelsiusAndTheSettingsDialogTurnsItOff() {
        firstRunSettings(false);
        // With the current location off, the lock screen shows the saved Paris address.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        Address paris = new Address();
        paris.setFormatted_address("Paris, Île-de-France, France");
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.saveAddress(app, paris);
        screenOffOn();
        View root = shownLockScreen();
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, ApplicationModules.getAddressId(paris));
        // The text may carry one leading zero, and the regex drops it only when another character
        // follows: "05" becomes "5", while "0" stays "0".
        assertEquals(celsius(weather.getCurrently().getTemperature()), text(root, R.id.tv_temperature_lock).replaceFirst("^0(?=.)", ""));
        assertEquals("c", text(root, R.id.tv_type_temperate_lock));
        assertEquals(celsius(weather.getHourly().getData().get(0).getTemperature()),
                firstRow(root, R.id.rv_hour_weather, R.id.tvTemperature));
        assertEquals(celsius(weather.getDaily().getData().get(0).getTemperatureMin()),
                firstRow(root, R.id.rv_day_lock_details, R.id.tvMinTemperature).replaceFirst("^0(?=.)", ""));

        root.findViewById(R.id.iv_setting_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ToggleButton lockToggle = dialog.findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lockToggle.isChecked());
        // Unchecking the toggle takes effect only when Done is clicked.
        lockToggle.setChecked(false);
        dialog.findViewById(R.id.tvDoneLock).performClick();
        // A never-met condition makes this a 200 ms wait for the work the Done click starts.
        runUntil(() -> false, 200);
        assertFalse(PreferenceHelper.isLockScreenEnable(app));
        assertFalse(lockViews().contains(root));
        // Turning the feature off also stops the screen-state service.
        assertTrue(stoppedService(CheckScreenStateService.class));
        // A later screen-off no longer starts the lock screen.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        runUntil(() -> false, 200);
        // No LockScreenService start is recorded for the later screen-off.
        assertNull(startedService(LockScreenService.class));
    }

    @Test
    public void destroyRemovesEveryOverlayWindow() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // Create is followed by destroy with no start command in between, and every view the
        // service added must be gone afterwards.
        Robolectric.buildService(LockScreenService.class).create().destroy();
        assertTrue(lockViews().isEmpty());
    }

    @Test
    public void destroyAbandonsTheAudioFocus() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        ServiceController<LockScreenService> lock = Robolectric.buildService(LockScreenService.class).create();
        ShadowAudioManager audio = shadowOf(lock.get().getSystemService(AudioManager.class));
        // The listener given when the service requested audio focus on create.
        AudioManager.OnAudioFocusChangeListener held = audio.getLastAudioFocusRequest().listener;
        lock.destroy();
        // Destroy must abandon focus with that same listener object.
        assertSame(held, audio.getLastAbandonedAudioFocusListener());
    }

    // --- helpers ---

    /** The first-run settings screen, lock screen on, the unit chosen, Done. */
    private void firstRunSettings(boolean fahrenheit) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A never-met condition: the call just lets 500 ms pass before the toggles are set.
        runUntil(() -> false, 500);
        ((ToggleButton) settings.findViewById(R.id.tgLock_settings)).setChecked(true);
        ((ToggleButton) settings.findViewById(R.id.tgTemperature_setting)).setChecked(fahrenheit);
        // Done saves the toggles, and the lock flag must then read as enabled.
        settings.findViewById(R.id.tvDone).performClick();
        assertTrue(PreferenceHelper.isLockScreenEnable(app));
        // As at the next start (BaseApplication.onCreate), the screen-state service is started.
        BaseApplication.startScreenStateService(app);
        // Only the intent is recorded; the service is then created from it and started with flags
        // 0 and start id 1.
        Intent check = startedService(CheckScreenStateService.class);
        assertNotNull(check);
        Robolectric.buildService(CheckScreenStateService.class, check).create().startCommand(0, 1);
    }

    /** Screen off and on again; the service LockScreenReceiver starts is run as the system would. */
    private Service screenOffOn() {
        // The 100 ms wait lets the receiver handle the screen-off and record the service start.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        runUntil(() -> false, 100);
        Intent lock = startedService(LockScreenService.class);
        assertNotNull("screen-off starts the lock screen", lock);
        // Flags 0 and start id 1, as for a first start.
        Service service = Robolectric.buildService(LockScreenService.class, lock).create().startCommand(0, 1).get();
        // Screen-on is sent only after the service has started.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        return service;
    }

    /** The overlay window, laid out as the window manager would, once its pages show the weather. */
    private View shownLockScreen() {
        // A one-element array lets the lambda hand back the window it found.
        View[] root = new View[1];
        assertTrue("the lock screen shows the weather", runUntil(() -> {
            for (View v : lockViews()) {
                if (v.findViewById(R.id.viewpager_lock_screen) != null) {
                    root[0] = v;
                    // 720 x 1280 px is the configured 360 x 640 dp at xhdpi's factor of 2.
                    v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                    v.layout(0, 0, 720, 1280);
                    TextView temp = v.findViewById(R.id.tv_temperature_lock);
                    // The screen counts as ready once the temperature text is non-empty; the
                    // window is laid out again on every poll, so rows added since the last poll
                    // are measured.
                    return temp != null && temp.getText().length() > 0;
                }
            }
            return false;
        }, 20000));
        return root[0];
    }

    private List<View> lockViews() {
        // Views added to the window manager and not yet removed, as its shadow records them.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private boolean stoppedService(Class<?> serviceClass) {
        Intent intent;
        // Drains the queue of stopped-service intents while searching, so a second call cannot see
        // the ones already read.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

    private static String firstRow(View root, int listId, int textId) {
        RecyclerView list = root.findViewById(listId);
        // getChildAt(0) is the first laid-out row, which exists only because shownLockScreen laid
        // the window out.
        return text(list.getChildAt(0), textId);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the event is recycled after dispatch because
        // obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

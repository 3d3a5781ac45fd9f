/*
 * Runs the first start from the launcher through the settings screen and checks both where the
 * choices are stored and what the home screen then shows. launch() builds the manifest's launcher
 * activity. The static helpers are also used by HomeWeatherTest: run() advances the main looper in
 * small steps while giving real time to background work, ipLookups() counts finished network
 * lookups by request tag, and page() finds the visible pager fragment's view.
 */
package com.weather.live.today.channel.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;
import com.weather.live.today.channel.BaseApplication;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.StandInTest;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.fragments.HomeWeatherFragment;
import com.weather.live.today.channel.models.WindSpeed;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start and first run (job 1): the launcher shows the settings screen, Done stores the
 * choices where the rest of the app reads them and opens the home screen, whose first page shows
 * the stand-in's forecast for the IP location; the next start goes straight to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends StandInTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
    }

    @Test
    public void firstRunStoresTheChoicesAndOpensTheHomeScreen() throws Exception {
        server.setCallerCity("New York");
        ShadowSettings.setCanDrawOverlays(true);
        Activity settings = launch();
        ToggleButton fahrenheit = settings.findViewById(R.id.tgTemperature_setting);
        ToggleButton hours12 = settings.findViewById(R.id.tg_format_time_setting);
        // The IP lookup finds the US, where °F is the default; the en-US clock has am/pm.
        assertTrue(run(fahrenheit::isChecked, 15000));
        assertTrue(hours12.isChecked());
        // This click turns the 12-hour toggle off, so the stored format is checked as 24-hour
        // below; the three clicks after it turn lock screen, daily and ongoing notifications on.
        hours12.performClick();
        for (int id : new int[]{R.id.tgLock_settings, R.id.tgNotifi_settings, R.id.tg_notifi_second_settings}) {
            settings.findViewById(id).performClick();
        }
        settings.findViewById(R.id.rl_wind_speed_format).performClick();
        // The condition never holds, so the whole 300 ms passes and the picker dialog has time to
        // show.
        run(() -> false, 300);
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Nothing stored yet: the picker starts on the km/h the screen shows.
        assertEquals(WindSpeed.Kmh.ordinal(), picker.getSelectedIndex());
        RecyclerView units = picker.getRecyclerView();
        // The test relies on the list rows following WindSpeed's declaration order, so an ordinal
        // is also a row position.
        units.findViewHolderForAdapterPosition(WindSpeed.Ms.ordinal()).itemView.performClick();
        String ms = WeatherUtils.getWindSpeedLabel(app, WindSpeed.Ms);
        assertEquals(ms, ((TextView) settings.findViewById(R.id.tv_wind_speed_format)).getText().toString());

        // Done finishes the settings screen and queues the start of MainActivity.
        settings.findViewById(R.id.tvDone).performClick();
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Each choice as the rest of the app reads it.
        assertTrue(WeatherUtils.isFahrenheit(app));
        assertFalse(WeatherUtils.is12HourFormat(app));
        assertTrue(PreferenceHelper.isLockScreenEnable(app));
        assertTrue(WeatherUtils.isDailyNotificationEnabled(app));
        assertTrue(WeatherUtils.isOngoingNotificationEnabled(app));
        assertTrue(WeatherUtils.isUsingCurrentLocation(app));

        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // page(home) is null until the pager fragment is shown, and the temperature reads -- until
        // the forecast arrives, so the wait covers both.
        assertTrue(run(() -> page(home) != null && !"--".equals(text(page(home), R.id.tvTemperature)), 30000));
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, "CURRENT_ADDRESS");
        // The server answers New York with latitude 40.7128, which must reach the cached forecast
        // for the current address.
        assertEquals("40.7128", weather.getLatitude());
        assertEquals("New York,United States", text(home.findViewById(R.id.toolbar), R.id.tvTitle));
        View page = page(home);
        assertEquals(String.valueOf(Math.round(weather.getCurrently().getTemperature())), text(page, R.id.tvTemperature));
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        assertEquals(WeatherUtils.translateSummary(weather.getCurrently().getSummary(), app), text(page, R.id.tvSummary));
        assertTrue(text(page, R.id.tv_rain_probability).endsWith(" " + ms));

        // The next start skips the settings screen.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the home screen started (permission requests)
        }
        Activity again = launch();
        assertTrue(again.isFinishing());
        boolean home2 = false;
        // The queue was emptied just before this launch, so the scan sees only what this launch
        // started; intents without a component are skipped, and any intent naming MainActivity
        // sets home2.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            home2 |= started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName());
        }
        assertTrue(home2);
    }

    @Test
    public void fahrenheitIsPreselectedOnlyWhereItIsUsed() throws Exception {
        // lookups is a one-element array so that the request listener can update it. Each pass
        // waits until the count exceeds its value from before the launch, so the toggle is read
        // after that launch's own lookup has finished.
        int[] lookups = ipLookups();
        boolean[] checked = new boolean[2];
        String[] cities = {"London", "Chicago"};
        for (int i = 0; i < cities.length; i++) {
            server.setCallerCity(cities[i]);
            int before = lookups[0];
            Activity settings = launch();
            assertTrue(run(() -> lookups[0] > before, 15000));
            checked[i] = ((ToggleButton) settings.findViewById(R.id.tgTemperature_setting)).isChecked();
        }
        // London leaves Fahrenheit off and Chicago turns it on.
        assertFalse(checked[0]);
        assertTrue(checked[1]);
    }

    /** Counts the IP lookups answered from now on. */
    static int[] ipLookups() {
        RequestQueue queue = BaseApplication.getInstance().getRequestQueue();
        int[] lookups = {0};
        // Every finished request in the application's Volley queue is reported here, and only
        // those tagged GET_ADDRESS_FROM_NETWORK add one; the listener stays on the queue for the
        // rest of the run.
        queue.addRequestFinishedListener(r -> lookups[0] += "GET_ADDRESS_FROM_NETWORK".equals(r.getTag()) ? 1 : 0);
        return lookups;
    }

    /** The view of the pager page on screen. */
    static View page(MainActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // The fragment with its user-visible hint set is the pager's current page; one whose
            // view is not yet created is skipped, and null means no page is shown.
            if (f instanceof HomeWeatherFragment && f.getUserVisibleHint() && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** Runs the main looper, letting its clock move on, until the condition holds. */
    static boolean run(BooleanSupplier condition, long millis) {
        // Each step lets 25 ms of looper time pass, checks the condition, then sleeps 25 ms of
        // real time so that threads such as network answers can run. t counts both halves, so
        // millis = 15000 gives 300 steps, about 7.5 s on each clock. An interrupt returns false,
        // and after the last step the condition is checked once more.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}

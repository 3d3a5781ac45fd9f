/*
 * Drives MainActivity's home screen through its detail screens and its radar screen under
 * Robolectric. Before each test, two addresses are saved, Paris then London, and the activity is
 * built. Setup then waits until Paris's weather is cached and the visible home page has replaced
 * its temperature placeholder, and keeps that page view in page. Each test clicks views on the
 * page. It compares what the screens show with values recomputed from the cached WeatherEntity, or
 * with the URL a WebView shadow last loaded. Screens started for a result are built by hand from
 * the intent the home activity recorded.
 */
package com.weather.live.today.channel.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.StandInTest;
import com.weather.live.today.channel.activities.radar.RadarActivity;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.fragments.HomeWeatherFragment;
import com.weather.live.today.channel.fragments.HourlyWeatherFragment;
import com.weather.live.today.channel.fragments.WeatherDetailDialog;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.Currently;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * From a home page with the stand-in's forecast: the detail screens ("more hours", "more days", a
 * day's hours fetched for that day, the current-conditions dialog) and the radar screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailAndRadarTest extends StandInTest {
    /**
     * These are formatted address strings, saved in this order, and the tests also pass them as
     * address ids to the weather cache lookup.
     */
    private static final String PARIS = "Paris, Île-de-France, France";
    private static final String LONDON = "London, England, United Kingdom";

    private Application app;
    /**
     * The controller is kept so a test can drive the activity's lifecycle, as the pause and resume
     * test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity home;
    /**
     * The visible home page found once setup has waited; the tests reuse this view rather than
     * searching again.
     */
    private View page;

    @Before
    public void openHome() {
        app = RuntimeEnvironment.getApplication();
        // Both addresses are stored before the activity is built, so it starts with them.
        Preference.saveAddress(app, address(PARIS, 48.8566, 2.3522));
        Preference.saveAddress(app, address(LONDON, 51.5074, -0.1278));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        // Waits up to 30 000 ms for three things at once: Paris's weather in the cache, a visible
        // home page, and a temperature text other than the "--" placeholder. Later assertions can
        // then read real forecast values.
        assertTrue(runUntil(() -> weather(PARIS) != null && page() != null
                && !"--".equals(((TextView) page().findViewById(R.id.tvTemperature)).getText().toString()), 30000));
        page = page();
    }

    @Test
    public void detailScreensShowTheForecast() {
        WeatherEntity weather = weather(PARIS);
        page.findViewById(R.id.llMoreHour).performClick();
        // Idling the main looper with no clock advance runs the pending work, so detail() finds
        // the screen just opened.
        idle(0);
        // The hour list must have one row per hourly data point in the cached forecast.
        assertEquals(weather.getHourly().getData().size(), rows(R.id.lvHour));
        // Back leaves the detail screen before the next one is opened from the same page.
        home.onBackPressed();
        page.findViewById(R.id.llMoreDay).performClick();
        idle(0);
        assertEquals(weather.getDaily().getData().size(), rows(R.id.lvDay));
        home.onBackPressed();

        // A day tap fetches that day's hours (time machine) and lists them from that day on.
        RecyclerView days = page.findViewById(R.id.rvDay);
        // Measuring and laying out by hand gives the list view holders to find. The 2000 px width
        // leaves room for the card at position 2.
        days.measure(0, 0);
        days.layout(0, 0, 2000, 300);
        days.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_day_of_week).performClick();
        // The day's hours come from a fetch, so this waits up to 15 s for an HourlyWeatherFragment
        // with at least one row.
        assertTrue(runUntil(() -> detail() instanceof HourlyWeatherFragment && rows(R.id.lvHour) > 0, 15000));
        // The daily time is in seconds, hence the * 1000 when it is formatted below.
        long time = weather.getDaily().getData().get(2).getTime();
        // The day's hours must now be cached under that day's time and the Paris id.
        assertNotNull(ApplicationModules.getInstants().getHourlyWeatherData(app, time, PARIS));
        // The offset string is in hours. For example, "1.5" gives 1.5 * 3 600 000 = 5 400 000 ms,
        // truncated to int.
        int offset = (int) (Float.parseFloat(weather.getOffset()) * 3600000);
        // The expected date is formatted the same way as on screen, so the title and the first
        // row's date can both be compared as text.
        String date = DateFormatter.formatDate(app, time * 1000, offset);
        assertEquals(app.getString(R.string.title_hourly_weather) + " " + date,
                ((TextView) detail().getView().findViewById(R.id.tv_hourly_time)).getText().toString());
        ListView hours = detail().getView().findViewById(R.id.lvHour);
        // The first row's date equals the tapped day's date, which shows the list starts from that
        // day.
        assertEquals(date, ((TextView) hours.getAdapter().getView(0, null, hours).findViewById(R.id.tvDateHourly)).getText().toString());
        home.onBackPressed();

        // The current-conditions dialog: chance of rain and wind each in their own row.
        page.findViewById(R.id.tv_detail_currently).performClick();
        // No idling happens before this line, so the click itself must show the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Currently now = weather.getCurrently();
        // The probability string becomes a truncated percent: "0.5" gives 50, shown as "(type)
        // 50%", with the type name taken from WeatherUtils.
        assertEquals("(" + WeatherUtils.getPrecipTypeName(app, now.getPrecipType()) + ") "
                + (int) (Float.parseFloat(now.getPrecipProbability()) * 100) + "%", text(dialog, R.id.tv_rain_probability));
        // Speed is multiplied by 1.609344 km per mile and rounded, so 10 gives 16.09344 and then
        // "16 km/h, ", followed by the direction name for the bearing.
        assertEquals(Math.round(now.getWindSpeed() * 1.609344) + " km/h, "
                + WeatherUtils.getWindDirection(now.getWindBearing(), app), text(dialog, R.id.tvWind));
    }

    @Test
    public void radarOpensForThePageStepsAndSwitchesLayer() {
        // The home page's radar preview loads the same map URL the radar screen builds.
        idle(3);
        // The preview URL carries the page's coordinates and a wind metric in km/h.
        assertEquals("https://www.windy.com/?lat=48.8566&lng=2.3522&metricWind=kmh",
                shadowOf((WebView) page.findViewById(R.id.web_radar_address)).getLastLoadedUrl());

        // The overlay starts RadarActivity for a result. Robolectric only records the intent, so
        // the activity is built from it on the next line.
        page.findViewById(R.id.tv_overlay_web_radar).performClick();
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        WebView map = radar.findViewById(R.id.web_radar);
        assertEquals(PARIS, ((TextView) radar.findViewById(R.id.tv_radar_address)).getText().toString());
        // The full-screen map uses the same coordinates but a Celsius metric parameter instead of
        // the wind one.
        assertEquals("https://www.windy.com/?lat=48.8566&lng=2.3522&metric=C", shadowOf(map).getLastLoadedUrl());

        // Next moves to the second saved address and reloads the map with London's coordinates.
        radar.findViewById(R.id.iv_next_address).performClick();
        assertEquals(LONDON, ((TextView) radar.findViewById(R.id.tv_radar_address)).getText().toString());
        assertEquals("https://www.windy.com/?lat=51.5074&lng=-0.1278&metric=C", shadowOf(map).getLastLoadedUrl());

        // Opens the layer menu, then lays out its list by hand so that position 1's item view
        // exists.
        radar.findViewById(R.id.ll_radar_type).performClick();
        RecyclerView types = radar.findViewById(R.id.rv_drop_menu);
        types.measure(0, 0);
        types.layout(0, 0, 1000, 2000);
        types.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view_type_radar_item).performClick();
        // Position 1 is the rain layer. The choice is stored in preferences as "RAIN" and the type
        // label changes with it.
        assertEquals("RAIN", PreferenceHelper.getRadarType(app));
        assertEquals(app.getString(R.string.lbl_rain_snow), ((TextView) radar.findViewById(R.id.tv_radar_type)).getText().toString());
        // Switching the layer runs a javascript: URL on the loaded map instead of reloading the
        // page.
        assertEquals("javascript:W.overlays.rain.setMetric('mm')", shadowOf(map).getLastLoadedUrl());
        radar.findViewById(R.id.iv_previous_address).performClick();
        // Moving back to Paris reloads with the rain metric parameter, so the chosen layer carries
        // over to the new address.
        assertEquals("https://www.windy.com/?lat=48.8566&lng=2.3522&metricRain=mm", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void radarPreviewLoadsAgainAfterPauseAndResume() {
        // The preview loads first; the activity is then paused and resumed, followed by another 3
        // s of looper time.
        idle(3);
        WebView preview = page.findViewById(R.id.web_radar_address);
        controller.pause().resume();
        idle(3);
        // The WebView taken before the pause must not be destroyed and must still show the same
        // URL.
        assertFalse(shadowOf(preview).wasDestroyCalled());
        assertEquals("https://www.windy.com/?lat=48.8566&lng=2.3522&metricWind=kmh", shadowOf(preview).getLastLoadedUrl());
    }

    @Test
    public void itemDialogShowsTheHourTemperatureAfterADay() {
        WeatherEntity weather = weather(PARIS);
        WeatherDetailDialog details = new WeatherDetailDialog();
        // One dialog object is shown twice: first for a day with a null hour, then for an hour
        // with a null day.
        details.showItemDialog(home, weather.getDaily().getData().get(0), null, 0, weather.getTimezone(), "0.5");
        details.showItemDialog(home, null, weather.getHourly().getData().get(0), 0, weather.getTimezone(), "0.5");
        // After the day call, the hour's dialog must still show its temperature view.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.tvTemperature).getVisibility());
    }

    /** Back on the radar after the lock screen was turned off elsewhere: the menu only reloads. */
    @Test
    public void radarMenuResumeReloadsTogglesWithoutActing() {
        // Both keys are stored before the radar opens. KEY_REMEMBER is written as the string
        // "true", while KEY_LOCK_SCREEN is a boolean.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        ActivityController<RadarActivity> radar = openRadar();
        radar.pause();
        // The lock flag changes while the radar is paused, as if it were turned off on another
        // screen.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
        radar.resume();
        idle(0);
        // After resume, no "turn the lock screen off?" question may be showing.
        assertFalse(lockOffAsked(radar.get()));
    }

    /** An unlock refresh that finds the radar menu's lock toggle unchanged keeps the next tap. */
    @Test
    public void radarMenuLockToggleWorksAfterAnUnchangedUnlockRefresh() {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        RadarActivity radar = openRadar().get();
        // The broadcast is sent by its action name, and idling delivers it, so the refresh runs
        // before the tap.
        app.sendBroadcast(new Intent("com.weather.live.today.channel.live.forecast.weather.unlock"));
        idle(0);
        radar.findViewById(R.id.tg_lock_screen).performClick();
        idle(0);
        // The tap after the refresh must still bring up the turn-off question.
        assertTrue(lockOffAsked(radar));
    }

    // --- helpers ---

    private ActivityController<RadarActivity> openRadar() {
        // Returns the controller rather than the activity, so callers can pause and resume it.
        page.findViewById(R.id.tv_overlay_web_radar).performClick();
        return Robolectric.buildActivity(RadarActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup();
    }

    /** Whether the radar menu's "turn the lock screen off?" question is showing. */
    private static boolean lockOffAsked(RadarActivity radar) {
        // Every dialog shown so far is checked, not only the latest. A match needs a
        // MaterialDialog still showing whose content text equals the string.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing() && radar.getString(R.string.txt_off_lock_screen)
                    .contentEquals(((MaterialDialog) d).getContentView().getText())) {
                return true;
            }
        }
        return false;
    }

    private WeatherEntity weather(String addressId) {
        // Setup waits for this lookup to return non-null for Paris before any test runs.
        return ApplicationModules.getInstants().getWeatherData(app, addressId);
    }

    /** The home page the user sees. */
    private View page() {
        // Several pager fragments may be attached. Only the one with the user-visible hint and a
        // created view counts, and null is returned while none qualifies.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeWeatherFragment && f.getUserVisibleHint() && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    private Fragment detail() {
        // The fragment currently in fragment_container, where the detail screens are opened.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private int rows(int listId) {
        ListView list = detail().getView().findViewById(listId);
        // Returns 0 while the list has no adapter yet, so wait conditions can poll it safely
        // before the data arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static void idle(int seconds) {
        // Advances the main looper clock by the given seconds and runs whatever falls due; 0 runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}

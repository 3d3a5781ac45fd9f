/*
 * Checks the home screen's pages against the cached forecasts, building MainActivity directly once
 * afterFirstRun() has written the stores the first-run screen would leave. shows() is the common
 * wait condition: it compares the toolbar title and the visible page's temperature with the cached
 * forecast for an address id, converted to Celsius. Pager movement comes from swipeLeft(), which
 * fake-drags and draws frames, and the indicator's state is read back from its pixels by
 * filledDot(), which relies on native graphics drawing real pixels.
 */
package com.weather.live.today.channel.home;

import static com.weather.live.today.channel.home.FirstRunTest.ipLookups;
import static com.weather.live.today.channel.home.FirstRunTest.page;
import static com.weather.live.today.channel.home.FirstRunTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.utility.SharedPreference;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.StandInTest;
import com.weather.live.today.channel.adapters.WeatherPagerAdapter;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.weather.indicator.CirclePageIndicator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The home screen (job 2): each pager page shows the stand-in's forecast for its place, the
 * current one found by GPS or else by IP; pull to refresh fetches again once the data is 15
 * minutes old; the pager steps through the saved places and the indicator follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeWeatherTest extends StandInTest {
    private static final String PARIS = "Paris, Île-de-France, France";
    private static final String TOKYO = "Tokyo, Japan";
    /**
     * The preference key whose value is a JSON object mapping address ids to forecasts stored as
     * JSON strings; the refresh test rewrites one entry in it.
     */
    private static final String WEATHER_DATA = "com.weather.live.today.channel.live.forecastWEATHER_DATA";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The stores as the first-run screen leaves them, in °C. */
    private void afterFirstRun(boolean currentLocation, Address... saved) {
        // Sets the first-run flag and stores Celsius as the temperature unit, which shows()
        // expects when it converts.
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, app);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", currentLocation, app);
        for (Address a : saved) {
            // The saved addresses become the pager's places in the order given, Paris before Tokyo
            // in the pager test.
            Preference.saveAddress(app, a);
        }
    }

    private WeatherEntity cached(String addressId) {
        return ApplicationModules.getInstants().getWeatherData(app, addressId);
    }

    private static String title(MainActivity home) {
        return text(home.findViewById(R.id.toolbar), R.id.tvTitle);
    }

    /** The page on screen shows the place's cached forecast. */
    private boolean shows(MainActivity home, String title, String addressId) {
        View page = page(home);
        WeatherEntity w = cached(addressId);
        // The checks run in order: page and forecast present, then title, then the -- placeholder,
        // so Integer.parseInt is reached only once a value shows. The cached temperature is
        // converted from Fahrenheit and rounded: 68.4 gives 20.22, so the page must show 20.
        return page != null && w != null && title.equals(title(home))
                && !"--".equals(text(page, R.id.tvTemperature))
                && Integer.parseInt(text(page, R.id.tvTemperature)) == roundedCelsius(w.getCurrently().getTemperature());
    }

    private static long roundedCelsius(double fahrenheit) {
        return Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit));
    }

    @Test
    public void pageShowsTheForecastForTheFoundLocation() {
        afterFirstRun(true);
        server.setCallerCity("London");
        // Location permission, location turned on and an enabled GPS provider let the app go on to
        // ask for a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Counting starts before the activity is built, so both the first lookup and the one that
        // follows the failed location request are counted.
        int[] lookups = ipLookups();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The IP lookup places the first page at once; past the splash the GPS fix is asked for,
        // which fails here (no Play services), and the IP lookup answers again.
        assertTrue(run(() -> lookups[0] == 2 && shows(home, "London,United Kingdom", "CURRENT_ADDRESS"), 40000));
        WeatherEntity w = cached("CURRENT_ADDRESS");
        assertEquals("51.5074", w.getLatitude());
        View page = page(home);
        DataDay today = w.getDaily().getData().get(0);
        assertEquals(WeatherUtils.translateSummary(w.getCurrently().getSummary(), app), text(page, R.id.tvSummary));
        assertEquals(String.valueOf(roundedCelsius(today.getTemperatureMax())), text(page, R.id.tvMaxTemperature));
        assertEquals(String.valueOf(roundedCelsius(today.getTemperatureMin())), text(page, R.id.tvMinTemperature));
        assertEquals(WeatherUtils.formatPressure(app, w.getCurrently().getPressure()), text(page, R.id.tvPressure));
        // Hourly strip and its chart, daily strip and its bars.
        int hours = ((RecyclerView) page.findViewById(R.id.rvHour)).getAdapter().getItemCount();
        // The hourly list and the chart come from the same hours, so their entry counts match, and
        // the first chart point is the first hour's temperature in Celsius.
        LineChart chart = page.findViewById(R.id.line_chart_hourly);
        assertTrue(hours >= 24);
        assertEquals(hours, chart.getData().getEntryCount());
        assertEquals(roundedCelsius(w.getHourly().getData().get(0).getTemperature()),
                chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.01);
        // Both daily views hold eight days, and the first bar's label is today's rounded minimum
        // followed by a trailing symbol.
        assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
        RecyclerView bars = page.findViewById(R.id.rvChartDaily);
        assertEquals(8, bars.getAdapter().getItemCount());
        assertEquals(roundedCelsius(today.getTemperatureMin()) + "\u1d52",
                text(bars.findViewHolderForAdapterPosition(0).itemView, R.id.tv_temp_min));
    }

    @Test
    public void pullToRefreshFetchesAgainOnceTheDataIsFifteenMinutesOld() throws Exception {
        afterFirstRun(false, address(PARIS, 48.8566, 2.3522));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(run(() -> shows(home, PARIS, PARIS), 30000));
        long loaded = cached(PARIS).getUpdatedTime();
        SwipeRefreshLayout swipe = page(home).findViewById(R.id.swipe_refresh_layout);
        // The listener is read from SwipeRefreshLayout's private mListener field, so onRefresh()
        // can be called as a finished pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        run(() -> false, 1000);
        assertFalse(swipe.isRefreshing());
        // Data that was just loaded is not fetched again: the spinner stops and the update time
        // stays the same.
        assertEquals(loaded, cached(PARIS).getUpdatedTime());

        // Sixteen minutes on, the stored forecast is that old.
        WeatherEntity old = cached(PARIS);
        // Moving the update time back 16 minutes, 960000 ms, makes the forecast old; the altered
        // copy is written back into the JSON cache under its address id so the app finds it there.
        old.setUpdatedTime(loaded - 16 * 60_000L);
        JSONObject cache = new JSONObject(SharedPreference.getString(app, WEATHER_DATA, "{}"));
        cache.put(PARIS, new Gson().toJson(old));
        SharedPreference.setString(app, WEATHER_DATA, cache.toString());
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh counts as done once a newer update time is cached and the spinner has
        // stopped.
        assertTrue(run(() -> cached(PARIS).getUpdatedTime() > loaded && !swipe.isRefreshing(), 20000));
        assertTrue(shows(home, PARIS, PARIS));
    }

    @Test
    public void pagerStepsThroughTheSavedPlacesAndTheIndicatorFollows() {
        afterFirstRun(false, address(PARIS, 48.8566, 2.3522), address(TOKYO, 35.6762, 139.6503));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.pager);
        View indicator = home.findViewById(R.id.indicatorHome);
        assertTrue(run(() -> shows(home, PARIS, PARIS), 30000));
        // Connected, with the current location off: no "network not found" alert.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()));
        // The two places and the ad page, with a copy at each end for wrapping round.
        assertEquals(5, pager.getAdapter().getCount());
        // Three dots stand for the two places and the ad page, and the first place's dot starts
        // filled.
        assertEquals(0, filledDot(indicator, 3));

        // One swipe moves to Tokyo and fills the second dot; the next reaches the ad page and the
        // third dot.
        swipeLeft(pager);
        assertTrue(run(() -> shows(home, TOKYO, TOKYO), 30000));
        assertEquals(1, filledDot(indicator, 3));

        swipeLeft(pager);
        assertEquals(2, filledDot(indicator, 3));
        // Past the ad page the pager wraps round to the first place.
        swipeLeft(pager);
        // After wrapping round, the pager stands on item 1, the first place's page just past the
        // leading copy.
        assertTrue(run(() -> pager.getCurrentItem() == 1 && shows(home, PARIS, PARIS), 5000));
        assertEquals(0, filledDot(indicator, 3));
    }

    @Test
    public void snappedIndicatorFillsTheDotOfTheShownPlace() {
        afterFirstRun(false, address(PARIS, 48.8566, 2.3522), address(TOKYO, 35.6762, 139.6503));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        CirclePageIndicator indicator = home.findViewById(R.id.indicatorHome);
        assertTrue(run(() -> shows(home, PARIS, PARIS), 30000));
        // With snap set, the indicator must still fill the dot of the shown page once a swipe has
        // settled.
        indicator.setSnap(true);
        assertEquals(0, filledDot(indicator, 3));
        swipeLeft(home.findViewById(R.id.pager));
        assertEquals(1, filledDot(indicator, 3));
    }

    @Test
    public void aPageAskedForAgainWhileShownIsTheOneKept() {
        afterFirstRun(false, address(PARIS, 48.8566, 2.3522));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(run(() -> shows(home, PARIS, PARIS), 30000));
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter();
        // Page 1's fragment is still added, so the pager gets a new one; later updates must reach that one.
        Fragment fresh = adapter.getItem(1);
        assertSame(fresh, adapter.getItem(1));
    }

    /** A finger drag of 60% of the page to the left, released, and the frames drawn while it settles. */
    private static void swipeLeft(ViewPager pager) {
        View parent = (View) pager.getParent();
        // Frames are drawn into a throwaway bitmap the size of the pager's parent; drawing is what
        // makes the ViewPager call computeScroll and move its settle animation on.
        Canvas frame = new Canvas(Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888));
        pager.beginFakeDrag();
        for (int i = 0; i < 6; i++) {
            // Six drags of a tenth of the width each, 16 ms apart, add up to 60% of a page: on a
            // 720 px pager that is 72 px per step and 432 px in all.
            pager.fakeDragBy(-pager.getWidth() / 10f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        pager.endFakeDrag();
        // Settling ends once scrollX equals currentItem * width, for example 1440 for item 2 of a
        // 720 px pager, or after 60 frames, about 960 ms of looper time.
        for (int i = 0; i < 60 && pager.getScrollX() != pager.getCurrentItem() * pager.getWidth(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            parent.draw(frame);
        }
        // Half a second more, with real sleeps, lets the page loads started by the swipe run.
        run(() -> false, 500);
    }

    /** The index of the dot the indicator draws filled, from its pixels. */
    private static int filledDot(View indicator, int dots) {
        Bitmap b = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(b));
        // Scans the middle row of pixels: first and last mark the outermost pixels with any alpha,
        // and fillStart to fillEnd the run of opaque white pixels, which is taken as the filled
        // dot.
        int y = b.getHeight() / 2, first = -1, last = -1, fillStart = -1, fillEnd = -1;
        for (int x = 0; x < b.getWidth(); x++) {
            int p = b.getPixel(x, y);
            if (p >>> 24 > 0) {
                first = first < 0 ? x : first;
                last = x;
            }
            if (p == 0xFFFFFFFF) {
                fillStart = fillStart < 0 ? x : fillStart;
                fillEnd = x;
            }
        }
        float radius = (fillEnd - fillStart) / 2f;
        // Dot centres are taken as evenly spaced from the first to the last, so dots must be at
        // least 2. With 3 dots, first 10, last 70 and fill 40 to 50: radius 5, first centre 15,
        // step (70 - 5 - 15) / 2 = 25, fill centre 45, and (45 - 15) / 25 = 1.2 rounds to dot 1.
        float firstCentre = first + radius, step = (last - radius - firstCentre) / (dots - 1);
        return Math.round(((fillStart + fillEnd) / 2f - firstCentre) / step);
    }
}

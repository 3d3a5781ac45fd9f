/*
 * Drives the app's home-screen widget providers through Robolectric's ShadowAppWidgetManager and
 * checks what they draw against the weather cached for one saved address. Setup saves that address
 * and re-registers every provider so that only direct onReceive calls reach it. Most tests create
 * a widget, which queues WidgetService work as job 114. runQueuedRefresh runs that work, and the
 * views from getViewFor are then compared with the WeatherEntity the service cached. storeWeather
 * rewrites that cache so edits made in a test are what the providers and list factories read next.
 * tap, factory and row stand in for the launcher: they deliver button broadcasts and build list
 * rows from the RemoteViewsServices.
 */
package com.weather.live.today.channel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.utility.SharedPreference;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.StandInTest;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.Geometry;
import com.weather.live.today.channel.models.location.Location;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.service.WidgetService;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.widget_guide.AppWidgetSettingActivity;
import com.weather.live.today.channel.widget_guide.AppWidgetsGuideActivity;
import com.weather.live.today.channel.widget_guide.AppWidgetsGuideFragment;
import com.weather.live.today.channel.widgets.items.WidgetDailyService;
import com.weather.live.today.channel.widgets.items.WidgetHourlyService;
import com.weather.live.today.channel.widgets.transparent.BaseTransparentWidget;
import com.weather.live.today.channel.widgets.transparent.WidgetTransparentProvider_4x1;
import com.weather.live.today.channel.widgets.transparent.WidgetTransparentProvider_4x2;
import com.weather.live.today.channel.widgets.transparent.WidgetTransparentProvider_5x3;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Home-screen widgets against the stand-in forecast: each widget family draws the saved address's
 * weather (with list rows on the tall sizes), refresh fetches again, the guide steps through, and
 * the opacity chosen on the settings screen is stored and drawn by the transparent widgets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest extends StandInTest {
    /**
     * Used both as the action of the refresh button and as the extra key and value on the work
     * intent that runQueuedRefresh hands to WidgetService.
     */
    private static final String REFRESH = "com.weather.live.today.channel.live.forecastWIDGET_REFRESH";
    /**
     * SharedPreference key of one JSON object that maps each address id to its Gson-serialised
     * WeatherEntity; storeWeather writes into it.
     */
    private static final String WEATHER_DATA = "com.weather.live.today.channel.live.forecastWEATHER_DATA";

    /**
     * The three fields are set again by saveAddress before every test, so no test sees another's
     * widgets or address.
     */
    private Application app;
    private ShadowAppWidgetManager widgets;
    private String addressId;

    @Before
    public void saveAddress() throws Exception {
        forgetJobIntentServiceEnqueuers();
        app = RuntimeEnvironment.getApplication();
        // Widgets placed through this shadow are known only to this AppWidgetManager instance, the
        // application's; opacityIsStoredAndDrawn depends on this.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Robolectric hands an explicit broadcast to every receiver whose filter matches its action,
        // so each provider would draw the others' widgets. Android delivers it to the named class
        // only: the providers are registered again under a filter that matches no action.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            // The loop walks a copy of the receiver list because unregisterReceiver removes
            // entries from the live list while it is being walked.
            if (w.broadcastReceiver instanceof AppWidgetProvider) {
                app.unregisterReceiver(w.broadcastReceiver);
                // The filter's only action is this test class's name, which no broadcast carries,
                // so a provider now reacts only when tap calls its onReceive directly.
                app.registerReceiver(w.broadcastReceiver, new IntentFilter(getClass().getName()));
            }
        }
        Address paris = new Address();
        paris.setFormatted_address("Paris, Île-de-France, France");
        // The coordinates are part of the address, and getAddressId below derives the cache key
        // from the address; runQueuedRefresh sends that key to WidgetService as ADDRESS_ID.
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.saveAddress(app, paris);
        addressId = ApplicationModules.getAddressId(paris);
    }

    @Test
    public void widgetsDrawTheAddressWeather() throws Exception {
        // Placing the widget runs the provider's update, and with nothing cached this queues job
        // 114; runQueuedRefresh asserts that it did.
        int current = widgets.createWidget(WidgetProvider_4x1.class, R.layout.view_widget_4x1);
        // No weather is cached yet: the widget asks WidgetService for it.
        runQueuedRefresh();
        // Read from the cache that the service has just filled; every later expected value comes
        // from this entity.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, addressId);
        assertNotNull(weather);

        // The weather is now cached, so these widgets draw it straight away, with no further
        // refresh run.
        int daily = widgets.createWidget(WidgetProvider_4x3.class, R.layout.view_widget_4x3);
        int range = widgets.createWidget(WidgetProvider_5x1.class, R.layout.view_widget_5x1);
        int sunWind = widgets.createWidget(WidgetProvider_5x4.class, R.layout.view_widget_5x4);
        int transparent = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        int transparentList = widgets.createWidget(WidgetTransparentProvider_5x3.class, R.layout.view_widget_transparent_5x3);

        // The widgets show Celsius from a Fahrenheit source: round first, subtract 32, divide by
        // 1.8, round again. For example, 59.6 rounds to 60, and (60 − 32) / 1.8 = 15.56 gives
        // "16".
        String temp = String.valueOf(Math.round((Math.round(weather.getCurrently().getTemperature()) - 32) / 1.8));
        String summary = WeatherUtils.translateSummary(weather.getCurrently().getSummary(), app);
        // The four opaque families share view ids for temperature, unit, summary and address; the
        // two transparent ones use tv_temp and tv_summary and are checked separately.
        for (int id : new int[]{current, daily, range, sunWind}) {
            View v = widgets.getViewFor(id);
            assertEquals(temp, text(v, R.id.tv_widget_temperature));
            assertEquals("C", text(v, R.id.tv_widget_temp_unit));
            assertEquals(summary, text(v, R.id.tv_widget_summary));
            assertEquals("Paris, Île-de-France, France", text(v, R.id.tv_widget_address_name));
        }
        for (int id : new int[]{transparent, transparentList}) {
            View v = widgets.getViewFor(id);
            assertEquals(temp, text(v, R.id.tv_temp));
            assertEquals(summary, text(v, R.id.tv_summary));
        }
        // Today's high is daily entry 0, converted the same way as the current temperature.
        String max = String.valueOf(Math.round((Math.round(weather.getDaily().getData().get(0).getTemperatureMax()) - 32) / 1.8));
        assertEquals(max, text(widgets.getViewFor(daily), R.id.tv_widget_temperature_max));
        assertEquals(max, text(widgets.getViewFor(range), R.id.tv_temp_max));
        assertEquals(max, text(widgets.getViewFor(transparent), R.id.tv_temp_max));

        // Rows of the x3/x4 lists, as their RemoteViewsServices serve them: 5 a page, a tap pages on.
        for (int id : new int[]{daily, sunWind, transparentList}) {
            // A fresh factory is built for each widget id, so each list's paging is checked per
            // widget.
            RemoteViewsService.RemoteViewsFactory hours = factory(WidgetHourlyService.class, id);
            RemoteViewsService.RemoteViewsFactory days = factory(WidgetDailyService.class, id);
            // A page holds 5 rows even though the forecast has more entries.
            assertEquals(5, hours.getCount());
            assertEquals(celsius(weather.getHourly().getData().get(0).getTemperature()),
                    text(row(hours, 0), R.id.tv_temp_max_item_widget_hourly));
            // Day row 1 matches daily entry 1, so the first page of days starts at entry 0.
            assertEquals(celsius(weather.getDaily().getData().get(1).getTemperatureMin()),
                    text(row(days, 1), R.id.tv_temp_min_item_widget_hourly));
            // A next tap moves the hourly list one page on. After onDataSetChanged the same
            // factory's row 0 is hourly entry 5, one page of 5 further.
            tap(id, "com.weather.live.today.channel.live.forecast.WIDGET_HOURLY_NEXT");
            hours.onDataSetChanged();
            assertEquals(celsius(weather.getHourly().getData().get(5).getTemperature()),
                    text(row(hours, 0), R.id.tv_temp_max_item_widget_hourly));
        }
    }

    @Test
    public void refreshFetchesAgain() throws Exception {
        // The 4x2 widget queues its own refresh job when placed, which runQueuedRefresh consumes.
        int id = widgets.createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        runQueuedRefresh();
        // Make the cached forecast an hour old, so WidgetService does not keep it.
        long hourAgo = System.currentTimeMillis() - 3600_000L;
        WeatherEntity old = ApplicationModules.getInstants().getWeatherData(app, addressId);
        // Setting the stored time an hour back and writing it through storeWeather makes the next
        // run fetch again. Without this, WidgetService would keep the fresh cache, and the
        // later-time assertion below would fail.
        old.setUpdatedTime(hourAgo);
        storeWeather(old);

        // A refresh tap records the widget in WidgetUpdater while its fetch is pending; the flag
        // is cleared once the queued work has run.
        tap(id, REFRESH);
        assertTrue(WidgetUpdater.hasAddressId(id));
        runQueuedRefresh();

        // The new fetch stamps a later update time than the back-dated one.
        assertTrue(ApplicationModules.getInstants().getWeatherData(app, addressId).getUpdatedTime() > hourAgo);
        assertFalse(WidgetUpdater.hasAddressId(id));
        View v = widgets.getViewFor(id);
        // After the refresh the static icon is shown again and its animated twin is hidden; the
        // temperature is no longer the "--" placeholder.
        assertEquals(View.VISIBLE, v.findViewById(R.id.iv_refresh_widget).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        assertFalse("--".equals(text(v, R.id.tv_widget_temperature)));
    }

    @Test
    public void widgetWithoutAddressDropsEarlierWeather() throws Exception {
        int plain = widgets.createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        int clear = widgets.createWidget(WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2);
        runQueuedRefresh();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The 4x2 provider's weather field is read directly, while the transparent provider's
        // field is private and is read through reflection below.
        CurrentConditionsWidget provider = (CurrentConditionsWidget) widgets.getAppWidgetProviderFor(plain);
        BaseTransparentWidget transparent = (BaseTransparentWidget) widgets.getAppWidgetProviderFor(clear);
        Field transparentWeather = BaseTransparentWidget.class.getDeclaredField("weatherEntity");
        transparentWeather.setAccessible(true);
        // onUpdate is called directly so that both providers load the cached weather into their
        // fields before the address is removed.
        provider.onUpdate(app, manager, new int[]{plain});
        transparent.onUpdate(app, manager, new int[]{clear});
        assertNotNull(provider.weather);
        assertNotNull(transparentWeather.get(transparent));

        // With the address gone, the same providers draw the empty widgets: no weather is kept.
        Preference.removeDataBase(app, 0);
        provider.onUpdate(app, manager, new int[]{plain});
        transparent.onUpdate(app, manager, new int[]{clear});
        assertNull(provider.weather);
        assertNull(transparentWeather.get(transparent));
    }

    @Test
    public void shortForecastListsShowTheirRows() throws Exception {
        int id = widgets.createWidget(WidgetProvider_4x3.class, R.layout.view_widget_4x3);
        runQueuedRefresh();
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, addressId);
        // Both lists are cut to exactly 5 entries, one full page, and stored back so the factories
        // built below read the shortened forecast.
        weather.getDaily().getData().subList(5, weather.getDaily().getData().size()).clear();
        weather.getHourly().getData().subList(5, weather.getHourly().getData().size()).clear();
        storeWeather(weather);

        // With only one page, row 0 of each list is still entry 0.
        assertEquals(celsius(weather.getDaily().getData().get(0).getTemperatureMin()),
                text(row(factory(WidgetDailyService.class, id), 0), R.id.tv_temp_min_item_widget_hourly));
        assertEquals(celsius(weather.getHourly().getData().get(0).getTemperature()),
                text(row(factory(WidgetHourlyService.class, id), 0), R.id.tv_temp_max_item_widget_hourly));
    }

    @Test
    public void guideStepsThrough() {
        // setup() takes the activity through create, start and resume.
        AppWidgetsGuideActivity activity = Robolectric.buildActivity(AppWidgetsGuideActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_app_widgets);
        // Lets posted main-looper work run so the list has laid out its view holders before
        // position 0 is looked up.
        idle();
        // Clicking the first widget entry puts the guide fragment into fragment_container.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        AppWidgetsGuideFragment guide = (AppWidgetsGuideFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        ViewPager pager = guide.getView().findViewById(R.id.pager_widget_guide);
        View next = guide.getView().findViewById(R.id.ll_next_page);
        TextView label = guide.getView().findViewById(R.id.tv_next_guide);
        // Pages 0 to 2 each show the "next" label, and each click moves one page on. The last
        // page, index 3, shows "ok, got it", and clicking it removes the fragment.
        for (int step = 0; step < 3; step++) {
            assertEquals(step, pager.getCurrentItem());
            assertEquals(app.getString(R.string.lbl_next), label.getText().toString());
            next.performClick();
            idle();
        }
        assertEquals(3, pager.getCurrentItem());
        assertEquals(app.getString(R.string.lbl_ok_got_it), label.getText().toString());
        next.performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void opacityIsStoredAndDrawn() throws Exception {
        int id = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        // The widget's gear opens the screen through MainActivity, once a tap: not again when
        // MainActivity is created anew.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The gear's click starts an activity from the application context, so the intent is taken
        // from the application's shadow, not from an activity's.
        widgets.getViewFor(id).findViewById(R.id.iv_widget_setting).performClick();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(AppWidgetSettingActivity.class.getName(), open.getComponent().getClassName());
        // Recreating MainActivity with the same intent must not start the settings screen a second
        // time.
        home.recreate();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        AppWidgetSettingActivity activity = Robolectric.buildActivity(AppWidgetSettingActivity.class, open).setup().get();
        idle();
        SeekBar bar = activity.findViewById(R.id.seek_bar_opacity);
        // The screen opens at progress 5 before any opacity has been applied.
        assertEquals(5, bar.getProgress());
        // Progress 60 is stored as opacity 0.6, as the assertion below checks.
        bar.setProgress(60);
        activity.findViewById(R.id.btn_apply).performClick();
        idle();
        assertEquals(0.6f, WidgetPreferences.getTransparentOpacity(app), 1e-6);

        // Apply redraws the widgets through the activity's AppWidgetManager. Robolectric keeps the
        // placed widgets per AppWidgetManager instance (one per context), so the activity's knows
        // none: the same redraw is asked for through the application's.
        WeatherUtils.updateWidgets(app);
        idle();
        ImageView background = widgets.getViewFor(id).findViewById(R.id.iv_background_widget);
        Bitmap bitmap = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // The unsigned shift keeps only the alpha byte of the centre pixel, and 0.6 × 255 = 153.
        assertEquals(153, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) >>> 24);
    }

    // --- helpers ---

    /** Runs the WidgetService work a widget queued (job 114), as JobScheduler would, to its end. */
    private void runQueuedRefresh() throws Exception {
        // Job 114 is the id under which the providers queue WidgetService work; the assertion
        // fails if no widget queued it.
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertTrue("a widget refresh was queued", jobs.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 114));
        // The pending job is cancelled and its work is run here instead, with the same service and
        // this test's address id.
        jobs.cancel(114);
        Intent work = new Intent(app, WidgetService.class).putExtra(REFRESH, REFRESH).putExtra("ADDRESS_ID", addressId);
        handleWork(WidgetService.class, work, 30000);
        idle();
    }

    private void storeWeather(WeatherEntity weather) throws Exception {
        // The "{}" default lets the first write start a new cache object. put replaces only this
        // address's entry and leaves any others in place.
        JSONObject cache = new JSONObject(SharedPreference.getString(app, WEATHER_DATA, "{}"));
        cache.put(addressId, new Gson().toJson(weather));
        SharedPreference.setString(app, WEATHER_DATA, cache.toString());
    }

    private static void idle() {
        // Runs every main-looper task due within the next 500 ms of clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Delivers a widget button's broadcast to the widget's provider. */
    private void tap(int id, String action) {
        AppWidgetProvider provider = widgets.getAppWidgetProviderFor(id);
        // The intent carries the action with the widget id appended, the widget id extra, and the
        // bare action under the WIDGET_ACTION extra; the provider's onReceive reads these.
        Intent click = new Intent(app, provider.getClass()).setAction(action + id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("com.weather.live.today.channel.live.forecastWIDGET_ACTION", action);
        // Called directly, because setup left the providers registered under a filter that no
        // broadcast matches.
        provider.onReceive(app, click);
        idle();
    }

    private RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> serviceClass, int id) {
        // create() runs the service's onCreate before the factory is asked for.
        RemoteViewsService service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app, serviceClass).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        // onCreate runs before any getCount or getViewAt call, the order in which a widget host
        // drives a factory.
        factory.onCreate();
        return factory;
    }

    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        RemoteViews rv = factory.getViewAt(position);
        // Inflates the row's RemoteViews into a real View with no parent, so its texts can be read
        // by view id.
        return rv.apply(app, null);
    }
}

/*
 * Tests the daily weather card end to end: a screen-on broadcast, the job it queues, the service
 * work run by hand, the dialog it shows, and the clicks on its buttons. Each test first fixes the
 * local time with localTime and then marks the card as last shown yesterday with shownYesterday.
 * The order matters because the last-shown day is stored as a date string in the device's zone,
 * and the other order would date the flag in the previous zone. screenOn is the shared driver and
 * reports whether the work was queued at all, which the once-a-day and permission checks rely on.
 * restoreZone puts back the default zones captured when the test instance was built.
 */
package com.weather.live.today.channel.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.WindowManager;

import com.utility.SharedPreference;
import com.weather.live.today.channel.BaseApplication;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.StandInTest;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.Event;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.Geometry;
import com.weather.live.today.channel.models.location.Location;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.utils.WidgetBackground;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The daily weather-news card: a screen-on broadcast queues GetDataNewsService, whose work shows
 * the current address's weather over other apps once a day; its buttons close it or open the app.
 * The rule reads the hour of the device's zone, so each test sets the zone that makes "now" the
 * local time it needs (independent of the wall clock).
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest extends StandInTest {
    /**
     * Preference key holding the day the card was last shown, written here as dd/MM/yyyy so the
     * rule sees "shown yesterday".
     */
    private static final String FLAG = "com.utilityFLAG_SHOW_WEATHER_NEWS";

    /**
     * The zones in force when JUnit builds this instance, once per test, so restoreZone undoes
     * whatever localTime set.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final DateTimeZone jodaZone = DateTimeZone.getDefault();
    /**
     * Events received through onEvent while this instance is registered on the default EventBus.
     */
    private final List<Object> events = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // JobIntentService keeps its enqueuers in a static map; each test has a new application.
        forgetJobIntentServiceEnqueuers();
        // No MainActivity runs here, whatever an earlier test class left in this static flag.
        BaseApplication.mainActivityRunning = false;
        app = RuntimeEnvironment.getApplication();
        // Overlay permission is granted by default; timeRule turns it off to check that nothing is
        // queued without it.
        ShadowSettings.setCanDrawOverlays(true);
        Address paris = new Address();
        paris.setFormatted_address("Paris, Île-de-France, France");
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        // Saved under the key the card reads as the current address, which is why the card's title
        // is expected to be Paris.
        PreferenceHelper.saveObjectSPR(paris, "KEY_OBJECT_ADDRESS", app);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    @Test
    public void screenOnShowsTodaysCardOnceADay() throws Exception {
        localTime(12, 0);
        shownYesterday();
        assertTrue("news work queued", screenOn());
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        // The card is a window drawn over other apps, which is why the overlay permission from
        // setUp is needed.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, card.getWindow().getAttributes().type);

        // Reads the same saved weather the card was filled from, keyed by the current address's
        // id, so the expected values come from that data rather than from constants.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app,
                ApplicationModules.getAddressId(ApplicationModules.getCurrentAddress(app)));
        DataDay today = weather.getDaily().getData().get(0);
        assertEquals("Paris, Île-de-France, France", text(card, R.id.tv_address_name));
        assertEquals(celsius(today.getTemperatureMax()), text(card, R.id.tv_temp_max));
        assertEquals(celsius(today.getTemperatureMin()), text(card, R.id.tv_temp_min));
        assertEquals(WeatherUtils.translateSummary(weather.getCurrently().getSummary(), app), text(card, R.id.tvSummary));

        // The first screen-on recorded today as shown, so a second one on the same day queues no
        // work.
        assertFalse("shown once a day", screenOn());
        card.findViewById(R.id.btn_got_it).performClick();
        idle();
        assertFalse(card.isShowing());
    }

    @Test
    public void cardButtonsOpenTheApp() throws Exception {
        localTime(12, 0);
        shownYesterday();
        assertTrue(screenOn());
        Dialog card = ShadowDialog.getLatestDialog();
        card.findViewById(R.id.btn_more_details).performClick();
        idle();
        assertFalse(card.isShowing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from a non-activity context, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Next day's card, from the weather saved by the first one.
        shownYesterday();
        assertTrue(screenOn());
        card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        // Registered only around the click, so onEvent sees just the events it causes;
        // unregistering in finally keeps the default bus from holding this instance if the click
        // throws.
        EventBus.getDefault().register(this);
        try {
            card.findViewById(R.id.tv_link_app_settings).performClick();
            idle();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertFalse(card.isShowing());
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("OPEN_APP_SETTINGS"));
        // Exactly one OPEN_NAV_MENU event is expected, besides the OPEN_APP_SETTINGS extra on the
        // activity intent.
        assertEquals(1, events.stream().filter(e -> e == Event.OPEN_NAV_MENU).count());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardTextAndLinkStayReadableOnEachWeatherBackground() {
        // null is one of the icon values, so getWidgetBackground must map it to a drawable too.
        for (String icon : new String[]{null, "clear-day", "clear-night", "rain", "snow", "sleet", "wind", "fog",
                "cloudy", "partly-cloudy-day", "partly-cloudy-night", "night"}) {
            Bitmap background = BitmapFactory.decodeResource(app.getResources(), WidgetBackground.getWidgetBackground(icon));
            // Only the centre pixel is sampled, giving a single relative luminance for the whole
            // background.
            float shade = Color.luminance(background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
            // Contrast ratio (L1 + 0.05) / (L2 + 0.05) of white (luminance 1) against the
            // background must be 4.5 or more: a centre luminance of 0.18 gives 1.05 / 0.23 ≈ 4.57
            // and passes, while 0.19 gives about 4.375 and fails.
            assertTrue(icon + " with white", 1.05f / (shade + 0.05f) >= 4.5f);
            // The same ratio for the link colour, whose luminance is about 0.375, so the centre
            // must be below roughly 0.045, far darker than white text alone requires.
            assertTrue(icon + " with the link", (Color.luminance(Color.parseColor("#42A8D0")) + 0.05f) / (shade + 0.05f) >= 4.5f);
        }
    }

    @Test
    public void timeRule() throws Exception {
        // First day: nothing, the day is only noted.
        localTime(12, 0);
        // The first call only notes the day; the second still returns false, so noting the day
        // does not by itself open the window on that same day.
        assertFalse(WeatherNewsHelper.canShowWeatherNews(app));
        assertFalse(WeatherNewsHelper.canShowWeatherNews(app));
        // Last shown yesterday: from 05:00 on; in random mode from the drawn time (05:00 + 130 min
        // = 07:10) until 09:00.
        for (int[] t : new int[][]{{0, 4, 59, 0}, {0, 5, 0, 1}, {0, 23, 30, 1},
                {1, 7, 9, 0}, {1, 7, 10, 1}, {1, 9, 0, 1}, {1, 9, 1, 0}, {1, 12, 0, 0}}) {
            // Each row is {random mode 0 or 1, hour, minute, expected 0 or 1}; for example {1, 7,
            // 9, 0} is random mode at 07:09, one minute before the drawn 07:10, so no card.
            SharedPreference.setLong(app, "wtnews_random", t[0]);
            // Fixes the drawn offset at 130 minutes, so the random window starts at 07:10 on every
            // row.
            SharedPreference.setInt(app, "com.utilityRANDOM_MINUTES", 130);
            localTime(t[1], t[2]);
            // Called after localTime, so "yesterday" is computed in the new zone.
            shownYesterday();
            assertEquals(t[1] + ":" + t[2], t[3] == 1, WeatherNewsHelper.canShowWeatherNews(app));
        }

        // Turned off, or no overlay permission: the screen-on queues nothing.
        SharedPreference.setLong(app, "wtnews_random", 0);
        localTime(12, 0);
        shownYesterday();
        // Each switch is tested alone and then restored; the final screenOn returning true shows
        // the earlier falses came from the switches and not from the date.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(screenOn());
        ShadowSettings.setCanDrawOverlays(true);
        WeatherNewsHelper.setWeatherNewsEnabled(app, false);
        assertFalse(screenOn());
        WeatherNewsHelper.setWeatherNewsEnabled(app, true);
        assertTrue(screenOn());
    }

    @Subscribe
    public void onEvent(Event event) {
        events.add(event);
    }

    // --- helpers ---

    /**
     * Sends the screen-on broadcast; when it queued GetDataNewsService (job 151), runs that work as
     * JobScheduler would and waits for the card. Returns whether the work was queued.
     */
    private boolean screenOn() throws Exception {
        // Forgets earlier dialogs, so the wait below can only be met by a card from this
        // screen-on.
        ShadowDialog.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Work counts as queued only if a pending job with id 151 exists after the broadcast has
        // been handled.
        if (jobs.getAllPendingJobs().stream().noneMatch(job -> job.getId() == 151)) {
            return false;
        }
        // Cancelled so that a later screenOn sees only a job queued by its own broadcast, never
        // this one left pending.
        jobs.cancel(151);
        GetDataNewsService service = Robolectric.buildService(GetDataNewsService.class).create().get();
        // The work runs on its own thread, as JobIntentService runs work off the main thread,
        // while idleUntil below lets the main looper show the dialog.
        Thread worker = new Thread(() -> service.onHandleWork(new Intent()));
        worker.start();
        // Waits at most 10 s; the assertion after it still fails if no card appears.
        worker.join(10000);
        assertTrue("card shown", idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        return true;
    }

    /** Makes "now" the given local time in the device's zone (Java and Joda). */
    private static void localTime(int hour, int minute) {
        long day = 86400000L;
        // Gap between the wanted local time and today's UTC time, folded into [-12 h, +12 h). For
        // 12:00 at 10:00 UTC: 43,200,000 - 36,000,000 + 43,200,000 = 50,400,000, which floorMod
        // keeps, minus 43,200,000 gives +7,200,000, a UTC+2 zone. At 23:00 UTC the same steps give
        // -39,600,000, which is UTC-11.
        long offset = Math.floorMod((hour * 60L + minute) * 60000L - System.currentTimeMillis() % day + day / 2, day) - day / 2;
        // Java and Joda keep separate defaults, so both get the same fixed offset.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "news-test"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetMillis((int) offset));
    }

    private void shownYesterday() {
        // DateTime.now() uses Joda's default zone, so the date written depends on the last
        // localTime call.
        SharedPreference.setString(app, FLAG, DateTimeFormat.forPattern("dd/MM/yyyy").print(DateTime.now().minusDays(1)));
    }

    private static void idle() {
        // Runs the main looper's tasks that are due now without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

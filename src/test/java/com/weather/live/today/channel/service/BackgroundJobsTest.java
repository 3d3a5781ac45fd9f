/*
 * Exercises the app's background work through the entry points the system uses, and checks
 * notifications, alarms, queued work and the stored current address. Two shadows make this
 * observable: RecordingJobScheduler keeps the intent of each JobIntentService enqueue by job id,
 * and KnownPlaces answers the device geocoder from a list a test fills. A typical test triggers
 * something (a settings click, a broadcast, runJob for an android-job tag, a location fix).
 * runWork then takes the recorded intent for a job id and runs that service's work to its end
 * before the assertions. newProcess resets the static schedulers, reruns the application's
 * onCreate and clears what that start recorded; clockAt changes Joda's default zone, which
 * restoreZone undoes.
 */
package com.weather.live.today.channel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.ToggleButton;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.google.android.gms.common.ConnectionResult;
import com.utility.SharedPreference;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.StandInTest;
import com.weather.live.today.channel.activities.SettingActivity;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.Geometry;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.receiver.AlarmOngoingNotification;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.widgets.WidgetProvider_4x1;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Notifications, periodic update, boot and background location, started as the system starts them:
 * the first-run toggles, the boot broadcast, android-job running its scheduled jobs, the alarm, the
 * notification's refresh button and a position handed to LocationService's listener. JobIntentService
 * work is run with the intent the app queued (Robolectric's JobScheduler keeps no work items).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BackgroundJobsTest.RecordingJobScheduler.class, BackgroundJobsTest.KnownPlaces.class})
public class BackgroundJobsTest extends StandInTest {
    // Preference key of the weather cache: a JSON object whose entries, such as CURRENT_ADDRESS,
    // are forecast JSON stored as strings.
    private static final String WEATHER_DATA = "com.weather.live.today.channel.live.forecastWEATHER_DATA";
    // Action of the broadcast that LocationService sends with the DETECT_LOCATION extra.
    private static final String LOCATION_ACTION = "com.weather.live.today.channel.live.forecastBROADCAST_LOCATION_SERVICE_ACTION";

    private Application app;
    private NotificationManager notifications;
    // Joda's default zone when this instance is built, restored after clockAt changes it.
    private DateTimeZone zone = DateTimeZone.getDefault();

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // JobIntentService and android-job keep their schedulers in static fields; each test has a
        // new application, so they are emptied and the application starts again as a new process.
        forgetJobIntentServiceEnqueuers();
        // The singleton field is private, so it is cleared by reflection.
        Field jobManager = JobManager.class.getDeclaredField("instance");
        jobManager.setAccessible(true);
        jobManager.set(null, null);
        app.onCreate();
        // Cleared after onCreate, so work that startup queued is not taken for work a test step
        // caused.
        RecordingJobScheduler.work.clear();
        // The geocoder starts knowing no place, so lookups go to the server's geocoding unless a
        // test adds one.
        KnownPlaces.places.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void restoreZone() {
        DateTimeZone.setDefault(zone);
    }

    @Test
    public void ongoingNotificationShowsWeatherAndRefreshes() throws Exception {
        locatedInParis();
        SettingActivity setting = firstRun(R.id.tg_notifi_second_settings);
        // Confirming the setting schedules an alarm whose PendingIntent targets
        // AlarmOngoingNotification.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(setting.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmOngoingNotification.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Runs the service work that the first-run setting queued under job id 121.
        runWork(OngoingNotificationService.class, 121);
        WeatherEntity weather = cachedWeather();
        assertNotNull("fetched from the stand-in", weather);
        // 1122 is the ongoing notification's id; its contentView holds the RemoteViews checked
        // below.
        Notification shown = shadowOf(notifications).getNotification(1122);
        // Inflating the RemoteViews gives real views whose text can be read.
        View view = shown.contentView.apply(app, null);
        long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()));
        assertEquals("Paris, Île-de-France, France", text(view, R.id.tv_address_name));
        assertEquals(celsius + "°C (" + WeatherUtils.translateSummary(weather.getCurrently().getSummary(), app) + ")",
                text(view, R.id.tv_temperature));
        // The icon name comes from the rounded Celsius value: 7 gives f7, and -3 gives ft3.
        assertEquals(icon((celsius < 0 ? "ft" : "f") + Math.abs(celsius)), shown.getSmallIcon().getResId());

        // The refresh button reaches ClockReceiver, which runs the service again: it fetches anew.
        long hourAgo = System.currentTimeMillis() - 3600_000L;
        // Keeps the cached temperature but dates it an hour back, so a newer updatedTime below
        // proves the refresh fetched again.
        setCache(null, hourAgo);
        view.findViewById(R.id.iv_refresh_notification).performClick();
        idle();
        runWork(OngoingNotificationService.class, 121);
        assertTrue(cachedWeather().getUpdatedTime() > hourAgo);

        // android-job's periodic job (scheduled at the next start) and the alarm restart the service.
        app.onCreate();
        // Running the job only queues the service again, so the recorded entry for 121 is the
        // evidence.
        assertEquals(Job.Result.SUCCESS, runJob("job_ongoing_notification_tag"));
        assertTrue(RecordingJobScheduler.work.containsKey(121));
        // Cleared between the two checks, so the second one sees only work queued by the alarm.
        RecordingJobScheduler.work.clear();
        // Fires the alarm's PendingIntent as AlarmManager would.
        alarm.operation.send();
        idle();
        assertTrue(RecordingJobScheduler.work.containsKey(121));
    }

    @Test
    public void notificationIconIsLookedUpByTemperature() throws Exception {
        locatedInParis();
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // A first start and run fetches the forecast, so the cache has the CURRENT_ADDRESS entry
        // that setCache rewrites; without it setCache throws JSONException.
        OngoingNotificationService.start(app, new Intent());
        runWork(OngoingNotificationService.class, 121);
        // Each case is {°F in the cache, Fahrenheit setting, expected icon}. 23 °F is -5 °C and
        // gives ft5. -300 °F is about -184 °C, yet ft130 is expected. 150 °F in Fahrenheit mode
        // expects f99. So the test expects the icon number held within those bounds.
        Object[][] cases = {{23d, "false", "ft5"}, {-300d, "false", "ft130"}, {150d, "true", "f99"}};
        for (Object[] c : cases) {
            // Stamped now, unlike the backdated cache in the refresh test.
            setCache((Double) c[0], System.currentTimeMillis());
            PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", (String) c[1], app);
            OngoingNotificationService.start(app, new Intent());
            runWork(OngoingNotificationService.class, 121);
            assertEquals(c[2] + " for " + c[0] + "°F", icon((String) c[2]),
                    shadowOf(notifications).getNotification(1122).getSmallIcon().getResId());
        }
    }

    @Test
    public void dailyJobPostsTheDaysForecastOncePerSlot() throws Exception {
        locatedInParis();
        firstRun(R.id.tgNotifi_settings);
        // Sets the wall clock to 12:02, two minutes into the 12 o'clock slot that this test
        // assigns to DailyNotificationJob_2.
        clockAt(12, 2);
        // The job only queues DailyNotificationService work (job id 131), which runWork then runs.
        assertEquals(Job.Result.SUCCESS, runJob("DailyNotificationJob_2"));
        runWork(DailyNotificationService.class, 131);
        // The notification is posted after the work returns, so the test waits for id 1100.
        assertTrue(idleUntil(() -> shadowOf(notifications).getNotification(1100) != null, 10000));
        Notification shown = shadowOf(notifications).getNotification(1100);
        WeatherEntity weather = cachedWeather();
        assertEquals("Paris, Île-de-France, France", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature())) + "°C ("
                        + WeatherUtils.translateSummary(weather.getCurrently().getSummary(), app) + ")",
                shown.extras.getString(Notification.EXTRA_TEXT));

        // The same slot does not notify twice, and a run past its first minutes does not notify.
        notifications.cancelAll();
        // Same hour as the first run, so it falls in the slot already notified.
        DailyNotificationService.enqueueNotification(app, new Intent().putExtra("HOUR_OF_DAY", 12));
        runWork(DailyNotificationService.class, 131);
        // 18:07 with HOUR_OF_DAY 18 is a slot not yet notified, but seven minutes past its start.
        clockAt(18, 7);
        DailyNotificationService.enqueueNotification(app, new Intent().putExtra("HOUR_OF_DAY", 18));
        runWork(DailyNotificationService.class, 131);
        idle();
        // Both later runs must leave nothing behind, since cancelAll removed the first
        // notification.
        assertNull(shadowOf(notifications).getNotification(1100));
    }

    @Test
    public void bootSetsTheNotificationsUpAgain() throws Exception {
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        // With the ongoing and daily notifications enabled, boot must restore the alarm, queue the
        // ongoing service (job 121) and schedule the three daily jobs.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertTrue(RecordingJobScheduler.work.containsKey(121));
        for (String tag : new String[]{"DailyNotificationJob_1", "DailyNotificationJob_2", "DailyNotificationJob_3"}) {
            // Exactly one request per tag, so boot does not add duplicates of the daily jobs.
            assertEquals(tag, 1, JobManager.instance().getAllJobRequestsForTag(tag).size());
        }
        // After the first run, the lock-screen service comes back only while the lock screen is on.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        for (boolean lock : new boolean[]{false, true}) {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", lock, app);
            // Cleared on each pass, so only a service started by this boot counts.
            shadowOf(app).clearStartedServices();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
            // The service is expected to start exactly when the lock-screen setting is true.
            assertEquals(lock, startedService(CheckScreenStateService.class) != null);
        }
    }

    @Test
    public void frequencyUpdateJobRefreshesPlacedWidgets() throws Exception {
        Address paris = paris(false);
        // A saved address that is not the current one; the refresh work must carry its id.
        Preference.saveAddress(app, paris);
        // The launcher lists the app's widget providers (Robolectric only those added to it).
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        AppWidgetProviderInfo installed = new AppWidgetProviderInfo();
        installed.provider = new ComponentName(app, WidgetProvider_4x1.class);
        widgets.addInstalledProvider(installed);
        widgets.createWidget(WidgetProvider_4x1.class, R.layout.view_widget_4x1);
        // Cleared so that the entry for 114 can only come from the frequency job.
        RecordingJobScheduler.work.clear();
        assertEquals(Job.Result.SUCCESS, runJob("job_frequency_update_tag"));
        // Job id 114 is the widget refresh work; get returns null and the next line throws if the
        // job queued none.
        Intent refresh = RecordingJobScheduler.work.get(114);
        assertEquals(ApplicationModules.getAddressId(paris), refresh.getStringExtra("ADDRESS_ID"));
    }

    @Test
    public void newPositionBecomesTheCurrentAddress() throws Exception {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, as when the system
        // starts the service.
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        // Play services hands a fix to the listener; the device geocoder knows no place there, so
        // the stand-in's geocoding names it.
        service.onLocationChanged(fix(48.8566, 2.3522));
        runWork(FetchAddressIntentService.class, 141);
        // Waits for the stored current address, which is written after the work's geocoding
        // finishes.
        assertTrue(idleUntil(() -> currentAddress() != null, 10000));
        assertEquals("Paris, Île-de-France, France", currentAddress().getFormatted_address());
        assertEquals(48.8566, currentAddress().getGeometry().getLocation().getLat(), 1e-9);
        // getBooleanExtra defaults to true, so a LOCATION_ACTION broadcast either without the
        // extra or with it set to true meets this.
        assertTrue(idleUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                LOCATION_ACTION.equals(i.getAction()) && i.getBooleanExtra("DETECT_LOCATION", true)), 5000));
        // Any broadcast, of any action, that carries DETECT_LOCATION false counts as a failure
        // report.
        assertFalse("no failure reported", shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                !i.getBooleanExtra("DETECT_LOCATION", true)));

        // Where the device geocoder knows the place, its address lines name it.
        android.location.Address place = new android.location.Address(Locale.UK);
        place.setAddressLine(0, "10 Downing Street");
        place.setAddressLine(1, "London SW1A 2AA");
        place.setAddressLine(2, "United Kingdom");
        // From now on, KnownPlaces returns this address for any coordinate.
        KnownPlaces.places.add(place);
        service.onLocationChanged(fix(51.5034, -0.1276));
        runWork(FetchAddressIntentService.class, 141);
        // Waits on the new text, because the current address is already Paris and not null.
        assertTrue(idleUntil(() -> currentAddress().getFormatted_address().startsWith("10 Downing"), 5000));
        // The three address lines are joined with ", ".
        assertEquals("10 Downing Street, London SW1A 2AA, United Kingdom", currentAddress().getFormatted_address());
        assertEquals(51.5034, currentAddress().getGeometry().getLocation().getLat(), 1e-9);
    }

    @Test
    public void singleLineGeocoderAddressIsTheCurrentAddress() throws Exception {
        android.location.Address place = new android.location.Address(Locale.UK);
        // A single line that already holds the whole address is expected to be kept as it is.
        place.setAddressLine(0, "10 Downing Street, London SW1A 2AA, UK");
        KnownPlaces.places.add(place);
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        service.onLocationChanged(fix(51.5034, -0.1276));
        runWork(FetchAddressIntentService.class, 141);
        assertTrue(idleUntil(() -> currentAddress() != null, 10000));
        assertEquals("10 Downing Street, London SW1A 2AA, UK", currentAddress().getFormatted_address());
    }

    @Test
    public void failedPlayServicesConnectionAsksForTheIpLookup() {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // Play services failing to connect should make the service broadcast LOCATION_ACTION with
        // DETECT_LOCATION false.
        service.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(LOCATION_ACTION, last.getAction());
        assertFalse("MainActivity reads a broadcast without DETECT_LOCATION as found", last.getBooleanExtra("DETECT_LOCATION", true));
    }

    // --- helpers ---

    /** JobScheduler keeping the work each JobIntentService enqueue hands it, by job id. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * One intent per job id: a later enqueue for the same id replaces the earlier one, and
         * runWork removes the entry it runs.
         */
        static final Map<Integer, Intent> work = new HashMap<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // super.enqueue still runs, so the job also shows as pending and the cancel in runWork
            // has something to remove.
            work.put(job.getId(), item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /** The device geocoder, knowing the places a test gives it. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        /**
         * Addresses returned for every lookup; emptied in newProcess.
         */
        static final List<android.location.Address> places = new ArrayList<>();

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            // Coordinates and max are ignored; a copy is returned, so the caller cannot change the
            // test's list.
            return new ArrayList<>(places);
        }
    }

    private static Address paris(boolean current) {
        Address paris = new Address();
        paris.setFormatted_address("Paris, Île-de-France, France");
        paris.setGeometry(new Geometry(new com.weather.live.today.channel.models.location.Location(48.8566, 2.3522)));
        // True for the address stored as the current location, false for a saved address.
        paris.isCurrentAddress = current;
        return paris;
    }

    /** The current address as LocationService saves it. */
    private void locatedInParis() {
        PreferenceHelper.saveObjectSPR(paris(true), "KEY_OBJECT_ADDRESS", app);
    }

    private Address currentAddress() {
        return ApplicationModules.getCurrentAddress(app);
    }

    private static Location fix(double lat, double lng) {
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        return fix;
    }

    /** The first-run settings screen: Celsius and one toggle turned on, then Done. */
    private SettingActivity firstRun(int toggle) {
        // setup() drives the activity through create, start and resume, so its views exist before
        // the toggles are set.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((ToggleButton) setting.findViewById(R.id.tgTemperature_setting)).setChecked(false);
        ((ToggleButton) setting.findViewById(toggle)).setChecked(true);
        // Done makes the toggles take effect; the tests then find the alarms and jobs it set up.
        setting.findViewById(R.id.tvDone).performClick();
        idle();
        return setting;
    }

    /** Sets Joda's default zone so that the wall clock reads hour:minute now. */
    private static void clockAt(int hour, int minute) {
        long day = 24 * 3600_000L;
        // Offset between the wanted time and the current UTC time of day, keeping its sign. For
        // 12:02 at 10:00 UTC: 43,320,000 - 36,000,000 = +7,320,000, which is UTC+2:02. At 20:00
        // UTC: 43,320,000 - 72,000,000 = -28,680,000, which is UTC-7:58, and 20:00 - 7:58 is
        // 12:02.
        long offset = (hour * 3600_000L + minute * 60_000L - System.currentTimeMillis() % day) % day;
        DateTimeZone.setDefault(DateTimeZone.forOffsetMillis((int) offset));
    }

    /** Runs the job scheduled under the tag the way android-job's platform service runs it. */
    private Job.Result runJob(String tag) {
        // Takes one request for the tag; next() throws NoSuchElementException if none is
        // scheduled.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
        PlatformJobService host = Robolectric.buildService(PlatformJobService.class).create().get();
        // Runs the stored request through android-job's own execution path, hosted by a
        // PlatformJobService, rather than calling the Job class directly.
        JobProxy.Common common = new JobProxy.Common(host, new JobCat("test"), request.getJobId());
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    /** Runs the queued JobIntentService work (job id) with its intent, on a worker thread, to its end. */
    private void runWork(Class<? extends JobIntentService> serviceClass, int jobId) throws Exception {
        // Removing the entry means each queued piece of work runs once; a second runWork for the
        // same id needs a new enqueue.
        Intent work = RecordingJobScheduler.work.remove(jobId);
        assertNotNull("work " + jobId + " was queued", work);
        // Cancels the pending job, so no platform job for this id stays scheduled after the work
        // has run here.
        app.getSystemService(JobScheduler.class).cancel(jobId);
        // The main looper's clock runs on, so delayed posts (the service's 1.5 s stop) run too.
        handleWork(serviceClass, work, 30000);
        idle();
    }

    private WeatherEntity cachedWeather() {
        // The cached forecast entry for CURRENT_ADDRESS, the same one that setCache rewrites.
        return ApplicationModules.getInstants().getWeatherData(app, "CURRENT_ADDRESS");
    }

    /** Rewrites the cached forecast of the current address: its temperature (°F, if given) and update time. */
    private void setCache(Double fahrenheit, long updatedTime) throws Exception {
        // A missing cache reads as {}, and getString below then throws JSONException, so a
        // forecast must already be cached.
        JSONObject cache = new JSONObject(SharedPreference.getString(app, WEATHER_DATA, "{}"));
        JSONObject weather = new JSONObject(cache.getString("CURRENT_ADDRESS"));
        if (fahrenheit != null) {
            weather.getJSONObject("currently").put("temperature", fahrenheit);
        }
        // Written back as a JSON string, matching how cache entries are stored; setCache(null, t)
        // keeps the temperature and only sets updatedTime to t.
        cache.put("CURRENT_ADDRESS", weather.put("updatedTime", updatedTime).toString());
        SharedPreference.setString(app, WEATHER_DATA, cache.toString());
    }

    private int icon(String name) {
        // Looked up in the resource package named here; getIdentifier returns 0 when no drawable
        // has that name.
        return app.getResources().getIdentifier(name, "drawable", "com.weather.live.today.channel.live.forecast");
    }

    private static void idle() {
        // Each call moves the main looper's clock 500 ms on and runs what falls due, so delayed
        // posts run too, unlike WeatherNewsTest's idle, which runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}

/*
 * Drives the home screen's menus as a user would. Each test first goes through start(), which runs
 * the launcher, taps Done when the first-run screen shows it, builds the activity that was started
 * and waits until a temperature appears. Clicks go to views found by id. Dialogs are then found
 * through Robolectric's shadow lists of shown dialogs, and started activities and services through
 * the shadow queues, which are read in the order the clicks filled them. The tests check stored
 * preferences, scheduled jobs and redrawn views, and the drawer test restarts the home screen to
 * show that the choices are read back.
 */
package com.weather.live.today.channel.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;
import com.utility.SharedPreference;
import com.weather.live.today.channel.AppConfig;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.StandInTest;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.weather.Currently;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.news.WeatherNewsHelper;
import com.weather.live.today.channel.service.CheckScreenStateService;
import com.weather.live.today.channel.utils.LocaleHelper;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.widget_guide.AppWidgetsGuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The home screen's menus, started as the user does (first-run settings, Done, home page with the
 * stand-in forecast): the unit settings dialog, the drawer's toggles and links, and back/exit.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest extends StandInTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reports the overlay permission as granted, so flows that check for it go on instead of
        // asking for it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void unitSettingsAreStoredAndThePageRedraws() throws Exception {
        MainActivity home = startHome();
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, "CURRENT_ADDRESS");
        Currently now = weather.getCurrently();
        // The starting units depend on what first run chose, so the test records them and expects
        // the opposite after each toggle rather than fixed values; an empty hour-type label is
        // taken to mean 24-hour time.
        boolean wasFahrenheit = "F".equals(text(home, R.id.tvTypeTemperature));
        boolean was12h = text(home, R.id.tvHourType).length() > 0;

        home.findViewById(R.id.ll_unit_settings).performClick();
        idle(600);
        // The unit settings are a support DialogFragment added under the tag dialog; its Dialog
        // holds the toggles and rows used below.
        Dialog units = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        units.findViewById(R.id.tg_temperature).performClick();
        units.findViewById(R.id.tg_time_format).performClick();
        pick(units, R.id.rl_date_format, 6);          // yyyy-MM-dd
        pick(units, R.id.rl_distance_format, 2);      // m/s
        pick(units, R.id.rl_pressure_format, 1);      // inHg
        pick(units, R.id.rl_precipitation_format, 1); // in
        units.findViewById(R.id.btn_done).performClick();
        idle(300);

        // The Fahrenheit choice is stored as the string true or false, so the flipped boolean is
        // compared through String.valueOf.
        assertEquals(String.valueOf(!wasFahrenheit), PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("Ms", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));
        assertEquals("inHg", SharedPreference.getString(app, "PRESSURE_UNIT", ""));
        assertEquals("in", SharedPreference.getString(app, "PRECIPITATION_UNIT", ""));
        // The forecast's temperature is converted only when the page switched to Celsius: a stored
        // 68 shown in Fahrenheit before gives (68 - 32) * 5 / 9 = 20, and the page must then show
        // 20.
        double temp = wasFahrenheit ? (now.getTemperature() - 32) * 5 / 9 : now.getTemperature();
        assertEquals(wasFahrenheit ? "C" : "F", text(home, R.id.tvTypeTemperature));
        assertEquals(Math.round(temp), Long.parseLong(text(home, R.id.tvTemperature)));
        assertEquals(!was12h, text(home, R.id.tvHourType).length() > 0);
        // The date is expected in the forecast place's time zone, as the page shows it, not in the
        // test machine's zone.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        date.setTimeZone(TimeZone.getTimeZone(weather.getTimezone()));
        assertEquals(date.format(new Date()), text(home, R.id.tvDate));
        // Each shown value is recomputed from the forecast and rounded. A wind speed of 10 gives
        // round(4.4704) = 4, so 4 m/s, and a pressure of 1013 gives round(29.91) = 30, so 30 inHg.
        // Precipitation keeps up to six decimals, so 0.0125 shows as 0.0125 in and 0 shows as 0
        // in.
        assertEquals(Math.round(now.getWindSpeed() * 0.44704) + " m/s", text(home, R.id.tv_rain_probability));
        assertEquals(Math.round(now.getPressure() * 0.02953) + " inHg", text(home, R.id.tvPressure));
        assertEquals(new DecimalFormat("#0.######").format(now.getPrecipIntensity()) + " in", text(home, R.id.tvPrecipitation));
    }

    @Test
    public void drawerTogglesTurnFeaturesOnAndOffAndSurviveARestart() throws Exception {
        ActivityController<MainActivity> first = start();
        MainActivity home = first.get();
        assertTrue(WeatherNewsHelper.isWeatherNewsEnabled(app));
        // One pass clicks each toggle in turn, with 200 ms of looper time after each click; the
        // news toggle's click opens the MaterialDialog that is answered just below.
        for (int toggle : new int[]{R.id.tg_dark_background, R.id.tg_alarm, R.id.tg_notifi_ongoing, R.id.tg_lock_screen, R.id.tg_daily_weather_news}) {
            home.findViewById(toggle).performClick();
            idle(200);
        }
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick(); // news: turn off
        idle(200);
        assertFeatures(home, true);
        // One of the switched-on features starts CheckScreenStateService; the shadow keeps started
        // services in a queue, and the next one is checked by class name.
        assertEquals(CheckScreenStateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The first activity is taken down before the second start(), so the toggle states seen
        // next must come from storage, not from the old views.
        first.pause().stop().destroy();
        home = start().get();
        assertChecked(home, true);
        for (int toggle : new int[]{R.id.tg_dark_background, R.id.tg_alarm, R.id.tg_notifi_ongoing, R.id.tg_lock_screen, R.id.tg_daily_weather_news}) {
            home.findViewById(toggle).performClick();
            idle(200);
        }
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // lock: turn off
        idle(200);
        assertFeatures(home, false);
        // Switching the features off stops the same service, which is read from the
        // stopped-services queue.
        assertEquals(CheckScreenStateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        home = start().get();
        assertChecked(home, false);
    }

    /** Each toggle's feature (on: dark, daily, ongoing, lock on and news off). */
    private void assertFeatures(MainActivity home, boolean on) {
        // Each feature is checked where it shows: dark background by its image's visibility, daily
        // and ongoing notifications by jobs under their tags in JobManager, lock screen by the
        // stored flag and the lock icon's drawable resource, and news by its enabled flag, which
        // runs opposite to the others.
        assertEquals(on ? View.VISIBLE : View.GONE, home.findViewById(R.id.iv_dark_background).getVisibility());
        assertEquals(on, !JobManager.instance().getAllJobRequestsForTag("DailyNotificationJob_1").isEmpty());
        assertEquals(on, !JobManager.instance().getAllJobRequestsForTag("job_ongoing_notification_tag").isEmpty());
        assertEquals(on, PreferenceHelper.isLockScreenEnable(app));
        assertEquals(on ? R.drawable.ic_lock_home : R.drawable.ic_unlock_home,
                shadowOf(((ImageView) home.findViewById(R.id.iv_lock_home)).getDrawable()).getCreatedFromResId());
        assertEquals(!on, WeatherNewsHelper.isWeatherNewsEnabled(app));
    }

    private static void assertChecked(MainActivity home, boolean on) {
        for (int toggle : new int[]{R.id.tg_dark_background, R.id.tg_alarm, R.id.tg_notifi_ongoing, R.id.tg_lock_screen}) {
            // The toggle id's entry name is the assertion message, so a failure names the toggle;
            // the news toggle is expected unchecked exactly when the other four are checked.
            assertEquals(home.getResources().getResourceEntryName(toggle), on, ((CompoundButton) home.findViewById(toggle)).isChecked());
        }
        assertEquals(!on, ((CompoundButton) home.findViewById(R.id.tg_daily_weather_news)).isChecked());
    }

    @Test
    public void drawerLinksAndLanguageSendTheirIntents() throws Exception {
        MainActivity home = startHome();
        String pkg = app.getPackageName();
        // Each getNextStartedActivity call below takes the intent started by the click just before
        // it, so the clicks and reads must stay paired in this order.
        ShadowActivity shadow = shadowOf(home);
        home.findViewById(R.id.llShare).performClick();
        // Share starts a chooser, so the send intent is read from its EXTRA_INTENT, and the shared
        // text must end with this package's store id.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + pkg));
        home.findViewById(R.id.llRate).performClick();
        assertEquals("market://details?id=" + pkg, shadow.getNextStartedActivity().getDataString());
        home.findViewById(R.id.ll_get_full_version).performClick();
        // The full version is a separate store listing whose id is this package name followed by
        // .pro.
        assertEquals("market://details?id=" + pkg + ".pro", shadow.getNextStartedActivity().getDataString());
        String version = app.getPackageManager().getPackageInfo(pkg, 0).versionName;
        assertNotNull(version);
        // The version label joins the app_version string and the manifest's versionName with a
        // space, and the report mail's subject joins app_name the same way.
        assertEquals(home.getString(R.string.app_version) + " " + version, text(home, R.id.tv_version));
        home.findViewById(R.id.ll_report_problem).performClick();
        Intent report = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertEquals(home.getString(R.string.app_name) + " " + version, report.getStringExtra(Intent.EXTRA_SUBJECT));
        home.findViewById(R.id.llMoreApp).performClick();
        assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/"));
        home.findViewById(R.id.ll_weather_widgets).performClick();
        assertEquals(AppWidgetsGuideActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.ll_languages_settings).performClick();
        // The language list can take a while to appear and another dialog can come first, so the
        // test waits up to 20 s until languageList() finds a dialog with items.
        assertTrue(runUntil(() -> languageList() != null, 20000));
        MaterialDialog languages = languageList();
        // Entries are language names in their own language and capitalized, so French is looked up
        // as its own display name; lastIndexOf takes the last occurrence if it is listed more than
        // once.
        String french = WeatherUtils.capitalize(Locale.FRENCH.getDisplayName(Locale.FRENCH));
        languages.setSelectedIndex(languages.getItems().lastIndexOf(french));
        languages.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("fr", LocaleHelper.getLanguage(app));
        // After the choice is stored the home screen starts itself again after a delay; 3100 ms of
        // looper time lets that delay pass, and the new intent must clear the task.
        idle(3100);
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void splashGoesOnAfterTheAdAndBackShowsTheExitDialog() throws Exception {
        // Two earlier opens were counted: this third one offers the pro version.
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 2);
        MainActivity home = startHome();
        // Once start() returns, the loading spinner and the splash layer must both be gone.
        assertEquals(View.GONE, home.findViewById(R.id.progress_loading).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rl_splash).getVisibility());
        MaterialDialog pro = null;
        // Other dialogs can be shown too, so the pro prompt is picked from all shown dialogs by
        // its content text, and the last match wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && home.getString(R.string.lbl_get_pro_version_title)
                    .contentEquals(((MaterialDialog) d).getContentView().getText())) {
                pro = (MaterialDialog) d;
            }
        }
        assertNotNull("the pro prompt shows on the 3rd open", pro);
        // The stored counter reads 5 after this open, starting from the 2 set above.
        assertEquals(5, SharedPreference.getInt(app, "GET_PRO_APP_VERSION", 0));
        pro.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=" + app.getPackageName() + ".pro", shadowOf(home).getNextStartedActivity().getDataString());
        // The positive button opens the pro listing and sets the flag that disables later prompts,
        // while the running app stays the free version.
        assertTrue(SharedPreference.getBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false));
        assertFalse(AppConfig.isProVersion);

        // Back is sent through onKeyDown itself, so the activity's own key handling decides
        // whether to show the exit dialog.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(200);
        // The consent dialog of the GDPR flow may come up at any time too: look for the exit dialog.
        android.support.v7.app.AlertDialog exit = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The exit dialog is recognised as the support AlertDialog that contains the
            // never-show-again checkbox.
            if (d instanceof android.support.v7.app.AlertDialog && d.findViewById(R.id.cb_never_show_again) != null) {
                exit = (android.support.v7.app.AlertDialog) d;
            }
        }
        assertNotNull("back shows the exit dialog", exit);
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // Confirming the exit dialog finishes the home activity.
        assertTrue(home.isFinishing());
    }

    // --- helpers ---

    private MainActivity startHome() throws Exception {
        return start().get();
    }

    /**
     * The launcher's first-run settings and Done (later starts skip to the home screen), and the
     * home screen it opens, until the page shows the forecast.
     */
    private ActivityController<MainActivity> start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        idle(300);
        View done = launcher.findViewById(R.id.tvDone);
        // When the launcher is already finishing, as on later starts, Done is not clicked. In
        // either case the first intent the launcher started is built as MainActivity whatever
        // component it names.
        if (done != null && !launcher.isFinishing()) {
            done.performClick();
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // setup() returns the controller, which is kept so that a test can later pause, stop and
        // destroy this same instance.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The temperature text starts empty or as --; the forecast counts as shown once it is
        // neither, with up to 60 s to get there.
        assertTrue("the page shows the forecast", runUntil(() -> {
            TextView t = home.get().findViewById(R.id.tvTemperature);
            return t.getText().length() > 0 && !"--".contentEquals(t.getText());
        }, 60000));
        idle(1000); // the start flow's delayed steps (drawer settling, pro prompt)
        return home;
    }

    /** The language list among the shown dialogs (the GDPR flow's consent dialog may come up too). */
    private static MaterialDialog languageList() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A MaterialDialog with an item list is taken to be the language list; the first such
            // dialog is returned, or null when none has been shown.
            if (d instanceof MaterialDialog && ((MaterialDialog) d).getItems() != null) {
                return (MaterialDialog) d;
            }
        }
        return null;
    }

    /** Opens a unit row's list and taps an entry. */
    private static void pick(Dialog dialog, int row, int position) {
        dialog.findViewById(row).performClick();
        idle(200);
        // getLatestDialog is the list the row just opened. findViewHolderForAdapterPosition
        // returns a holder only for a laid-out row, so position must be one of the rows on screen.
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        list.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(200);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs what falls due;
        // unlike FirstRunTest.run it does not sleep, so background threads get no extra real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

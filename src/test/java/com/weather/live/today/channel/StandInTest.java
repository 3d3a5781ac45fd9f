package com.weather.live.today.channel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.TextView;

import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.Geometry;
import com.weather.live.today.channel.models.location.Location;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Base of the tests that run the app against the stand-in server: starts it on a free port and
 * points the app's outside addresses at it through the `weather.server` setting.
 */
public abstract class StandInTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the system choose a free port; getBaseUrl gives the one chosen.
        server = StandInServer.start(0);
        // Set for the whole test class; stopServer clears it again.
        System.setProperty("weather.server", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared first, so a later class does not point at a stopped server.
        System.clearProperty("weather.server");
        server.stop();
    }

    /** Runs the main looper (where Volley and Rx deliver) until the condition holds or the time is up. */
    protected static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Wall-clock limit. idle() does not move the looper's clock, so only posts already due
        // run.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Lets worker threads such as network replies post to the looper between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and gives up without checking the condition again.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last pass after time is up, so a reply posted during the final sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Like idleUntil, but the main looper's clock moves on too, so delayed posts run. */
    protected static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while, so at least one 100 ms step runs even when millis is 0.
        do {
            // Each step moves the looper clock 100 ms, so a post delayed by 1 s needs ten steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /** The next start of the service that the application asked for (earlier other starts are passed over), or null. */
    protected static Intent startedService(Class<?> serviceClass) {
        Intent intent;
        // Each call takes one started-service intent off the queue, so passed-over starts are lost
        // to later calls.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * JobIntentService keeps its enqueuers (holding the application's JobScheduler) in a static map;
     * each test has a new application, so the map is emptied as in a new process.
     */
    protected static void forgetJobIntentServiceEnqueuers() throws ReflectiveOperationException {
        // A private field of the support library; if it is renamed there, this throws
        // NoSuchFieldException.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /**
     * Runs the service's onHandleWork with the intent on a worker thread, the main looper's clock
     * running on meanwhile (so delayed posts run), and asserts that it ends within the time.
     */
    protected static void handleWork(Class<? extends JobIntentService> serviceClass, Intent work, long millis)
            throws ReflectiveOperationException {
        // A created service instance whose onHandleWork is called directly, not through the job
        // queue.
        JobIntentService service = Robolectric.buildService(serviceClass).create().get();
        Method onHandleWork = serviceClass.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // On its own thread, so the work may wait for replies that runUntil delivers on the main
        // looper.
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(service, work);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Fails if the worker is still running once millis have passed.
        assertTrue(serviceClass.getSimpleName() + " ended", runUntil(() -> !worker.isAlive(), millis));
    }

    protected static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // id is missing.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A saved place with the given name and coordinates. */
    protected static Address address(String name, double lat, double lng) {
        Address a = new Address();
        a.setFormatted_address(name);
        a.setGeometry(new Geometry(new Location(lat, lng)));
        return a;
    }

    /** A Fahrenheit temperature in Celsius, rounded, as the app shows it. */
    protected static String celsius(double fahrenheit) {
        // 50 °F gives 10 and 33 °F gives 1 (0.56 rounded).
        return String.valueOf(Math.round((fahrenheit - 32) / 1.8));
    }
}

/*
 * Exercises the saved-locations list and the location search screen under Robolectric. Activities
 * started for a result are built from the intent their caller recorded, and results are handed
 * back with receiveResult, so each hop between screens is done by hand. Stored state is read back
 * through Preference as the list of formatted addresses and compared as one string. Search results
 * are checked by polling the search list until it shows the expected names. RxJava errors that
 * reach the global handler are collected, so a test can show that none occurred.
 */
package com.weather.live.today.channel.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.StandInTest;
import com.weather.live.today.channel.activities.MyLocationActivity;
import com.weather.live.today.channel.activities.SearchLocationActivity;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.utils.PlaceStore;
import com.weather.live.today.channel.utils.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * Saved locations (MyLocationActivity: list, delete one or a selection, current-location toggle,
 * pick one for the home pager) and search (SearchLocationActivity: local matches, then the
 * stand-in's geocoding, picking saves unless already saved).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest extends StandInTest {
    private Application app;
    /**
     * Filled by the handler installed in setUp; stays empty while every Rx error is handled by its
     * subscriber.
     */
    private final List<Throwable> rxErrors = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // An Rx error without a handler lands here; on a device it ends the app.
        RxJavaPlugins.setErrorHandler(rxErrors::add);
    }

    @After
    public void tearDown() {
        // Resetting removes the collector so it does not carry over into other tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void pickDeleteAndToggleSavedLocations() {
        // All four addresses share the same coordinates and differ only in name.
        for (String city : new String[]{"Paris", "London", "Berlin", "Madrid"}) {
            Preference.saveAddress(app, address(city + ", Europe", 48, 2));
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The title ignores taps within 600 ms of the device's start (SafeClickListener).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.llTitleToolbar).performClick();
        MyLocationActivity list = Robolectric.buildActivity(MyLocationActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_my_location);
        // One row per saved address.
        assertEquals(4, rows.getAdapter().getItemCount());

        // The delete icon on row 1 removes London once the dialog is confirmed, and the other
        // three keep their order.
        row(rows, 1).findViewById(R.id.ivDelete).performClick();
        confirm();
        assertEquals("[Paris, Europe, Berlin, Europe, Madrid, Europe]", saved());

        // After the edit icon, a row tap selects the row instead of picking it; Paris is selected
        // and then the selection is deleted.
        list.findViewById(R.id.iv_edit_location).performClick();
        row(rows, 0).performClick();
        list.findViewById(R.id.iv_delete_location).performClick();
        confirm();
        assertEquals("[Berlin, Europe, Madrid, Europe]", saved());
        // The adapter shrinks with the store.
        assertEquals(2, rows.getAdapter().getItemCount());

        list.findViewById(R.id.tg_current_location).performClick();
        // The toggle writes the current-location flag to preferences at once, with no confirmation
        // step.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app));

        // Picking Madrid after the edits returns to the rebuilt home pager on Madrid's page
        // (current location first), past the page the rebuild selects.
        list.findViewById(R.id.iv_delete_location).performClick();
        // Row 1 is now Madrid, and the tap finishes the list with a result.
        row(rows, 1).performClick();
        assertTrue(list.isFinishing());
        // Robolectric does not return the result by itself, so the list's result intent is
        // delivered to home here.
        shadowOf(home).receiveResult(new Intent(home, MyLocationActivity.class), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second the pager is on index 3 and the title shows Madrid.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Madrid, Europe", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void searchShowsLocalThenServerMatchesAndSavesThePick() {
        // What MainActivity seeds at start (famous cities) and after the IP lookup (the country's cities).
        PlaceStore.insertFamousCities(app, WeatherUtils.readAssetFile(app, "Famous_Cities"));
        PlaceStore.initLocalCities(app, "Vietnam");
        // Built without an intent; the search screen is opened from the list's add button.
        MyLocationActivity list = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        SearchLocationActivity search = openSearch(list);
        // Each type call waits up to 10 s for the list to match. The order matters: the "Den" line
        // expects the earlier "Denver" search to be remembered.
        type(search, "Denver", "[Denver, Colorado, United States]"); // none local: the server's
        type(search, "Den", "[Denver, Colorado, United States]"); // a past search
        type(search, "hai p", "[Hai Phong, Vietnam]"); // a local city
        type(search, "Pari", "[Paris, France]"); // a famous city
        // Tapping the first row picks Paris and saves it.
        tapRow(search);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("[Paris, France]", saved());
        // The list is told the search succeeded, and afterwards it shows one row.
        shadowOf(list).receiveResult(new Intent(list, SearchLocationActivity.class), Activity.RESULT_OK, new Intent());
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.rv_my_location)).getAdapter().getItemCount());

        // The same place again is not saved twice.
        search = openSearch(list);
        type(search, "paris", "[Paris, France]");
        tapRow(search);
        // Picking a place that is already saved ends the search with RESULT_CANCELED and leaves
        // the store as it was.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        assertEquals("[Paris, France]", saved());
    }

    /** "Search on server" with text ending in a space: the trimmed query's results are shown. */
    @Test
    public void recentLabelSearchShowsServerResultsForTrimmedText() {
        PlaceStore.insertFamousCities(app, WeatherUtils.readAssetFile(app, "Famous_Cities"));
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        // The field keeps the trailing space; the label click then searches the server.
        type(search, "Par ", "[Paris, France]");
        search.findViewById(R.id.tv_recent_address_searched).performClick();
        // Waits up to 5 s for the server's longer formatted address to appear.
        assertTrue(idleUntil(() -> shown(search).contains("Paris, Île-de-France, France"), 5000));
    }

    /** A failed save of the server's results is handled, and after 10 s the local matches show. */
    @Test
    public void failedSaveIsHandledAndTimeoutShowsLocalMatches() {
        PlaceStore.insertFamousCities(app, WeatherUtils.readAssetFile(app, "Famous_Cities"));
        // The stored searches start as "{", which is not complete JSON, so handling the server's
        // results takes the failure path.
        SharedPreference.setString(app, "ADDRESS_SEARCHED", "{");
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        EditText input = search.findViewById(R.id.et_search_location);
        input.setText("Paris");
        // Fires the search action, as the keyboard's search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With a condition that is never met, this only waits 1.5 s; after that the list must
        // still be empty.
        idleUntil(() -> false, 1500);
        assertEquals("[]", shown(search));
        // Ten more seconds take the clock past the timeout, after which the local famous-city
        // match is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(idleUntil(() -> shown(search).equals("[Paris, France]"), 5000));
        // The failure must have been handled by a subscriber, leaving nothing for the global Rx
        // handler.
        assertEquals("[]", rxErrors.toString());
    }

    /** A touch after which nothing has focus any more (here the screen drops it) does not crash. */
    @Test
    public void touchThatLeavesNoFocusDoesNotCrash() {
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(search);
        // Focus is on the search field before the touch.
        shadow.setCurrentFocus(search.findViewById(R.id.et_search_location));
        // The decor view's listener clears focus during dispatch, so code reading the focused view
        // afterwards gets null.
        search.getWindow().getDecorView().setOnTouchListener((v, e) -> {
            shadow.setCurrentFocus(null);
            return true;
        });
        // An ACTION_UP at (5, 5); the test passes as long as dispatch throws nothing.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    // --- helpers ---

    private SearchLocationActivity openSearch(MyLocationActivity list) {
        // The add button starts the search for a result, and the search activity is built from
        // that recorded intent.
        list.findViewById(R.id.ll_add_location).performClick();
        return Robolectric.buildActivity(SearchLocationActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
    }

    private String saved() {
        // Stored order, joined by List.toString. Names contain commas, so "[Paris, Europe, Berlin,
        // Europe]" holds two entries.
        return Preference.getAddressList(app).stream().map(Address::getFormatted_address).collect(Collectors.toList()).toString();
    }

    private static View row(RecyclerView rows, int position) {
        // Measuring and laying out by hand gives the RecyclerView its view holders; without it the
        // lookup below finds none.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ll_my_location);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive-button click runs whatever the click posted before the caller
        // reads the store.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(SearchLocationActivity search, String text, String expected) {
        ((EditText) search.findViewById(R.id.et_search_location)).setText(text);
        // The typed text is the assertion message, so a failure names the query whose list never
        // matched.
        assertTrue(text, idleUntil(() -> shown(search).equals(expected), 10000));
    }

    private static void tapRow(SearchLocationActivity search) {
        ListView list = search.findViewById(R.id.lv_search_location);
        // Builds the first row's view straight from the adapter and clicks its item layout, with
        // no ListView layout needed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_item_search).performClick();
    }

    private static String shown(SearchLocationActivity search) {
        ListView list = search.findViewById(R.id.lv_search_location);
        List<String> names = new ArrayList<>();
        // The adapter is checked on every pass, and a missing adapter gives "[]".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Address) list.getAdapter().getItem(i)).getFormatted_address());
        }
        return names.toString();
    }
}

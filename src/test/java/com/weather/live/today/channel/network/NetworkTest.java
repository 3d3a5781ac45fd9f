/*
 * Drives the app's request classes against the test server and checks what their callbacks
 * receive: forecasts for two places, a forward search, a reverse lookup, a request to an
 * unreachable address, and an IP location lookup. Each test starts a request and passes idleUntil
 * a condition that the callback makes true. It then parses the raw response body with Gson or
 * WeatherUtils and compares fields. Reply and the one-element arrays carry results from the
 * asynchronous callbacks back to the test method. The reverse lookup and the IP lookup also check
 * what they write into the app's stored preferences.
 */
package com.weather.live.today.channel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.weather.live.today.channel.StandInTest;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.manager.location.GeoPlaceCallbacks;
import com.weather.live.today.channel.models.GeoPlace;
import com.weather.live.today.channel.models.LocationNetwork;
import com.weather.live.today.channel.models.location.ResultSearch;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The network layer against the stand-in server, through the app's own request classes: the
 * forecast, forward and reverse geocoding, and the IP lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends StandInTest {

    /** A WeatherCallback that keeps what it is told. */
    static class Reply implements WeatherCallback {
        /**
         * Set by whichever callback arrives last, so a test can check the request type the sender
         * reported.
         */
        RequestType type;
        String body;
        int error;

        @Override
        public void onResponse(RequestType requestType, String response, String extra) {
            type = requestType;
            body = response;
        }

        @Override
        public void onError(RequestType requestType, int errorcode, String errormessage) {
            type = requestType;
            error = errorcode;
        }

        /**
         * A reply counts as received once there is a body or a non-zero error code; an onError
         * with code 0 or an onResponse with a null body leaves it not done, so the wait ends
         * unmet.
         */
        boolean done() {
            return body != null || error != 0;
        }
    }

    /**
     * Requests the forecast for a coordinate and waits for the reply; the test fails unless
     * idleUntil reports done and the reply is tagged WEATHER_REQUEST, so each call is one full
     * round trip.
     */
    private WeatherEntity forecast(double lat, double lng) {
        Reply reply = new Reply();
        new WeatherRequester(reply).getWeatherData(lat, lng, 0L);
        assertTrue(idleUntil(reply::done, 15000));
        assertEquals(RequestType.WEATHER_REQUEST, reply.type);
        return WeatherUtils.parseWeatherEntity(reply.body);
    }

    @Test
    public void forecastDiffersBetweenPlaces() {
        WeatherEntity paris = forecast(48.8566, 2.3522);
        WeatherEntity sydney = forecast(-33.8688, 151.2093);
        assertEquals("Europe/Paris", paris.getTimezone());
        assertEquals("Australia/Sydney", sydney.getTimezone());
        // Counts as the response delivers them: 48 hourly entries and 8 daily entries.
        assertEquals(48, paris.getHourly().getData().size());
        assertEquals(8, sydney.getDaily().getData().size());
        // The last argument is the tolerance: temperatures within 0.01 of each other fail, so the
        // two places must get distinct current conditions.
        assertNotEquals(paris.getCurrently().getTemperature(), sydney.getCurrently().getTemperature(), 0.01);
    }

    @Test
    public void geocodingFindsGazetteerCities() {
        Reply search = new Reply();
        // A partial query, "Berl", must resolve to the full city; the same query also goes along
        // as the extra string with LOCATION_REQUEST.
        new WeatherRequestSender().sendTypedRequestWithExtra(UrlBuilder.buildAddressUrl("Berl"), "SEARCH_ADDRESS",
                true, search, RequestType.LOCATION_REQUEST, "Berl");
        assertTrue(idleUntil(search::done, 15000));
        ResultSearch found = new Gson().fromJson(search.body, ResultSearch.class);
        assertEquals("Berlin, Germany", found.getResults().get(0).getFormatted_address());
        assertEquals(13.405, found.getResults().get(0).getGeometry().getLocation().getLng(), 1e-6);

        // Reverse: coordinates near Tokyo give Tokyo, which becomes the stored current address.
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous callback store its result, since locals it
        // captures must be effectively final.
        GeoPlace[] place = new GeoPlace[1];
        new AddressResolver(app, new GeoPlaceCallbacks.GeoPlaceCallback() {
            @Override
            public void onGeoPlaceFound(GeoPlace p) {
                place[0] = p;
            }

            // Failure is not recorded, so it shows up as place[0] staying null and the wait below
            // failing.
            @Override
            public void onGeoPlaceFailed(String error) {
            }
        }).lookupAddress(35.69, 139.69);
        assertTrue(idleUntil(() -> place[0] != null, 15000));
        assertEquals("Tokyo, Japan", place[0].full_address_name);
        assertEquals("Tokyo, Japan", ApplicationModules.getCurrentAddress(app).getFormatted_address());
    }

    @Test
    public void failedRequestIsReportedAsFailure() {
        Boolean[] success = new Boolean[1];
        // Port 1 on the loopback address normally has no listener, so the connection is refused;
        // the array starts null, so "no callback yet" stays distinct from a reported false.
        new WeatherRequestSender().sendRequest("http://127.0.0.1:1/", "NO_SERVER", true, (ok, response) -> success[0] = ok);
        assertTrue(idleUntil(() -> success[0] != null, 15000));
        assertFalse(success[0]);
    }

    @Test
    public void ipLookupGivesTheCallersLocation() {
        // The server answers the IP lookup with the city set here, which the assertions below
        // expect back.
        server.setCallerCity("Denver");
        Application app = RuntimeEnvironment.getApplication();
        Reply ip = new Reply();
        new LocationDetector(ip).detectLocation(app);
        assertTrue(idleUntil(ip::done, 15000));
        assertEquals(RequestType.CURRENT_LOCATION_IP, ip.type);
        LocationNetwork where = new Gson().fromJson(ip.body, LocationNetwork.class);
        assertEquals("Denver", where.getCity());
        assertEquals("US", where.country_code);
        assertEquals(39.7392, where.getLatitude(), 1e-6);
        // The proxy's key was fetched first and kept for the next lookups.
        assertEquals(server.getIpKey(), PreferenceHelper.getApiKeyFindLocation(app));
    }
}

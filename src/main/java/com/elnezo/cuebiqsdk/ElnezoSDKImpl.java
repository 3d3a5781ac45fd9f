/*
 * Runs the consent flow for a location-data SDK. The constructor first migrates two preference
 * stores, then builds the status provider, persistence, API and coverage helpers that share them.
 * startGDPRFlow fetches the advertising id on a background thread, collects device stats, runs the
 * coverage call on another thread when CoverageHelper says it is due, and then posts
 * showConsentDialog to the main looper. The user's answer, whether from the dialog or from the
 * later permission result, is stored by consentGiven and sent by sendConsent. The choice is marked
 * as sent only on success, so a later startGDPRFlow can send an unsent choice again.
 */
package com.elnezo.cuebiqsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elnezo.cuebiqsdk.api.APIHelper;
import com.elnezo.cuebiqsdk.api.APIHelperImpl;
import com.elnezo.cuebiqsdk.api.GDPRConsentCallback;
import com.elnezo.cuebiqsdk.gdpr.CountryGDPRStatus;
import com.elnezo.cuebiqsdk.gdpr.GDPRAllOrNothingCoordinator;
import com.elnezo.cuebiqsdk.gdpr.GDPRComplianceStatus;
import com.elnezo.cuebiqsdk.gdpr.GDPRStatusProvider;
import com.elnezo.cuebiqsdk.gdpr.GDPRTextProvider;
import com.elnezo.cuebiqsdk.gdpr.Migration;
import com.elnezo.cuebiqsdk.model.ElnezoException;
import com.elnezo.cuebiqsdk.model.helper.CoverageHelper;
import com.elnezo.cuebiqsdk.model.listener.GoogleAIDCallback;
import com.elnezo.cuebiqsdk.model.persistence.PersistenceManager;
import com.elnezo.cuebiqsdk.model.wrapper.GDPRConsent;
import com.elnezo.cuebiqsdk.model.wrapper.GeoLocationStats;
import com.elnezo.cuebiqsdk.model.wrapper.GoogleAIDInfo;
import com.elnezo.cuebiqsdk.task.GoogleAIDTask;
import com.elnezo.cuebiqsdk.utils.ObscuredSharedPreferences;

import okhttp3.OkHttpClient;

/**
 * Joins the GDPR flow: advertising id (GoogleAIDTask), coverage call (CoverageHelper) telling
 * whether the country needs consent, the consent dialog (GDPRAllOrNothingCoordinator) followed by
 * the location permission request, then the choice stored (GDPRStatusProvider) and sent
 * (APIHelper.sendGDPRConsent).
 */
public class ElnezoSDKImpl {

    private static final String TAG = "ElnezoSDK";
    private static final String PREFERENCES = "elnezo_sdk";
    private static final String OBSCURED_PREFERENCES = "elnezo_sdk_obscured";
    private static final String APP_KEY = "q_app_key";

    /**
     * One client serves every instance: the first constructor creates it and later constructors
     * reuse it.
     */
    private static OkHttpClient okHttpClient;

    private Activity activity;
    private String appKey;
    private int requestCode;
    private GDPRStatusProvider statusProvider;
    private PersistenceManager persistenceManager;
    private APIHelper apiHelper;
    private CoverageHelper coverageHelper;
    private GoogleAIDInfo googleAIDInfo;

    public static void log(String message) {
        Log.d(TAG, message);
    }

    ElnezoSDKImpl(Activity activity, String appKey, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        ObscuredSharedPreferences obscuredPreferences = new ObscuredSharedPreferences(
                activity.getSharedPreferences(OBSCURED_PREFERENCES, Context.MODE_PRIVATE));
        // Migration runs before anything reads the stores, so every helper built below sees the
        // migrated values.
        new Migration(preferences, obscuredPreferences).migrate();
        // The key given to initGDPRCompliance is kept for a later userGaveGDPRConsent.
        if (appKey != null) {
            preferences.edit().putString(APP_KEY, appKey).apply();
        }
        // The key is read back from preferences, so userGaveGDPRConsent, which passes null, uses
        // the key saved by an earlier initGDPRCompliance. If no key was ever saved, appKey is null
        // and the consent request goes out without its auth header.
        this.appKey = preferences.getString(APP_KEY, null);
        statusProvider = new GDPRStatusProvider(preferences);
        persistenceManager = new PersistenceManager(preferences, obscuredPreferences);
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        apiHelper = new APIHelperImpl(okHttpClient);
        coverageHelper = new CoverageHelper(apiHelper, persistenceManager);
    }

    void startGDPRFlow() {
        GDPRComplianceStatus status = statusProvider.complianceStatus();
        // UNKNOWN means no choice has been stored yet, so anything else skips the dialog and the
        // coverage call.
        if (status != GDPRComplianceStatus.UNKNOWN) {
            // The flow ran before: only a choice the server has not received is sent again.
            log("GDPR flow already run: " + status);
            if (!statusProvider.isConsentSentSuccessfully()) {
                // The resent value comes from the stored status, so a stored REFUSED is resent as
                // false.
                fetchGoogleAID(() -> sendConsent(status == GDPRComplianceStatus.ACCEPTED));
            }
            return;
        }
        fetchGoogleAID(this::checkCoverage);
    }

    /**
     * This returns early only when ACCEPTED has already reached the server. Otherwise it
     * overwrites any stored choice, including REFUSED, with ACCEPTED before sending.
     */
    void userGaveConsent() {
        if (statusProvider.complianceStatus() == GDPRComplianceStatus.ACCEPTED
                && statusProvider.isConsentSentSuccessfully()) {
            return;
        }
        statusProvider.setCompliance(true);
        fetchGoogleAID(() -> sendConsent(true));
    }

    /**
     * Runs next on the main thread once the advertising id is known or could not be had.
     */
    private void fetchGoogleAID(final Runnable next) {
        // The task runs on its own thread, and both callbacks call next, so the flow goes on
        // without an id. In that case googleAIDInfo stays null, because each instance starts
        // without one.
        new Thread(new GoogleAIDTask(activity.getApplicationContext(), new GoogleAIDCallback() {
            @Override
            public void onSuccess(GoogleAIDInfo info) {
                googleAIDInfo = info;
                next.run();
            }

            @Override
            public void onError() {
                log("Google advertising id not available");
                next.run();
            }
        })).start();
    }

    private void checkCoverage() {
        // The stats are read before the worker thread starts, on the thread that runs this step.
        final GeoLocationStats stats = collectStats();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The call is made only when shouldCallCoverage allows it for the stored status. The
            // dialog step follows in every case, even when the call is skipped or throws
            // ElnezoException.
            if (coverageHelper.shouldCallCoverage(persistenceManager.retrieveCoverageStatus())) {
                try {
                    coverageHelper.doCoverageCall(
                            coverageHelper.prepareCoverageRequest(appKey, activity.getPackageName(), stats));
                } catch (ElnezoException e) {
                    log(e.getMessage());
                }
            }
            // The dialog and any permission request are started from the main looper, not from
            // this worker thread.
            mainHandler.post(this::showConsentDialog);
        }).start();
    }

    private GeoLocationStats collectStats() {
        Context context = activity.getApplicationContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The network operator is the MCC (3 digits) followed by the MNC.
        String operator = telephonyManager.getNetworkOperator();
        // For example, "310260" gives mcc "310" and mnc "260". A string of three characters or
        // fewer, such as an empty one, gives null for both.
        boolean hasOperator = operator != null && operator.length() > 3;
        return new GeoLocationStats(
                statusProvider.isCoverageVerified(),
                googleAIDInfo != null && googleAIDInfo.isOptOut(),
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
                wifiManager.isWifiEnabled(),
                wifiManager.isScanAlwaysAvailable(),
                googleAIDInfo != null ? googleAIDInfo.getId() : null,
                hasOperator ? operator.substring(0, 3) : null,
                hasOperator ? operator.substring(3) : null);
    }

    /**
     * The dialog is shown unless the coverage call found a country where GDPR does not apply.
     */
    private void showConsentDialog() {
        CountryGDPRStatus countryStatus = statusProvider.GDPRCountryStatus();
        // Only NOT_APPLICABLE skips the dialog; UNKNOWN, for example after a failed coverage call,
        // still shows it. Skipping leaves the compliance status UNKNOWN, so the next startGDPRFlow
        // runs the whole flow again.
        if (countryStatus == CountryGDPRStatus.NOT_APPLICABLE) {
            log("GDPR does not apply in this country");
            return;
        }
        GDPRAllOrNothingCoordinator coordinator = new GDPRAllOrNothingCoordinator();
        coordinator.setTextProvider(new GDPRTextProvider(apiHelper));
        coordinator.startShowingDialog(activity, consent -> {
            // A refusal is stored at once, without asking for the permission.
            if (!consent) {
                consentGiven(false);
            } else if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Consent given while the permission is already held counts as ACCEPTED, with no
                // request made.
                consentGiven(true);
            } else {
                // The consent text says the choice is made on the location permission request.
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            }
        });
    }

    void onPermissionResult(int code, int[] grantResults) {
        // Permission results for the app's other request codes are ignored.
        if (code != requestCode) {
            return;
        }
        // An empty grantResults, which happens when the request is cancelled, counts as a refusal.
        consentGiven(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void consentGiven(boolean accepted) {
        // The choice is stored before it is sent, so a failed send can be repeated later from the
        // stored status.
        statusProvider.setCompliance(accepted);
        sendConsent(accepted);
    }

    private void sendConsent(boolean accepted) {
        GDPRConsent consent = new GDPRConsent(accepted,
                googleAIDInfo != null ? googleAIDInfo.getId() : null, activity.getPackageName());
        apiHelper.sendGDPRConsent(appKey, consent, new GDPRConsentCallback() {
            @Override
            public void onSuccess() {
                statusProvider.setConsentSentSuccessfully(true);
            }

            @Override
            public void onError() {
                // On failure the sent flag is left as it was, so startGDPRFlow may resend the
                // choice.
                log("GDPR consent not sent");
            }
        });
    }
}

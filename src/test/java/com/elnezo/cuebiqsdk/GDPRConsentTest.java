package com.elnezo.cuebiqsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.elnezo.cuebiqsdk.gdpr.GDPRComplianceStatus;
import com.elnezo.cuebiqsdk.gdpr.GDPRStatusProvider;
import com.elnezo.cuebiqsdk.model.helper.AsymmetricCryptography;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.StandInTest;
import com.weather.live.today.channel.activities.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.server.SdkEndpoints;

/**
 * The GDPR consent flow as the app runs it: first-run settings -> Done -> MainActivity's start flow,
 * with the remote config defaults, in the stand-in's default country (GB). The user first declines
 * the app's own location request; the consent dialog shows the stand-in's disclaimer, and Proceed
 * leads to the SDK's location request (code 112), whose answer is the choice: allowed stores
 * ACCEPTED and sends it to the stand-in, denied stores REFUSED.
 */
@RunWith(RobolectricTestRunner.class)
public class GDPRConsentTest extends StandInTest {
    /**
     * Opening words of the server's consent text; dialog() matches by prefix, so only this start
     * must agree.
     */
    private static final String DISCLAIMER = "This app shares location data with its data partner.";

    private ActivityController<MainActivity> main;

    @After
    public void leave() {
        // The home page's fragments unregister from the app's static listeners as the user leaves.
        if (main != null) {
            // Only tests that reached MainActivity set main; the encryption test leaves it null.
            main.pause().stop().destroy();
        }
    }

    @Test
    public void allowingStoresAcceptedAndSendsIt() {
        // Counted before the flow, so the check below needs a consent sent during this test.
        int sent = SdkEndpoints.receivedConsents().size();
        proceedToPermissionRequest();
        systemAnswers(PackageManager.PERMISSION_GRANTED);
        assertEquals(GDPRComplianceStatus.ACCEPTED, status());
        // The consent is sent off the main thread, so this polls for up to 5 s.
        assertTrue(idleUntil(() -> SdkEndpoints.receivedConsents().size() > sent, 5000));
        List<String> consents = SdkEndpoints.receivedConsents();
        // The newest body received is the one this test caused.
        assertTrue(consents.get(consents.size() - 1).contains("\"consent\":true"));
    }

    @Test
    public void denyingStoresRefused() {
        proceedToPermissionRequest();
        systemAnswers(PackageManager.PERMISSION_DENIED);
        assertEquals(GDPRComplianceStatus.REFUSED, status());
    }

    @Test
    public void encryptingWithoutAKeyGivesNoPlainText() {
        // With no keys, encryption yields null rather than the text.
        assertNull(new AsymmetricCryptography(null, null).encryptText("consent token"));
    }

    /** Runs the start flow up to the consent dialog, checks its texts (and "more info"), taps Proceed. */
    private void proceedToPermissionRequest() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The condition never holds, so the settings screen always gets the full 0.5 s of main
        // looper work before Done.
        idleUntil(() -> false, 500);
        settings.findViewById(R.id.tvDone).performClick();
        // Done starts MainActivity by intent; the test builds MainActivity from that same intent.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The splash countdown ends: the app asks for location (declined), the SDK starts its flow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The app's own location request comes first; declining it is the first step of the flow.
        assertEquals(1004, shadowOf(main.get()).getLastRequestedPermission().requestCode);
        systemAnswers(PackageManager.PERMISSION_DENIED);
        // The consent dialog appears only after server replies, polled for up to 20 s.
        assertTrue(idleUntil(() -> dialog(DISCLAIMER) != null, 20000));
        // "More info" shows the stand-in's text; closing it brings the consent dialog back.
        dialog(DISCLAIMER).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The info dialog is found by its opening words; its positive button closes it.
        dialog("The data partner uses").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Proceed on the consent dialog.
        dialog(DISCLAIMER).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        // The SDK's own request; the user's answer to it is the consent choice.
        assertEquals(112, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }

    /** The showing dialog whose message starts with the given text of the stand-in. */
    private static AlertDialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // An AlertDialog's message sits in android.R.id.message; dialogs without one are
            // skipped.
            TextView message = d.findViewById(android.R.id.message);
            // isShowing skips dialogs that were shown earlier and have since closed.
            if (d instanceof AlertDialog && d.isShowing() && message != null && message.getText().toString()
                    .startsWith(text)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The system's answer to the last permission request, delivered the way Android delivers it. */
    private void systemAnswers(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertNotNull(request);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Grants are also recorded on the application, so later permission checks in the app
            // pass.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // The extras Activity reads back from a permission answer.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The permission request's result goes through dispatchActivityResult under this key,
        // which ends in onRequestPermissionsResult with the request code.
        ReflectionHelpers.callInstanceMethod(Activity.class, main.get(), "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, data),
                ClassParameter.from(String.class, "permission answer"));
    }

    private static GDPRComplianceStatus status() {
        // Read straight from the SDK's preferences file, apart from anything the flow still holds.
        return new GDPRStatusProvider(RuntimeEnvironment.getApplication()
                .getSharedPreferences("elnezo_sdk", Context.MODE_PRIVATE)).complianceStatus();
    }
}

/*
 * Fetches the disclaimer texts through APIHelper.fetchDisclaimer. The caller's callback is wrapped
 * in LocalizingCallback, which swaps localized labels onto the buttons of server-provided texts.
 * Only non-empty labels replace the defaults, and the texts are then passed on. Built-in fallback
 * texts are passed on untouched.
 */
package com.elnezo.cuebiqsdk.gdpr;

import com.elnezo.cuebiqsdk.api.APIHelper;
import com.elnezo.cuebiqsdk.api.DisclaimerRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the consent texts from the SDK server; LocalizingCallback puts the localized button
 * labels on them.
 */
public class GDPRTextProvider {

    private APIHelper apiHelper;

    public GDPRTextProvider(APIHelper apiHelper) {
        this.apiHelper = apiHelper;
    }

    public void fetchDisclaimerText(GDPRTextProviderCallback callback) {
        // Each fetch builds a new DisclaimerRequest and a new wrapper around the given callback.
        apiHelper.fetchDisclaimer(new DisclaimerRequest(), new LocalizingCallback(this, callback));
    }

    /**
     * Button labels for the device language. The SDK carries no translations, so every label is
     * empty and GDPRText's English defaults stay.
     */
    JSONObject localizedButtonsTexts() throws JSONException {
        // These key names, "dislaimer" and "disclaimer_indipendent_consent", must match the ones
        // onResult reads exactly. Any other name makes getJSONObject throw JSONException there.
        return new JSONObject()
                .put("dislaimer", new JSONObject().put("more_info", "").put("allow", ""))
                .put("disclaimer_indipendent_consent", new JSONObject().put("not_allow", "").put("allow", ""));
    }

    /**
     * Wraps the caller's callback, changes the texts first, and then hands them on with the same
     * fallback flag.
     */
    static class LocalizingCallback implements GDPRTextProviderCallback {
        final GDPRTextProvider provider;
        final GDPRTextProviderCallback callback;

        LocalizingCallback(GDPRTextProvider provider, GDPRTextProviderCallback callback) {
            this.provider = provider;
            this.callback = callback;
        }

        @Override
        public void onResult(GDPRText text, boolean fallback) {

            // Localized button labels only replace the defaults on server-provided texts
            if (!fallback) {
                // With the labels built above all empty, none of these checks passes and every
                // default stays.
                try {
                    JSONObject buttons = provider.localizedButtonsTexts();
                    String allOrNothingMoreInfo = buttons.getJSONObject("dislaimer").getString("more_info");
                    if (allOrNothingMoreInfo.length() > 0) text.setAllOrNothingMoreInfoButtonText(allOrNothingMoreInfo);

                    String allOrNothingProceed = buttons.getJSONObject("dislaimer").getString("allow");
                    if (allOrNothingProceed.length() > 0) text.setAllOrNothingProceedButtonText(allOrNothingProceed);

                    String independentConsentDeny = buttons.getJSONObject("disclaimer_indipendent_consent").getString("not_allow");
                    if (independentConsentDeny.length() > 0) text.setIndependentConsentDenyButtonText(independentConsentDeny);

                    String independentConsentAccept = buttons.getJSONObject("disclaimer_indipendent_consent").getString("allow");
                    if (independentConsentAccept.length() > 0) text.setIndependentConsentAcceptButtonText(independentConsentAccept);

                    // The close button of the more-info view takes the same "dislaimer" "allow"
                    // label as the proceed button.
                    String moreInfoClose = buttons.getJSONObject("dislaimer").getString("allow");
                    if (moreInfoClose.length() > 0) text.setMoreInfoCloseButtonText(moreInfoClose);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A null caller callback is allowed; the texts are then dropped after localizing.
            if (callback != null) {
                callback.onResult(text, fallback);
            }

        }
    }
}

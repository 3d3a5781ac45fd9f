package com.elnezo.cuebiqsdk.gdpr;

import com.elnezo.cuebiqsdk.api.APIHelper;
import com.elnezo.cuebiqsdk.api.DisclaimerRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the consent texts from the SDK server; GDPRTextProvider$1 puts the localized button
 * labels on them. This class must hold no anonymous class: GDPRTextProvider$1 is a class of its own.
 */
public class GDPRTextProvider {

    private APIHelper apiHelper;

    public GDPRTextProvider(APIHelper apiHelper) {
        this.apiHelper = apiHelper;
    }

    public void fetchDisclaimerText(GDPRTextProviderCallback callback) {
        apiHelper.fetchDisclaimer(new DisclaimerRequest(), new GDPRTextProvider$1(this, callback));
    }

    /**
     * Button labels for the device language. The SDK carries no translations, so every label is
     * empty and GDPRText's English defaults stay.
     */
    JSONObject localizedButtonsTexts() throws JSONException {
        return new JSONObject()
                .put("dislaimer", new JSONObject().put("more_info", "").put("allow", ""))
                .put("disclaimer_indipendent_consent", new JSONObject().put("not_allow", "").put("allow", ""));
    }
}

package com.elnezo.cuebiqsdk.gdpr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a caller's callback to localize button labels before passing the texts on.
 */
class GDPRTextProvider$1 implements GDPRTextProviderCallback {
    final GDPRTextProvider provider;
    final GDPRTextProviderCallback callback;

    GDPRTextProvider$1(GDPRTextProvider provider, GDPRTextProviderCallback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public void onResult(GDPRText text, boolean fallback) {

        // Localized button labels only replace the defaults on server-provided texts
        if (!fallback) {
            try {
                // Key spellings such as "dislaimer" must match the localized-buttons JSON exactly.
                JSONObject buttons = provider.localizedButtonsTexts();
                String allOrNothingMoreInfo = buttons.getJSONObject("dislaimer").getString("more_info");
                // Empty strings keep the default label.
                if (allOrNothingMoreInfo.length() > 0) text.setAllOrNothingMoreInfoButtonText(allOrNothingMoreInfo);

                String allOrNothingProceed = buttons.getJSONObject("dislaimer").getString("allow");
                if (allOrNothingProceed.length() > 0) text.setAllOrNothingProceedButtonText(allOrNothingProceed);

                String independentConsentDeny = buttons.getJSONObject("disclaimer_indipendent_consent").getString("not_allow");
                if (independentConsentDeny.length() > 0) text.setIndependentConsentDenyButtonText(independentConsentDeny);

                String independentConsentAccept = buttons.getJSONObject("disclaimer_indipendent_consent").getString("allow");
                if (independentConsentAccept.length() > 0) text.setIndependentConsentAcceptButtonText(independentConsentAccept);

                // The close label reuses the all-or-nothing "allow" entry.
                String moreInfoClose = buttons.getJSONObject("dislaimer").getString("allow");
                if (moreInfoClose.length() > 0) text.setMoreInfoCloseButtonText(moreInfoClose);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (callback != null) {
            callback.onResult(text, fallback);
        }

    }
}

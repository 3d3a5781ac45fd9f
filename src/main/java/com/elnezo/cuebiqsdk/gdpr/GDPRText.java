/*
 * Holds the three consent texts (the all-or-nothing disclaimer, the independent-consent disclaimer
 * and the more-info text) plus their button labels. Instances are built either from a server JSON
 * object or from built-in HTML defaults. The constructor resets every label to a fixed English
 * default, and only the labels can change afterwards, through setters. The bodies are HTML, which
 * the coordinator renders with Html.fromHtml.
 */
package com.elnezo.cuebiqsdk.gdpr;

import org.json.JSONException;
import org.json.JSONObject;

public class GDPRText {
    
    /**
     * These are the keys read from the disclaimer JSON, and fromJson requires all three.
     */
    private static final String JSON_ALL_OR_NOTHING_KEY = "disclaimer";

    private static final String JSON_INDEPENDENT_CONSENT_KEY = "disclaimer_indipendent_consent";

    private static final String JSON_MORE_INFO_KEY = "more_info";

    /**
     * Default HTML bodies used by fallback() when server text is unavailable. They contain line
     * breaks and links, so they must be rendered as HTML, not as plain text.
     */
    private static final String ALL_OR_NOTHING_DEFAULT = "Location information allows us to provide you with an exceptional user experience.<br><br>By clicking “Allow” on the upcoming Location Permission request, you consent to sharing collected location and related information, such as mobile identifiers and the presence of connected BT devices, with <a href=\"https://www.brightpath.example/privacypolicy\">Brightpath</a> for purposes related to enhancing your advertising experiences, measuring ad performance, providing analytics, supporting research through Brightpath’s Data for Good program, and supporting their <a href=\"http://www2.brightpath.example/tp\">partners</a> in doing the same.<br><br>You are not required to consent and you can withdraw this consent at any time.<br>";

    private static final String INDIPENDENT_CONSENT_DEFAULT = "Location information allows us to provide you with an exceptional user experience.<br><br>By clicking “Allow” you consent to sharing collected location and related information, such as mobile identifiers and the presence of connected BT devices, with <a href=\"https://www.brightpath.example/privacypolicy\">Brightpath</a> for purposes related to enhancing your advertising experiences, measuring ad performance, providing analytics, supporting research through Brightpath’s Data for Good program, and supporting their <a href=\"http://www2.brightpath.example/tp\">partners</a> in doing the same.<br><br>You can withdraw your consent at any time by turning off location services, opting out via the Brightpath App, or turning on your device’s opt-out.<br>";

    private static final String MORE_INFO_DEFAULT = "Brightpath is invested in the movement to drive innovation and enhance the quality of life across the globe. We collect and process de-identified data from users who consent to location data sharing via our partner’s apps for purposes related to advertising, attribution, analytics and research to support causes such as improving quality of life in underserved communities, natural disaster response, and smart city development through our Data for Good initiatives. Brightpath may share the data with its trusted <a href=\"http://www2.brightpath.example/tp\">partners</a> for similar purposes.<br><br>You can withdraw your consent to share location data with Brightpath by:<br>- Turning off location services for this app or for your entire device.<br>- <a href=\"http://www.networkadvertising.org/mobile-choice\">Opting out</a> of ad personalization from your mobile device operating system.<br>- Downloading the Brightpath App (<a href=\"https://store.brightpath.example/ios\">iOS</a>, <a href=\"https://store.brightpath.example/android\">Android</a>) and activating your options there.<br><br>For more information, visit Brightpath's <a href=\"https://www.brightpath.example/privacypolicy\">Privacy Policy</a>.<br>";

    /**
     * Body text of the all-or-nothing dialog.
     */
    private String allOrNothingConsent;

    /**
     * Label of the neutral button that opens the more-info dialog.
     */
    private String allOrNothingMoreInfoButtonText;

    private String allOrNothingProceedButtonText;

    /**
     * Body text for the independent-consent flow; the all-or-nothing coordinator does not read it.
     */
    private String independentConsent;

    private String independentConsentAcceptButtonText;

    private String independentConsentDenyButtonText;

    /**
     * Body text of the more-info dialog.
     */
    private String moreInfo;

    private String moreInfoCloseButtonText;

    /**
     * Only the three bodies come from the arguments. Every label is reset here, so labels changed
     * through setters are not carried into a new instance; for example, fromJson always produces
     * "PROCEED".
     */
    public GDPRText(String allOrNothing, String independentConsent, String moreInfo) {
        allOrNothingConsent = allOrNothing;
        allOrNothingMoreInfoButtonText = "MORE INFO ON BRIGHTPATH";
        allOrNothingProceedButtonText = "PROCEED";

        this.independentConsent = independentConsent;
        independentConsentAcceptButtonText = "ALLOW";
        independentConsentDenyButtonText = "NO THANKS";

        this.moreInfo = moreInfo;
        moreInfoCloseButtonText = "CLOSE";
    }
    
    /**
     * Builds a new instance on each call, so changing a label on one fallback does not affect
     * another.
     */
    public static GDPRText fallback() {
        return new GDPRText(ALL_OR_NOTHING_DEFAULT, INDIPENDENT_CONSENT_DEFAULT, MORE_INFO_DEFAULT);
    }

    /**
     * getString throws JSONException when a key is absent, so a payload without any one of the
     * three keys yields no instance.
     */
    public static GDPRText fromJson(JSONObject json) throws JSONException {
        String allOrNothing = json.getString(JSON_ALL_OR_NOTHING_KEY);
        String independentConsent = json.getString(JSON_INDEPENDENT_CONSENT_KEY);
        String moreInfo = json.getString(JSON_MORE_INFO_KEY);
        return new GDPRText(allOrNothing, independentConsent, moreInfo);
    }

    public String getAllOrNothingConsent() {
        return allOrNothingConsent;
    }

    public String getAllOrNothingMoreInfoButtonText() {
        return allOrNothingMoreInfoButtonText;
    }

    public String getAllOrNothingProceedButtonText() {
        return allOrNothingProceedButtonText;
    }

    public String getIndependentConsent() {
        return independentConsent;
    }

    public String getIndependentConsentAcceptButtonText() {
        return independentConsentAcceptButtonText;
    }

    public String getIndependentConsentDenyButtonText() {
        return independentConsentDenyButtonText;
    }

    public String getMoreInfo() {
        return moreInfo;
    }

    public String getMoreInfoCloseButtonText() {
        return moreInfoCloseButtonText;
    }

    /**
     * Labels can be overridden after construction; the body texts have no setters.
     */
    public void setAllOrNothingMoreInfoButtonText(String allOrNothingMoreInfoButtonText) {
        this.allOrNothingMoreInfoButtonText = allOrNothingMoreInfoButtonText;
    }

    public void setAllOrNothingProceedButtonText(String allOrNothingProceedButtonText) {
        this.allOrNothingProceedButtonText = allOrNothingProceedButtonText;
    }

    public void setIndependentConsentAcceptButtonText(String independentConsentAcceptButtonText) {
        this.independentConsentAcceptButtonText = independentConsentAcceptButtonText;
    }

    public void setIndependentConsentDenyButtonText(String independentConsentDenyButtonText) {
        this.independentConsentDenyButtonText = independentConsentDenyButtonText;
    }

    public void setMoreInfoCloseButtonText(String moreInfoCloseButtonText) {
        this.moreInfoCloseButtonText = moreInfoCloseButtonText;
    }
}

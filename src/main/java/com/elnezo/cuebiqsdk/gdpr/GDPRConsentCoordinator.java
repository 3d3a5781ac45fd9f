package com.elnezo.cuebiqsdk.gdpr;

import android.app.Activity;

/**
 * Base of the consent dialogs: shows the texts of its GDPRTextProvider and reports the decision.
 */
public abstract class GDPRConsentCoordinator {

    /**
     * Package-private and unset by default; it must be set before startShowingDialog, as
     * ElnezoSDKImpl does.
     */
    GDPRTextProvider textProvider;

    public void setTextProvider(GDPRTextProvider textProvider) {
        this.textProvider = textProvider;
    }

    public abstract void startShowingDialog(Activity context, GDPRCoordinatorListener listener);
}

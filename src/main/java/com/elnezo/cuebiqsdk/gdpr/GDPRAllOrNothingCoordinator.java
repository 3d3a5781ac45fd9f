/*
 * Runs the all-or-nothing consent flow. The disclaimer texts are fetched once through the
 * inherited textProvider and cached, then a non-cancelable dialog is shown with a proceed button
 * and a more-info button. Proceed reports consent as true to the listener. More info replaces the
 * first dialog with a second one whose close button reopens the first through startShowingDialog.
 * Within these dialogs consentDecisionGiven is only ever called with true.
 */
package com.elnezo.cuebiqsdk.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class GDPRAllOrNothingCoordinator extends GDPRConsentCoordinator {

    Dialog firstDialog;
    Dialog moreInfoDialog;
    GDPRText texts;
    /**
     * Context and listener are kept so the more-info dialog can build itself and later reopen the
     * first dialog.
     */
    Context context;
    GDPRCoordinatorListener listener;

    @Override
    public void startShowingDialog(final Activity context, final GDPRCoordinatorListener listener) {
        this.context = context;
        this.listener = listener;

        // Texts cached from an earlier fetch are reused, so coming back from more info does not
        // fetch them again.
        if (texts != null) {
            buildAndShowFirstDialog(texts, context, listener);
        } else {
            textProvider.fetchDisclaimerText(new GDPRTextProviderCallback() {
                @Override
                public void onResult(GDPRText text, boolean fallback) {
                    // The fallback flag is ignored: fallback text is cached and shown exactly like
                    // server text.
                    texts = text;
                    buildAndShowFirstDialog(text, context, listener);
                }
            });
        }
    }

    final void buildAndShowFirstDialog(GDPRText text, Activity context, final GDPRCoordinatorListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(text.getAllOrNothingConsent()))
                .setPositiveButton(text.getAllOrNothingProceedButtonText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        listener.consentDecisionGiven(true);
                    }
                })
                .setNeutralButton(text.getAllOrNothingMoreInfoButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showMoreInfo();
                    }
                })
                .setCancelable(false)
                .create();

        // The message TextView only exists after show(); LinkMovementMethod makes the links in the
        // HTML text tappable.
        firstDialog = builder.show();
        ((TextView) firstDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    final void showMoreInfo() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(texts != null ? texts.getMoreInfo() : ""))
                .setPositiveButton(texts.getMoreInfoCloseButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses the second dialog and re-enters startShowingDialog, which
                        // finds the cached texts and reshows the first dialog.
                        if (moreInfoDialog != null) {
                            moreInfoDialog.dismiss();
                            startShowingDialog((Activity) context, listener);
                        }
                    }
                })
                .setCancelable(false)
                .create();
        moreInfoDialog = builder.show();
        ((TextView) moreInfoDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}

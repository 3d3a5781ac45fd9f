/*
 * Fetches the advertising id and the limit-ad-tracking flag on whatever thread runs the task, and
 * reports back on the main looper. A non-null id posts onSuccess with a GoogleAIDInfo. A null id,
 * or any of the three caught Play services or I/O failures, posts onError. With a null callback
 * the result is only logged.
 */
package com.elnezo.cuebiqsdk.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elnezo.cuebiqsdk.ElnezoSDKImpl;
import com.elnezo.cuebiqsdk.model.listener.GoogleAIDCallback;
import com.elnezo.cuebiqsdk.model.wrapper.GoogleAIDInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * This task fetches the Google Advertising ID
 */
public class GoogleAIDTask implements Runnable {

    private Context context;
    GoogleAIDCallback callback;


    public GoogleAIDTask(Context context, GoogleAIDCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // This call blocks, and the Play services library rejects it on the main thread, so
            // the task has to run on a background thread.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
            final String id = adInfo.getId();
            // The opt-out flag is the user's limit-ad-tracking setting, carried unchanged into
            // GoogleAIDInfo.
            final boolean isOptOut = adInfo.isLimitAdTrackingEnabled();

            if (id == null) {
                ElnezoSDKImpl.log("GoogleTask -> GoogleAID: NULL" + " isOptOut: " + isOptOut);
                if (callback != null) {
                    // Posting moves the callback onto the main thread, so listeners can touch UI
                    // without a handler of their own.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                }

            } else {
                final GoogleAIDInfo info = new GoogleAIDInfo(id, isOptOut);
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onSuccess(info);
                        }
                    });
                }
                // This log runs right after posting, so it can appear before onSuccess executes.
                ElnezoSDKImpl.log("GoogleTask -> GoogleAID: " + id + " isOptOut: " + isOptOut);
            }

        } catch (IOException e) {
            e.printStackTrace();
            postError();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            postError();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            postError();
        }
    }

    /**
     * Failures are reported as onError so the caller's flow goes on without an id.
     */
    private void postError() {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError();
                }
            });
        }
    }
}

/*
 * Implements the API calls on top of one OkHttpClient, turning each request wrapper's mRequest
 * into an OkHttp call. The blocking coverage method executes on the caller's thread and maps the
 * JSON body to a CoverageResponse. The callback methods enqueue the call and post the outcome to
 * the main looper through a Handler, so listeners can touch the UI. Disclaimer fetching answers
 * with the built-in fallback text and the error flag set when the call fails, the status is not
 * 2xx, or the body cannot be read or parsed.
 */
package com.elnezo.cuebiqsdk.api;

import android.os.Handler;
import android.os.Looper;

import com.elnezo.cuebiqsdk.gdpr.GDPRText;
import com.elnezo.cuebiqsdk.gdpr.GDPRTextProviderCallback;
import com.elnezo.cuebiqsdk.model.ElnezoException;
import com.elnezo.cuebiqsdk.model.wrapper.CoverageSettings;
import com.elnezo.cuebiqsdk.model.wrapper.GDPRConsent;
import com.elnezo.cuebiqsdk.model.wrapper.ServerResponseV2;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelperImpl implements APIHelper {

    /**
     * Every request in this class goes through this client, so its timeouts and interceptors apply
     * to all calls.
     */
    private OkHttpClient okHttpClient;

    public APIHelperImpl(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    /**
     * Executes synchronously on the calling thread, so it must not run on the Android main thread.
     * A non-2xx status yields a code-only CoverageResponse; a 2xx body carrying coverage settings
     * yields the delay, GDPR flag, country and openness as well.
     */
    @Override
    public CoverageResponse coverage(CoverageRequest request) throws ElnezoException {
        Response response;
        try {
            response = okHttpClient.newCall(request.mRequest).execute();
        } catch (IOException e) {
            // Any transport failure, such as a timeout or no connectivity, surfaces to the caller
            // only as this ElnezoException.
            throw new ElnezoException("Unable to perform Coverage call.");
        }

        ServerResponseV2 serverResponse;
        int code = response.code();

        // The response is closed to free the connection; for example a 503 becomes
        // CoverageResponse(503).
        if (!response.isSuccessful()) {
            response.close();
            return new CoverageResponse(code);
        }

        try {
            // string() reads the whole body into memory and closes it.
            serverResponse = ServerResponseV2.fromJSON(response.body().string());
        } catch (IOException e) {
            throw new ElnezoException("Unable to parse Coverage response body");
        }

        // A 2xx body without coverage settings is reported the same way as a failed status: code
        // only.
        if (serverResponse.hasCoverageSettings()) {
            CoverageSettings settings = serverResponse.getCoverageSettings();
            // The delay is narrowed to int with intValue().
            return new CoverageResponse(code,
                    settings.getDelayInMinutes().intValue(),
                    settings.isGDPRCountry(),
                    settings.getCountry(),
                    settings.isCountryOpen());
        }

        return new CoverageResponse(code);
    }

    @Override
    public ServerResponseV2 post() {
        return null;
    }

    /**
     * The callback always gets isCache false here. It gets error true and a null response on
     * transport failure, and also when the body does not parse or lacks coverage settings.
     */
    @Override
    public void coverage(CoverageRequest request, final APICoverageResponseCallback callback) {
        Call call = okHttpClient.newCall(request.mRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs callbacks on its own background threads; posting to the main looper
                // moves the listener onto the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(true, null, false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read and parsed on the OkHttp thread, before switching to the main
                // thread, so no network I/O happens on the UI thread.
                final ServerResponseV2 serverResponse = ServerResponseV2.fromJSON(response.body().string());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (serverResponse != null && serverResponse.hasCoverageSettings()) {
                            CoverageSettings settings = serverResponse.getCoverageSettings();
                            // A parsed body with coverage settings is reported with a fixed code
                            // of 200.
                            callback.onResult(false,
                                    new CoverageResponse(200,
                                            settings.getDelayInMinutes().intValue(),
                                            settings.isGDPRCountry(),
                                            settings.getCountry(),
                                            settings.isCountryOpen()),
                                    false);
                        } else {
                            callback.onResult(true, null, false);
                        }
                    }
                });
            }

        });

    }

    /**
     * Transport failure and a non-2xx status both end in onError; only a 2xx status calls
     * onSuccess. Either way the callback runs on the main thread.
     */
    @Override
    public void sendGDPRConsent(String token, GDPRConsent consent, final GDPRConsentCallback callback) {

        GDPRConsentRequest gdprConsentRequest = new GDPRConsentRequest(token, consent);
        Call call = okHttpClient.newCall(gdprConsentRequest.mRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Closing first is fine because afterwards only the status code, already held by
                // the Response, is read.
                response.close();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            callback.onError();
                        } else {
                            callback.onSuccess();
                        }
                    }
                });
            }
        });
    }

    @Override
    public EchoResponse echo() {
        return null;
    }

    @Override
    public void fetchDisclaimer(DisclaimerRequest disclaimerRequest,
                                final GDPRTextProviderCallback callback) {
        Call call = okHttpClient.newCall(disclaimerRequest.mRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure gives the fallback text with the error flag true.
                executeOnMainThread(callback, GDPRText.fallback(), true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String disclaimerResponseString;
                if (response.isSuccessful()) {
                    try {
                        // A read that fails partway through also falls back.
                        disclaimerResponseString = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        executeOnMainThread(callback, GDPRText.fallback(), true);
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(disclaimerResponseString);
                        // fromJson throws JSONException if any of its three keys is missing, which
                        // leads to the catch below and then to the fallback.
                        executeOnMainThread(callback, GDPRText.fromJson(json), false);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached for a non-2xx status and for a JSON error; closing releases the
                // connection before the fallback is delivered.
                response.close();
                executeOnMainThread(callback, GDPRText.fallback(), true);
            }
        });
    }

    /**
     * Delivers the text on the main looper. A null callback is skipped, so the fetch can be
     * started without a listener.
     */
    final void executeOnMainThread(final GDPRTextProviderCallback callback, final GDPRText text, final boolean error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(text, error);
                }
            }
        });
    }
}

package com.elnezo.cuebiqsdk.utils;

import android.content.SharedPreferences;

/**
 * The SDK's private preferences (coverage state), kept apart from the plain GDPR preferences so that
 * Migration can wipe them on an SDK update. Values are stored as they are.
 */
public class ObscuredSharedPreferences {

    private SharedPreferences delegate;

    public ObscuredSharedPreferences(SharedPreferences delegate) {
        this.delegate = delegate;
    }

    public SharedPreferences.Editor edit() {
        // Writes go straight to the delegate's editor, and callers must apply or commit them.
        return delegate.edit();
    }

    /**
     * Only string and long reads exist here.
     */
    public String getString(String key, String defValue) {
        return delegate.getString(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return delegate.getLong(key, defValue);
    }
}

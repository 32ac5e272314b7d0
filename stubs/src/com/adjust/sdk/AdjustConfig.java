// Stand-in for the Adjust tracking SDK's configuration (the SDK itself is not served): keeps what it is given.
package com.adjust.sdk;

import android.content.Context;

import tracking.EventFailureListener;
import tracking.EventSuccessListener;
import tracking.SessionFailureListener;
import tracking.SessionSuccessListener;

public class AdjustConfig {
    public final Context context;
    public final String appToken;
    public final String environment;
    public long[] appSecret;
    public LogLevel logLevel;
    public EventSuccessListener eventSuccessListener;
    public EventFailureListener eventFailureListener;
    public SessionSuccessListener sessionSuccessListener;
    public SessionFailureListener sessionFailureListener;

    /**
     * Keeps the token and environment without checking them, whereas Adjust's config checks both
     * and reports an invalid one.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        appSecret = new long[] { secretId, info1, info2, info3, info4 };
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void j(EventSuccessListener listener) {
        eventSuccessListener = listener;
    }

    public void i(EventFailureListener listener) {
        eventFailureListener = listener;
    }

    public void l(SessionSuccessListener listener) {
        sessionSuccessListener = listener;
    }

    public void k(SessionFailureListener listener) {
        sessionFailureListener = listener;
    }
}

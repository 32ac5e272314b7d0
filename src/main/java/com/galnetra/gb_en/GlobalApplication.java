package com.galnetra.gb_en;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

import tracking.EventFailure;
import tracking.EventFailureListener;
import tracking.EventSuccess;
import tracking.EventSuccessListener;
import tracking.SessionFailure;
import tracking.SessionFailureListener;
import tracking.SessionSuccess;
import tracking.SessionSuccessListener;
import tracking.Tracker;

public class GlobalApplication extends Application {

    /**
     * Runs once per process, before any activity starts. The environment is "production" only on
     * an exact, case-sensitive match, and any other value selects "sandbox". Long.parseLong throws
     * on a non-numeric secret resource, which aborts startup before Tracker.start. The lifecycle
     * hooks are registered after Tracker.start, so no resume or pause reaches a tracker that has
     * not been started.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // get the Adjust App Token from the string resources
        String appToken = getString(R.string.adjust_app_token);
        // get the current environment from the string resources
        String environment = getString(R.string.adjust_environment).equals("production") ? "production" : "sandbox";
        // create the Adjust config object
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        // configure the Adjust Config object with the app secret parts from the string resources
        config.setAppSecret(Long.parseLong(getString(2131361806)), Long.parseLong(getString(2131361801)),
                Long.parseLong(getString(2131361802)), Long.parseLong(getString(2131361803)),
                Long.parseLong(getString(2131361804)));
        // configure the Adjust Config object with the log level
        config.setLogLevel(LogLevel.VERBOSE);
        // set init Adjust event success callback from Adjust Config object
        config.j(new EventSuccessListener() {
            @Override
            public void onEventSuccess(EventSuccess eventSuccess) {
                DebugLog.logDebug("GlobalApplication", "Event success data: " + eventSuccess.toString());
            }
        });
        // set init Adjust event failure callback from Adjust Config object
        config.i(new EventFailureListener() {
            @Override
            public void onEventFailure(EventFailure eventFailure) {
                DebugLog.logDebug("GlobalApplication", "Event failure data: " + eventFailure.toString());
            }
        });
        // set the session success callback
        config.l(new SessionSuccessListener() {
            @Override
            public void onSessionSuccess(SessionSuccess sessionSuccess) {
                DebugLog.logDebug("GlobalApplication", "Session success data: " + sessionSuccess.toString());
            }
        });
        // set the session failure callback
        config.k(new SessionFailureListener() {
            @Override
            public void onSessionFailure(SessionFailure sessionFailure) {
                DebugLog.logDebug("GlobalApplication", "Session failure data: " + sessionFailure.toString());
            }
        });
        // initialize the Adjust
        Tracker.start(config);
        // register lifecycle hooks for Adjust SDK
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /**
     * Static, so it holds no reference to the application instance. It fires for every activity,
     * so moving from one activity to another reports a pause and then a resume. Only resume and
     * pause are forwarded; the other callbacks do nothing.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override
        public void onActivityStarted(Activity activity) { }
        @Override
        public void onActivityResumed(Activity activity) {
            Tracker.onResume();
        }
        @Override
        public void onActivityPaused(Activity activity) {
            Tracker.onPause();
        }
        @Override
        public void onActivityStopped(Activity activity) { }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override
        public void onActivityDestroyed(Activity activity) { }
    }
}

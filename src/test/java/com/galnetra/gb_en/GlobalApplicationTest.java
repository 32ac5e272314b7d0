/*
 * Checks that at startup the application built the Tracker's AdjustConfig from string resources,
 * and that Tracker's resumed flag follows BootActivity through resume and pause.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tracking.Tracker;

@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationTest {

    @Test
    public void trackerStartsWithTheResourcesAndFollowsResumeAndPause() {
        Application app = RuntimeEnvironment.getApplication();
        AdjustConfig config = Tracker.getConfig();
        assertEquals(app.getString(R.string.adjust_app_token), config.appToken);
        assertEquals("sandbox", config.environment);
        // The app secret is five longs parsed in order from the secret id resource and the four
        // info resources.
        assertArrayEquals(new long[] {
                Long.parseLong(app.getString(R.string.adjust_secret_id)),
                Long.parseLong(app.getString(R.string.adjust_secret_info1)),
                Long.parseLong(app.getString(R.string.adjust_secret_info2)),
                Long.parseLong(app.getString(R.string.adjust_secret_info3)),
                Long.parseLong(app.getString(R.string.adjust_secret_info4)) }, config.appSecret);
        assertEquals(LogLevel.VERBOSE, config.logLevel);
        assertNotNull(config.eventSuccessListener);
        assertNotNull(config.eventFailureListener);
        assertNotNull(config.sessionSuccessListener);
        assertNotNull(config.sessionFailureListener);

        // setup drives the activity through create, start and resume, so Tracker reports resumed
        // until pause clears it.
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
        assertTrue(Tracker.isResumed());
        controller.pause();
        assertFalse(Tracker.isResumed());
    }
}

/*
 * Robolectric tests of what BootActivity tells the engine. The first test drives the activity from
 * create to stop, checks its content view and client connection, and compares the recorded engine
 * calls in order. The second opens the saved-games picker and feeds a result back through
 * Robolectric, then checks that onActivityResult hands the request code, result code and Intent to
 * the engine.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {

    @Before
    public void clearEngine() {
        // Each test starts with no recorded engine calls, so the names compared below come only
        // from this activity.
        Engine.clear();
    }

    @Test
    public void startShowsTheSurfaceAndTellsTheEngineEachStep() {
        // Confirms that the app's own GlobalApplication is in use before any activity is built.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalApplication);

        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The first child of the content frame is the engine's MTFPGLTextureView.
        assertTrue(content.getChildAt(0) instanceof MTFPGLTextureView);
        // setup runs through resume, and the client is connected during start.
        assertTrue(controller.get().getApiClient().isConnected());

        // No notifyOnRestart appears because the activity is never restarted, and onDestroy is
        // never reached.
        controller.pause().stop();
        assertEquals(Arrays.asList("notifyOnCreate", "notifyOnStart", "notifyOnResume", "notifyOnPause", "notifyOnStop"),
                Engine.names());
        // Stopping disconnects the client.
        assertTrue(!controller.get().getApiClient().isConnected());
    }

    @Test
    public void pickedSaveComesBackToTheEngine() {
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        // The picker is started for a result, and receiveResult hands back an Intent naming the
        // picked snapshot, as if the user had chosen it.
        new MTFPSaveGameClient(activity, activity.getApiClient()).showSavedGamesUI();
        Intent picked = new Intent().putExtra("snapshot", "Snapshot-2");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);

        MTFPEvent result = Engine.events("ActivityOnActivityResult").get(0);
        // 9009 is the request code the picker was started with, handed back unchanged as the first
        // parameter.
        assertEquals(9009, result.getIntegerParameter(0));
        assertEquals(Activity.RESULT_OK, result.getIntegerParameter(1));
        // The third parameter is the result Intent itself, so its extras reach the engine.
        assertEquals("Snapshot-2", ((Intent) result.getObjectParameter(2)).getStringExtra("snapshot"));
    }
}

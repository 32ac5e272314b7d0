/*
 * Robolectric tests that run CameraPreviewController against shadow cameras registered with the
 * activity's CameraManager. Each test adds fake cameras, calls beginInit and then openCamera, and
 * checks the chosen preview size, pause and resume, and the error path. The controller's private
 * state and surfaceTexture fields are read by reflection, so renaming them breaks these tests.
 * awaitCapturing polls that state because capture starts after openCamera has returned.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private Activity activity;
    private CameraManager cameras;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Every shadow camera gets a fixed sensor orientation of 90 and three output sizes: 640x480
     * and 1440x1080 (4:3) and 1280x720 (16:9). The size choice therefore has candidates of both
     * aspect ratios.
     */
    private void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1440, 1080)).build());
        shadowOf(cameras).addCamera(id, characteristics);
    }

    /**
     * Polls every 10 ms for at most 500 tries, about five seconds. The final assert makes a
     * timeout fail with the state actually reached rather than hang.
     */
    private static void awaitCapturing(CameraPreviewController controller) throws InterruptedException {
        for (int i = 0; i < 500 && ReflectionHelpers.getField(controller, "state") != CameraPreviewController.CameraState.CAPTURING; i++) {
            Thread.sleep(10);
        }
        assertEquals(CameraPreviewController.CameraState.CAPTURING, ReflectionHelpers.getField(controller, "state"));
    }

    @Test
    public void backCameraPreviewsAtTheNearestSizePreferringSixteenByNineUntilPaused() throws InterruptedException {
        // The front camera is registered first with id 0, so the controller has to pass over it
        // and pick the back camera with id 1.
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK);
        CameraPreviewController controller = new CameraPreviewController(activity);
        controller.beginInit();
        assertTrue(controller.isPendingOpen());

        // The request is 1400x1000, and 1440x1080 is the closer size. The expected 1280x720 shows
        // the 16:9 entry winning over it.
        assertTrue(controller.openCamera(7, 1400, 1000));
        assertFalse(controller.isPendingOpen());
        assertEquals(new Size(1280, 720), controller.getPreviewSize());
        assertEquals(90, controller.getSensorOrientation());
        awaitCapturing(controller);
        assertNotNull(ReflectionHelpers.getField(controller, "surfaceTexture"));
        controller.updateTexture();

        // Pause closes the camera and releases the texture, which updateTexture then leaves alone.
        controller.pause();
        assertFalse(controller.isPreviewing());
        assertNull(ReflectionHelpers.getField(controller, "surfaceTexture"));
        controller.updateTexture();
        // Resume puts the controller back into the pending-open state, so openCamera has to be
        // called again before capture restarts.
        controller.resume();
        assertTrue(controller.isPendingOpen());
        assertTrue(controller.openCamera(7, 1280, 720));
        awaitCapturing(controller);
        controller.updateTexture();
        assertFalse(controller.isError());
    }

    @Test
    public void pauseDefersOpeningAndResumeStartsAgain() {
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK);
        CameraPreviewController controller = new CameraPreviewController(activity);
        controller.beginInit();
        // Pausing straight after beginInit leaves nothing pending. openCamera still returns true
        // but opens nothing, so no preview size is set until resume.
        controller.pause();
        assertTrue(controller.isPaused());
        assertFalse(controller.isPendingOpen());
        assertTrue(controller.openCamera(7, 1280, 720));
        assertNull(controller.getPreviewSize());

        controller.resume();
        assertFalse(controller.isPaused());
        assertTrue(controller.isPendingOpen());
    }

    @Test
    public void noBackCameraIsAnError() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        CameraPreviewController controller = new CameraPreviewController(activity);
        controller.beginInit();
        // With only a front camera, openCamera returns false and the controller's error flag stays
        // set.
        assertFalse(controller.openCamera(7, 1280, 720));
        assertTrue(controller.isError());
    }
}

/*
 * Tests MTFPGLTextureView's render lifecycle by calling its SurfaceTextureListener directly with a
 * test SurfaceTexture and reading the ordered call names recorded by the Engine double. The view
 * is the first child of the activity's content view. The static destroying flag selects the
 * activity-destroy ending instead of the surface-destroy one. It is reset after each test because
 * a static value would otherwise carry into the next test.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLTextureViewTest {
    private TextureView.SurfaceTextureListener listener;
    private final SurfaceTexture texture = new SurfaceTexture(0);

    @Before
    public void showSurface() {
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        listener = ((TextureView) content.getChildAt(0)).getSurfaceTextureListener();
        Engine.clear();
    }

    @After
    public void reset() {
        MTFPGLTextureView.destroying = false;
    }

    /**
     * Starts rendering at 1280x720 and gives the render thread 100 ms to draw frames before the
     * surface is destroyed. The listener must return true, which tells the caller that the
     * SurfaceTexture is released.
     */
    private List<String> renderThenDestroy() throws InterruptedException {
        listener.onSurfaceTextureAvailable(texture, 1280, 720);
        Thread.sleep(100);
        assertTrue(listener.onSurfaceTextureDestroyed(texture));
        return Engine.names();
    }

    @Test
    public void rendersFramesFromInitUntilTheSurfaceGoes() throws InterruptedException {
        List<String> calls = renderThenDestroy();
        assertEquals(Arrays.asList("notifyInitGL", "notifyOnSurfaceChanged", "renderFrame", "notifySwapBuffers"), calls.subList(0, 4));
        // The second recorded call, notifyOnSurfaceChanged, receives the surface width and height.
        assertEquals(Arrays.asList(1280, 720), Arrays.asList(Engine.calls().get(1).args));
        // The UI thread's destroy start may come before or after the render thread's last calls.
        assertTrue(calls.remove("notifyOnSurfaceDestroyStart"));
        assertEquals(Arrays.asList("notifyOnSurfaceDestroyed", "notifyFinalGL"), calls.subList(calls.size() - 2, calls.size()));
    }

    @Test
    public void endsWithDestroyWhileTheActivityGoesAndSkipsFinalGLAfterContextLoss() throws InterruptedException {
        MTFPGLTextureView.destroying = true;
        List<String> calls = renderThenDestroy();
        assertFalse(calls.contains("notifyOnSurfaceDestroyStart"));
        assertEquals(Arrays.asList("notifyOnDestroy", "notifyFinalGL"), calls.subList(calls.size() - 2, calls.size()));
        // The activity-destroy path clears the static flag itself.
        assertFalse(MTFPGLTextureView.destroying);

        Engine.clear();
        // A failed swap together with a reported context loss stops the render loop after its
        // first frame. The run then ends at notifyOnSurfaceDestroyed without notifyFinalGL.
        Engine.answer("notifySwapBuffers", false);
        Engine.answer("notifyContextLost", true);
        calls = renderThenDestroy();
        assertEquals(1, calls.stream().filter("renderFrame"::equals).count());
        assertTrue(calls.contains("notifyOnGLContextLost"));
        assertEquals("notifyOnSurfaceDestroyed", calls.get(calls.size() - 1));
    }
}

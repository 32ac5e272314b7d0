/*
 * Tests the static helpers in MTFPUtils on a boot activity. They cover input-device lookup,
 * directory creation, memory and storage figures, external storage state, text bounds and view
 * visibility. Input devices are added to Robolectric's input manager with their id and sources set
 * by reflection, because the shadow builds a device from a name only. The other figures are set
 * through Robolectric shadows and compared with what the helpers return.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.view.InputDevice;
import android.view.View;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Activity activity = Robolectric.buildActivity(BootActivity.class).setup().get();

    private void addDevice(int id, String name, int sources) {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
        ReflectionHelpers.setField(device, "mId", id);
        // The sources decide which devices enumGamePadDevice reports.
        ReflectionHelpers.setField(device, "mSources", sources);
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(device);
    }

    @Test
    public void gamePadsAreEnumeratedToTheEngine() {
        addDevice(5, "Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        addDevice(6, "Keys", InputDevice.SOURCE_KEYBOARD);
        Engine.clear();
        // Only the device with game-pad sources is reported, as one event with its id and name;
        // the keyboard is left out.
        MTFPUtils.enumGamePadDevice();
        assertEquals(1, Engine.events("UtilEnumInputDevice").size());
        MTFPEvent pad = Engine.events("UtilEnumInputDevice").get(0);
        assertEquals(5, pad.getIntegerParameter(0));
        assertEquals("Pad", pad.getStringParameter(1));

        // Lookup by id still finds the keyboard, even though it was not enumerated as a pad.
        assertEquals("Keys", MTFPUtils.getInputDeviceName(6));
        assertTrue(MTFPUtils.isInputDeviceAvailable(6));
        // An unknown id gives a null name and is reported as unavailable.
        assertNull(MTFPUtils.getInputDeviceName(99));
        assertFalse(MTFPUtils.isInputDeviceAvailable(99));
    }

    @Test
    public void directoriesAreMadeOnlyWhereMissing() {
        File base = activity.getCacheDir();
        assertTrue(MTFPUtils.createDir(new File(base, "save").getPath()));
        // createDir returns false when the directory already exists, and also when its parent is
        // missing.
        assertFalse(MTFPUtils.createDir(new File(base, "save").getPath()));
        assertFalse(MTFPUtils.createDir(new File(base, "a/b").getPath()));
        // createDirRecursive makes the missing parents, and again returns false once the path
        // exists.
        assertTrue(MTFPUtils.createDirRecursive(new File(base, "a/b").getPath()));
        assertFalse(MTFPUtils.createDirRecursive(new File(base, "a/b").getPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the default graphics leave text bounds empty
    public void deviceFiguresTextBoundsAndVisibility() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 123456789L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(123456789L, MTFPUtils.getAvailMemory(activity));

        ShadowStatFs.registerStats(Environment.getDataDirectory().getAbsolutePath(), 100, 50, 40);
        // The data directory is registered with 100 total, 50 free and 40 available blocks. The
        // helper is expected to return the available blocks times the block size, so 40 blocks.
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, MTFPUtils.getAvailableSize(activity));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(MTFPUtils.isExternalStorageMounted());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(MTFPUtils.isExternalStorageMounted());

        Rect bounds = new Rect();
        // Size 40 is expected to give the same bounds as a Paint with only its size set. Size 20
        // must give non-empty bounds that are smaller in both width and height.
        MTFPUtils.getTextBounds(bounds, "Hello", "sans-serif", 40);
        Paint paint = new Paint();
        paint.setTextSize(40);
        Rect expected = new Rect();
        paint.getTextBounds("Hello", 0, 5, expected);
        assertEquals(expected, bounds);
        Rect smaller = new Rect();
        MTFPUtils.getTextBounds(smaller, "Hello", "sans-serif", 20);
        assertFalse(smaller.isEmpty());
        assertTrue(bounds.width() > smaller.width() && bounds.height() > smaller.height());

        View view = new View(activity);
        // false makes the view INVISIBLE, not GONE, and true makes it VISIBLE again.
        MTFPUtils.setViewVisibility(activity, view, false);
        assertEquals(View.INVISIBLE, view.getVisibility());
        MTFPUtils.setViewVisibility(activity, view, true);
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}

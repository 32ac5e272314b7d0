/*
 * Static helpers over the Android platform: directory creation, free memory and storage queries,
 * input device lookups, text measurement and view visibility. enumGamePadDevice reports each
 * gamepad-like device by building an MTFPEvent and passing it to MTFPJNI.notifyEvent. Each helper
 * stands alone with no shared state, so the order of calls does not matter.
 */
package com.galnetra.gb_en;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.StatFs;
import android.view.InputDevice;
import android.view.View;

import java.io.File;

class MTFPUtils {

    /**
     * Returns false if anything already exists at the path, file or directory alike; mkdir creates
     * one level only, so it also fails when the parent is missing.
     */
    public static boolean createDir(String path) {

        File file = new File(path);
        if (file.exists()){
            return false;
        }
        return file.mkdir();
    }

    /**
     * Same existence rule, but mkdirs also creates any missing parents.
     */
    public static boolean createDirRecursive(String path) {

        File file = new File(path);
        if (file.exists()){
            return false;
        }
        return file.mkdirs();
    }

    /**
     * Sends one "UtilEnumInputDevice" event, with the device id and name, for each device
     * reporting both the button and the joystick source classes; with no such device nothing is
     * sent.
     */
    public static void enumGamePadDevice() {

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int i : deviceIds) {

            InputDevice device = InputDevice.getDevice(i);
            if (device != null) {

                int sources = device.getSources();
                if (((sources & InputDevice.SOURCE_CLASS_BUTTON) != 0) &&
                        ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)) {

                    MTFPEvent event = new MTFPEvent("UtilEnumInputDevice", 2);
                    event.setParameter(0, event.new IntegerParameter(i));
                    event.setParameter(1, event.new StringParameter(device.getName()));

                    MTFPJNI.notifyEvent(event);
                }
            }
        }
    }

    public static long getAvailMemory(Activity activity) {

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Available system memory in bytes, as reported by ActivityManager.
        return mi.availMem;
    }

    /**
     * Free bytes on the data partition, computed as block size times available blocks; for example
     * 4096 × 1,000,000 gives 4,096,000,000.
     */
    public static long getAvailableSize(Activity activity) {

        long bytes = 0;
        String dataPath = Environment.getDataDirectory().getAbsolutePath();
        if (dataPath != null) {
            StatFs stat = new StatFs(dataPath);
            bytes = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }
        return bytes;
    }

    /**
     * Returns null when no device has this id.
     */
    public static String getInputDeviceName(int deviceId) {

        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null) {

            return null;
        }

        return device.getName();
    }

    /**
     * Fills the caller's rect with the bounds of the whole string, drawn in the given family at
     * normal style and textSize pixels; str must be non-null.
     */
    public static void getTextBounds(final Rect rect, final String str,
                                     final String familyName, final int textSize) {

        Paint paint = new Paint();
        Typeface typeface = Typeface.create(familyName, Typeface.NORMAL);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.getTextBounds(str, 0, str.length(), rect);
    }

    public static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isInputDeviceAvailable(int deviceId) {

        InputDevice device = InputDevice.getDevice(deviceId);
        return device != null;
    }

    /**
     * Posts to the UI thread so it can be called from any thread; false gives INVISIBLE, which
     * keeps the view's layout space, rather than GONE.
     */
    public static void setViewVisibility(
            final Activity activity, final View targetView, final boolean visible) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                targetView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
}

// Part of the Android host (Robolectric stands in for Android here): Robolectric's camera device
// posts a new capture session to the handler it is given, and fails on a null one. Android takes
// the calling thread's looper then, and throws IllegalArgumentException where that thread has
// none; this shadow does the same before it hands on to Robolectric's.
package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowCameraDevice extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        if (handler == null) {
            if (Looper.myLooper() == null) {
                throw new IllegalArgumentException("No handler given, and current thread has no looper!");
            }
            handler = new Handler(Looper.myLooper());
        }
        super.createCaptureSession(outputs, callback, handler);
    }
}

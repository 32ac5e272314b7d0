/*
 * Runs a camera2 preview from the first back-facing camera into a SurfaceTexture built on a GL
 * texture name supplied by the caller. Setup runs in a fixed order: beginInit records the display
 * orientation and marks an open as pending, and openCamera picks a preview size and opens the
 * device on a background handler thread. The device callback then calls startPreview, which builds
 * the texture, the preview request and a capture session, and the session callback starts the
 * repeating request. pause tears everything down through finalize and saves the prior state, and
 * resume reruns beginInit from that saved state. Every transition and callback shares one fair
 * lock.
 */
package com.galnetra.gb_en;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CameraPreviewController {

    /**
     * Lifecycle of the preview: EMPTY when nothing is open, INITIALIZING after beginInit, IDLE
     * once startPreview has requested a session, and CAPTURING once the repeating request runs;
     * isPreviewing counts both IDLE and CAPTURING.
     */
    enum CameraState {

        EMPTY,
        INITIALIZING,
        IDLE,
        CAPTURING
    }

    /**
     * Enum form of the Surface.ROTATION_* constants, used by beginInit and configureTransform.
     */
    enum DisplayRotation {

        ROTATION_0,
        ROTATION_90,
        ROTATION_180,
        ROTATION_270
    }

	private Activity activity = null;

    private CameraDevice cameraDevice = null;
    private int sensorOrientation = 0;
    private Size previewSize;
    private CaptureRequest.Builder requestBuilder = null;
    private CameraCaptureSession captureSession = null;
    private SurfaceTexture surfaceTexture = null;
    /**
     * True when the display at rotation 0 is taller than wide; beginInit derives it from the
     * current orientation and rotation.
     */
    private boolean naturalPortrait = false;

    /**
     * GL texture name stored by openCamera and wrapped into a SurfaceTexture by startPreview.
     */
    private int textureName;

    /**
     * Set by any failed camera call and cleared only by finalize; while it is set, pause does not
     * tear anything down.
     */
    private boolean hasError = false;

    /**
     * True from beginInit until openCamera runs; a device or session arriving while it is set is
     * closed instead of kept.
     */
    private boolean pendingOpen = false;
    private boolean paused = false;
    private CameraState state = CameraState.EMPTY;
    /**
     * State saved by pause; resume restarts initialisation only when this is not EMPTY.
     */
    private CameraState pendingState = CameraState.EMPTY;

    /**
     * Fair reentrant lock shared by the public methods and the camera callbacks; reentrancy lets
     * pause call finalize, resume call beginInit and onOpened call startPreview while the lock is
     * already held.
     */
    private Lock lock = new ReentrantLock(true);

    /**
     * Both onDisconnected and onError close and drop the device but leave state and hasError
     * untouched.
     */
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onDisconnected(CameraDevice camera) {

            lock.lock();
            camera.close();
            cameraDevice = null;
            lock.unlock();
        }

        @Override
        public void onError(CameraDevice camera, int error) {

            lock.lock();
            camera.close();
            cameraDevice = null;
            lock.unlock();
        }

        @Override
        public void onOpened(CameraDevice camera) {

            lock.lock();
            // A device that opens after a pause, or after a new beginInit, is no longer wanted and
            // is closed; otherwise the preview is built while the lock is still held.
            if (paused || pendingOpen) {

                camera.close();
                cameraDevice = null;
            } else {

                cameraDevice = camera;
                startPreview();
            }
            lock.unlock();
        }
    };

    /**
     * Receives the result of the session request made in startPreview; a failed configuration only
     * shows a toast and leaves state at IDLE.
     */
    CameraCaptureSession.StateCallback sessionStateCallback =
            new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                    Toast.makeText(activity,
                            "onConfigureFailed", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onConfigured(CameraCaptureSession session) {

                    lock.lock();
                    // Uses the same discard rule as onOpened, so a session that finishes after
                    // pause is closed at once.
                    if (paused || pendingOpen) {

                        session.close();
                        captureSession = null;
                    } else {

                        captureSession = session;
                        startRepeatingRequest();
                    }
                    lock.unlock();
                }
            };

    public CameraPreviewController(Activity activity) {

		this.activity = activity;
	}

    /**
     * Requests continuous-picture autofocus and starts the repeating preview request on a new
     * handler thread, with no capture callback. On success the state becomes CAPTURING and the
     * method returns true; any of the three exceptions sets hasError and returns false. It runs
     * from onConfigured with the lock held.
     */
    private boolean startRepeatingRequest() {

        requestBuilder.set(
                CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

        HandlerThread backgroundThread = new HandlerThread("CameraPreview");
        backgroundThread.start();
        Handler backgroundHandler = new Handler(backgroundThread.getLooper());
        try {

            captureSession.setRepeatingRequest(
                    requestBuilder.build(), null, backgroundHandler);
            state = CameraState.CAPTURING;
            return true;
        } catch (CameraAccessException e) {

            e.printStackTrace();
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
        } catch (IllegalStateException e) {

            e.printStackTrace();
        }
        hasError = true;
        return false;
    }

    /**
     * Closes the session, then the device, then releases the texture, and resets the flags and the
     * state to EMPTY. When pause calls it, paused is still false, so pendingState keeps the state
     * pause saved. Because this overrides Object.finalize, the garbage collector may also run it.
     */
    @Override
    public void finalize() {

        lock.lock();
        if (captureSession != null) {

            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {

            cameraDevice.close();
            cameraDevice = null;
        }
        if (surfaceTexture != null) {

            surfaceTexture.release();
            surfaceTexture = null;
        }
        requestBuilder = null;
        pendingOpen = false;
        hasError = false;
        state = CameraState.EMPTY;
        if (paused) {

            // Already paused, so the saved state is cleared as well, and a later resume will not
            // restart.
            pendingState = state;
        }
        lock.unlock();
    }

    /**
     * Requires cameraDevice, previewSize and textureName, which openCamera and onOpened provide.
     * Sizes the texture buffer to previewSize, targets a preview request at it and asks for a
     * session with that single surface. The session arrives later in sessionStateCallback. Returns
     * false with hasError set if the request or session cannot be created.
     */
    public boolean startPreview() {

        surfaceTexture = new SurfaceTexture(textureName);
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface surface = new Surface(surfaceTexture);
        try {

            requestBuilder = cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {

            e.printStackTrace();
            hasError = true;
            return false;
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
            hasError = true;
            return false;
        } catch (IllegalStateException e) {

            e.printStackTrace();
            hasError = true;
            return false;
        }
        requestBuilder.addTarget(surface);
        try {

            // A null handler makes camera2 deliver the session callbacks on the calling thread's
            // looper, which is the open thread when this runs from onOpened.
            cameraDevice.createCaptureSession(
                    Collections.singletonList(surface),
                    sessionStateCallback, null);
        } catch (CameraAccessException e) {

            e.printStackTrace();
            hasError = true;
            return false;
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
            hasError = true;
            return false;
        }
        configureTransform();
        // IDLE means the session has been requested but is not yet running; isPreviewing already
        // reports true.
        state = CameraState.IDLE;
        return true;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    /**
     * Acts only from EMPTY, so repeated calls are ignored until finalize resets the state. It
     * decides naturalPortrait from the configuration and rotation. For example, a portrait
     * configuration at rotation 90 means the display is wide at rotation 0, so naturalPortrait is
     * false. It does not open the camera; openCamera must follow.
     */
    public void beginInit() {

        lock.lock();
        if (state == CameraState.EMPTY) {

            int orientation = activity.getResources().getConfiguration().orientation;
            // Any orientation other than portrait, including undefined, counts as landscape.
            boolean landscape = (orientation != Configuration.ORIENTATION_PORTRAIT);
            WindowManager windowManager = activity.getWindowManager();
            DisplayRotation rotation;
            switch (windowManager.getDefaultDisplay().getRotation()) {

                case Surface.ROTATION_0:
                    rotation = DisplayRotation.ROTATION_0;
                    break;
                case Surface.ROTATION_90:
                    rotation = DisplayRotation.ROTATION_90;
                    break;
                case Surface.ROTATION_180:
                    rotation = DisplayRotation.ROTATION_180;
                    break;
                // Covers ROTATION_270 and any value outside the three cases above.
                default:
                    rotation = DisplayRotation.ROTATION_270;
                    break;
            }

            if (landscape) {
                if (rotation == DisplayRotation.ROTATION_0
                        || rotation == DisplayRotation.ROTATION_180) {
                    naturalPortrait = false;
                } else {
                    naturalPortrait = true;
                }
            } else {
                if (rotation == DisplayRotation.ROTATION_90
                        || rotation == DisplayRotation.ROTATION_270) {
                    naturalPortrait = false;
                } else {
                    naturalPortrait = true;
                }
            }
            // Marks callbacks from an earlier open as stale until openCamera clears the flag.
            pendingOpen = true;
            state = CameraState.INITIALIZING;
            pendingState = CameraState.EMPTY;
        }
        lock.unlock();
    }

	public boolean isError() {

        return hasError;
    }

	public boolean isPreviewing() {

	    // Becomes true as soon as startPreview succeeds, before the session is configured.
	    return (state == CameraState.IDLE || state == CameraState.CAPTURING);
    }

	public boolean isPendingOpen() {

	    return pendingOpen;
    }

    public boolean isPaused() {

	    lock.lock();
        boolean value = paused;
	    lock.unlock();
        return value;
    }

    /**
     * Returns true without opening anything while paused. Otherwise it takes the first back-facing
     * camera, picks a preview size, records the sensor orientation and opens the device on a new
     * "OpenCamera" handler thread. A true result only means the open was requested; later failures
     * arrive in cameraStateCallback. It returns false with hasError set when no back camera exists
     * or a listed exception occurs.
     */
    public boolean openCamera(
            final int textureName, final int viewWidth, final int viewHeight) {

        lock.lock();
	    if (paused) {

	        lock.unlock();
	        return true;
        }
	    pendingOpen = false;
        this.textureName = textureName;

        try {

            CameraManager cameraManager =
                    (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            for (String cameraId : cameraManager.getCameraIdList()) {

                CameraCharacteristics characteristics =
                        cameraManager.getCameraCharacteristics(cameraId);
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if(facing == CameraCharacteristics.LENS_FACING_BACK){

                    StreamConfigurationMap map =
                            characteristics.get(
                                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // Starts from the first listed size, in case the loop below finds nothing
                    // closer.
                    previewSize = map.getOutputSizes(SurfaceTexture.class)[0];
                    Size bestSize = new Size(0, 0);
                    int minimumDistance = Integer.MAX_VALUE;
                    // Each size strictly closer to the view, by summed width and height
                    // difference, replaces previewSize; if that size's ratio lies between 1.77 and
                    // 1.78 it also becomes bestSize. For view 1920x1080 with sizes [1440x1080,
                    // 1280x720], 1440x1080 scores 480 and 1280x720 scores 1000, so the 16:9 size
                    // never improves the minimum and 1440x1080 is kept. The loop variable shadows
                    // the field, hence this.previewSize.
                    for (Size previewSize : map.getOutputSizes(SurfaceTexture.class)) {
                        int distance =
                                Math.abs(previewSize.getWidth() - viewWidth) +
                                        Math.abs(previewSize.getHeight() - viewHeight);
                        if (minimumDistance > distance) {
                            this.previewSize = previewSize;
                            minimumDistance = distance;
                            float aspect =
                                    (float) previewSize.getWidth() / previewSize.getHeight();
                            if (aspect > 1.77F && aspect < 1.78F) {
                                bestSize = previewSize;
                            }
                        }
                    }
                    // A 16:9 candidate, when found, wins over the closest size; if several
                    // qualify, the last one to improve the minimum is used.
                    if (bestSize.getWidth() > 0 && bestSize.getHeight() > 0) {
                        this.previewSize = bestSize;
                    }
                    sensorOrientation =
                            characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    HandlerThread backgroundThread = new HandlerThread("OpenCamera");
                    backgroundThread.start();
                    Handler backgroundHandler = new Handler(backgroundThread.getLooper());
                    cameraManager.openCamera(
                            cameraId, cameraStateCallback, backgroundHandler);
                    lock.unlock();
                    return true;
                }
            }
        } catch (CameraAccessException e) {

            e.printStackTrace();
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
        } catch (SecurityException e) {

            e.printStackTrace();
        }
        // Reached when no camera reports LENS_FACING_BACK, or when one of the caught exceptions
        // occurs.
        hasError = true;
        lock.unlock();
        return false;
    }

    /**
     * Unless an error is flagged, saves the current state and tears down anything opened; with an
     * error the previous pendingState is kept. paused is set either way.
     */
    public void pause() {

        lock.lock();
        if (!hasError) {

            pendingState = state;
            if (pendingState != CameraState.EMPTY) {

                finalize();
            }
        }
        paused = true;
        lock.unlock();
    }

    /**
     * beginInit only acts from EMPTY, which the teardown in pause guarantees, and openCamera must
     * still be called afterwards to reopen the device.
     */
    public void resume() {

        lock.lock();
        paused = false;
        if (pendingState != CameraState.EMPTY) {

            beginInit();
        }
        lock.unlock();
    }

    /**
     * Scales previewSize to the display's shorter side. In landscape the preview keeps its axes:
     * display 1920x1080 with preview 1280x720 gives scale 1.5 and 1920x1080. In portrait the axes
     * are swapped: display 1080x1920 with the same preview gives scale 1080/720 = 1.5 and
     * 1080x1920.
     */
    public void configureTransform() {

        // The transformed size and rotation are computed but not applied.
        Size transformedSize;
        Point displaySize = new Point();
        WindowManager windowManager = activity.getWindowManager();
        windowManager.getDefaultDisplay().getSize(displaySize);
        int width = displaySize.x;
        int height = displaySize.y;
        if (width > height) {

            double scale = (double) height / previewSize.getHeight();
            transformedSize = new
                    Size((int) (previewSize.getWidth() * scale),
                    (int) (previewSize.getHeight() * scale));
        } else {

            double scale = (double) width / previewSize.getHeight();
            transformedSize = new
                    Size((int) (previewSize.getHeight() * scale),
                    (int) (previewSize.getWidth() * scale));
        }
        DisplayRotation displayRotation;
	    // On displays that are tall at rotation 0, each rotation maps to the one 90 degrees before
	    // it, so ROTATION_0 becomes ROTATION_270; other displays keep the same value.
	    switch (windowManager.getDefaultDisplay().getRotation()) {

            case Surface.ROTATION_0:
                if (naturalPortrait) {
                    displayRotation = DisplayRotation.ROTATION_270;
                } else {
                    displayRotation = DisplayRotation.ROTATION_0;
                }
                break;
            case Surface.ROTATION_90:
                if (naturalPortrait) {
                    displayRotation = DisplayRotation.ROTATION_0;
                } else {
                    displayRotation = DisplayRotation.ROTATION_90;
                }
                break;
            case Surface.ROTATION_180:
                if (naturalPortrait) {
                    displayRotation = DisplayRotation.ROTATION_90;
                } else {
                    displayRotation = DisplayRotation.ROTATION_180;
                }
                break;
            case Surface.ROTATION_270:
                if (naturalPortrait) {
                    displayRotation = DisplayRotation.ROTATION_180;
                } else {
                    displayRotation = DisplayRotation.ROTATION_270;
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Latches the newest camera frame into the GL texture, and only while previewing, when
	 * surfaceTexture exists. SurfaceTexture.updateTexImage must run on the thread whose GL context
	 * owns the texture.
	 */
	public void updateTexture() {

	    if (isPreviewing()) {

            surfaceTexture.updateTexImage();
        }
    }
}

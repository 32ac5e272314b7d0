// Stand-in for the native engine: a Robolectric shadow of MTFPJNI's native methods that hands
// every call to Engine.
package engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.view.Surface;

import com.galnetra.gb_en.MTFPEvent;
import com.galnetra.gb_en.MTFPJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MTFPJNI.class)
public class ShadowMTFPJNI {

    @Implementation
    protected static void notifyOnScreenResolutionChanged() {
        Engine.record("notifyOnScreenResolutionChanged");
    }

    @Implementation
    protected static void notifyOnCreate(Activity activity, String intentData, AssetManager assetManager, Context context) {
        Engine.record("notifyOnCreate", activity, intentData, assetManager, context);
    }

    @Implementation
    protected static void notifyOnStart() {
        Engine.record("notifyOnStart");
    }

    @Implementation
    protected static void notifyOnStop() {
        Engine.record("notifyOnStop");
    }

    @Implementation
    protected static void notifyOnResume() {
        Engine.record("notifyOnResume");
    }

    @Implementation
    protected static void notifyOnPause() {
        Engine.record("notifyOnPause");
    }

    @Implementation
    protected static void notifyOnRestart() {
        Engine.record("notifyOnRestart");
    }

    @Implementation
    protected static void notifyOnDestroy() {
        Engine.record("notifyOnDestroy");
    }

    @Implementation
    protected static void notifyInitGL(Activity activity, Surface surface) {
        Engine.record("notifyInitGL", activity, surface);
    }

    @Implementation
    protected static void notifyFinalGL() {
        Engine.record("notifyFinalGL");
    }

    @Implementation
    protected static void notifyOnSurfaceDestroyStart() {
        Engine.record("notifyOnSurfaceDestroyStart");
    }

    @Implementation
    protected static void notifyOnSurfaceDestroyed() {
        Engine.record("notifyOnSurfaceDestroyed");
    }

    @Implementation
    protected static void notifyOnSurfaceChanged(int width, int height) {
        Engine.record("notifyOnSurfaceChanged", width, height);
    }

    @Implementation
    protected static void notifyOnRequestPermissionsResult(boolean granted) {
        Engine.record("notifyOnRequestPermissionsResult", granted);
    }

    @Implementation
    protected static boolean notifyContextLost() {
        return Engine.record("notifyContextLost");
    }

    @Implementation
    protected static void notifyOnGLContextLost() {
        Engine.record("notifyOnGLContextLost");
    }

    @Implementation
    protected static void renderFrame() {
        Engine.record("renderFrame");
    }

    @Implementation
    protected static boolean notifySwapBuffers() {
        // A swap waits for the next frame, as eglSwapBuffers does at 60 frames a second. It waits
        // on the real clock: SystemClock.sleep does not wait under Robolectric.
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return Engine.record("notifySwapBuffers");
    }

    @Implementation
    protected static boolean notifyEvent(MTFPEvent event) {
        return Engine.record("notifyEvent", event);
    }

    @Implementation
    protected static void notifyOnWebviewCallback(String url) {
        Engine.record("notifyOnWebviewCallback", url);
    }

    @Implementation
    protected static void notifyOnWebviewLoadError(boolean isCriticalError) {
        Engine.record("notifyOnWebviewLoadError", isCriticalError);
    }

    @Implementation
    protected static void googleSignInCallback(String result) {
        Engine.record("googleSignInCallback", result);
    }

    @Implementation
    protected static void googleSignOutCallback() {
        Engine.record("googleSignOutCallback");
    }

    @Implementation
    protected static void facebookSignInCallback(String result) {
        Engine.record("facebookSignInCallback", result);
    }

    @Implementation
    protected static void facebookSignOutCallback() {
        Engine.record("facebookSignOutCallback");
    }

    @Implementation
    protected static void safetyNetRequestCallback(int status, String token) {
        Engine.record("safetyNetRequestCallback", status, token);
    }
}

// Stand-in for the native engine: a Robolectric shadow of MTFPSocket's native callbacks that
// hands every call to Engine.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.galnetra.gb_en.MTFPSocket")
public class ShadowMTFPSocket {

    @Implementation
    protected void onReceive(int message, byte[] data, int size) {
        Engine.record("onReceive", message, data.clone(), size);
    }

    @Implementation
    protected void onConnect(boolean success) {
        Engine.record("onConnect", success);
    }

    @Implementation
    protected void onDisconnect(boolean normalDisconnect) {
        Engine.record("onDisconnect", normalDisconnect);
    }
}

// Starts the program with Robolectric as its Android host and Engine as its native engine:
// GlobalApplication from the manifest, then BootActivity through create, start, resume, pause,
// stop and destroy. It plays the window's part too: once the activity is resumed, the game's
// surface becomes available at the content's size, and after destroy it goes, as Android's window
// does. Engine prints each call it receives. Run it with the README's start command.
package engine;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;

import com.galnetra.gb_en.BootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws InterruptedException {
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        TextureView.SurfaceTextureListener surface = ((TextureView) content.getChildAt(0)).getSurfaceTextureListener();
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.onSurfaceTextureAvailable(texture, content.getWidth(), content.getHeight());
        // A few frames.
        Thread.sleep(100);
        controller.pause().stop().destroy();
        surface.onSurfaceTextureDestroyed(texture);
    }
}

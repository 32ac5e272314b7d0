// Starts the program with Robolectric as its Android host and Engine as its native engine:
// GlobalApplication from the manifest, then BootActivity through create, start, resume, pause,
// stop and destroy. Engine prints each call it receives. Run it with the README's start command.
package engine;

import com.galnetra.gb_en.BootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() {
        Robolectric.buildActivity(BootActivity.class).setup().pause().stop().destroy();
    }
}

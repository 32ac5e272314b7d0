// Stand-in for the Growthbeat messaging SDK's renderer: render() reports its start and its
// completion to the listener.
package renderer;

import com.growthbeat.message.model.Message;

public class MessageRenderer {

    public interface RenderListener {
        void onStart();

        void onComplete();
    }

    private final RenderListener listener;

    public MessageRenderer(Message message, float density, RenderListener listener) {
        this.listener = listener;
    }

    public void render() {
        listener.onStart();
        listener.onComplete();
    }
}

/*
 * Holds the steps shared by handlers whose messages are rendered before display. loadMessage
 * builds a renderer at the screen density. When rendering completes, it gives the listener an
 * action, and running that action calls openMessage, which launches MessageActivity with the
 * message attached.
 */
package app.message;

import android.content.Context;
import android.content.Intent;

import com.growthbeat.message.model.Message;
import com.growthbeat.message.view.MessageActivity;

import app.message.LoadCallback.Action;
import renderer.MessageRenderer;

public abstract class BaseMessageHandler implements MessageHandler {

    /**
     * Used both for display resources and for starting the activity.
     */
    protected Context context;

    public BaseMessageHandler(Context context) {
        this.context = context;
    }

    protected void loadMessage(final Message message, final Listener listener) {
        // Each load keeps its own action, so a second load before this one's rendering completes
        // does not change what this listener opens.
        final Action openAction = new Action() {
            public void run() {
                openMessage(message);
            }
        };

        // The density comes from the context's display metrics.
        MessageRenderer messageRenderer = new MessageRenderer(
                message,
                context.getResources().getDisplayMetrics().density,
                new MessageRenderer.RenderListener() {

                    // Nothing happens at start; the listener hears only about completion.
                    public void onStart() {
                    }

                    public void onComplete() {
                        listener.onReady(openAction);
                    }

                }
        );
        messageRenderer.render();
    }

    protected void openMessage(Message message) {
        Intent intent = new Intent(context, MessageActivity.class);
        // This putExtra overload requires Message to be Serializable or Parcelable.
        intent.putExtra("message", message);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}

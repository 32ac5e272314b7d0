/*
 * Declares the handler contract: handle reports whether it took the message and passes ready
 * actions to Listener.onReady.
 */
package app.message;

import com.growthbeat.message.model.Message;

import app.message.LoadCallback.Action;

public interface MessageHandler {

    public interface Listener {

        public void onReady(Action action);

    }

    public boolean handle(Message message, Listener listener);

}

/*
 * Handles swipe messages. It takes a message only when g() equals Message.c_2.swipe and the object
 * is a SwipeMessage. It then renders it through loadMessage and returns true; otherwise it returns
 * false.
 */
package app.message;

import android.content.Context;

import com.growthbeat.message.model.Message;
import com.growthbeat.message.model.SwipeMessage;

public class SwipeMessageHandler extends BaseMessageHandler {

    public SwipeMessageHandler(Context context) {
        super(context);
    }

    @Override
    public boolean handle(Message message, Listener listener) {

        if (message.g() != Message.c_2.swipe)
            return false;
        if (!(message instanceof SwipeMessage))
            return false;

        loadMessage(message, listener);
        return true;

    }

}

/*
 * Handles card messages. It takes a message only when g() equals Message.c_2.card and the object
 * is a CardMessage. It then renders it through loadMessage and returns true; otherwise it returns
 * false.
 */
package app.message;

import android.content.Context;

import com.growthbeat.message.model.CardMessage;
import com.growthbeat.message.model.Message;

public class CardMessageHandler extends BaseMessageHandler {

    public CardMessageHandler(Context context) {
        super(context);
    }

    @Override
    public boolean handle(Message message, Listener listener) {

        if (message.g() != Message.c_2.card)
            return false;
        if (!(message instanceof CardMessage))
            return false;

        loadMessage(message, listener);
        return true;

    }

}

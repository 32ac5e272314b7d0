/*
 * Handles plain messages without any rendering step. When g() equals Message.c_2.plain and the
 * object is a PlainMessage, it gives the listener an action that opens the message; otherwise it
 * returns false.
 */
package app.message;

import android.content.Context;

import com.growthbeat.message.model.Message;
import com.growthbeat.message.model.PlainMessage;

import app.message.LoadCallback.Action;

public class PlainMessageHandler extends BaseMessageHandler {

    public PlainMessageHandler(Context context) {
        super(context);
    }

    @Override
    public boolean handle(final Message message, Listener listener) {

        if (message.g() != Message.c_2.plain)
            return false;
        if (!(message instanceof PlainMessage))
            return false;

        // onReady runs synchronously before handle returns, unlike card and swipe handlers, which
        // wait for rendering to complete.
        listener.onReady(new Action() {

            @Override
            public void run() {
                openMessage(message);
            }

        });

        return true;

    }

}

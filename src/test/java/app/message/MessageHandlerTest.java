/*
 * Robolectric tests for the message handlers. When a handler's handle call finds a message of its
 * own type, it gives one action to the supplied callback instead of acting at once. The first test
 * runs that deferred action and checks the activity it starts. The second crosses every handler
 * with every message type and checks that a handler accepts only the one that matches it.
 */
package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.growthbeat.message.model.CardMessage;
import com.growthbeat.message.model.Message;
import com.growthbeat.message.model.PlainMessage;
import com.growthbeat.message.model.SwipeMessage;
import com.growthbeat.message.view.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.message.LoadCallback.Action;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void cardMessageOpensTheMessageScreen() {
        CardMessage message = new CardMessage();
        List<Action> ready = new ArrayList<>();
        // ready::add collects the action the handler hands back; nothing is started until that
        // action runs, which the assertion below confirms.
        new CardMessageHandler(context).handle(message, ready::add);
        assertNull(shadowOf(context).getNextStartedActivity());

        // Started as Android starts it: the screen must be declared.
        shadowOf(context).checkActivities(true);
        // Running the single collected action is what starts MessageActivity, the same message
        // object travelling as the message extra.
        ready.get(0).run();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());
        assertSame(message, started.getSerializableExtra("message"));
        // Masking with the flag checks that NEW_TASK is set whatever other flags are present;
        // Android needs it because the start comes from the Application context rather than from
        // an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void eachHandlerTakesOnlyItsOwnType() {
        MessageHandler[] handlers = { new PlainMessageHandler(context), new CardMessageHandler(context), new SwipeMessageHandler(context) };
        Message[] messages = { new PlainMessage(), new CardMessage(), new SwipeMessage() };
        for (int h = 0; h < handlers.length; h++) {
            for (int m = 0; m < messages.length; m++) {
                List<Action> ready = new ArrayList<>();
                // Handlers and messages sit at matching indices, so h == m marks the only accepted
                // pair: handle returns true and adds exactly one action, while each of the other
                // six of the nine pairs returns false and adds none.
                assertEquals(h == m, handlers[h].handle(messages[m], ready::add));
                assertEquals(h == m ? 1 : 0, ready.size());
            }
        }
    }
}

/*
 * Tests MTFPConsoleView, a text-entry panel added to a BootActivity, by setting its text and
 * options and checking the events it posts to the Engine double, which is cleared before each
 * test. The OK button and the IME Done action both post ConsoleViewOK, and Cancel posts
 * ConsoleViewCancel. The events arrive off the calling thread, so the tests wait for them with
 * awaitEvents instead of reading them at once.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleViewTest {
    private MTFPConsoleView console;
    private EditText field;

    @Before
    public void showConsole() {
        Activity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        console = new MTFPConsoleView(activity, "console");
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        activity.addContentView(console, new android.view.ViewGroup.LayoutParams(-1, -2));
        field = console.findViewById(R.id.console_editText);
        Engine.clear();
    }

    @Test
    public void typedTextIsConfirmedWithOkDoneOrCancelled() throws InterruptedException {
        assertTrue(field instanceof MTFPEditText);
        console.setString("Hero");
        assertEquals("Hero", console.getEditText());
        console.findViewById(R.id.console_buttonOK).performClick();
        // awaitEvents waits until the given count of events with that name exist. The count is
        // cumulative, so the Done action below waits for 2.
        assertEquals(1, Engine.awaitEvents("ConsoleViewOK", 1).size());

        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2, Engine.awaitEvents("ConsoleViewOK", 2).size());

        console.findViewById(R.id.console_buttonCancel).performClick();
        assertEquals(1, Engine.awaitEvents("ConsoleViewCancel", 1).size());
    }

    @Test
    public void lengthLimitIsCheckedWhenTheTextIsConfirmed() throws InterruptedException {
        // With a limit of 3, confirming "abcd" sets the over-length flag, and a later confirmation
        // of "abc" clears it again.
        console.setTextLimit(3);
        console.setString("abcd");
        console.findViewById(R.id.console_buttonOK).performClick();
        assertTrue(console.isOverLen());
        console.setString("abc");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(console.isOverLen());

        // A limit of -1 lifts the check, so eight characters pass.
        console.setTextLimit(-1);
        console.setString("abcdefgh");
        console.findViewById(R.id.console_buttonOK).performClick();
        assertFalse(console.isOverLen());
        // The test confirmed three times, and it waits for all three OK events before ending.
        Engine.awaitEvents("ConsoleViewOK", 3);
    }

    @Test
    public void keyboardAndReturnKeyTypesMapToTheField() throws InterruptedException {
        // As asserted, code 2 gives a number field, 5 gives a text password field and 9 leaves the
        // field with TYPE_NULL.
        console.setKeyboardType(2);
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        console.setKeyboardType(5);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        console.setKeyboardType(9);
        assertEquals(InputType.TYPE_NULL, field.getInputType());
        // Return key type 1 becomes IME_ACTION_DONE and 0 becomes IME_ACTION_NEXT.
        console.setReturnKeyType(1);
        assertEquals(EditorInfo.IME_ACTION_DONE, field.getImeOptions());
        console.setReturnKeyType(0);
        assertEquals(EditorInfo.IME_ACTION_NEXT, field.getImeOptions());
        // Next must not confirm. An event that never comes can only be checked by waiting, hence
        // the 200 ms sleep before counting.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        Thread.sleep(200);
        assertEquals(0, Engine.events("ConsoleViewOK").size());
    }

    @Test
    public void positionMovesTheFieldToThosePixels() {
        console.setConsolePosition(40, 60);
        // Runs the pending layout pass so the new position is applied before screen locations are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        int[] view = new int[2];
        int[] drawn = new int[2];
        console.getLocationOnScreen(view);
        field.getLocationOnScreen(drawn);
        // The offset is measured from the console's own screen location, so it does not depend on
        // where the console sits in the activity.
        assertEquals(40, drawn[0] - view[0]);
        assertEquals(60, drawn[1] - view[1]);
    }

    @Test
    public void backKeyInTheFieldGoesToTheEngine() {
        // Back down and back up together yield one ActivityOnBackKey event, and the A key yields
        // none.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        field.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(1, Engine.events("ActivityOnBackKey").size());
    }
}

/*
 * Tests the picker view inside a boot activity: its displayed values, its OK and Cancel buttons,
 * which report to Engine, and how height and position map onto its layout. Setup builds the
 * activity, adds the picker view as content and finds the inner NumberPicker. It then clears
 * Engine so each test sees only its own events.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickerViewTest {
    private MTFPPickerView pickerView;
    private NumberPicker picker;

    @Before
    public void showPicker() {
        Activity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        pickerView = new MTFPPickerView(activity, "picker");
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        activity.addContentView(pickerView, new android.view.ViewGroup.LayoutParams(-1, -2));
        picker = pickerView.findViewById(R.id.picker_picker);
        Engine.clear();
    }

    @Test
    public void okKeepsThePickedIndexAndCancelKeepsTheEarlierOne() throws InterruptedException {
        // Three values with index 1 preselected give a picker ranging from 0 to 2 that shows
        // Normal.
        pickerView.setDisplayedValues(new String[] { "Easy", "Normal", "Hard" }, 1);
        assertEquals(1, picker.getValue());
        assertEquals(2, picker.getMaxValue());
        assertEquals("Hard", picker.getDisplayedValues()[2]);

        picker.setValue(2);
        pickerView.findViewById(R.id.picker_buttonOK).performClick();
        // awaitEvents waits for the OK event, so the selected index is read only after the event
        // has arrived.
        Engine.awaitEvents("PickerViewOK", 1);
        assertEquals(2, pickerView.getSelectIndex());

        // Cancel discards the move to 0: the index stays at 2, the value kept by the last OK.
        picker.setValue(0);
        pickerView.findViewById(R.id.picker_buttonCancel).performClick();
        assertEquals(1, Engine.awaitEvents("PickerViewCancel", 1).size());
        assertEquals(2, pickerView.getSelectIndex());

        // With index -1 and only two values, the picker is expected to show value 1.
        pickerView.setDisplayedValues(new String[] { "Easy", "Normal" }, -1);
        assertEquals(1, picker.getValue());
    }

    @Test
    public void heightIsInDpAndPositionInPixels() {
        float density = pickerView.getResources().getDisplayMetrics().density;
        // Height is taken in dp. For example, 200 becomes 200 times the density in pixels on the
        // picker, and the root child is expected to be 250 dp, which is 50 more.
        pickerView.setHeight(200);
        assertEquals((int) (200 * density), picker.getLayoutParams().height);
        LinearLayout.LayoutParams root = (LinearLayout.LayoutParams) pickerView.getChildAt(0).getLayoutParams();
        assertEquals((int) (250 * density), root.height);

        // Where the picker is drawn, relative to the view that holds it.
        pickerView.setPosition(30, 40);
        // Idling lets layout run, so the screen locations reflect the new position.
        shadowOf(Looper.getMainLooper()).idle();
        int[] view = new int[2];
        int[] drawn = new int[2];
        pickerView.getLocationOnScreen(view);
        pickerView.findViewById(R.id.picker_LinearLayout).getLocationOnScreen(drawn);
        assertEquals(30, drawn[0] - view[0]);
        assertEquals(40, drawn[1] - view[1]);

        // Full screen makes the root child fill the height and the inner layout fill the width.
        pickerView.setFullScreen();
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, pickerView.getChildAt(0).getLayoutParams().height);
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, pickerView.findViewById(R.id.picker_LinearLayout).getLayoutParams().width);
    }
}

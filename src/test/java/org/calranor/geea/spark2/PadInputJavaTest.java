/*
 * Feeds controller events to PadInputJava's listener and reads the static pad fields the engine
 * polls. It checks connection tracking, the button bitmask, sticks and triggers under product
 * versions 1 and 0, and that pad input still reaches a rebuilt activity.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.calranor.horsehaven.adventures.SparkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PadInputJavaTest {
    /** The pad sends an event; returns the pad state as the engine reads it, then clears m_bModified. */
    private static String send(Object event) {
        PadInputJava.mController.onDeviceEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        String state = PadInputJava.m_bModified + " " + PadInputJava.m_bConnected + " " + Integer.toHexString(PadInputJava.m_iButtonStates)
                + " " + PadInputJava.m_fLeftStickX + " " + PadInputJava.m_fRightStickY + " " + PadInputJava.m_fLeftTrigger + " " + PadInputJava.m_fRightTrigger;
        // Clearing the flag after each read means every result shows whether that one event
        // modified state.
        PadInputJava.m_bModified = false;
        return state;
    }

    private static KeyEvent down(int key) { return new KeyEvent(KeyEvent.ACTION_DOWN, key); }
    private static KeyEvent up(int key) { return new KeyEvent(KeyEvent.ACTION_UP, key); }

    @Test
    public void padEventsSetConnectionButtonsSticksAndTriggersByProductVersion() {
        // These fields are static and outlive a test, so they are reset before the activity sets
        // up the controller.
        PadInputJava.mController = null;
        PadInputJava.mListener = null;
        PadInputJava.m_bModified = PadInputJava.m_bConnected = false;
        PadInputJava.m_iButtonStates = 0;
        ActivityController<SparkActivity> app = Robolectric.buildActivity(SparkActivity.class).setup();

        // Before any connection event, a key press changes nothing.
        assertEquals("false false 0 0.0 0.0 0.0 0.0", send(down(KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals("true true 0 0.0 0.0 0.0 0.0", send(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED)));
        // Product version 1 (state 4): d-pad keys and triggers count.
        send(new StateEvent(4, 1));
        send(down(KeyEvent.KEYCODE_BUTTON_A));
        // A sets bit 0x2 and d-pad up sets 0x1000, so with both down the mask reads 1002, and
        // releasing A leaves 1000.
        assertEquals("true true 1002 0.0 0.0 0.0 0.0", send(down(KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals("true true 1000 0.0 0.0 0.0 0.0", send(up(KeyEvent.KEYCODE_BUTTON_A)));
        // Left-stick X takes the first argument and right-stick Y the fourth; the triggers take
        // the fifth and sixth.
        assertEquals("true true 1000 0.1 0.4 0.5 0.6", send(new MotionEvent(0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f)));
        // Version 0: no d-pad, and triggers keep their values.
        send(new StateEvent(4, 0));
        // Under version 0, releasing d-pad up leaves 0x1000 set, and L1 adds 0x10, giving 1010.
        send(up(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("true true 1010 0.1 0.4 0.5 0.6", send(down(KeyEvent.KEYCODE_BUTTON_L1)));
        assertEquals("true true 1010 -1.0 1.0 0.5 0.6", send(new MotionEvent(-1f, 0f, 0f, 1f, 1f, 1f)));
        assertEquals("true false 1010 -1.0 1.0 0.5 0.6", send(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_DISCONNECTED)));
        // Once the pad is disconnected, motion is ignored and the flag stays false.
        assertEquals("false false 1010 -1.0 1.0 0.5 0.6", send(new MotionEvent(0f, 0f, 0f, 0f, 0f, 0f)));
        // The game made again after Back: the pad reaches the new activity.
        app.destroy();
        Robolectric.buildActivity(SparkActivity.class).setup();
        send(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
        // The rebuilt activity receives the pad, and A adds 0x2 to the kept mask, so 1010 becomes
        // 1012.
        assertEquals("true true 1012 -1.0 1.0 0.5 0.6", send(down(KeyEvent.KEYCODE_BUTTON_A)));
    }
}

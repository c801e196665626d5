/*
 * Shows popups through PopupJava and checks the response each answer records, read by id with
 * GetResponse. It also checks which dialogs come back after the activity pauses and resumes.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import com.calranor.horsehaven.adventures.SparkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PopupJavaTest {
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog show(int id) {
        // The same popup is shown under a different id each time; the response for an id reads 0
        // while it stays unanswered.
        PopupJava.ShowPopup(id, "Leave the stable?", "Unsaved progress", "Stay", "Leave", "Save", true, false, false, false, false);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, PopupJava.GetResponse(id));
        return dialog;
    }

    @Test
    public void eachButtonAndBackAnswerAndTrackedDialogsShowAgainOnResume() {
        ActivityController<SparkActivity> controller = Robolectric.buildActivity(SparkActivity.class).setup();
        AlertDialog leave = show(1);
        assertEquals("Unsaved progress", shadowOf(leave).getMessage().toString());
        leave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Negative records 2, and ResetResponse returns the id to 0.
        assertEquals(2, PopupJava.GetResponse(1));
        PopupJava.ResetResponse(1);
        assertEquals(0, PopupJava.GetResponse(1));

        show(2).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog stay = show(3);
        stay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog back = show(4);
        // Back sent to the dialog records 1, the same as the positive button, while neutral
        // records 3.
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(3, PopupJava.GetResponse(2));
        assertEquals(1, PopupJava.GetResponse(3));
        assertEquals(1, PopupJava.GetResponse(4));
        assertFalse(stay.isShowing() || back.isShowing());

        // After pause and resume, the dialogs answered by positive and by Back show again, while
        // the one answered by negative and then reset stays closed.
        controller.pause().resume();
        assertTrue(stay.isShowing() && back.isShowing());
        assertFalse(leave.isShowing());
    }
}

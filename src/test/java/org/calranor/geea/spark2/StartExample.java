/*
 * Starts the activity under Robolectric and runs one pass of the engine's calls, printing the
 * results rather than asserting them. It covers device facts, a scheduled local notification
 * delivered by firing its alarm, and a popup answered with its negative button.
 */
package org.calranor.geea.spark2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.calranor.horsehaven.adventures.SparkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Starts the program and does the engine's part: README's start command runs it by name. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        SparkActivity app = Robolectric.buildActivity(SparkActivity.class).setup().get();
        System.out.println("country " + DeviceJava.GetDeviceCountryCode() + ", language " + DeviceJava.GetDevicePreferredLanguage()
                + ", ppi " + DeviceJava.GetDevicePpi() + ", online " + DeviceJava.CheckInternetConnection());

        PopupJava.ScheduleLocalNotification(10, null, 0, "Your foal is awake", "Open", null, null, 1, "Ranch", false, 0, 0, 0, 0, 0, 0, 1);
        // The shadow alarm manager only records alarms, so the test reads the next one and sends
        // its PendingIntent itself.
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        System.out.println("alarm set for " + alarm.getTriggerAtMs() + " ms");
        // The clock is moved 11 seconds ahead before the alarm fires.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads back the notification posted under id 1 and prints its title and text extras.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("posted: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));

        PopupJava.ShowPopup(7, "Leave the ranch?", "Progress is saved", "Stay", "Leave", "Later", true, false, false, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Negative is pressed and the looper idled so that the answer is recorded before
        // GetResponse reads it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("popup 7 answered " + PopupJava.GetResponse(7));
    }
}

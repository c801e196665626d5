/*
 * Tests PopupJava's local notifications end to end on the simulated clock and alarm manager.
 * fire() plays the system's part: it advances the clock to the earliest alarm, sends that alarm's
 * PendingIntent, runs the posted work, and returns the alarm's offset from the start time. The
 * checks read the posted notifications, the schedule through ScheduleManager.LoadFromFile, and the
 * shown-notification history file, whose lines are tag, title and body. Delays are in seconds, and
 * a repeat interval is its count times its unit, so "minute" with a count of 2 repeats every
 * 120000 ms.
 */
package org.calranor.geea.spark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calranor.horsehaven.adventures.R;
import com.calranor.horsehaven.adventures.SparkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalNotificationTest.Phone.class)
public class LocalNotificationTest {
    /** As on a phone, the channel handed back is a copy. */
    @Implements(NotificationManager.class)
    public static class Phone extends ShadowNotificationManager {
        /**
         * Returning a fresh copy means a change made only to a returned channel is lost. The
         * rename check therefore shows that SetChannel updated the channel the manager holds.
         */
        @Implementation protected NotificationChannel getNotificationChannel(String id) {
            NotificationChannel c = super.getNotificationChannel(id);
            return c == null ? null : new NotificationChannel(id, c.getName(), c.getImportance());
        }
    }

    SparkActivity app;
    AlarmManager alarms;
    NotificationManager notifications;
    /**
     * Simulated time at setup; fire() and the alarm checks count from it.
     */
    long t0;

    @Before
    public void start() {
        app = Robolectric.buildActivity(SparkActivity.class).setup().get();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        t0 = ShadowSystem.currentTimeMillis();
    }

    static void schedule(int tag, int delay, String repeat, int count, String body, String image) {
        // Fills the arguments these tests keep fixed: the title "Ranch", a false flag with zero
        // date fields for a time relative to now, and the tag last.
        PopupJava.ScheduleLocalNotification(delay, repeat, count, body, "Open", image, null, 1, "Ranch", false, 0, 0, 0, 0, 0, 0, tag);
    }

    /** The system's part: the earliest alarm fires late ms after its time. Returns its time. */
    long fire(long late) throws Exception {
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Moves the clock to exactly the trigger time plus late, wherever the clock currently
        // stands.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.getTriggerAtMs() + late - ShadowSystem.currentTimeMillis()));
        alarm.operation.send();
        idle();
        return alarm.getTriggerAtMs() - t0;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String history() throws Exception {
        return new String(Files.readAllBytes(app.getFileStreamPath(PopupJava.AllNotificationsFile).toPath()));
    }

    List<Integer> scheduledTags() {
        List<Integer> tags = new ArrayList<>();
        // Tags in stored order, which is the order of their next times.
        for (LocalScheduleNotification n : ScheduleManager.LoadFromFile(app)) tags.add(n.tag);
        return tags;
    }

    @Test
    public void dueNotificationsArePostedWhenTheAlarmFiresAndTapOpensTheApp() throws Exception {
        PopupJava.SetChannel(app, "ranch", "Ranch");
        // Reusing an id renames the existing channel.
        PopupJava.SetChannel(app, "ranch", "Ranch news");
        assertEquals("Ranch news", notifications.getNotificationChannel("ranch").getName());
        schedule(1, 60, null, 0, "Hay, water and oats", "icon");
        schedule(2, 30, "minute", 2, "", null);

        // Tag 2 at 30 s fires first. With no image it uses the default notification icon, and its
        // empty body gives empty text. Tag 1 is not posted yet.
        assertEquals(30000, fire(1));
        Notification foal = shadowOf(notifications).getNotification(2);
        assertEquals("ranch", foal.getChannelId());
        assertEquals(R.drawable.notification, foal.getSmallIcon().getResId());
        assertEquals("", shadowOf(foal).getContentText().toString());
        assertNull(shadowOf(notifications).getNotification(1));

        // Tag 1 at 60 s shows the image "icon" as its small icon and "title body" as its first
        // line. Being one-shot, it then leaves the schedule.
        assertEquals(60000, fire(1));
        assertEquals(R.drawable.icon, shadowOf(notifications).getNotification(1).getSmallIcon().getResId());
        assertEquals("Ranch Hay, water and oats", shadowOf(notifications).getNotification(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertEquals(List.of(2), scheduledTags());
        // Tag 2's next slot is 30000 + 2 × 60000 = 150000. Its notification now holds two lines,
        // one per firing.
        assertEquals(150000, fire(1));
        foal = shadowOf(notifications).getNotification(2);
        assertEquals(2, foal.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // A tap opens the app and drops tag 2's lines; a dismissal drops tag 1's.
        foal.contentIntent.send();
        idle();
        assertEquals(SparkActivity.class.getName(), shadowOf(app.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(2));
        assertEquals("1,Ranch,Hay, water and oats\n", history());
        app.sendBroadcast(new Intent(app, NotificationDeleteReceiver.class).setAction("canceled").putExtra("tag", 1));
        idle();
        assertEquals("", history());
        assertNull(shadowOf(app.getApplication()).getNextStartedActivity());

        // Missed five times, tag 2 is posted once and moved to its first slot after now.
        assertEquals(270000, fire(500000));
        assertEquals(1, shadowOf(notifications).getNotification(2).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals(t0 + 870000, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void absoluteTimesRepeatIntervalsAndCancels() throws Exception {
        // An absolute time: the true flag, followed by the year, the month counted from zero as in
        // Calendar, the day, hour, minute and second. "week" with a count of 1 repeats weekly.
        PopupJava.ScheduleLocalNotification(0, "week", 1, "Show day", "Open", null, null, 1, "Ranch", true, 2030, 0, 15, 8, 30, 0, 5);
        schedule(6, 3600, "day", 2, "Ride", null);
        schedule(7, 600, "hour", 3, "Feed", null);
        schedule(8, 1, null, 0, "Brush\nand comb", null);
        ArrayList<LocalScheduleNotification> stored = ScheduleManager.LoadFromFile(app);
        // Stored order follows the next time: 1 s, 600 s, 3600 s, then the far-off absolute time.
        assertEquals(List.of(8, 7, 6, 5), scheduledTags());
        Calendar showDay = Calendar.getInstance();
        showDay.set(2030, 0, 15, 8, 30, 0);
        // Compared in whole seconds, so the millisecond fields don't matter.
        assertEquals(showDay.getTimeInMillis() / 1000, stored.get(3).nextScheduleTime / 1000);
        List<Long> intervals = new ArrayList<>();
        for (LocalScheduleNotification n : stored) intervals.add(n.repeatingInterval);
        // Count times unit, in ms: none, 3 hours, 2 days and 1 week.
        assertEquals(List.of(0L, 10800000L, 172800000L, 604800000L), intervals);

        assertEquals(1000, fire(1));
        // The body's newline is stored as a space, which keeps one history line per notification.
        assertEquals("8,Ranch,Brush and comb\n", history());
        // A reboot drops the alarm; the boot broadcast arms it again for the earliest entry.
        alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The earliest remaining entry is tag 7, at 600 s.
        assertEquals(t0 + 600000, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(0, app.getPackageManager().checkPermission("android.permission.RECEIVE_BOOT_COMPLETED", app.getPackageName()));
        PopupJava.CancelLocalNotification(6);
        // Tag 8 has already left as a one-shot, so cancelling 6 leaves 7 and 5.
        assertEquals(List.of(7, 5), scheduledTags());
        PopupJava.CancelAllLocalNotifications();
        assertEquals(List.of(), scheduledTags());
        // Cancelling everything also empties the history.
        assertEquals("", history());
    }
}

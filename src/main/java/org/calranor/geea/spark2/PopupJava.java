/*
 * Bridges the game to the Android UI in three ways: three-button dialogs whose answers the game
 * polls, local notification scheduling on top of ScheduleManager, and the notification channel
 * that NotificationReceiver posts to. onCreate must run first, since it creates the two shared
 * lists. ShowPopup fills those lists from the UI thread, and GetResponse, ResetResponse and
 * onResume read them. A popup's answer is recorded under its id and stays there until
 * ResetResponse clears it together with its dialog. Scheduling and cancelling read and rewrite the
 * saved schedule, using SparkActivity.thiz as the context.
 */
package org.calranor.geea.spark2;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.KeyEvent;

import com.calranor.horsehaven.adventures.SparkActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PopupJava {

    public static final String DEFAULT_CHANNEL_ID = "msdk_channel_id";
    public static final String DEFAULT_CHANNEL_NAME = "GamePopup";
    static int NotifPendingIntentId;
    /**
     * Repeat periods in milliseconds. Each product fits in int (a week is 604,800,000), and
     * multiplying an int count by these longs yields a long.
     */
    public static final long INTERVAL_MINUTE            = 60*1000;
    public static final long INTERVAL_HOUR              = 60*1000*60;
    public static final long INTERVAL_DAY               = 60*1000*60*24;
    public static final long INTERVAL_WEEK              = 60*1000*60*24*7;
    /**
     * Only created, empty, by onCreate when absent.
     */
    public static final String NotificationFile = "NotificationFile.txt";
    /**
     * History of posted notifications, one "tag,title,body" line each. NotificationReceiver
     * appends to it and CancelAllLocalNotifications empties it.
     */
    public static final String AllNotificationsFile = "AllNotificationsFile.txt";

    /**
     * The UI thread adds to these lists while the game thread reads and resets them, so they are
     * synchronized lists, and each loop over one holds its lock.
     */
    static List<Pair<Integer, AlertDialog>> pairingVec = null;
    /**
     * Answers as (popup id, button code): 1 for the positive button or a cancel, 2 for the
     * negative button, 3 for the neutral button.
     */
    static List<Pair<Integer, Integer>> response = null;
    /**
     * Id of the channel notifications are posted to. It is null until SetChannel runs, and below
     * Android O it stays null afterwards.
     */
    public static String channel_id = null;

    public static void SetChannel(Context context, String channelId, String name) {
        channel_id = PopupJava.ensureChannel(context, channelId, name);
    }

    /**
     * Notification channels exist only from Android O, so earlier versions get null. An existing
     * channel keeps its settings and is only renamed, by resubmitting it, when a name is passed. A
     * missing channel is created with high importance, lights and vibration, named
     * DEFAULT_CHANNEL_NAME when no name is given. On O and later the id passed in is returned.
     */
    public static String ensureChannel(Context context, String channelId, String name){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reuse the channel if it exists, renaming it when a name is given
        NotificationChannel existingChannel = notificationManager.getNotificationChannel(channelId);
        if (existingChannel != null) {
            if (name != null) {
                existingChannel.setName(name);
                notificationManager.createNotificationChannel(existingChannel);
            }
            // Channel already exists
        } else {
            // Create the notification channel
            if (name == null){
                name = DEFAULT_CHANNEL_NAME;
            }
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[] {100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }
    /**
     * Must run before the other popup methods, because the lists start null and synchronizing on
     * null throws. Each call replaces the lists, dropping any recorded dialogs and answers.
     */
    public static void onCreate() {
        pairingVec = Collections.synchronizedList(new ArrayList<Pair<Integer, AlertDialog>>());
        response = Collections.synchronizedList(new ArrayList<Pair<Integer, Integer>>());
        if (!SparkActivity.thiz.getFileStreamPath(NotificationFile).exists())
        {
            File file = new File(SparkActivity.thiz.getFilesDir(), NotificationFile);
            try
            {
                file.createNewFile();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Shows again every dialog that ResetResponse has not yet removed.
     */
    public static void onResume() {

        synchronized (pairingVec) {
            for (Pair<Integer, AlertDialog> p:pairingVec) {
                p.getValue().show();
            }
        }
    }

    public static void ShowPopup(final int id, final String title, final String subtitle, final String text_cancel, final String text_action1, final String text_action2, final boolean title_bold, final boolean subtitle_bold, final boolean cancel_bold, final boolean action1_bold, final boolean action2_bold ) {

        // The lock covers only creating the builder and posting the runnable; the dialog is built
        // and shown later on the UI thread.
        synchronized(SparkActivity.thiz) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(SparkActivity.thiz);
            SparkActivity.thiz.runOnUiThread(new Runnable() {
                public void run() {
                    // When a bold flag is set, the text is wrapped in a b tag and parsed as HTML,
                    // so any markup in it takes effect; otherwise it is used as plain text.
                    CharSequence staTitle = (title_bold && title != null) ? Html.fromHtml("<b>" + title + "</b>") : title;
                    CharSequence staSubtitle = (subtitle_bold && subtitle != null) ? Html.fromHtml("<b>" + subtitle + "</b>") : subtitle;
                    CharSequence staText_cancel = (cancel_bold && text_cancel != null) ? Html.fromHtml("<b>" + text_cancel + "</b>") : text_cancel;
                    CharSequence staText_action1 = (action1_bold && text_action1 != null) ? Html.fromHtml("<b>" + text_action1 + "</b>") : text_action1;
                    CharSequence staText_action2 = (action2_bold && text_action2 != null) ? Html.fromHtml("<b>" + text_action2 + "</b>") : text_action2;

                    // The positive button is labelled with text_cancel and records 1, the same
                    // code a Back press or cancel records, so the game cannot tell these apart.
                    builder.setTitle(staTitle)
                            .setMessage(staSubtitle)
                            .setIcon(null)
                            .setPositiveButton(staText_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PopupJava.response.add(new Pair(id, 1));
                                }
                            })
                            .setNegativeButton(staText_action1, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PopupJava.response.add(new Pair(id, 2));
                                }
                            })
                            .setNeutralButton(staText_action2, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PopupJava.response.add(new Pair(id, 3));
                                }
                            })
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                                    // Back cancels the dialog, which runs the cancel listener and
                                    // records 1; returning true consumes the key.
                                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                        dialogInterface.cancel();
                                        return true;
                                    }

                                    return false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    PopupJava.response.add(new Pair(id, 1));
                                }
                            });
                    AlertDialog alert = builder.create();
                    // Touching outside does not close the dialog, so only a button or Back gives
                    // an answer.
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                    // The dialog is recorded only after show runs on the UI thread, so it is not
                    // yet in pairingVec right after ShowPopup returns.
                    PopupJava.pairingVec.add(new Pair(id, alert));

                }
            });
        }
    }

    /**
     * Polled by the game: returns the first answer recorded for id, or 0 while there is none. The
     * answer stays until ResetResponse, so later calls keep returning it.
     */
    public static int GetResponse(int id) {
        synchronized (PopupJava.response) {
            for (Pair<Integer, Integer> p:PopupJava.response) {
                if (p.getId() == id)
                {
                    return p.getValue();
                }
            }
        }
        return 0;
    }

    /**
     * Removes the first answer and the first dialog recorded for id. Call it before reusing an id,
     * or GetResponse returns the old answer. The two locks are taken one after the other, never
     * nested.
     */
    public static void ResetResponse(int id) {
        synchronized (response) {
            for(Iterator<Pair<Integer, Integer>> iter = response.iterator(); iter.hasNext(); ) {
                Pair<Integer, Integer> pair = iter.next();
                if (pair.getId() == id) {
                    iter.remove();
                    break;
                }
            }
        }

        synchronized (pairingVec) {
            for(Iterator<Pair<Integer, AlertDialog>> iter = pairingVec.iterator(); iter.hasNext(); ) {
                Pair<Integer, AlertDialog> pair = iter.next();
                if (pair.getId() == id) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    public static void ScheduleLocalNotification(int pDelayInSecond, String pRepeatingInterval, int pRepeatingIntervalCount, String pAlertBody, String pAlertAction, String pLaunchImage, String pSoundName, int pBadgeNumber , String pNotifTitle , boolean pUseAbsoluteTime  ,int pYear, int pMonth, int pDay, int pHour, int pMinute, int pSecond, int pTag)
    {
        // In absolute mode pMonth follows Calendar's zero-based months. The millisecond field
        // keeps the current time's value because this set does not touch it.
        Calendar calendar = Calendar.getInstance();
        if (pUseAbsoluteTime)
        {
            calendar.set(pYear, pMonth ,pDay, pHour, pMinute, pSecond);
        }
        else
        {
            // Relative mode: now plus the delay, so 90 gives a time 90 seconds ahead.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, pDelayInSecond);
        }

        LocalScheduleNotification newNotification = new LocalScheduleNotification();
        newNotification.tag = pTag;
        newNotification.alertBody = pAlertBody;
        newNotification.soundName = pSoundName;
        newNotification.alertAction = pAlertAction;
        newNotification.launchImage = pLaunchImage;
        newNotification.badgeNumber = pBadgeNumber;
        newNotification.notifTitle = pNotifTitle;

        newNotification.nextScheduleTime = calendar.getTimeInMillis();
        // The repeat period is count times the unit: "hour" with count 3 gives 3 × 3,600,000 =
        // 10,800,000 ms. Null means no repeat; an unrecognised unit string leaves the field as the
        // new object has it.
        if (pRepeatingInterval == null)
        {
            newNotification.repeatingInterval = 0;
        }
        else if (pRepeatingInterval.equals("minute"))
        {
            newNotification.repeatingInterval = pRepeatingIntervalCount * INTERVAL_MINUTE;
        } else if (pRepeatingInterval.equals("hour"))
        {
            newNotification.repeatingInterval = pRepeatingIntervalCount * INTERVAL_HOUR;
        } else if (pRepeatingInterval.equals("day"))
        {
            newNotification.repeatingInterval = pRepeatingIntervalCount * INTERVAL_DAY;
        } else if (pRepeatingInterval.equals("week"))
        {
            newNotification.repeatingInterval = pRepeatingIntervalCount * INTERVAL_WEEK;
        }

        // Replaces any saved entry with the same tag or body, saves the list, and rearms the alarm
        // for the earliest entry.
        ScheduleManager.InsertAndSchedule(SparkActivity.thiz, newNotification);
    }


    /**
     * Removes only the first saved entry with this tag and does not rearm the alarm. When the old
     * alarm fires, the receiver finds this entry gone and arms for whatever entry is next.
     */
    public static void CancelLocalNotification(int notificationIdToCancel)
    {
        ArrayList<LocalScheduleNotification> pNotifications = ScheduleManager.LoadFromFile(SparkActivity.thiz);
        ScheduleManager.RemoveTaggedNotification(pNotifications, notificationIdToCancel);
        ScheduleManager.SaveToFile(SparkActivity.thiz, pNotifications);
    }

    /**
     * Empties the saved schedule and truncates the history file, so the next post under any tag
     * starts a fresh inbox. An alarm already set still fires, but it finds an empty list and sets
     * no new alarm.
     */
    public static void CancelAllLocalNotifications()
    {
        ArrayList<LocalScheduleNotification> newlist = new ArrayList<LocalScheduleNotification>();
        ScheduleManager.SaveToFile(SparkActivity.thiz, newlist);
        File filePath = SparkActivity.thiz.getFileStreamPath(AllNotificationsFile);
        try
        {
            FileWriter fileOut = new FileWriter(filePath);
            fileOut.write("");
            fileOut.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}

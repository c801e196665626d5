/*
 * Turns due schedule entries into system notifications. onReceive loads the saved schedule through
 * ScheduleManager and pops the entries that are due. It then saves the rest and rearms the alarm
 * for them, and only after that posts each popped entry with addNotification. addNotification
 * appends the entry to a shared history file and reads back every line with the same tag, so
 * repeated posts under one tag stack up in a single inbox-style notification. The channel id comes
 * from PopupJava's shared channel_id, which is created on first use if it is missing.
 */
package org.calranor.geea.spark2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calranor.horsehaven.adventures.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Posts the local notifications that are due when the alarm set by ScheduleManager.Schedule fires
 * or the device has booted (which drops alarms), then arms the alarm for the next entry.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Used as the log tag here and by ScheduleManager.
     */
    static final String GROUP_ID = "Spark2";

    /**
     * Looks up a resource id by name and type in the given package. getIdentifier yields 0 when no
     * such resource exists; -1 is returned only if the lookup throws.
     */
    public int getResourceId(String pVariableName, String pResourcename, String pPackageName, Context ctx)
    {
        try {
            return ctx.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(GROUP_ID, "NotificationReceiver onReceive");
        String channel_id = SetDefaultChannel(context);
        ArrayList<LocalScheduleNotification> notifications = ScheduleManager.LoadFromFile(context);
        ArrayList<LocalScheduleNotification> pNotificationsReceived = ScheduleManager.PopShouldScheduleNotifications(notifications);
        // Saving and rearming before posting means the alarm for the next entry is already set
        // even if posting a notification fails.
        ScheduleManager.SaveAndSchedule(context, notifications);

        for (int i = 0; i < pNotificationsReceived.size(); i++)
        {
            addNotification(context, pNotificationsReceived.get(i), channel_id);
        }
    }
    /**
     * Creates the default channel once if none is recorded. Below Android O, ensureChannel yields
     * null, so channel_id stays null. The creation is then retried on every call and
     * DEFAULT_CHANNEL_ID is returned.
     */
    private String SetDefaultChannel(Context pContext){
        if (PopupJava.channel_id == null){
            PopupJava.SetChannel(pContext, PopupJava.DEFAULT_CHANNEL_ID, null);
        }
        if (PopupJava.channel_id != null){
            return PopupJava.channel_id;
        } else {
            return PopupJava.DEFAULT_CHANNEL_ID;
        }
    }
    private void addNotification(Context pContext, LocalScheduleNotification pNotification, String channel_id) {
        String pAlertBody = pNotification.alertBody;
        String pLaunchImage = pNotification.launchImage;
        String pSoundName = pNotification.soundName;
        int pBadgeNumber = pNotification.badgeNumber;
        String pNotifTitle = pNotification.notifTitle;
        int pTag = pNotification.tag;
        // Parallel lists: index i of each holds one history line for this tag, in file order.
        ArrayList<String> notificationTitle = new ArrayList<>();
        ArrayList<String> notificationBody = new ArrayList<>();
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(pContext.openFileOutput(PopupJava.AllNotificationsFile, Context.MODE_APPEND));
            // Each line is "tag,title,body". A null title or body is written as the text "null",
            // which the loop below filters out. Line breaks are written as spaces, so each entry
            // stays one line. The line is split into at most three fields, so an empty body or a
            // comma in the body is read back whole; a comma in the title is not.
            outputStreamWriter.write(  (Integer.toString(pTag) + "," + pNotifTitle + "," + pAlertBody).replace('\r', ' ').replace('\n', ' '));
            outputStreamWriter.write("\n");
            outputStreamWriter.close();
        }
        catch (IOException e) {
        }
        // Reads back the whole history, including the line just written, and keeps the lines whose
        // first field equals this tag. A failed read leaves the lists with whatever was gathered
        // so far.
        try {
            FileInputStream fis = pContext.openFileInput(PopupJava.AllNotificationsFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    String[] stringMessage = line.split(",", 3);
                    if (pTag == Integer.parseInt(stringMessage[0])) {
                        notificationTitle.add(stringMessage[1]);
                        notificationBody.add(stringMessage[2]);
                    }
                }
                reader.close();
            }
            catch (IOException e) {
            }
        }
        catch (FileNotFoundException e) {
        }
        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle()
                        .setBigContentTitle(pNotifTitle);
        // Walks backwards so the newest entry is the first inbox line. Example: with title "T",
        // tag 7 posted with body "Hi" and then with body "Feed" gives lines "T Feed" and "T Hi",
        // and setNumber below gets 2. A part stored as the text "null" is dropped.
        for (int i = notificationTitle.size() - 1; i >= 0; i--) {
            String text = "";
            if (!notificationTitle.get(i).equals("null"))
                text = notificationTitle.get(i) + " ";
            if (!notificationBody.get(i).equals("null"))
                text += notificationBody.get(i);
            inboxStyle.addLine(text);
        }

        Log.w(GROUP_ID, "Notification channel id = " + channel_id);
        // Both pending intents below share request code pTag and differ only by action, so
        // "canceled" and "clicked" stay separate. FLAG_CANCEL_CURRENT replaces any earlier intent
        // for the same tag and action.
        Intent intent = new Intent(pContext, NotificationDeleteReceiver.class);
        intent.putExtra("tag",pTag);
        // The small icon is the drawable named by launchImage, unless launchImage is null or the
        // text "null"; in that case the app's notification drawable is used.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(pContext)
                        .setChannelId(channel_id)
                        .setSmallIcon((pLaunchImage!= null && pLaunchImage.compareTo("null") != 0) ?
                                        getResourceId(pLaunchImage, "drawable", pContext.getPackageName(), pContext) :
                                        R.drawable.notification)
                        .setContentTitle(pNotifTitle)
                        .setContentText(pAlertBody)
                        .setStyle(inboxStyle)
                        .setNumber(notificationTitle.size())
                        .setDeleteIntent(PendingIntent.getBroadcast(pContext, pTag, intent.setAction("canceled"), PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentIntent(PendingIntent.getBroadcast(pContext, pTag, intent.setAction("clicked"), PendingIntent.FLAG_CANCEL_CURRENT));
        // With no sound name the default sound plays; otherwise the raw resource of that name is
        // played through an android.resource URI.
        if (pSoundName == null)
        {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }
        else
        {
            mBuilder.setSound(Uri.parse("android.resource://"+pContext.getPackageName()+"/"+ getResourceId(pSoundName, "raw", pContext.getPackageName(), pContext)));
        }
        NotificationManager mNotificationManager =
                (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with the tag as the id replaces the previous notification for that tag, which
        // is why the inbox carries the stacked history.
        mNotificationManager.notify(pTag, mBuilder.build());
    }
}

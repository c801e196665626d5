/*
 * Keeps the list of scheduled local notifications in a private file as one Java-serialized
 * ArrayList sorted by nextScheduleTime, and holds a single alarm for the earliest entry. Callers
 * load the list and change it with InsertNewScheduleNotification, PopShouldScheduleNotifications
 * or RemoveTaggedNotification. They then save it and call Schedule. Schedule reads index 0, so it
 * needs the list sorted. When the alarm fires, NotificationReceiver runs and repeats this cycle.
 */
package org.calranor.geea.spark2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScheduleManager {

    public static final String NotificationV2 = "NotificationV2.ser";
    /**
     * Fixed request code: every call to Schedule builds an equal pending intent, so setting the
     * alarm replaces the previous alarm instead of adding a second one.
     */
    private static int NotifPendingIntentId = 1984;

    /**
     * Any failure, such as no file yet or a stored object of another class, is logged and yields
     * an empty list, so callers never get null.
     */
    public static ArrayList<LocalScheduleNotification> LoadFromFile(Context pContext)
    {
        try
        {
            FileInputStream fis = pContext.openFileInput(NotificationV2);
            ObjectInputStream ois = new ObjectInputStream(fis);
            ArrayList<LocalScheduleNotification> resultNotification = (ArrayList<LocalScheduleNotification>)ois.readObject();
            ois.close();
            fis.close();
            return resultNotification;
        } catch (Exception e) {
            Log.e(NotificationReceiver.GROUP_ID, "ScheduleManager LoadFromFile fail ", e);
            return new ArrayList<LocalScheduleNotification>();
        }
    }


    /**
     * Overwrites the whole file; a failure is only logged.
     */
    public static void SaveToFile(Context pContext, ArrayList<LocalScheduleNotification> pInNotifications)
    {
        try
        {
            FileOutputStream fos = pContext.openFileOutput(NotificationV2, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(pInNotifications);
            oos.close();
            fos.close();
        } catch (Exception e) {
            Log.e(NotificationReceiver.GROUP_ID, "ScheduleManager SaveToFile fail ", e);
        }
    }


    /**
     * Scans from the front and replaces the first entry whose tag matches or whose alertBody
     * equals the new one, whichever comes first; otherwise the new entry is appended. Example:
     * with [tag 1 "A", tag 2 "B"], inserting tag 3 with body "B" replaces the tag 2 entry. The
     * list is then re-sorted.
     */
    public static void InsertNewScheduleNotification(ArrayList<LocalScheduleNotification> pNotifications, LocalScheduleNotification pNewNotification)
    {
        Boolean pFound = false;
        for (int i =0 ; i< pNotifications.size(); i++)
        {
            if (pNotifications.get(i).tag == pNewNotification.tag)
            {
                pFound = true;
                pNotifications.set(i, pNewNotification);
                break;
            }
            if (pNotifications.get(i).alertBody.equals(pNewNotification.alertBody))
            {
                pFound = true;
                pNotifications.set(i, pNewNotification);
                break;
            }
        }
        if (!pFound)
        {
            pNotifications.add(pNewNotification);
        }

        Collections.sort(pNotifications, new Comparator<LocalScheduleNotification>() {
            @Override
            public int compare(LocalScheduleNotification p1, LocalScheduleNotification p2) {
                // Compares by the sign of the long difference, because casting the difference to
                // int could overflow for times far apart.
                long returnValue = p1.nextScheduleTime - p2.nextScheduleTime;
                if( returnValue > 0){
                    return 1;
                } else if( returnValue < 0){
                    return -1;
                } else {
                    return 0;
                }
            }
        });


    }


    /**
     * Returns the entries whose time has passed, each once even if several periods were missed.
     * One-shot entries are removed, and i-- keeps the next item from being skipped. Repeating
     * entries move past now: time 1000, interval 300 and now 1950 give missed = 1 + 950/300 = 4
     * and a next time of 2200. Returned repeating entries are the same objects still in the list,
     * already advanced.
     */
    public static ArrayList<LocalScheduleNotification> PopShouldScheduleNotifications(ArrayList<LocalScheduleNotification> pInNotifications) {
        ArrayList<LocalScheduleNotification> pNotificationsRetrieved = new ArrayList<LocalScheduleNotification>();
        for (int i = 0; i < pInNotifications.size(); i++)
        {
            LocalScheduleNotification pCurrentItem = pInNotifications.get(i);
            long pCurrentTime = System.currentTimeMillis();
            if ((pCurrentItem.nextScheduleTime < pCurrentTime))
            {
                pNotificationsRetrieved.add(pCurrentItem);
                if (pCurrentItem.repeatingInterval <= 0)
                {
                    pInNotifications.remove(i);
                    i--;
                }
                else
                {
                    int pTimesMissed = 1 + (int)((pCurrentTime - pCurrentItem.nextScheduleTime) / pCurrentItem.repeatingInterval);
                    pCurrentItem.nextScheduleTime += pCurrentItem.repeatingInterval * pTimesMissed;
                }
            }
        }
        // Advanced entries may now be out of order, and Schedule relies on index 0 being the
        // earliest.
        Collections.sort(pInNotifications, new Comparator<LocalScheduleNotification>() {
            @Override
            public int compare(LocalScheduleNotification p1, LocalScheduleNotification p2) {
                long returnValue = p1.nextScheduleTime - p2.nextScheduleTime;
                if( returnValue > 0){
                    return 1;
                } else if( returnValue < 0){
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return pNotificationsRetrieved;
    }

    /**
     * Removes only the first entry with this tag.
     */
    public static void RemoveTaggedNotification(ArrayList<LocalScheduleNotification> pInNotifications, int tagToRemove)
    {
        for(int i =0; i< pInNotifications.size(); i++)
        {
            if (pInNotifications.get(i).tag == tagToRemove)
            {
                pInNotifications.remove(i);
                break;
            }
        }
    }
    public static void SaveAndSchedule(Context pContext, ArrayList<LocalScheduleNotification> pNotifications)
    {
        SaveToFile(pContext, pNotifications);
        Schedule(pContext, pNotifications);
    }
    /**
     * Rearms the alarm from the saved list without popping or saving anything.
     */
    public static void LoadAndSchedule(Context pContext)
    {
        ArrayList<LocalScheduleNotification> pAllNotifications = ScheduleManager.LoadFromFile(pContext);
        ScheduleManager.Schedule(pContext, pAllNotifications);
    }

    public static void InsertAndSchedule(Context pContext, LocalScheduleNotification pNotification)
    {
        ArrayList<LocalScheduleNotification> pAllNotifications = LoadFromFile(pContext);
        InsertNewScheduleNotification(pAllNotifications, pNotification);
        SaveToFile(pContext, pAllNotifications);
        Schedule(pContext, pAllNotifications);
    }


    public static void Schedule(Context pContext, ArrayList<LocalScheduleNotification> pNotifications)
    {
        // With nothing to schedule, any alarm set earlier is left as it is.
        if (pNotifications.size() == 0)
        {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(pContext, NotificationReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(pContext, NotifPendingIntentId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long schedule_time = pNotifications.get(0).nextScheduleTime;
        // A time already past, such as an entry loaded after it fell due, is moved to one second
        // from now so that it fires promptly.
        if (schedule_time < System.currentTimeMillis()) {
            schedule_time = System.currentTimeMillis() + 1000;
        }
        Log.i(NotificationReceiver.GROUP_ID, "ScheduleManager Schedule Alaram at "+ schedule_time);
        // RTC_WAKEUP uses wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, schedule_time, alarmIntent);
    }
}

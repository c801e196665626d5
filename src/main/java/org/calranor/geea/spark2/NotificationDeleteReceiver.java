/*
 * Handles notification broadcasts. For the "clicked" action it launches SparkActivity as a
 * launcher start and cancels the notification whose ID is the "tag" extra. For any action it
 * removes that tag's line from the file named by PopupJava.AllNotificationsFile. The file holds
 * one notification per line, with the integer tag as the first comma-separated field. Kept lines
 * are copied to a temp file, which then replaces the original.
 */
package org.calranor.geea.spark2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calranor.horsehaven.adventures.SparkActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class NotificationDeleteReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        // The tag is both the notification ID passed to cancel and the key matched against the
        // first field of each file line.
        int tag = intent.getExtras().getInt("tag");

        if (intent.getAction().equals("clicked")) {
            Intent targetIntent = new Intent(context, SparkActivity.class);
            targetIntent.setAction(Intent.ACTION_MAIN);
            targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            try { PendingIntent.getActivity(context, 0,targetIntent, PendingIntent.FLAG_UPDATE_CURRENT).send(); }
            catch (PendingIntent.CanceledException e) {e.printStackTrace();}

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(tag);
        }

        // rewrite the notifications file without the entry for this tag
        File notificationsFile = context.getFileStreamPath(PopupJava.AllNotificationsFile);
        if(notificationsFile.exists()) {
            File tempFile = new File(context.getFilesDir(), "Temp_AllNotificationsFile.txt");
            try {
                // A temp file left by an earlier failed run is dropped. Creating the file first
                // means the rename still produces an empty file when every line is dropped.
                tempFile.delete();
                tempFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                InputStream fileInputStream = context.openFileInput(PopupJava.AllNotificationsFile);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;

                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        // Example: with tag 7, a line "7,..." is dropped and a line "12,..." is
                        // copied to the temp file.
                        if (tag != Integer.parseInt(line.split(",")[0])) {
                            try {
                                // Each kept line opens the temp file in append mode, writes the
                                // line plus a newline, and closes it. A failed write silently
                                // drops that line.
                                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("Temp_AllNotificationsFile.txt", Context.MODE_APPEND));
                                outputStreamWriter.write(line);
                                outputStreamWriter.write("\n");
                                outputStreamWriter.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                    // The original is deleted so the temp file can take its name. This runs only
                    // if reading finished without an IOException; otherwise the original file
                    // stays as it was.
                    notificationsFile.delete();
                    tempFile.renameTo(new File(context.getFilesDir(), PopupJava.AllNotificationsFile));

                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}

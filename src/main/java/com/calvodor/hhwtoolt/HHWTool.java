package com.calvodor.hhwtoolt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * Static helpers for Unity. Most take the calling Activity, but GetLanguage, GetCountry and
 * ExitApp do not use it.
 */
public class HHWTool {

    private static final String TAG = "Unity";

    public static void GoToSetting(Activity activity){
        Log.d(TAG, "GoToSetting: ");
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme plus this app's package name opens this app's own details screen,
        // not the general settings list.
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(i);
    }

    public static boolean ShouldShowRequestPermissionRationale(Activity currentActivity, String permission) {
        // This is true only after an earlier request for this permission was denied.
        if(ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission)) {
            return true;
        } else {
            return false;
        }
    }

    public static void RestartApp(Activity activity){
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        manager.restartPackage(activity.getPackageName());
        // restartPackage only kills background processes, so the app's task is started again from
        // its launcher activity and this process ends.
        activity.startActivity(Intent.makeRestartActivityTask(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent()));
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void ExitApp(Activity activity){
        // This ends the whole process with status 0 and finishes no activity first.
        System.exit(0);
    }

    /**
     * Launches the Google Play Store Subscription page for the specified sku, and if not specified, the main subscriptions page
     * @param sku The sku to launch the subscription page for, if null the default page is launched
     */
    public static void openPlayStoreSubscriptions(Activity activity, String sku) {
        Log.i(TAG, "Viewing subscriptions on the Google Play Store");
        String url;
        // Only null selects the general page. An empty sku still takes the sku branch.
        if(sku == null){
            url = "https://play.google.com/store/account/subscriptions";
        }
        else{
            // For example, sku "gold" gives ".../subscriptions?sku=gold&package=" followed by this
            // app's package name.
            url = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, activity.getPackageName());
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }

    public static String GetLanguage(Activity activity){
        // This reads the process default locale, not the activity's configuration, and returns a
        // language code such as "en".
        return Locale.getDefault().getLanguage();
    }

    public static String GetCountry(Activity activity){
        return Locale.getDefault().getCountry();
    }

    /**
     * The dialog is attached to UnityPlayer.currentActivity and shown on its UI thread, so Unity
     * may call this from its own thread. callBack must be non-null, or a button click throws.
     */
    public static void ShowRatingPopup(String title, String message, String textPositive, String textNegative, String textNeutral, NativeDialogueCallback callBack){

        Log.d(TAG, "ShowRatingPopup("+title+", "+message+", "+textPositive+", "+textNegative+", "+textNeutral+")");

        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(textPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Unity.Click: Positive Button");

                callBack.onClickPositive();
            }
        }).setNegativeButton(textNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Unity.Click: Negative Button");

                callBack.onClickNegative();
            }
        }).setNeutralButton(textNeutral, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Unity.Click: Neutral Button");

                callBack.onClickNeutral();
            }
        }).setCancelable(false);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

}

package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calranor.horsehaven.adventures.SparkActivity;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers of the mobile SDK layer: logging, the game activity and device facts.
 */
public class Utils
{
    public static final String TAG = "MobileSDK";

    public enum MsdkState { MSDK_RUNNING, MSDK_PAUSED }

    /** Running while the game activity is in the foreground, paused otherwise; the start keeps it current. */
    public static MsdkState msdkState = MsdkState.MSDK_PAUSED;

    /** A service of the SDK that the engine drives through the Call/Status/Result/Release calls. */
    public static class msdk_Service {}

    private static final int[] LEVELS = { android.util.Log.VERBOSE, android.util.Log.DEBUG, android.util.Log.INFO, android.util.Log.WARN, android.util.Log.ERROR };

    /** Levels 0 to 4 are verbose, debug, info, warning and error. */
    public static void LogT(String tag, int level, String msg)
    {
        android.util.Log.println(LEVELS[level], tag, msg);
    }

    public static void Log(int level, String msg)
    {
        LogT(TAG, level, msg);
    }

    public static Activity GetGameActivity()
    {
        return SparkActivity.thiz;
    }

    public static Context GetAppContext()
    {
        return SparkActivity.thiz.getApplicationContext();
    }

    /** The app's launcher activity class, or null when there is none. */
    public static Class<?> GetGameActivityClass(Context context)
    {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try
        {
            return launch == null ? null : Class.forName(launch.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    public static String getTimezone()
    {
        return TimeZone.getDefault().getID();
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /** The app's version name, "" when it cannot be read. */
    public static String getDeviceGameVersion()
    {
        Context context = GetAppContext();
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    /** The port of the system's HTTP proxy, -1 when none is set. */
    public static int getProxyPort()
    {
        return Integer.getInteger("http.proxyPort", -1);
    }
}

/*
 * Gives the rest of the program static access to device features and queries: memory, storage,
 * locale, screen, network, audio, vibration, location, permissions, sharing, store links,
 * advertising IDs and display cutouts. Most methods reach the platform through SparkActivity.thiz,
 * so that activity must exist before they are called. OnCreate must run first: it builds the
 * Geolocation wrapper, loads the platform args and the locale map, and starts the Google
 * advertising-ID lookup. The lifecycle hooks keep shared static state in step: onStart and onStop
 * connect and disconnect geolocation, while OnPause and OnResume stop a running vibration and
 * later restart it from the remaining count. UI-bound work is posted with runOnUiThread; vibration
 * and the advertising-ID lookup run on their own threads.
 */
package org.calranor.geea.spark2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.calranor.horsehaven.adventures.SparkActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DeviceJava
{
    /**
     * Returned by the advertising-ID getters when no ID could be read; GetGoogleAdvertisingID also
     * treats it as a signal to retry.
     */
    private static final String GAID_NA = "00000000-0000-0000-0000-000000000000";
    /**
     * Cached Google advertising ID: null before the first request, "WIP" while the first
     * background lookup runs, then the ID or GAID_NA.
     */
    private static String _gaid;

    /**
     * Every Geolocation delegate below dereferences mGeolocation, so they all need this to have
     * run first; the call with 0 starts the Google ID fetch early so a later request can return
     * the cached value.
     */
    public static void OnCreate()
    {
        mGeolocation = new Geolocation();

        mPlatformArgs = SparkActivity.thiz.GetPlatformArgsList();

        mLanguageLocaleConversionMap = getLanguageLocaleConversionsMap();

        GetAdvertisingID(0);
    }

    public static void OnDestroy()
    {
    }
    
    public static void OnPause()
    {
        // The running vibration worker checks this flag on each iteration and cancels instead of
        // pulsing; saved_timesToVibrate keeps the pulses not yet played, so OnResume can restart
        // them.
        shouldVibrate = false;
    }
    
    public static void OnResume()
    {
        //Vibrate again if app was paused & supposed to. 
        if(saved_timesToVibrate > 0)
            Vibrate(saved_timesToVibrate, saved_vibDuration);
    }
    
    public static void onStart()
    {
        mGeolocation.connect();
    }

    /**
     * Turns location updates off before disconnecting, so the Geolocation client is not left with
     * active updates once disconnected.
     */
    public static void onStop()
    {
        shouldVibrate = false;
        StartGeoLocationUpdates(false);
        mGeolocation.disconnect();
    }
    
    /**
     * Runs on the UI thread because window flags belong to the activity's window; idle true clears
     * FLAG_KEEP_SCREEN_ON so the screen may sleep, false sets it so it stays on.
     */
    public static void SetIdleSleep(final boolean idle)
    {
        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(idle) {
                    SparkActivity.thiz.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else
                    SparkActivity.thiz.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
    

    /**
     * Launches the launcher's home activity; FLAG_ACTIVITY_NEW_TASK starts it in its own task
     * instead of inside the game's task.
     */
    public static void GoToHomeScreen()
    {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SparkActivity.thiz.startActivity(startMain);
    }

    /**
     * Maps a locale key built by GetDevicePreferredLanguage to a script-tagged language code;
     * filled once in OnCreate.
     */
    private static HashMap<String, String> mLanguageLocaleConversionMap = new HashMap<String, String>();
    /**
     * Key/value arguments fetched from SparkActivity in OnCreate; read only through
     * GetPlatformArg.
     */
    private static HashMap<String, String> mPlatformArgs = new HashMap<String, String>();

    public static int GetAvailableMemory()
    {
        ActivityManager activityManager = (ActivityManager) SparkActivity.thiz.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes; dividing by 1048576 (1024 * 1024) gives whole MiB, e.g. 2147483648
        // bytes gives 2048.
        return (int)(memoryInfo.availMem / 1048576L);
    }

    public static int GetTotalMemory()
    {
        BufferedReader reader = null;
        long total = 0;
        try
        {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            // The first line of /proc/meminfo is the MemTotal line in kB; the second
            // whitespace-separated token is the number, e.g. "MemTotal: 3891234 kB" gives 3891234
            // / 1024 = 3800 MB after integer division.
            total = Integer.valueOf(reader.readLine().split("\\s+")[1]) / 1024;
            reader.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // -1 tells the caller the file could not be read, as opposed to a real size.
            return -1;
        }
        return (int)total;
    }

    public static String GetDeviceCountryCode()
    {
        // Returns the default locale's country code, which is empty when the locale has no
        // country.
        return Locale.getDefault().getCountry();
    }

    public static String GetDevicePreferredLanguage()
    {
        // Key has the form language_COUNTRY, e.g. "zh_TW", or language_Script_COUNTRY, e.g.
        // "sr_Latn_RS", when the locale names a script that the map holds in that form. With no
        // country set it ends in "_".
        String language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        // For a locale without a script this becomes e.g. "zh__TW", which matches no key, so the
        // plain language_COUNTRY key is kept.
        String scripted = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getScript() + "_" + Locale.getDefault().getCountry();
        if (mLanguageLocaleConversionMap.containsKey(scripted))
            language = scripted;

        if (mLanguageLocaleConversionMap.containsKey(language))
        {
            return mLanguageLocaleConversionMap.get(language);
        }
        // Unmapped locales come back in underscore form, e.g. en_US gives "en_US", whereas mapped
        // ones use a hyphenated script tag such as "zh-Hant".
        return language;
    }

    private static HashMap<String, String> getLanguageLocaleConversionsMap()
    {
        // Keys follow the two forms built in GetDevicePreferredLanguage; for example uz_AF and
        // uz_Arab_UZ both give "uz-Arab", so a script can be inferred from the country alone or
        // read from an explicit script.
        HashMap<String, String> languageConversionMap = new HashMap<String, String>();
        languageConversionMap.put("zh_CN", "zh-Hans");
        languageConversionMap.put("zh_SG", "zh-Hans");
        languageConversionMap.put("zh_HK", "zh-Hant");
        languageConversionMap.put("zh_TW", "zh-Hant");
        languageConversionMap.put("zh_MO", "zh-Hant");
        languageConversionMap.put("uz_UZ", "uz-Latn");
        languageConversionMap.put("uz_AF", "uz-Arab");
        languageConversionMap.put("uz_Arab_UZ", "uz-Arab");
        languageConversionMap.put("uz_Cyrl_UZ", "uz-Cyrl");
        languageConversionMap.put("uz_Latn_UZ", "uz-Latn");
        languageConversionMap.put("sr_Latn_RS", "sr-Latn");
        languageConversionMap.put("sr_Latn_BA", "sr-Latn");
        languageConversionMap.put("sr_Latn_ME", "sr-Latn");
        languageConversionMap.put("sr_Cyrl_RS", "sr-Cyrl");
        languageConversionMap.put("sr_Cyrl_BA", "sr-Cyrl");
        languageConversionMap.put("sr_Cyrl_ME", "sr-Cyrl");
        languageConversionMap.put("az_AZ", "az-Latn");
        languageConversionMap.put("az_Latn_AZ", "az-Latn");
        languageConversionMap.put("az_Cyrl_AZ", "az-Cyrl");
        return languageConversionMap;
    }

    // Filling up the DPI
    public static float GetDevicePpi()
    {
        WindowManager windowManager = SparkActivity.thiz.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getMetrics(displayMetrics);
        // Only the horizontal physical density is returned; the vertical one may differ on some
        // panels.
        return displayMetrics.xdpi;
    }

    // Filling up the screen Width and Height
    public static int[] GetDeviceScreenSize()
    {
        // Holds width then height in pixels; both stay 0 when a reflected call throws, since those
        // branches only log.
        int[] deviceScreenSize = new int[2];
        DisplayMetrics realMetrics = new DisplayMetrics();
        WindowManager windowManager = SparkActivity.thiz.getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        try {
            // getRealMetrics is looked up by reflection and includes areas such as system bars
            // that plain getMetrics leaves out.
            Method getRealMetrics = Display.class.getMethod("getRealMetrics", DisplayMetrics.class);
            getRealMetrics.invoke(display, realMetrics);
            deviceScreenSize[0] = realMetrics.widthPixels;
            deviceScreenSize[1] = realMetrics.heightPixels;
        } catch (NoSuchMethodException e1) {
            try {
                // Second attempt through the getRawWidth and getRawHeight methods, used only when
                // getRealMetrics is not present.
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                deviceScreenSize[0] = (Integer) getRawWidth.invoke(display);
                deviceScreenSize[1] = (Integer) getRawHeight.invoke(display);
            } catch (NoSuchMethodException e2) {
                // None of the reflected methods exist, use the plain metrics
                display.getMetrics(realMetrics);
                deviceScreenSize[0] = realMetrics.widthPixels;
                deviceScreenSize[1] = realMetrics.heightPixels;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return deviceScreenSize;
    }

    public static boolean CheckInternetConnection()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) SparkActivity.thiz.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network yields null, which counts as disconnected; a network that exists but
        // is not connected also returns false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String GetCacheDir()
    {
        return SparkActivity.thiz.getCacheDir().getAbsolutePath();
    }

    // TODO implement the rest of the connection types
    public static String GetInternetConnectionType()
    {
        // Stays "None" when CheckInternetConnection reports no connection, so the switch runs only
        // for a connected active network.
        String con_type = "None";
        if(DeviceJava.CheckInternetConnection())
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) SparkActivity.thiz.getSystemService(Context.CONNECTIVITY_SERVICE);
            int network_type = connectivityManager.getActiveNetworkInfo().getType();

            switch(network_type)
            {
                case ConnectivityManager.TYPE_BLUETOOTH:
                    con_type = "Bluetooth";
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    con_type = "Ethernet";
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                    // For a mobile link the telephony network type refines the answer, e.g. LTE
                    // gives "LTE"; any type not listed gives "Mobile_Unknown".
                    TelephonyManager telephonyManager = (TelephonyManager) SparkActivity.thiz.getSystemService(Context.TELEPHONY_SERVICE);
                    int telephony_net_type = telephonyManager.getNetworkType();
                    switch(telephony_net_type)
                    {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            con_type = "1xRTT";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            con_type = "CDMA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            con_type = "EDGE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            con_type = "EVDO_0";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            con_type = "EVDO_A";
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            con_type = "GPRS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            con_type = "HSDPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            con_type = "HSPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            con_type = "HSUPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            con_type = "UMTS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            con_type = "EHRPD";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            con_type = "EVDO_B";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            con_type = "HSPAP";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            con_type = "IDEN";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            con_type = "LTE";
                            break;
                        default:
                            con_type = "Mobile_Unknown";
                            break;
                    }
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    con_type = "WiFi";
                    break;

                case ConnectivityManager.TYPE_WIMAX:
                    con_type = "WiMax";
                    break;

                // Any other ConnectivityManager type, such as VPN, ends up as "Unknown".
                default:
                    con_type = "Unknown";
                    break;
            }
        }

        return con_type;
    }

    public static String GetMobileOperatorName()
    {
        TelephonyManager manager = (TelephonyManager) SparkActivity.thiz.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    public static boolean GetMobileRoaming()
    {
        ConnectivityManager cm = (ConnectivityManager) SparkActivity.thiz.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network there is nothing to roam on, so false is returned.
        if(cm.getActiveNetworkInfo() != null)
            return cm.getActiveNetworkInfo().isRoaming();
        else
            return false;
    }

    public static void OpenURL(String myUrl)
    {
        Uri uri = Uri.parse(myUrl);
        SparkActivity.thiz.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    // Open Google Play store to page where user can rate our app
    public static void GoToGooglePlayPage()
    {
        String appPackageName = SparkActivity.thiz.getPackageName();
        // The market: scheme opens the store app's page for this package.
        Uri uri = Uri.parse("market://details?id="+appPackageName);
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        myAppLinkToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SparkActivity.thiz.startActivity(myAppLinkToMarket);
    }

    // Open Amazon store
    public static void GoToAmazonStorePage() {
        String appPackageName = SparkActivity.thiz.getPackageName();
        // Builds the Amazon store link from this app's package name, the same way the Play link is
        // built.
        Uri uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName);
        Intent myAppLinkToAmazon = new Intent(Intent.ACTION_VIEW, uri);
        myAppLinkToAmazon.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SparkActivity.thiz.startActivity(myAppLinkToAmazon);
    }


    public static boolean GetMediaPlayerState()
    {
        AudioManager am = (AudioManager) SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE);
        // Reports whether any app is currently playing music through AudioManager, not just this
        // app.
        if (am.isMusicActive())
        {
            return true;
        }
        return false;
    }
    
    public static void MediaPlayerPlay()
    {
        AudioManager am = (AudioManager) SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE);
        
        // Giving up audio focus with a null listener lets other apps' music, paused by
        // MediaPlayerPause, resume.
        am.abandonAudioFocus(null);
    }

    public static void MediaPlayerPause()
    {
        AudioManager am = (AudioManager) SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE);
        // Requesting transient focus on the music stream asks other apps playing music to pause
        // until focus is abandoned in MediaPlayerPlay.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static void MuteAudio()
    {
        AudioManager am = (AudioManager) SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream volume to 0; flags 0 shows no volume UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    public static boolean HeadphonesDisconnected()
    {
        AudioManager am = (AudioManager) SparkActivity.thiz.getSystemService(Context.AUDIO_SERVICE);
        // Only a wired headset is checked, so this returns true when none is plugged in, whatever
        // other audio outputs are connected.
        if (am.isWiredHeadsetOn())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    // Read-only access to the platform args.
    public static String GetPlatformArg(String key)
    {
        // A missing key gives "", so callers cannot tell an absent key from one stored with an
        // empty value.
        String PlatformArg = "";
        if (mPlatformArgs.containsKey(key))
        {
            PlatformArg = mPlatformArgs.get(key);
        }
        return PlatformArg;
    }

    /**
     * Pulses still owed by the current worker; it decrements this per pulse, and OnResume uses
     * what is left to restart.
     */
    private static int saved_timesToVibrate;
    private static int saved_vibDuration;
    /**
     * Volatile because the UI lifecycle writes it while the vibration worker thread reads it.
     */
    private volatile static boolean shouldVibrate;
    /** Counts Vibrate calls, so a worker stops once a newer call has started its own. */
    private volatile static int vibrationSequence;

    /**
     * Vibrator service, fetched on the first Vibrate call and reused afterwards.
     */
    private static Vibrator myVib;

    public static void Vibrate(final int timesToVibrate, final int vibDuration)
    {
        if(myVib == null)
            myVib = (Vibrator) SparkActivity.thiz.getSystemService(Context.VIBRATOR_SERVICE);

        if (myVib.hasVibrator())
        {
            final Vibrator v = myVib;
            saved_timesToVibrate = timesToVibrate;
            saved_vibDuration = vibDuration;
            shouldVibrate = true;

            // Pattern means: no initial delay, vibrate vibDuration ms, pause 500 ms; with repeat
            // -1 it plays once per call to vibrate.
            final long vibPattern[] = {0, vibDuration, 500};
            // Each call takes a new number; an older worker sees vibrationSequence change and
            // leaves its loop, so only the newest call keeps pulsing.
            final int sequence = ++vibrationSequence;
            new Thread() {
                public void run()
                {
                    // Runs timesToVibrate pulses, e.g. 3 pulses of 200 ms take about 3 * (200 +
                    // 500) = 2100 ms.
                    for(int i = timesToVibrate; i > 0 && sequence == vibrationSequence; --i)
                    {
                        if(shouldVibrate)
                        {
                            saved_timesToVibrate--;
                            v.vibrate(vibPattern, -1);
                            try
                            {
                                // Sleeping the full pattern length keeps the next pulse from
                                // cutting off the current one.
                                Thread.sleep(vibDuration + 500);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // Once shouldVibrate is false, each remaining iteration cancels the
                            // vibrator without sleeping, so the loop quickly runs out.
                            v.cancel();
                            this.interrupt();
                        }
                    }
                }
            }.start();
        }
        else
        {
            // With no vibrator hardware no thread starts and the saved counts are left unchanged.
            Log.e("Spark2", "Device does not support Vibrator");
        }
    }

    public static void StopVibrate()
    {
        if (myVib != null)
            myVib.cancel();
        shouldVibrate = false;
        // Clearing the saved count keeps OnResume from restarting the vibration that was just
        // stopped.
        saved_timesToVibrate = 0;
    }

    private static Geolocation mGeolocation;

    /**
     * The following methods forward to the Geolocation wrapper created in OnCreate and return its
     * values unchanged.
     */
    public static boolean GetLocationUpdateStatus()
    {
        return mGeolocation.getLocationUpdateStatus();
    }

    public static boolean GetLocationCoordsUpdateStatus()
    {
        return mGeolocation.getLocationCoordsUpdateStatus();
    }

    public static double[] GetLatLng()
    {
        return mGeolocation.getLatLng();
    }

    public static void StartGeoLocationUpdates(boolean isOn)
    {
        mGeolocation.startGeoLocationUpdates(isOn);
    }

    public static String GetCountry()
    {
        return mGeolocation.GetCountry();
    }

    public static String GetCountryCode()
    {
        return mGeolocation.GetCountryCode();
    }

    public static String GetState()
    {
        return mGeolocation.GetState();
    }

    public static String GetCity()
    {
        return mGeolocation.GetCity();
    }

    public static String GetStreet()
    {
        return mGeolocation.GetStreet();
    }

    public static int GetPostalCode()
    {
        return mGeolocation.GetPostalCode();
    }

    public static void ResetLocationCoordsUpdatedState()
    {
        mGeolocation.ResetLocationCoordsUpdatedState();
    }

    public static void ResetLocationUpdatedState()
    {
        mGeolocation.ResetLocationUpdatedState();
    }

    public static int InternalStorageTotal()
    {
        // getTotalSpace is in bytes; two divisions by 1024 give MiB, cast to int, e.g. 64000000000
        // bytes gives 61035.
        return (int)((Environment.getDataDirectory().getTotalSpace() / 1024) / 1024);
    }

    public static int InternalStorageFree()
    {
        return (int)((Environment.getDataDirectory().getFreeSpace() / 1024) / 1024);
    }

    public static int ExternalStorageTotal()
    {
        return (int)((Environment.getExternalStorageDirectory().getTotalSpace() / 1024) / 1024);
    }

    public static int ExternalStorageFree()
    {
        // Same byte-to-MiB conversion as the other storage queries, on the primary external
        // storage directory.
        return (int)((Environment.getExternalStorageDirectory().getFreeSpace() / 1024) / 1024);
    }

    /**
     * Without an image the chooser is built at once from text only; with one, the image file is
     * scanned first so a content Uri can be attached.
     */
    public static void ShareOnSocial(final String text, final String image, final String url, final String title)
    {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the share target from the task when it is
        // reset from the launcher.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (image == null) 
        {
            shareIntent.setType("text/plain");
            buildChooser(text, null, url, title, "text/plain", null, shareIntent);
        }
        else
        {
            // image is a path relative to the app's external files directory.
            String path = SparkActivity.thiz.getExternalFilesDir(null).getPath() + "/" + image;
            final String contentType = getMimeType(path);
            shareIntent.setType(contentType);

            File mediaFile = new File(path);

            MediaScannerConnection.scanFile(SparkActivity.thiz.getApplicationContext(),
                    new String[]{mediaFile.getAbsolutePath()},
                    new String[]{contentType},
                    new MediaScannerConnection.OnScanCompletedListener() 
                    {
                        public void onScanCompleted(String path, Uri contentUri) 
                        {
                            // Runs when the media scanner finishes, so the chooser is started from
                            // the scanner callback with the Uri it assigned to the file.
                            buildChooser(text, image, url, title, contentType, contentUri, shareIntent);
                        }
                    });
        }
    }

    private static String getMimeType(String url) 
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // getFileExtensionFromUrl gives "" when the path has no extension.
        if (extension != null && !extension.isEmpty())
        {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } 
        else 
        {
            // With no extension the type falls back to a generic image type; an unknown extension
            // can still yield null from MimeTypeMap.
            type = "image/*";
        }

        return type;
    }

    /**
     * Builds one explicit ACTION_SEND intent for each activity that can handle shareIntent; the
     * first becomes the chooser's main target and the rest are passed as labeled initial intents,
     * so all of them show in one chooser.
     */
    private static void buildChooser(final String text, final String image, final String url, final String title, final String contentType, final Uri contentUri, final Intent shareIntent) 
    {
        PackageManager pm = SparkActivity.thiz.getPackageManager();
        List<ResolveInfo> launchables = pm.queryIntentActivities(shareIntent, 0);
        Intent chooserIntent = null;
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        // With no matching activity nothing is started.
        if (launchables.size() < 1) 
            return;

        for (int i = 0; i < launchables.size(); i++) 
        {
            ResolveInfo res = launchables.get(i);
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
            intent.setAction(Intent.ACTION_SEND);
            if (url != null) 
            {
                // The url goes in as EXTRA_TEXT for every target, including those that receive
                // nothing else.
                intent.putExtra(Intent.EXTRA_TEXT, url);
            }

            // Packages whose name contains "facebook" get plain text with only the url; text and
            // image are added only for the other targets.
            if (packageName.contains("facebook")) 
            {
                intent.setType("text/plain");
            } 
            else 
            {
                intent.setType(contentType);
                if (text != null) 
                {
                    intent.putExtra(Intent.EXTRA_SUBJECT, text);
                }

                if (image != null) 
                {
                    // contentUri is the Uri from the media scan; it is attached only when an image
                    // was shared.
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                }
            }
            
            if (i == 0) 
            {
                // Title falls back to "Share" when none is given.
                chooserIntent = Intent.createChooser(intent, title != null ? title : "Share");
            } 
            else 
            {
                intentList.add(new LabeledIntent(intent, packageName, res.loadLabel(pm), res.icon));
            }
        }

        // The remaining targets appear next to the first one in the chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
        SparkActivity.thiz.startActivity(chooserIntent);
    }

    public static void ShowLoadScreen (String[] msgTexts, float[] msgXcoords, float[] msgYcoords, float[] msgRed, float[] msgGreen, float[] msgBlue, float sepTime)
    {
        // Forwards the message texts with their positions and colours, plus sepTime, to
        // LoadingSpinner, using the activity as its context.
        LoadingSpinner.StartLoadingSpinner( SparkActivity.thiz, msgTexts, msgXcoords, msgYcoords, msgRed, msgGreen, msgBlue, sepTime );
    }

    public static void HideLoadScreen()
    {
        LoadingSpinner.ResumeToMainUI ();
    }

    public static boolean CheckGyroscopeAvailable()
    {
        SensorManager sensorManager = (SensorManager)SparkActivity.thiz.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // getDefaultSensor gives null when the device has no gyroscope.
        return gyroscopeSensor != null;
    }

    public static void MoveTaskToBackground(){
        // true allows the task to be moved to the back even when this activity is not its root.
        SparkActivity.thiz.moveTaskToBack(true);
    }

    public static boolean HasPermission(String permission)
    {
        // Checks through the support library so the same call works on API levels before runtime
        // permissions.
        return ContextCompat.checkSelfPermission(SparkActivity.thiz,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void RequestPermission(String permission, int requestCode)
    {
        // The result comes back through the activity's permission callback tagged with
        // requestCode.
        ActivityCompat.requestPermissions(SparkActivity.thiz, new String[]{permission}, requestCode);
    }
    
    public static void RequestPermissions(String[] permissions, int requestCode)
    {
        ActivityCompat.requestPermissions(SparkActivity.thiz, permissions, requestCode);
    }
  
    public static boolean ShouldShowRequestPermissionRationale(String permission)
    {
        // True only when the user has denied the permission before and the platform suggests
        // explaining why it is needed.
        return ActivityCompat.shouldShowRequestPermissionRationale(SparkActivity.thiz, permission);
    }

    public static void ShowApplicationSettings()
    {
        Uri uri = Uri.parse("package:" + SparkActivity.PACKAGE_NAME);
        // Opens the system settings page for this app, where the user can grant permissions denied
        // earlier.
        SparkActivity.thiz.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
    }

    public static String GetOpenURL()
    {
        // One-shot read: the flag is cleared, so the same startup Uri is returned only once and
        // later calls give "" until SparkActivity sets it again.
        if (SparkActivity.appOpenUriUpdated)
        {
            SparkActivity.appOpenUriUpdated = false;
            return SparkActivity.startupUri.toString();
        }
        return "";
    }
    
    /**
     * storeType 0 reads the Google ID, 1 the Amazon ID; any other value returns GAID_NA.
     */
    public static String GetAdvertisingID(int storeType) //0 - Google, 1 - Amazon
    {
        if(storeType == 0){
        
            return GetGoogleAdvertisingID();
        }
        else if(storeType == 1){
            
            return GetAmzAdvertisingID();
        }
        
        return GAID_NA;
    }
    
    public static String GetAmzAdvertisingID()
    {
        Log.i("Spark2", "GetAmzAdvertisingID");
        
        try
        {
            // The value from getInt is ignored; the call only checks that the setting exists
            // before advertising_id is read.
            ContentResolver cr = SparkActivity.thiz.getApplicationContext().getContentResolver();

            // Throws if the limit_ad_tracking setting is not present.
            Settings.Secure.getInt(cr, "limit_ad_tracking");
            return Settings.Secure.getString(cr, "advertising_id");
        }
        catch (Exception e)
        {
            return GAID_NA;
        }
    }
    
    public static String GetGoogleAdvertisingID() 
    {
        Log.i("Spark2", "GetGoogleAdvertisingID");
        // A lookup is started when no ID is cached or the last one failed, so a failed fetch is
        // retried on the next call.
        boolean gaidError = _gaid == null || _gaid.equals(GAID_NA);
        
        if (gaidError)
        {
            if(_gaid == null)
                _gaid = "WIP";
            
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        // getAdvertisingIdInfo blocks, so it runs on this background thread; the
                        // result lands in _gaid for later calls, not for the one that started it.
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SparkActivity.thiz.getApplicationContext());

                        _gaid = adInfo.getId();
                    } 
                    catch (Exception e)
                    {
                        _gaid = GAID_NA;
                    }
                }
            }.start();
        }
        
        // On the first call this is "WIP", not the ID; callers must ask again later to get the
        // real value.
        return _gaid;
    }

    public static int[] GetDeviceDisplayCutouts()
    {
        Log.i("Spark2", "GetDeviceDisplayCutouts");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // Root insets are null until the decor view is attached to a window, in which case
            // null is returned below.
            WindowInsets windowInsets = SparkActivity.thiz.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null)
            {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if(displayCutout != null)
                {
                    List<Rect> rects = displayCutout.getBoundingRects();
                    // Four ints per cutout rectangle, in the order top, left, bottom, right; e.g.
                    // two rectangles give 8 ints.
                    int[] rectsInInts = new int[4 * rects.size()];

                    for( int i = 0; i < rects.size(); i++ )
                    {
                        Rect currentRect = rects.get(i);
                        rectsInInts[4 * i] = currentRect.top;
                        rectsInInts[4 * i + 1] = currentRect.left;
                        rectsInInts[4 * i + 2] = currentRect.bottom;
                        rectsInInts[4 * i + 3] = currentRect.right;
                    }
                    
                    return rectsInInts;
                }
            }
        }
        // null covers API levels below 28, missing insets and a screen without a cutout; callers
        // must check for it.
        return null;
    }

    public static int GetDeviceDisplayCutoutMode()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // Reads the mode set on the activity window, including any change made through
            // SetDeviceDisplayCutoutMode.
            return SparkActivity.thiz.getWindow().getAttributes().layoutInDisplayCutoutMode;
        }
        // Below API 28 the value is LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT.
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        
    }

    public static void SetDeviceDisplayCutoutMode(final int mode)
    {
        // Posted to the UI thread because window attributes may only be changed there; below API
        // 28 the mode is ignored.
        SparkActivity.thiz.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams settings = SparkActivity.thiz.getWindow().getAttributes();
                    settings.layoutInDisplayCutoutMode = mode;
                    // Changing the LayoutParams field alone does nothing; setAttributes applies
                    // the changed mode to the window.
                    SparkActivity.thiz.getWindow().setAttributes(settings);
                }
            }
        });
    }
}

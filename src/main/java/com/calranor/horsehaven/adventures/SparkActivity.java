/*
 * Serves as the game's Android activity. It holds static values that other classes read: the
 * running instance, the package name and the deep link the app was opened with. It relays each
 * lifecycle callback to the engine's Java classes, the signal manager and the billing and social
 * helpers. onCreate has to run before anything calls Utils.GetGameActivity or GetAppContext,
 * because it sets thiz. Deep links from both the launching intent and any later intent go through
 * readOpenUri. Resume and pause also switch Utils.msdkState, so other code can tell whether the
 * game is in the foreground.
 */
package com.calranor.horsehaven.adventures;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAds;

import org.calranor.geea.spark2.DeviceJava;
import org.calranor.geea.spark2.HasOfferJava;
import org.calranor.geea.spark2.PadInputJava;
import org.calranor.geea.spark2.PopupJava;
import org.calranor.geea.spark2.SignalManager;

import java.util.HashMap;

import ubisoft.mobile.mobileSDK.FacebookBindings;
import ubisoft.mobile.mobileSDK.Iab.GooglePlay.IabGooglePlayUtils;
import ubisoft.mobile.mobileSDK.MsdkFlurryAdListener;
import ubisoft.mobile.mobileSDK.Utils;

/**
 * The game's activity and the program's start: it creates the engine layer's classes and forwards
 * the activity lifecycle to them.
 */
public class SparkActivity extends Activity
{
    /**
     * Null until onCreate runs. Utils.GetAppContext dereferences it, so calling that method any
     * earlier throws a NullPointerException.
     */
    public static SparkActivity thiz = null;
    public static String PACKAGE_NAME = null;
    /** The deep link the app was last opened with; appOpenUriUpdated until DeviceJava.GetOpenURL reads it. */
    public static Uri startupUri = null;
    /**
     * Only readOpenUri sets this, and nothing in this class sets it back to false.
     */
    public static boolean appOpenUriUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before any engine class starts, so their onCreate calls can already reach the
        // activity through Utils.
        thiz = this;
        PACKAGE_NAME = getPackageName();
        // The SDK is initialised before the layout is inflated and before FacebookBindings is
        // first used in onResume.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.main);
        // The launching intent's deep link is stored before the engine classes below are created,
        // so startupUri is already filled when they start.
        readOpenUri(getIntent());

        DeviceJava.OnCreate();
        PopupJava.onCreate();
        HasOfferJava.onCreate();
        PadInputJava.onCreate();
        // savedInstanceState is null on a first launch and holds a bundle only when the activity
        // is recreated.
        SignalManager.getInstance().onCreate(savedInstanceState);
        FlurryAds.setAdListener(new MsdkFlurryAdListener());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls, GetPlatformArgsList among them, see
        // the newest intent's extras instead of those of the launch.
        setIntent(intent);
        readOpenUri(intent);
    }

    private static void readOpenUri(Intent intent)
    {
        // An intent without data, such as a plain start from the launcher, leaves the previous
        // link and flag as they were.
        if (intent != null && intent.getData() != null)
        {
            startupUri = intent.getData();
            appOpenUriUpdated = true;
        }
    }

    /** The start intent's extras, each as a string. */
    public HashMap<String, String> GetPlatformArgsList()
    {
        HashMap<String, String> args = new HashMap<String, String>();
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            for (String key : extras.keySet())
            {
                // String.valueOf gives "null" for a null value and the text form of any other
                // value; an int extra "level" of 3 becomes "3".
                args.put(key, String.valueOf(extras.get(key)));
            }
        }
        return args;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        DeviceJava.onStart();
        SignalManager.getInstance().onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        SignalManager.getInstance().onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The state becomes running before any engine class resumes, so each of them already sees
        // the game in the foreground.
        Utils.msdkState = Utils.MsdkState.MSDK_RUNNING;
        DeviceJava.OnResume();
        PopupJava.onResume();
        PadInputJava.onResume();
        SignalManager.getInstance().onResume();
        FacebookBindings.onResume();
    }

    @Override
    protected void onPause()
    {
        // Teardown runs in the reverse order of onResume: the state is marked paused and the
        // components are paused before the framework's onPause is called last.
        Utils.msdkState = Utils.MsdkState.MSDK_PAUSED;
        DeviceJava.OnPause();
        PadInputJava.onPause();
        SignalManager.getInstance().onPause();
        FacebookBindings.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // As in onPause, the components stop before super.onStop runs.
        DeviceJava.onStop();
        SignalManager.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The engine classes and the billing helper are released before the framework destroys the
        // activity.
        DeviceJava.OnDestroy();
        PadInputJava.onDestroy();
        SignalManager.getInstance().onDestroy();
        IabGooglePlayUtils.OnDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Called after super, so the SDK's state goes into the same bundle as the framework's.
        FacebookBindings.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        SignalManager.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all three handlers in this order; nothing here sorts request codes
        // by owner.
        SignalManager.getInstance().onActivityResult(requestCode, resultCode, data);
        IabGooglePlayUtils.Iab_onActivityResult(requestCode, resultCode, data);
        FacebookBindings.onActivityResult(requestCode, resultCode, data);
    }
}

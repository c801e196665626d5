/*
 * Keeps one static instance registered with SignalManager between InitMobileSDK and
 * UnInitMobileSDK, and forwards start, stop, restart and activity-result events to native methods.
 * Every other lifecycle event and both like-button methods do nothing.
 */
package org.calranor.geea.spark2;

import android.content.Intent;
import android.os.Bundle;

/**
 * A wrapper for MSDK's Java SDK
 */
class MSDKJava implements ISignal
{
    public static MSDKJava msdkJava = null;
    /**
     * Repeated calls are ignored while an instance exists, so only one registration is made.
     * UnInitMobileSDK reverses it and clears the field, which allows a later fresh init.
     */
    public static void InitMobileSDK()
    {
        if (null == msdkJava) {
            msdkJava = new MSDKJava();
            SignalManager.getInstance().registerCallback(msdkJava);
        }
    }
    public static void UnInitMobileSDK()
    {
        if (null != msdkJava) {
            SignalManager.getInstance().unregisterCallback(msdkJava);
            msdkJava = null;
        }
    }

    public void onCreate(Bundle savedInstanceState) {}
    public void onStart()  { msdk_start_callback(); }
    public void onPause()  {}
    public void onStop() { msdk_stop_callback(); }
    public void onResume()  { }
    public void onDestroy()  { }
    public void onRestart()  { msdk_restart_callback(); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        msdk_result(requestCode, resultCode, data);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus)  {}
    // end ISignal interface

    public native void msdk_start_callback();
    public native void msdk_stop_callback();
    public native void msdk_restart_callback();
    public native void msdk_result(int a, int b, Intent data);

    public static void displayLikeButton(String pageID, float x, float y, float angle) {}
    public static void dismissLikeButton() {}
};

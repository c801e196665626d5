// Stand-in for the Facebook SDK's dialogs (a sign-in service, not rebuilt): a dialog starts
// Facebook's screen for result, with the content as extras (and "mode"); the screen's answer comes
// back through the CallbackManager the dialog's callback is registered on, by the dialog's request
// code, whichever dialog of that kind started it.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareModel;

abstract class FacebookDialogBase<CONTENT extends ShareModel, RESULT> {
    private final Activity activity;
    private final int requestCode;

    FacebookDialogBase(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /** The dialog's result read from the screen's answer. */
    abstract RESULT result(Intent data);

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        callbackManager.register(requestCode, CallbackManager.handler(callback, this::result));
    }

    void show(CONTENT content, String mode) {
        Intent intent = new Intent("com.facebook." + getClass().getSimpleName()).putExtra("mode", mode);
        if (content != null) {
            intent.putExtras(content.params);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}

// Stand-in for the Facebook SDK's app invite dialog (a sign-in service, not rebuilt): it can show
// once the SDK is initialised.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog extends FacebookDialogBase<AppInviteContent, AppInviteDialog.Result> {
    public static final class Result {
    }

    public AppInviteDialog(Activity activity) {
        super(activity, 0xface + 3);
    }

    public static boolean canShow() {
        return FacebookSdk.isInitialized();
    }

    public static void show(Activity activity, AppInviteContent content) {
        new AppInviteDialog(activity).show(content, "AUTOMATIC");
    }

    @Override
    Result result(Intent data) {
        return new Result();
    }
}

// Stand-in for the Facebook SDK's share dialog (a sign-in service, not rebuilt): it can show any
// content it is given; the screen answers with the "post_id".
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {
    public enum Mode { AUTOMATIC, WEB }

    public ShareDialog(Activity activity) {
        super(activity, 0xface + 1);
    }

    public static void show(Activity activity, ShareContent content) {
        new ShareDialog(activity).show(content);
    }

    @Override
    Sharer.Result result(Intent data) {
        return new Sharer.Result(data.getStringExtra("post_id"));
    }

    public boolean canShow(ShareContent content) {
        return canShow(content, Mode.AUTOMATIC);
    }

    public boolean canShow(ShareContent content, Mode mode) {
        return content != null;
    }

    public void show(ShareContent content) {
        show(content, Mode.AUTOMATIC);
    }

    public void show(ShareContent content, Mode mode) {
        show(content, mode.name());
    }
}

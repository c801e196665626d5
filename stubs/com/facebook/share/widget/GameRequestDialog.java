// Stand-in for the Facebook SDK's game request dialog (a sign-in service, not rebuilt): the screen
// answers with the "request_id".
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.GameRequestContent;

public final class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    public static final class Result {
        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    public GameRequestDialog(Activity activity) {
        super(activity, 0xface + 2);
    }

    @Override
    Result result(Intent data) {
        return new Result(data.getStringExtra("request_id"));
    }

    public void show(GameRequestContent content) {
        show(content, "AUTOMATIC");
    }
}

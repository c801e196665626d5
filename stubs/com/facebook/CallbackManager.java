// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): routes the result of a Facebook
// screen, delivered to the activity that started it, to the callback registered for its request
// code. An "error" extra in the result is an error, RESULT_OK a success, anything else a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class CallbackManager {
    private final Map<Integer, Handler> handlers = new HashMap<>();

    /** What the login manager or a dialog does with its screen's result. */
    public interface Handler {
        void onResult(int resultCode, Intent data);
    }

    public static final class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void register(int requestCode, Handler handler) {
        handlers.put(requestCode, handler);
    }

    /** Builds the handler that hands a result to callback, reading a success with success. */
    public static <R> Handler handler(FacebookCallback<R> callback, Function<Intent, R> success) {
        return (resultCode, data) -> {
            if (data != null && data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(success.apply(data == null ? new Intent() : data));
            } else {
                callback.onCancel();
            }
        };
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Handler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onResult(resultCode, data);
        return true;
    }
}

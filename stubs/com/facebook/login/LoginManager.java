// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): login starts Facebook's login
// screen for result, with the permissions asked ("permissions", and "publish" for publish
// permissions). The screen answers with "access_token", "expires_in" (seconds), "permissions" and
// "declined_permissions" (granted and declined), or with an "error"; the answer comes back through
// the CallbackManager the login callback is registered on. The login behaviour changes nothing.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public final class LoginManager {
    private static final int REQUEST_CODE = 0xface;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, CallbackManager.handler(callback, data -> new LoginResult(new AccessToken(
                data.getStringExtra("access_token"),
                data.getStringArrayListExtra("permissions"),
                data.getStringArrayListExtra("declined_permissions"),
                new Date(System.currentTimeMillis() + 1000L * data.getLongExtra("expires_in", 0))))));
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {}

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, true);
    }

    private void logIn(Activity activity, Collection<String> permissions, boolean publish) {
        Intent intent = new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("publish", publish);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}

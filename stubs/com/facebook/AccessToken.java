// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the token a login grants, with its
// permissions and expiry. Refreshing succeeds, on the main thread, while the current token has not
// expired.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    public AccessToken(String token, Collection<String> permissions, Collection<String> declinedPermissions, Date expires) {
        this.token = token;
        this.permissions = new HashSet<>(permissions == null ? Collections.<String>emptySet() : permissions);
        this.declinedPermissions = new HashSet<>(declinedPermissions == null ? Collections.<String>emptySet() : declinedPermissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only keeps the token in memory in this stub; the Facebook SDK's setter also caches the token
     * and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /**
     * Hands back the same token without a network call in this stub, whereas the Facebook SDK asks
     * its servers for a refreshed token.
     */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        final AccessToken token = current;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token != null && !token.isExpired()) {
                callback.OnTokenRefreshed(token);
            } else {
                callback.OnTokenRefreshFailed(new FacebookException("The access token has expired"));
            }
        });
    }

    boolean isExpired() {
        return !expires.after(new Date());
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }
}

// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the signed-in user's profile.
package com.facebook;

public final class Profile {
    public static void setCurrentProfile(Profile profile) {
    }
}

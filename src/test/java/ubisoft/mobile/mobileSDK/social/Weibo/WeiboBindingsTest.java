/*
 * Tests the Weibo connect and invitation flows through WeiboBindings' static entry points, with
 * ShadowWeiboBindings recording both callbacks as strings in calls. connect starts the login,
 * approves the authorization with the given code through WeiboAuth.approve, then idles the main
 * looper so the exchange and its callback complete. tearDown clears calls and the static token,
 * since a connected token would otherwise reach the next test.
 */
package ubisoft.mobile.mobileSDK.social.Weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.calranor.horsehaven.adventures.SparkActivity;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.openapi.models.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeiboBindingsTest.ShadowWeiboBindings.class)
public class WeiboBindingsTest {
    static final List<String> calls = new ArrayList<>();

    @Implements(WeiboBindings.class)
    public static class ShadowWeiboBindings {
        @Implementation protected static void WeiboConnectCallback(String result, String token, User user) {
            // Records the result, the token and the user id, with null when there is no user.
            calls.add(result + " " + token + " " + (user == null ? null : user.id));
        }
        @Implementation protected static void WeiboInvitationCallback(String result) { calls.add(result); }
    }

    @After
    public void tearDown() {
        calls.clear();
        WeiboBindings.token = null;
    }

    private static void connect(String code) {
        WeiboBindings.WeiboConnect();
        WeiboAuth.approve(code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences kept() {
        // Reads the preferences named by AccessTokenKeeper from SparkActivity.thiz, so an activity
        // must be set up before this is called.
        return SparkActivity.thiz.getSharedPreferences(AccessTokenKeeper.PREFERENCES_NAME, 0);
    }

    @Test
    public void connectReportsUserAndTokenAndKeepsIt() {
        Robolectric.buildActivity(SparkActivity.class).setup();
        // The code "42:3600" leads to user id 42, which is reported in the callback and stored as
        // uid next to the token.
        connect("42:3600");
        String token = WeiboBindings.token.getToken();
        assertEquals(List.of("success " + token + " 42"), calls);
        assertEquals(token, kept().getString("access_token", null));
        assertEquals("42", kept().getString("uid", null));
    }

    @Test
    public void emptyCodeFailedExchangeOrInvalidTokenReportFail() {
        Robolectric.buildActivity(SparkActivity.class).setup();
        connect("");
        connect("not-a-code");
        connect("42:0");
        // The empty code, the unparsable code and "42:0" each give one "fail null null" callback,
        // and no token is stored. "42:0" is the invalid-token case in the test name.
        assertEquals(Collections.nCopies(3, "fail null null"), calls);
        assertFalse(kept().contains("access_token"));
    }

    @Test
    public void invitationsReportOnceAllFinishedWithTheLastOutcome() {
        // Sets a parsed token directly, so invitations can be sent without going through connect.
        WeiboBindings.token = Oauth2AccessToken.parseAccessToken("{\"access_token\":\"t\",\"uid\":\"1\",\"expires_in\":60}");
        WeiboBindings.WeiboSendInvitations(new String[] {"7", "x", "8"}, "join");
        // Nothing is reported until the main looper runs.
        assertEquals(List.of(), calls);
        shadowOf(Looper.getMainLooper()).idle();
        WeiboBindings.WeiboSendInvitations(new String[] {"7", "8", "x"}, "join");
        shadowOf(Looper.getMainLooper()).idle();
        // Each batch reports once, after every send has finished, using the outcome of the last
        // one. The first batch ends with "8" and reports success, and the second ends with "x" and
        // reports fail, although both batches contain "x".
        assertEquals(List.of("success", "fail"), calls);
    }
}

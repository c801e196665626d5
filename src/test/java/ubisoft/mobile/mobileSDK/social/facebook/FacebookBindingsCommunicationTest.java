/*
 * Robolectric tests that drive the static entry points of FacebookBindingsCommunication (share
 * dialogs, OG stories, the wall and requests) against an activity from FacebookBindingsTest.start,
 * run with the shadow bindings. Each test opens a dialog, catches the screen it started, and
 * answers it through answer as Facebook's screen would. It then checks both the extras that screen
 * was given and the entries left in the shared calls list. Order matters: answer takes the next
 * screen started for a result, so each open is answered before the next one. Each test compares
 * calls in whole and expects only its own entries there.
 */
package ubisoft.mobile.mobileSDK.social.facebook;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ubisoft.mobile.mobileSDK.FacebookBindingsTest.calls;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.calranor.horsehaven.adventures.SparkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ubisoft.mobile.mobileSDK.FacebookBindingsTest;
import ubisoft.mobile.mobileSDK.social.communication.Invitation;
import ubisoft.mobile.mobileSDK.social.communication.Invitation.msdk_InvitationActionType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookBindingsTest.ShadowFacebookBindings.class)
public class FacebookBindingsCommunicationTest {
    /**
     * A fresh activity from setUp for each test; answer and the shadows read the screens it
     * started.
     */
    SparkActivity activity;

    @Before
    public void setUp() {
        activity = FacebookBindingsTest.start();
    }

    /** The screen a dialog started, answered as Facebook's screen would. */
    Intent answer(int resultCode, Intent data) {
        // getNextStartedActivityForResult removes the record it returns, so repeated calls answer
        // dialogs in the order they were opened; with no dialog pending it gives null, and .intent
        // then throws.
        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult hands the result back to the activity under the request code that screen
        // was started with; the started intent is returned so tests can read what the dialog was
        // given.
        shadowOf(activity).receiveResult(shown, resultCode, data);
        return shown;
    }

    static Bundle share(String... pairs) {
        Bundle params = new Bundle();
        // Pairs are key then value; an odd count throws ArrayIndexOutOfBoundsException when it
        // reads the value for the last key.
        for (int i = 0; i < pairs.length; i += 2) params.putString(pairs[i], pairs[i + 1]);
        return params;
    }

    @Test
    public void ogStoryIsSharedWithItsActionAndObject() {
        // The trailing unpaired action key odd, and the object pairs whose key is null or empty,
        // are expected to be left out.
        assertTrue(FacebookBindingsCommunication.OpenShareDialogOGStory("game", "Star", "A horse", "ride", "horse",
                new String[] {"speed", "9", "odd"}, new String[] {"color", "black", null, "x", "", "y"}));
        Intent story = answer(RESULT_OK, new Intent().putExtra("post_id", "p1"));
        Bundle action = story.getBundleExtra("action");
        Bundle horse = action.getBundle("horse");
        assertEquals("horse", story.getStringExtra("preview_property_name"));
        // Worked count: the action size of 4 is og:type (namespace game joined to action ride with
        // a colon), speed, fb:explicitly_shared and the horse bundle itself.
        assertEquals("game:ride 9 true 4", action.getString("og:type") + " " + action.getString("speed") + " " + action.getBoolean("fb:explicitly_shared") + " " + action.size());
        // The horse size of 4 is og:type, og:title, og:description and color, so the null and
        // empty keys added nothing.
        assertEquals("horse Star A horse black 4", horse.getString("og:type") + " " + horse.getString("og:title") + " " + horse.getString("og:description") + " " + horse.getString("color") + " " + horse.size());
        // A RESULT_OK answer carrying post_id is expected to be recorded as share 0 with that id.
        assertEquals(List.of("share 0 p1"), calls);
    }

    @Test
    public void shareDialogSharesLinksAndLocalFiles() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        assertTrue(FacebookBindingsCommunication.OpenShareDialog(share("type", "link", "picture", "http://x/p.png"), null));
        // A cancel with no data is expected to end up as share 1 null in calls.
        Intent link = answer(RESULT_CANCELED, null);
        // The picture of a link share is expected as content_url, with the dialog opened in WEB
        // mode.
        assertEquals("http://x/p.png WEB", link.getParcelableExtra("content_url") + " " + link.getStringExtra("mode"));
        assertTrue(FacebookBindingsCommunication.OpenShareDialog(share("type", "photo", "picture", file.getPath()), null));
        // RESULT_OK with an error extra is expected to count as share 2, not as a success.
        Intent photo = answer(RESULT_OK, new Intent().putExtra("error", "offline"));
        // A local path is expected to become a file Uri in the first photo's image_url.
        assertEquals(Uri.fromFile(file), ((Bundle) photo.getParcelableArrayListExtra("photos").get(0)).getParcelable("image_url"));

        // Before READ_EXTERNAL_STORAGE is granted, a video share gives false and starts nothing.
        assertFalse(FacebookBindingsCommunication.OpenShareDialog(share("type", "video", "source", file.getPath()), null));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the permission granted, a path to a file that does not exist still gives false.
        assertFalse(FacebookBindingsCommunication.OpenShareDialog(share("type", "video", "source", file.getPath() + ".gone"), null));
        assertTrue(FacebookBindingsCommunication.OpenShareDialog(share("type", "video", "source", file.getPath()), null));
        Intent video = answer(RESULT_OK, new Intent().putExtra("post_id", "p2"));
        assertEquals(Uri.fromFile(file), video.getBundleExtra("video").getParcelable("local_url"));

        // An ogstory type with no story fields gives true, yet, as the null check below shows, it
        // starts no dialog for a result.
        assertTrue(FacebookBindingsCommunication.OpenShareDialog(share("type", "ogstory"), null));
        // A missing type and an unknown type both give false.
        assertFalse(FacebookBindingsCommunication.OpenShareDialog(share("link", "http://x"), null));
        assertFalse(FacebookBindingsCommunication.OpenShareDialog(share("type", "poll"), null));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Only the three answered dialogs appear; the failed opens and the one without a dialog
        // add no entry.
        assertEquals(List.of("share 1 null", "share 2 null", "share 0 p2"), calls);
    }

    /**
     * Message and title are fixed so that send's expected strings can name them; only type and
     * objectId vary per case.
     */
    static Invitation.msdk_InvitationRequest request(msdk_InvitationActionType type, String objectId) {
        Invitation.msdk_InvitationRequest request = new Invitation.msdk_InvitationRequest();
        request.message = "Come ride";
        request.title = "Stables";
        request.type = type;
        request.objectId = objectId;
        return request;
    }

    /** Sends the request and answers its screen; gives what the screen was given. */
    String send(Invitation.msdk_InvitationRequest request, int resultCode, Intent data) {
        FacebookBindingsCommunication.CallSendRequest(request);
        Bundle sent = answer(resultCode, data).getExtras();
        Map<String, Object> fields = new TreeMap<>();
        // Null extras and mode are skipped, and the TreeMap sorts keys, so the string comes out in
        // the same order on every run and compares as written.
        for (String key : sent.keySet()) if (sent.get(key) != null && !key.equals("mode")) fields.put(key, sent.get(key));
        return fields.toString();
    }

    @Test
    public void wallOpensInTheFacebookAppWhenInstalledAndRequestsReportTheirResults() {
        FacebookBindingsCommunication.OpenWall("https://fb.com/page");
        // With no Facebook app installed, the wall URL itself is opened.
        assertEquals("https://fb.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(app);
        FacebookBindingsCommunication.OpenWall("https://fb.com/page");
        assertEquals("fb://facewebmodal/f?href=https://fb.com/page", shadowOf(activity).getNextStartedActivity().getDataString());

        Invitation.msdk_InvitationRequest invite = request(null, null);
        invite.isAppInvite = true;
        // For an app invite, the message is expected as applink_url and the title as
        // preview_image_url.
        assertEquals("{applink_url=Come ride, preview_image_url=Stables}", send(invite, RESULT_OK, new Intent()));

        Invitation.msdk_InvitationRequest none = request(msdk_InvitationActionType.MSDK_INVITATION_NONE, "o1");
        Invitation.msdk_InvitationRecipient one = new Invitation.msdk_InvitationRecipient(), two = new Invitation.msdk_InvitationRecipient();
        one.userId = "1";
        two.userId = "2";
        none.recipients = new Invitation.msdk_InvitationRecipient[] {one, two};
        none.extras = new HashMap<>(Map.of("gift", "hay"));
        // NONE drops the object id o1, joins the recipient ids into one to value, and writes
        // extras as JSON under extras in data.
        assertEquals("{data={\"extras\":{\"gift\" : \"hay\"}}, message=Come ride, title=Stables, to=1, 2}", send(none, RESULT_OK, new Intent().putExtra("request_id", "r1")));
        // SEND_OBJECT and ASK become SEND and ASKFOR with object_id; TURN, in the case after
        // these, keeps no object_id.
        assertEquals("{action_type=SEND, message=Come ride, object_id=o1, title=Stables}", send(request(msdk_InvitationActionType.MSDK_INVITATION_SEND_OBJECT, "o1"), RESULT_CANCELED, null));
        assertEquals("{action_type=ASKFOR, message=Come ride, object_id=o2, title=Stables}", send(request(msdk_InvitationActionType.MSDK_INVITATION_ASK, "o2"), RESULT_OK, new Intent().putExtra("error", "x")));
        assertEquals("{action_type=TURN, message=Come ride, title=Stables}", send(request(msdk_InvitationActionType.MSDK_INVITATION_TURN, "o3"), RESULT_OK, new Intent().putExtra("request_id", "r2")));
        // Worked mapping for both tests: OK gives 0 with the request_id (or null if none), cancel
        // gives 1, and an error extra gives 2.
        assertEquals(List.of("invite 0 null", "invite 0 r1", "invite 1 null", "invite 2 null", "invite 0 r2"), calls);
    }
}

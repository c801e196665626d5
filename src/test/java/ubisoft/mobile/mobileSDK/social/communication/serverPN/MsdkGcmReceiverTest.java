/*
 * Tests how MsdkGcmReceiver handles incoming push messages depending on whether the game activity
 * is resumed. deliver builds a GCM RECEIVE intent from key-value pairs and starts the service with
 * it. While the game runs, the message goes as JSON to PushNotificationCallback, which
 * ShadowReceiver records in pushed. While the game is paused, each message becomes a notification
 * and is stored. GetPushes later returns the stored messages in its second element as comma-joined
 * JSON and drains them.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.calranor.horsehaven.adventures.R;
import com.calranor.horsehaven.adventures.SparkActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsdkGcmReceiverTest.ShadowReceiver.class)
public class MsdkGcmReceiverTest {
    static final List<String> pushed = new ArrayList<>();

    @Implements(MsdkGcmReceiver.class)
    public static class ShadowReceiver extends ShadowService {
        @Implementation protected static void PushNotificationCallback(String json) { pushed.add(json); }
    }

    /** Plays GCM: starts the app's listener service with a message. */
    static void deliver(String... data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "4242");
        // Arguments alternate between key and value, so an odd count would fail with an index
        // error.
        for (int k = 0; k < data.length; k += 2) message.putExtra(data[k], data[k + 1]);
        // startCommand runs the message handling as a delivery from the system would.
        Robolectric.buildService(MsdkGcmReceiver.class, message).create().startCommand(0, 1);
    }

    static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    static ShadowNotificationManager bar() {
        return shadowOf(manager());
    }

    static String text(Notification n, String key) {
        // Title and text are kept in the notification as CharSequence extras.
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void pushGoesToEngineWhileRunningAndIsShownAndStoredWhilePaused() throws Exception {
        ActivityController<SparkActivity> game = Robolectric.buildActivity(SparkActivity.class).setup();
        deliver("title", "Race", "id", "p0");
        assertEquals("Race", new JSONObject(pushed.get(0)).getString("title"));
        // A message handled while the game runs carries IsLocalPn "0" in its JSON.
        assertEquals("0", new JSONObject(pushed.get(0)).getString("IsLocalPn"));
        assertEquals(0, bar().size());
        // A push handled while the game runs produces no notification and nothing stored.
        assertNull(MsdkGcmReceiver.GetPushes());

        game.pause();
        // A full message while paused sets the title, text, icon name, sound, ticker, vibration,
        // URL action, channel and isLocal.
        deliver("title", "Race", "body", "Come back", "icon", "notification", "sound", "neigh", "ticker", "News", "vibrate", "300",
                "action", "URL", "url", "https://example.org/cup", "channel", "events", "channel_name", "Events", "isLocal", "1");
        deliver("action", "LAUNCH", "id", "p2");
        deliver("action", "LAUNCH", "id", "p3");
        // A message with null data is still handled while paused.
        Robolectric.buildService(MsdkGcmReceiver.class).create().get().onMessageReceived("4242", null);
        // pushed stays at one entry, so nothing delivered while paused reaches the engine.
        assertEquals(1, pushed.size());
        Notification url = bar().getNotification(1);
        assertEquals("Race", text(url, Notification.EXTRA_TITLE));
        assertEquals("Come back", text(url, Notification.EXTRA_TEXT));
        // The icon name "notification" resolves to the drawable of that name.
        assertEquals(R.drawable.notification, url.getSmallIcon().getResId());
        assertEquals("News", url.tickerText.toString());
        // The channel is created under the given id with channel_name as its visible name.
        assertEquals("Events", manager().getNotificationChannel("events").getName());
        assertEquals("events", url.getChannelId());
        // The URL action makes a tap open the given address.
        assertEquals(Uri.parse("https://example.org/cup"), shadowOf(url.contentIntent).getSavedIntent().getData());

        Notification launch = bar().getNotification(2);
        // A message without a title falls back to "Adventures" for both title and ticker, uses the
        // default icon and goes to the channel msdk_channel_id.
        assertEquals("Adventures", text(launch, Notification.EXTRA_TITLE));
        assertEquals("Adventures", launch.tickerText.toString());
        assertEquals(R.drawable.icon, launch.getSmallIcon().getResId());
        assertNotNull(manager().getNotificationChannel("msdk_channel_id"));
        Intent open = shadowOf(launch.contentIntent).getSavedIntent();
        assertEquals(SparkActivity.class.getName(), open.getComponent().getClassName());
        // A tap reopens SparkActivity with the push id under the msdk_PN_id extra.
        assertEquals("p2", open.getStringExtra("com.calranor.horsehaven.adventures.msdk_PN_id"));
        // The null-data message also gets a notification with the default title.
        assertEquals("Adventures", text(bar().getNotification(4), Notification.EXTRA_TITLE));

        // Stored pushes are joined with commas, so wrapping them in brackets parses them as a JSON
        // array in delivery order.
        JSONArray stored = new JSONArray("[" + MsdkGcmReceiver.GetPushes()[1] + "]");
        assertEquals(4, stored.length());
        // The null-data message is stored as IsLocalPn "0" and nothing else.
        assertEquals("{\"IsLocalPn\":\"0\"}", stored.getJSONObject(3).toString());
        // The message that had isLocal "1" is stored without IsLocalPn.
        assertFalse(stored.getJSONObject(0).has("IsLocalPn"));
        assertEquals("0", stored.getJSONObject(1).getString("IsLocalPn"));
    }

    @Test
    public void getPushesDrainsAtMostTenStoredPushesAndCancelsTheirNotifications() throws Exception {
        ActivityController<SparkActivity> game = Robolectric.buildActivity(SparkActivity.class).setup().pause();
        assertNull(MsdkGcmReceiver.GetPushes());
        // Eleven pushes while paused, with ids 8, 18, and so on up to 108.
        for (int n = 0; n < 11; n++) deliver("id", "" + (10 * n + 8));
        SparkActivity.thiz = null;
        // With no current activity, GetPushes returns null. The later call still finds the pushes,
        // so they stay stored.
        assertNull(MsdkGcmReceiver.GetPushes());
        SparkActivity.thiz = game.get();
        // The user taps the oldest push; the system brings the game back with its intent.
        bar().getNotification(0).contentIntent.send();
        game.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String[] pushes = MsdkGcmReceiver.GetPushes();
        // The first element is "0" in this case.
        assertEquals("0", pushes[0]);
        JSONArray all = new JSONArray("[" + pushes[1] + "]");
        // Only ten of the eleven come back, and the tenth has id 98, so the push with id 108 is
        // not in this batch.
        assertEquals(10, all.length());
        assertEquals("98", all.getJSONObject(9).getString("id"));
        // The drained pushes' notifications are cancelled, and one notification stays, found under
        // id 0.
        assertEquals(1, bar().size());
        assertNotNull(bar().getNotification(0));
        // A second call right after the drain returns null.
        assertNull(MsdkGcmReceiver.GetPushes());
    }
}

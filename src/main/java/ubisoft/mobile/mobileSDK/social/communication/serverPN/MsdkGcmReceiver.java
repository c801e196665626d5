/*
 * Turns each incoming GCM push bundle into an Android notification and hands the push's data to
 * the game. While the SDK is running, the data goes as a JSON string to the native
 * PushNotificationCallback; otherwise it is saved in one of ten shared-preference slots. GetPushes
 * later drains the contiguous run of slots starting at slot 0, reports which one matches the push
 * id carried by the activity's launch intent, deletes them and cancels their notifications. Both
 * sides share one private preferences file holding the slots and a counter. onMessageReceived uses
 * that counter as notification id and pending-intent request code, and GetPushes counts down from
 * it to pick the notifications to cancel.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import org.calranor.geea.spark2.PopupJava;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

import ubisoft.mobile.mobileSDK.Utils;

/*
* Ajout d'un icon de notification
* Ajout de la fonction GetPushes
* */
public class MsdkGcmReceiver extends GcmListenerService
{
    private static final String		TAG									= "MSDK Comm";

    // ---------------------- PUSHNOTIFICATION relative
    public static final String		MSDK_IS_LOCAL						= "isLocal";
    /**
     * Bundle keys read from an incoming push; the same key names survive into the stored JSON,
     * since every bundle entry is copied under its own key.
     */
    public static final String		MSDK_PN_TITLE						= "title";
    public static final String		MSDK_PN_BODY						= "body";
    public static final String		MSDK_PN_ICON						= "icon";
    public static final String		MSDK_PN_SOUND						= "sound";
    public static final String		MSDK_PN_ACTION						= "action";
    public static final String		MSDK_PN_TIME						= "time";
    public static final String		MSDK_PN_URL							= "url";
    public static final String		MSDK_PN_TICKER						= "ticker";
    public static final String		MSDK_PN_VIBRATE						= "vibrate";
    public static final String		MSDK_PN_ID							= "id";
    public static final String		MSDK_PN_CHANNEL                     = "channel";
    public static final String		MSDK_PN_CHANNEL_NAME                = "channel_name";
    public static final String		DEFAULT_CHANNEL_ID                  = "msdk_channel_id";
    public static final String		DEFAULT_CHANNEL_NAME                = "game";

    /**
     * Slot keys are this prefix plus an index from 0 to 9, each holding one push as a JSON string.
     */
    private static final String			PROPERTY_PN		= "GCM_PN_";
    /**
     * Counter of pushes received; its value minus one is the notification id of the newest push.
     */
    private static final String			PROPERTY_PN_ID	= "GCM_PN_ID";
    /**
     * Private preference file shared by onMessageReceived and GetPushes; both must open this same
     * name to see the same slots and counter.
     */
    private static final String PREFERENCE_NAME						= "msdk_gcm_push_notification";

    // ---------------------- FIN PUSHNOTIFICATION relative

    public static native void PushNotificationCallback(String title);

    /**
     * Returns null when there is no game activity or slot 0 is empty. Otherwise it returns a
     * two-element array: element 0 is the matching slot index as a string, or "-1" if none matches
     * the launch intent's push id, and element 1 is the stored JSON strings joined by commas.
     * Every slot it reads is removed, so a second call returns null until new pushes are stored.
     */
    public static String[] GetPushes()
    {
        String	lDebugTitle	= "-> GetPushes()";
        Utils.LogT(TAG, 0, lDebugTitle);

        Activity	activity	= Utils.GetGameActivity();
        if (activity != null)
        {
            SharedPreferences	prefs	= Utils.GetAppContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            // The first slot cancels the newest notification id and each later slot cancels one
            // lower; with the counter at 5 and three stored slots, ids 4, 3 and 2 are cancelled.
            int	notificationId = prefs.getInt(PROPERTY_PN_ID, 0) - 1;
            int	nbPush			= 0;
            // Counting stops at the first empty slot, so slots after a gap are neither counted nor
            // returned; with slots 0 and 1 filled and 2 empty the count is 2.
            for (int index = 0; (index < 10) && prefs.contains(PROPERTY_PN + index); ++index)
            {
                ++nbPush;
            }
            if (nbPush == 0)
            {
                lDebugTitle = "<- GetPushes: null";
                Utils.LogT(TAG, 0, lDebugTitle);
                return null;
            }
            else
            {
                Utils.LogT(TAG, 0, "nb pushes: " + nbPush);
            }

            Intent		intent		= null;

            // The launch intent carries the push id extra when the game was opened from a
            // notification built for a LAUNCH action or for no action.
            if (Utils.GetGameActivity() != null)
            {
                intent = Utils.GetGameActivity().getIntent();
            }
            String		pushId		= null;
            if ((intent != null) && (intent.getExtras() != null))
            {
                if (intent.getExtras().containsKey(Utils.GetAppContext().getPackageName() + ".msdk_PN_id"))
                {
                    pushId = intent.getStringExtra(Utils.GetAppContext().getPackageName() + ".msdk_PN_id");
                }
            }

            String[]	ret			= new String[2];
            Editor		editor		= prefs.edit();
            ret[0] = "-1";
            ret[1] = "";
            NotificationManager notificationManager = (NotificationManager) Utils.GetAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Walks the same contiguous slots as the counting loop, lowering the notification id
            // in step with the index.
            for (int index = 0; (index < 10) && prefs.contains(PROPERTY_PN + index); ++index, --notificationId)
            {
                if (index > 0)
                {
                    ret[1] += ",";
                }
                // Stored strings are joined with bare commas and no enclosing brackets, so two
                // pushes give text shaped like {...},{...}.
                ret[1] += prefs.getString(PROPERTY_PN + index, "");
                Utils.LogT(TAG, 0, "push " + index + ": " + ret[1]);
                // The stored push's id field must equal the launch id. If several pushes match, the
                // last matching index wins.
                try
                {
                    if ((pushId != null) && pushId.equals(new JSONObject(prefs.getString(PROPERTY_PN + index, "")).getString(MSDK_PN_ID)))
                    {
                        ret[0] = "" + index;
                    }
                }
                catch (JSONException ex)
                {
                    // A push stored without an id is not the one the game was opened from.
                }
                // Removal is only queued on the editor; nothing changes until apply runs after the
                // loop.
                editor.remove(PROPERTY_PN + index);

                // Supression de la notification de la barre de notification
                notificationManager.cancel(notificationId);
            }
            // apply commits all removals together; later reads of prefs see them at once while the
            // disk write finishes in the background.
            editor.apply();
            lDebugTitle = "<- GetPushes";
            Utils.LogT(TAG, 0, lDebugTitle);
            return ret;
        }
        // Reached only when no game activity exists; stored pushes stay in place for a later call.
        lDebugTitle = "<- GetPushes: null";
        Utils.LogT(TAG, 0, lDebugTitle);
        return null;
    }

    /**
     * Builds the notification from the bundle, advances the counter and converts the bundle to
     * JSON, then acts on Utils.msdkState. A paused SDK gets a posted notification plus a stored
     * slot, a running SDK gets only the native callback and no notification, and any other state
     * only stores the push.
     */
    @Override
    public void onMessageReceived(String from, Bundle pnBundle)
    {
        Utils.LogT(TAG, 0, "onMessageReceived: ");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        SharedPreferences	prefs	= getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Read before the increment below, so this push uses the current value as its notification
        // id and as the request code of its launch pending intent.
        int					lastId	= prefs.getInt(PROPERTY_PN_ID, 0);

        if (pnBundle != null)
        {
            // Missing or empty channel fields fall back to the default id and name, and
            // ensureChannel is called with whichever pair results.
            String channelId = pnBundle.getString(MSDK_PN_CHANNEL);
            String channelInfo = pnBundle.getString(MSDK_PN_CHANNEL_NAME);

            // Determine channel ID
            if (channelId == null || channelId.isEmpty())
            {
                channelId = DEFAULT_CHANNEL_ID;
            }

            // Determine channel information
            if (channelInfo == null || channelInfo.isEmpty())
            {
                channelInfo = DEFAULT_CHANNEL_NAME;
            }

            // Make sure some channel is available
            PopupJava.ensureChannel(this, channelId, channelInfo);

            // Set notification channel
            builder.setChannelId(channelId);

            String title = pnBundle.getString(MSDK_PN_TITLE);
            if		(title != null)
            {
                builder.setContentTitle(title);
            }
            else
            {
                // Without a title the app's label resource is shown; the ticker below uses the
                // same fallback.
                builder.setContentTitle(getString(getApplicationInfo().labelRes));
            }

            String content = pnBundle.getString(MSDK_PN_BODY);
            if		(content != null)
            {
                builder.setContentText(content);
            }
            else
            {
                builder.setContentText("");
            }

            String icon = pnBundle.getString(MSDK_PN_ICON);
            if		(icon != null)
            {
                // si pas trouvé on prend l'icon de l'application
                int resId = this.getResources().getIdentifier(icon, "drawable", this.getPackageName());
                // getIdentifier returns 0 when no drawable has that name, in which case the app
                // icon is used instead.
                if( resId != 0)
                {
                    builder.setSmallIcon(resId);
                }
                else
                {
                    builder.setSmallIcon(getApplicationInfo().icon);
                }
            }
            else
            {
                builder.setSmallIcon(getApplicationInfo().icon);
            }

            String customSound = pnBundle.getString(MSDK_PN_SOUND);
            if (customSound != null)
            {
                builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/" + customSound));
            }
            else
            {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            String ticker = pnBundle.getString(MSDK_PN_TICKER);
            if		(ticker != null)
            {
                builder.setTicker(ticker);
            }
            else
            {
                builder.setTicker(getString(getApplicationInfo().labelRes));
            }

            String vibrate = pnBundle.getString(MSDK_PN_VIBRATE);
            if (vibrate != null)
            {
                // Vibration is only added when the package holds the VIBRATE permission; otherwise
                // the key is logged and ignored.
                if( getPackageManager().checkPermission(Manifest.permission.VIBRATE, getPackageName()) == PackageManager.PERMISSION_GRANTED)
                {
                    // A value that does not parse as a long, such as "fast" or "1.5", keeps this
                    // 500 ms default.
                    long duration = 500;
                    try
                    {
                        duration = Long.parseLong(vibrate);
                    }
                    catch (NumberFormatException ex)
                    {
                        Utils.LogT(TAG, 4, "The received push contain a key [" + MsdkGcmReceiver.MSDK_PN_VIBRATE + "]with value: " + vibrate);
                        Utils.LogT(TAG, 4, "It can't be parsed as a long !!!!");
                    }
                    // The pattern means wait 0 ms, then vibrate for the duration; "800" gives {0,
                    // 800}.
                    builder.setVibrate(new long[]{ 0, duration });
                }
                else
                {
                    Utils.LogT(TAG, 3, "Can't add vibration to the push, you miss the permission " + Manifest.permission.VIBRATE + " if you want to enable that optional functionality.");
                }
            }

            String action = pnBundle.getString(MSDK_PN_ACTION);
            if (action != null)
            {
                // Only LAUNCH and URL are handled; any other action string leaves the notification
                // without a content intent.
                if (action.equals("LAUNCH"))
                {
                    if (Utils.GetGameActivityClass(MsdkGcmReceiver.this) != null)
                    {
                        Intent i = new Intent(MsdkGcmReceiver.this, Utils.GetGameActivityClass(MsdkGcmReceiver.this));
                        // CLEAR_TOP with SINGLE_TOP makes a running game activity receive this
                        // intent instead of a new instance being stacked on top of it.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The whole bundle and, separately, its id are attached; GetPushes matches
                        // stored pushes against the id extra.
                        i.putExtra(this.getPackageName() + ".msdk_PN", pnBundle);
                        String PN_id = pnBundle.getString(MSDK_PN_ID);
                        if (PN_id != null)
                        {
                            i.putExtra(this.getPackageName() + ".msdk_PN_id", PN_id);
                        }

                        // The notification id as request code gives each launch notification its
                        // own pending intent, so FLAG_UPDATE_CURRENT keeps each push's extras.
                        PendingIntent contentIntent = PendingIntent.getActivity(this,
                                lastId,
                                i,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(contentIntent);
                    }
                }
                else if (action.equals("URL"))
                {
                    // A URL action with a url opens it through whatever handles ACTION_VIEW;
                    // without one, tapping just opens the game activity, with no push extras.
                    String url = pnBundle.getString(MSDK_PN_URL);
                    if (url != null)
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        PendingIntent contentIntent = PendingIntent.getActivity(this,
                                0,
                                i,
                                0);
                        builder.setContentIntent(contentIntent);
                    }
                    else if (Utils.GetGameActivityClass(MsdkGcmReceiver.this) != null)
                    {
                        PendingIntent contentIntent = PendingIntent.getActivity(this,
                                0,
                                new Intent(this, Utils.GetGameActivityClass(MsdkGcmReceiver.this)),
                                0);
                        builder.setContentIntent(contentIntent);
                    }
                }
            }
            else
            {
                // No action behaves exactly like LAUNCH: open the game with the push and its id
                // attached.
                if (Utils.GetGameActivityClass(this) != null)
                {
                    Intent i = new Intent(this, Utils.GetGameActivityClass(MsdkGcmReceiver.this));
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra(this.getPackageName() + ".msdk_PN", pnBundle);
                    String PN_id = pnBundle.getString(MSDK_PN_ID);
                    if (PN_id != null)
                    {
                        i.putExtra(this.getPackageName() + ".msdk_PN_id", PN_id);
                    }
                    PendingIntent contentIntent = PendingIntent.getActivity(this,
                            lastId,
                            i,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                }
            }
        }
        else
        {
            // A null bundle gets a generic notification on the default channel with the app's
            // icon, label and default sound, and no content intent.
            builder.setChannelId(PopupJava.ensureChannel(this, DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME));
            builder.setSmallIcon(getApplicationInfo().icon);
            builder.setContentTitle(getString(getApplicationInfo().labelRes));
            builder.setContentText("");
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Editor				editor	= prefs.edit();
        // The counter advances for every push, including ones only stored or only passed to native
        // code, so notification ids keep rising.
        editor.putInt(PROPERTY_PN_ID, lastId + 1);
        editor.apply();
        JSONObject		jsonPN	= new JSONObject();
        // A push without data is stored as an empty object, tagged below.
        for (String key : pnBundle != null ? pnBundle.keySet() : Collections.<String>emptySet())
        {
            try
            {
                // Each value goes in as the object the bundle holds; a key whose value JSONObject
                // rejects is logged and skipped.
                jsonPN.put(key, pnBundle.get(key));
            }
            catch (JSONException ex)
            {
                Utils.LogT(TAG, 4, "Can't insert key-value: " + key);
            }
        }

        // Pushes without the isLocal key, a null bundle included, get IsLocalPn set to "0",
        // marking them as server pushes.
        if (pnBundle == null || pnBundle.get(MSDK_IS_LOCAL) == null)
        {
            // La PN n'est pas une PN locale mais une PN serveur rajoute le clé IsLocalPn à 0
            try
            {
                jsonPN.put("IsLocalPn", "0");
            }
            catch (JSONException ex)
            {
                Utils.LogT(TAG, 4, "Can't insert key-value: IsLocalPn");
            }
        }

        // A notification is posted only while paused; in the running state nothing appears in the
        // notification bar.
        if (Utils.msdkState == Utils.MsdkState.MSDK_PAUSED)
        {
            notificationManager.notify(lastId, builder.build());
        }

        if (Utils.msdkState == Utils.MsdkState.MSDK_RUNNING)
        {
            try
            {
                PushNotificationCallback(jsonPN.toString());
            }
            catch (UnsatisfiedLinkError e)
            {
                // If the native method is not bound, the error is logged and the push is then
                // neither posted nor stored.
                Utils.LogT(TAG, 4, "onReceive UnsatisfiedLinkError " + e.getMessage());
            }
        }
        else
        {
            // Stockage de la PN dans le premier emplacement libre (10 max)
            for (int index = 0; index < 10; ++index)
            {
                // The first free slot is taken; with all ten slots filled the push is not stored.
                if (!prefs.contains(PROPERTY_PN + index))
                {
                    Editor newEditor = prefs.edit();
                    newEditor.putString(PROPERTY_PN + index, jsonPN.toString());
                    newEditor.apply();
                    break;
                }
            }
        }
    }

    /**
     * Called when the GCM server tells pending messages have been deleted because the device was idle.
     */
    @Override
    public void onDeletedMessages()
    {
        Utils.LogT(TAG, 0, "Deleted messages on server");
    }

    /**
     * Called when a cloud message has been sent.
     *
     * @param msgId The message identifier assigned by the server.
     */
    @Override
    public void onMessageSent(String msgId)
    {
        Utils.LogT(TAG, 0, "Upstream message sent. Id=" + msgId);
    }

    /**
     * Called when there was an error sending a cloud message.
     *
     * @param msgId The message identifier assigned by the server.
     * @param error The cause of the error.
     */
    @Override
    public void onSendError(String msgId, String error)
    {
        // Only logs; nothing is retried or reported to the game.
        Utils.LogT(TAG, 0, "Upstream message send error. Id=" + msgId + ", error" + error);
    }
}

/*
 * Static helpers that turn calls from the game side into Facebook SDK share dialogs, deep links
 * and game-request dialogs. OpenShareDialogOGStory builds an Open Graph object, wraps it in an
 * action and shows it through the static ShareDialog.show on the game activity. OpenShareDialog
 * reads a Bundle and, based on its "type" entry, shows link, local video or local photo content
 * through the shared FacebookBindings.s_ShareDialog. OpenWall opens a URL in the Facebook app when
 * its package is installed, and in a browser otherwise. CallSendRequest either shows an app invite
 * or builds a GameRequestContent from an Invitation request for FacebookBindings.s_RequestDialog;
 * both shared dialogs are dereferenced directly, so they need to exist before these paths run.
 */
package ubisoft.mobile.mobileSDK.social.facebook;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;

import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.FacebookBindings;
import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.Invitation;

/**
 * Holds no instance state: every member is static and the only field is the log tag.
 */
public class FacebookBindingsCommunication
{

    /**
     * Tag passed to every Utils.LogT call here; the Utils.Log calls in OpenWall and
     * CallSendRequest do not use it.
     */
    private static final String TAG = "[MSDK Social]";
    /**
     * Shows an Open Graph story share. p_objProperties and p_actionProperties are flat key/value
     * arrays read in pairs, the object is nested in the action under the p_objType key, and the
     * method returns true once the dialog has been asked to show.
     */
    public static boolean OpenShareDialogOGStory(   String p_fbNameSpace,
                                                    String title, 
                                                    String desc, 
                                                    String p_actionType,
                                                    String p_objType,
                                                    String[] p_actionProperties,
                                                    String[] p_objProperties)
    {

        // Logging here and below only traces the inputs; nothing is validated before the builders
        // run, so a null p_objType or title is passed straight to them.
        Utils.LogT(TAG, 1, "->FacebookBindings.OpenShareDialog() good : OG STORIES ");

        // These loops only log; the pair handling further down repeats the null check for each
        // array.
        if (p_actionProperties != null)
            for(int i=0; i<p_actionProperties.length; ++i)
                Utils.LogT(TAG, 1, "->p_actionProperties : "+p_actionProperties[i]);
        if (p_objProperties != null)
            for(int i=0; i<p_objProperties.length; ++i)
                Utils.LogT(TAG, 1, "->p_objProperties : "+p_objProperties[i]);

        Utils.LogT(TAG, 1, "->p_fbNameSpace : "+p_fbNameSpace);
        Utils.LogT(TAG, 1, "->p_actionType : "+p_actionType);
        Utils.LogT(TAG, 1, "->p_objType : "+p_objType);
        Utils.LogT(TAG, 1, "->title : "+title);
        Utils.LogT(TAG, 1, "->desc : "+desc);

        // first, the object
        ShareOpenGraphObject.Builder objBuilder = new ShareOpenGraphObject.Builder()
                .putString("og:type", p_objType)
                .putString("og:title", title)
                .putString("og:description", desc);
        if (p_objProperties != null) // add object properties (key/value pairs)
        {
            // Stepping by 2 while i < length-1 reads pairs (i, i+1). With 5 entries only indices
            // 0-1 and 2-3 are used and the unpaired fifth is dropped; with 0 or 1 entries the loop
            // never runs.
            for(int i = 0; i < p_objProperties.length-1; i+=2)
            {
                // A pair with a null key or value is skipped rather than stored, and the step of 2
                // keeps the index aligned on the next pair.
                if (p_objProperties[i] == null || p_objProperties[i+1] == null)
                    continue;
                // Empty keys are ignored too, while an empty value with a non-empty key is still
                // stored.
                if (p_objProperties[i].length() > 0)
                {
                    Utils.LogT(TAG, 1, "->obj : "+p_objProperties[i] + " " + p_objProperties[i+1]);
                    objBuilder.putString(p_objProperties[i], p_objProperties[i+1]);
                }
            }
        }
        ShareOpenGraphObject object = objBuilder.build();

        // next, the action
        ShareOpenGraphAction.Builder actBuilder = new ShareOpenGraphAction.Builder()
                .setActionType(p_fbNameSpace+":"+p_actionType)
                .putObject(p_objType, object)
                .putBoolean("fb:explicitly_shared", true);

        // Same pairing rules as the object properties above, but the values are stored on the
        // action.
        if (p_actionProperties != null) // add action properties (key/value pairs)
        {
            for(int i = 0; i < p_actionProperties.length-1; i+=2)
            {
                if (p_actionProperties[i] == null || p_actionProperties[i+1] == null)
                    continue;
                if (p_actionProperties[i].length() > 0)
                {
                    Utils.LogT(TAG, 1, "->act : "+p_actionProperties[i] + " " + p_actionProperties[i+1]);
                    actBuilder.putString(p_actionProperties[i], p_actionProperties[i+1]);
                }
            }
        }
        ShareOpenGraphAction action = actBuilder.build();

        // The preview property name is the same p_objType key used by putObject above, so the two
        // must stay equal for the preview to point at the object built here.
        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName(p_objType)
                .setAction(action)
                .build();
        // Unlike OpenShareDialog, this path uses the static ShareDialog.show on the game activity,
        // so no canShow check is made before showing.
        ShareDialog.show(Utils.GetGameActivity(), content);
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // SHARE //////////////////////////////////////////////////////////////////////////////
    //
    //
    /////////////////////////////////////////////////////////////////////////////////////////
    //! Open the Dialog to post informations (string, picture ...) on the wal
    public static boolean OpenShareDialog(Bundle p_params, String p_actionType) {

        // Returns false only for a missing or unknown "type", a video without
        // READ_EXTERNAL_STORAGE, or a video path that does not exist. Every other path returns
        // true, even when canShow declines and nothing is displayed.
        Utils.LogT(TAG, 1, "->FacebookBindings.OpenShareDialog(p_params)");

        // key / value will help to understand what key we need : what is expected as value
        for (String key : p_params.keySet()) {
            // Bundle.getString returns null for values that are not strings, so such keys log as
            // null here.
            Utils.LogT(TAG, 1, "->key : " + key + " : " + p_params.getString(key));
        }

        // type of share
        String type = p_params.getString("type");
        // "type" and "pictureType" are removed from the caller's Bundle, so the Bundle comes back
        // changed; picture, link and the other keys stay in it.
        p_params.remove("type");

        // picture url or path
        String picture = p_params.getString("picture");
        // path or url ?
        String pictureType = p_params.getString("pictureType");
        p_params.remove("pictureType");

        // video
        String video = p_params.getString("source", "");

        // link url
        String link = p_params.getString("link");

        String message = p_params.getString("message");

        String desc = p_params.getString("description");

        // stories
        String openGraphAction = p_params.getString("openGraphAction");


        if (type == null) {
            Utils.LogT(TAG, 4, "FacebookBindings.OpenShareDialog() ERROR : Unknow type of wallpost ");
            return false;
        }
        else if (type.equals("link")) { //link

            // For a link share with no link, the picture value becomes the shared URL; with
            // neither set, the content URL is null.
            if (link == null && picture != null) link = picture; // prior on the link
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl((link == null) ? null : Uri.parse(link))
                    .build();
            // The link share is forced into WEB mode; if canShow rejects it, nothing is shown and
            // the method still returns true.
            if (FacebookBindings.s_ShareDialog.canShow(content, ShareDialog.Mode.WEB)) {
                FacebookBindings.s_ShareDialog.show(content, ShareDialog.Mode.WEB);
            }
        }
        else if (type.equals("video")) {//video

            // Request permission to read the file if the app doesn't already have it.
            if (ContextCompat.checkSelfPermission(Utils.GetAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // no permission to read
                Utils.LogT(TAG, 1, "ERROR msdk_facebookShare_shareImpl: Missing READ_EXTERNAL_STORAGE premission ");
                // The video branch returns false here, before touching the file.
                return false;
            }

            // local file only
            File file = new File(video);
            // Only a path to an existing local file is shared; "source" defaults to an empty
            // string, so new File never receives null.
            if (file.exists() == true) {
                // Uri.fromFile yields a file URI, which setLocalUrl takes as the local video
                // source.
                Uri contentUri = Uri.fromFile(file);

                ShareVideo videob = new ShareVideo.Builder()
                        .setLocalUrl(contentUri)
                        .build();
                ShareVideoContent content = new ShareVideoContent.Builder()
                        .setVideo(videob)
                        .build();

                // Video uses the dialog's default mode, unlike the link and photo branches, which
                // force WEB.
                if (FacebookBindings.s_ShareDialog.canShow(content)) {
                    FacebookBindings.s_ShareDialog.show(content);
                }
            }
            else
            {
                // URI we can not display in FaceBook sdk (in a link or linkShareDialog)
                Utils.LogT(TAG, 1, "ERROR msdk_facebookShare_shareImpl: Only local video, online has to go into a link share. Couldn t find the video " + video);
                return false;
            }
        }
        else if (type.equals("photo")) { //photo

            // With no picture, the photo branch does nothing and the method returns true.
            if (picture != null) {
                // Here a missing permission is only logged, and execution goes on to the file
                // check below.
                if (ContextCompat.checkSelfPermission(Utils.GetAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // no permission to read
                    Utils.LogT(TAG, 1, "ERROR msdk_facebookShare_shareImpl: Missing READ_EXTERNAL_STORAGE premission ");
                }

                // local file only
                File file = new File(picture);
                if (file.exists() == true) {
                    Uri contentUri = Uri.fromFile(file);
                    SharePhoto photo = new SharePhoto.Builder()
                            .setImageUrl(contentUri)
                            .build();

                    // A single photo is added to the content before it is built.
                    SharePhotoContent.Builder contentBuilder = new SharePhotoContent.Builder();
                    contentBuilder.addPhoto(photo);
                    SharePhotoContent contentPhoto = contentBuilder.build();
                    if (FacebookBindings.s_ShareDialog.canShow(contentPhoto, ShareDialog.Mode.WEB)) {
                        FacebookBindings.s_ShareDialog.show(contentPhoto, ShareDialog.Mode.WEB);
                    }
                }
                else
                {
                    // URI we can not display in FaceBook sdk (in a link or linkShareDialog)
                    Utils.LogT(TAG, 1, "ERROR msdk_facebookShare_shareImpl: Only local picture, online has to go into a link share. Couldn t find the picture " + picture);
                }

                // Reached whether or not the file existed; picture is non-null here because of the
                // check above.
                Utils.LogT(TAG, 1, "->FacebookBindings.OpenShareDialog() : PHOTO " + picture.toString());
            }
        }
        else if (type.equals("ogstory")) {
            // OG stories go through OpenShareDialogOGStory instead; this type is accepted and
            // returns true without showing anything.
            Utils.LogT(TAG, 1, "->FacebookBindings.OpenShareDialog() bad : OG STORIES : nothing to do here ");
        }
        else
        {
            Utils.LogT(TAG, 4, "FacebookBindings.OpenShareDialog() ERROR : Unknow type of wallpost ");
            return false;
        }
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // SHARE_DIALOG //////////////////////////////////////////////////////////////////////////////
    //
    //
    /////////////////////////////////////////////////////////////////////////////////////////
    public static void OpenWall(String p_url)
    {
		 Utils.Log(1, "-> OpenWall("+p_url+")");

        // first, is the facebnook App available?
        try {
            // getPackageInfo throws NameNotFoundException when com.facebook.katana is not
            // installed, which sends control to the catch block and the browser fallback.
            Context ctx = Utils.GetAppContext();
            @SuppressWarnings("unused")
            PackageInfo info = ctx.getPackageManager().getPackageInfo("com.facebook.katana",0);

            // the Facebook app is present on the phone
            Uri uriURL = Uri.parse("fb://facewebmodal/f?href="+p_url);
            // Any exception from this start, not only a missing package, also lands in the browser
            // fallback below.
            Utils.GetGameActivity().startActivity(new Intent(Intent.ACTION_VIEW, uriURL));
        } catch (Exception e) {
            // no, no app facebook => open in the browser
            Utils.GetGameActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p_url)));
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // REQUEST //////////////////////////////////////////////////////////////////////////////
    //
    //
    /////////////////////////////////////////////////////////////////////////////////////////
    // opens either the app invite dialog or a game request dialog built from the request
    public static void CallSendRequest(Invitation.msdk_InvitationRequest request)
    {
		Utils.Log(1, "-> CallSendRequest(request)");

        // For app invites the request fields are reused: message carries the app link URL and
        // title carries the preview image URL.
        if (request.isAppInvite) {
            String applinkUrl  = request.message;
            String previewUri = request.title;

            // When AppInviteDialog.canShow is false, nothing is shown and the method just logs its
            // exit.
            if (AppInviteDialog.canShow()) {
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(applinkUrl)
                        .setPreviewImageUrl(previewUri)
                        .build();
                AppInviteDialog.show(Utils.GetGameActivity(), content);
            }
        } else {
            // get the list of recipients
            String recipientsVal = null;
            // Recipient ids are joined with ", ", so ids 11 and 22 give "11, 22"; a null or empty
            // array leaves recipientsVal null, and setTo then gets null.
            if (request.recipients != null && request.recipients.length > 0 ) {
                recipientsVal = "";
                for(int i = 0; i < request.recipients.length; ++i) {
                    if (i != 0)
                        recipientsVal += ", ";
                    recipientsVal += request.recipients[i].userId;
                }
            }
            Utils.Log(1, "CallSendRequest recipients added: " + recipientsVal);

            // get the data in the requestData table (json style)
            String dataValue = null;
            // Builds the request data as JSON text by hand: one extra lvl=3 gives {"extras":{"lvl"
            // : "3"}}. JSONObject.quote escapes each key and value, and each value is cast to
            // String, so a non-String extra throws ClassCastException.
            if (request.extras != null && !request.extras.isEmpty()) {
                dataValue = "{\"extras\":{";
                for (String key : request.extras.keySet()) {
                    dataValue += JSONObject.quote(key) + " : " + JSONObject.quote((String) request.extras.get(key)) + ",";
                }
                // Every entry appends a trailing comma, so exactly one is cut here; the isEmpty
                // check above guarantees there is one to cut.
                dataValue = dataValue.substring(0, dataValue.length() - 1); // remove last ','
                dataValue += "}}";
            }
            Utils.Log(1, "CallSendRequest extras: " + dataValue);

            GameRequestContent content = null;

            // A null type is only logged here: because null differs from MSDK_INVITATION_NONE, it
            // enters the typed branch below and falls through to its final else.
            if (request.type == null)
                Utils.Log(1, "CallSendRequest request.type = null");

            // can be object : fb::object::ID : sending an object
            if (request.type != Invitation.msdk_InvitationActionType.MSDK_INVITATION_NONE) {

                // SEND and ASKFOR differ only in action type; both carry objectId along with the
                // shared message, title, recipients and data.
                if (request.type == Invitation.msdk_InvitationActionType.MSDK_INVITATION_SEND_OBJECT) { // SEND OBJ
                    Utils.Log(1, "CallSendRequest Action type: SEND");
                    Utils.Log(1, "CallSendRequest objectid: " + request.objectId);
                    content = new GameRequestContent.Builder()
                            .setMessage(request.message)
                            .setTitle(request.title)
                            .setTo(recipientsVal)
                            .setActionType(GameRequestContent.ActionType.SEND)        // send an obj to the players
                            .setObjectId(request.objectId)
                            .setData(dataValue)
                            .build();
                } else if (request.type == Invitation.msdk_InvitationActionType.MSDK_INVITATION_ASK) { // ASKFOR OBJ
                    Utils.Log(1, "CallSendRequest Action type: ASKFOR");
                    Utils.Log(1, "CallSendRequest objectid: " + request.objectId);
                    content = new GameRequestContent.Builder()
                            .setMessage(request.message)
                            .setTitle(request.title)
                            .setTo(recipientsVal)
                            .setActionType(GameRequestContent.ActionType.ASKFOR)        // ask the players for an obj
                            .setObjectId(request.objectId)
                            .setData(dataValue)
                            .build();
                } else if (request.type == Invitation.msdk_InvitationActionType.MSDK_INVITATION_TURN) { // TURN
                    Utils.Log(1, "CallSendRequest Action type: TURN");

                    // TURN content takes no object id, so a set objectId is logged and left out of
                    // the content.
                    if (request.objectId != null)
                        Utils.Log(3, "CallSendRequest : To send an object, ActionType have to be ASKFOR or SEND/n object " + request.objectId + " not send");

                    content = new GameRequestContent.Builder()
                            .setMessage(request.message)
                            .setTitle(request.title)
                            .setTo(recipientsVal)
                            .setActionType(GameRequestContent.ActionType.TURN)
                            .setData(dataValue)
                            .build();
                } else {
                    Utils.Log(3, "CallSendRequest : nothing to do here");
                }
                // content is still null when the type matched none of the cases above, and then
                // no dialog is shown.
                if (content != null)
                    FacebookBindings.s_RequestDialog.show(content);
            } else {
                // nothing special about requests => no objectID, no actionType
                if (request.objectId != null)
                    Utils.Log(3, "CallSendRequest : To send an object, ActionType have to be ASKFOR or SEND/n object " + request.objectId + " not send");

                // With type NONE the request has no action type or object id, only message, title,
                // recipients and data.
                GameRequestContent contentb = new GameRequestContent.Builder()
                        .setMessage(request.message)
                        .setTitle(request.title)
                        .setTo(recipientsVal)
                        .setData(dataValue)
                        .build();
                FacebookBindings.s_RequestDialog.show(contentb);
            }
        }
        // Logged on every path, including an app invite that could not be shown.
        Utils.Log(1, "<- CallSendRequest");
    }

    // no-op
    public static void CallGetRequests(Utils.msdk_Service p_serviceOp) {
    }

    // no-op
    public static void StatusGetRequests(Utils.msdk_Service p_serviceOp) {}

    // no-op
    public static void ReleaseGetRequests(Utils.msdk_Service p_serviceOp) {}

    // no-op
    public static void ResultGetRequests(Utils.msdk_Service p_serviceOp) {
    }

}

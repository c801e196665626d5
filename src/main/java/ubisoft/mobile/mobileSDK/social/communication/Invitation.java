package ubisoft.mobile.mobileSDK.social.communication;

import java.util.HashMap;

/**
 * An invitation the game sends to friends: an app invite or a game request, built by the engine
 * and shown by the social services.
 */
public class Invitation
{
	/** What a game request asks of its recipients. */
	public enum msdk_InvitationActionType
	{
		MSDK_INVITATION_NONE,
		MSDK_INVITATION_SEND_OBJECT,
		MSDK_INVITATION_ASK,
		MSDK_INVITATION_TURN
	}

	public static class msdk_InvitationRecipient
	{
		public String userId;
	}

	/**
	 * For an app invite, message carries the app link URL and title the preview image URL. The
	 * extras' values are strings.
	 */
	public static class msdk_InvitationRequest
	{
		public boolean isAppInvite;
		public String message;
		public String title;
		public msdk_InvitationRecipient[] recipients;
		public HashMap<String, Object> extras;
		public msdk_InvitationActionType type;
		public String objectId;
	}
}

package ubisoft.mobile.mobileSDK.social.Weibo;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;

import ubisoft.mobile.mobileSDK.Utils;

/**
 * The engine's entry points for Weibo: connect (authorise, then AuthListener reports) and
 * invitations (InviteRequestListener reports once all have finished).
 */
public class WeiboBindings {

	// Placeholders for the game's Weibo application.
	public static final String APP_KEY = "0000000000";
	public static final String APP_SECRET = "00000000000000000000000000000000";
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

	public static Oauth2AccessToken token;
	public static UsersAPI mUsersAPI;
	public static int invitationIndex = 0;
	public static int invitationCount = 0;

	public static void WeiboConnect() {
		Utils.GetGameActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new WeiboAuth().authorize(new AuthListener());
			}
		});
	}

	public static void WeiboSendInvitations(String[] userIds, String message) {
		invitationIndex = 0;
		invitationCount = userIds.length;
		InviteRequestListener listener = new InviteRequestListener();
		for (String userId : userIds) {
			WeiboParameters params = new WeiboParameters();
			params.put("access_token", token == null ? null : token.getToken());
			params.put("uid", userId);
			params.put("data", message);
			AsyncWeiboRunner.requestAsync("https://api.weibo.com/2/messages/invite.json", params, "POST", listener);
		}
	}

	/**
	 * Implemented in native code. Result is "success" or "fail"; token and user are null when no
	 * token was had.
	 */
	public static native void WeiboConnectCallback(String result, String token, User user);
	/** Implemented in native code. Result is "success" or "fail". */
	public static native void WeiboInvitationCallback(String result);
}

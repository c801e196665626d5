/*
 * Counts replies to a batch of Weibo invitation requests and calls WeiboInvitationCallback once,
 * when invitationIndex reaches invitationCount.
 */
package ubisoft.mobile.mobileSDK.social.Weibo;

import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import ubisoft.mobile.mobileSDK.Utils;

class InviteRequestListener implements RequestListener {

	@Override
	public void onComplete(String response) {
		
		Utils.LogT("Social", 0, "Invite Response: " + response );
		// Only the last reply's result is reported: with three invites, two error replies followed
		// by one clean reply give "success". An empty reply also counts as success.
		String result = "success";
		if (!TextUtils.isEmpty(response) && response.contains("error_code")) {
			result = "fail";
		}
		WeiboBindings.invitationIndex++;
		if (WeiboBindings.invitationIndex == WeiboBindings.invitationCount) {
			WeiboBindings.WeiboInvitationCallback(result);
		}
	}

	@Override
	public void onWeiboException(WeiboException e) {
		Utils.LogT("Social", 0 ,"Invite exception: " + e.getMessage() );
		WeiboBindings.invitationIndex++;
		if (WeiboBindings.invitationIndex == WeiboBindings.invitationCount) {
			WeiboBindings.WeiboInvitationCallback("fail");
		}
	}
}

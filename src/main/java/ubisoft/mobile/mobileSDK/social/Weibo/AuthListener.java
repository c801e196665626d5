/*
 * Completes a Weibo sign-in by trading the authorization code from the auth dialog for an access
 * token through an asynchronous POST. It then stores and persists the token, fetches the user's
 * profile and reports the outcome through WeiboBindings.WeiboConnectCallback. The token lives in
 * the shared static WeiboBindings.token, which the profile listener reads, so that field must be
 * set before mListener runs.
 */
package ubisoft.mobile.mobileSDK.social.Weibo;

import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;

import ubisoft.mobile.mobileSDK.Utils;

class AuthListener implements WeiboAuthListener {

	@Override
	public void onComplete(Bundle values) {
		String code = values.getString("code");

		// A missing or empty code reports failure at once, and no request is sent.
		if (TextUtils.isEmpty(code))
			WeiboBindings.WeiboConnectCallback("fail", null, null);
		else {

			// Standard OAuth 2 authorization-code exchange carrying the app key, app secret, code
			// and registered redirect URL.
			final WeiboParameters requestParam = new WeiboParameters();
			requestParam.put("client_id", WeiboBindings.APP_KEY);
			requestParam.put("client_secret", WeiboBindings.APP_SECRET);
			requestParam.put("grant_type", "authorization_code");
			requestParam.put("code", code);
			requestParam.put("redirect_uri", WeiboBindings.REDIRECT_URL);
			AsyncWeiboRunner.requestAsync(
					"https://open.weibo.cn/oauth2/access_token", requestParam, "POST", new RequestListener() {

						@Override
						public void onWeiboException(WeiboException e) {
							WeiboBindings.WeiboConnectCallback("fail", null, null);
						}

						@Override
						public void onComplete(String response) {
							// The parsed result is stored even when null or invalid, so a failed
							// exchange still replaces any earlier token.
							WeiboBindings.token = Oauth2AccessToken
									.parseAccessToken(response);
							if (WeiboBindings.token != null && WeiboBindings.token.isSessionValid()) {
								AccessTokenKeeper.writeAccessToken(
										Utils.GetGameActivity(), WeiboBindings.token);

								WeiboBindings.mUsersAPI = new UsersAPI(WeiboBindings.token);
								// The uid must parse as a decimal long; otherwise parseLong throws
								// NumberFormatException.
								long uid = Long.parseLong(WeiboBindings.token.getUid());
								WeiboBindings.mUsersAPI.show(uid, mListener);
							} else {
								WeiboBindings.WeiboConnectCallback("fail", null, null);
							}
						}
					});
		}
	}

	/**
	 * Auth errors and cancellation report nothing, so no connect callback follows in those cases.
	 */
	@Override
	public void onWeiboException(WeiboException e) {
	}

	@Override
	public void onCancel() {
	}

	/**
	 * 微博 OpenAPI 回调接口。
	 */
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			// An empty response produces no callback at all.
			if (!TextUtils.isEmpty(response)) {
				System.out.println(response);
				// 调用 User#parse 将JSON串解析成User对象
				User user = User.parse(response);
				if (user != null) {
					// Success passes both the token string and the parsed user; a failed parse
					// still passes the token.
					WeiboBindings.WeiboConnectCallback("success", WeiboBindings.token.getToken(), user);
				} else {
					WeiboBindings.WeiboConnectCallback("fail", WeiboBindings.token.getToken(), null);
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// Reads WeiboBindings.token, which was set before show was called.
			System.out.println(e.getMessage());
			WeiboBindings.WeiboConnectCallback("fail", WeiboBindings.token.getToken(), null);
		}
	};
}

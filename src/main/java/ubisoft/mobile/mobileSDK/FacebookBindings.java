/*
 * Connects a native game layer to the Facebook Android SDK for login, token refresh, Graph API
 * calls, the share, game request and app invite dialogs, and app-event analytics. The entry points
 * start with FacebookInit, which lazily creates one shared CallbackManager and registers the login
 * callback and the three dialogs with it. For that reason onActivityResult must pass activity
 * results through that manager before any of those callbacks can fire. Results of the asynchronous
 * work go back through the native methods with small integer codes. Login blocks its caller by
 * polling volatile flags, Graph requests run on a new thread, and analytics events are posted to a
 * Handler on the activity's main looper, with parameters gathered per event until the event is
 * sent.
 */
package ubisoft.mobile.mobileSDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookBindings
{
	/**
	 * Set true by FacebookAuthorize after it starts a login and cleared by each of LoginCallBack's
	 * three outcomes; volatile so the polling thread sees a write made on the callback's thread.
	 */
	private static volatile boolean processingConnect = false;
	/**
	 * Last login outcome as written by LoginCallBack: 0 none yet, 1 success, 2 cancel, 3 error.
	 * FacebookAuthorize resets it to 0 after reading it, but not on its exception path.
	 */
	private static volatile int connectTmpResult = 0;
		
	private static final String TAG = "MSDK Social";

	//Pointer to the Call back Manager of Android that handle all connection result and handle the good callback
	public static CallbackManager s_callbackMng;
	/**
	 * The three dialogs are created once by FacebookInit, each bound to the game activity returned
	 * at that moment and registered with s_callbackMng.
	 */
	public static ShareDialog s_ShareDialog;
	public static GameRequestDialog s_RequestDialog;
	public static AppInviteDialog s_AppInviteDialog;
	/**
	 * Cached token. FacebookInit fills it only while it is null, while GetUserPermissions and
	 * RefreshTokenCallback overwrite it.
	 */
	public static AccessToken s_AccessToken;
	/**
	 * Makes FacebookInit enable SDK debug output and add the logging behaviours only on its first
	 * call after the SDK is initialized.
	 */
	static boolean facebookInitCallbackReached = false;
	
	/**
	 * Registered with LoginManager by FacebookInit. It does not report to native code itself: it
	 * only records the outcome and clears processingConnect, and FacebookAuthorize does the
	 * reporting after its wait. On success it installs the new token as current, which
	 * FacebookAuthorize then reads.
	 */
	public static FacebookCallback<LoginResult> LoginCallBack = new FacebookCallback<LoginResult>() 
	{
		@Override
	    public void onSuccess(LoginResult loginResult) 
		{
			Utils.LogT(TAG, 0, "Facebookbindings CallBack FacebookCallback success");
			AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
			connectTmpResult = 1;			
			processingConnect = false;
		}
	    @Override
	    public void onCancel() 
	    {
	    	Utils.LogT(TAG, 0,"Facebookbindings CallBack FacebookCallback oncancel");
	    	connectTmpResult = 2;
	    	processingConnect = false;
	    }
	    @Override
	    public void onError(FacebookException exception) 
	    {
	    	Utils.LogT(TAG, 3, "Facebookbindings CallBack FacebookCallback error : " + exception.getMessage());
	    	connectTmpResult = 3; 
	    	processingConnect = false;
	    }
	};

	/**
	 * Reports through FacebookInviteCallback with 0 for success (with the request id), 1 for
	 * cancel and 2 for error. The friend list argument is always null.
	 */
	public static FacebookCallback< GameRequestDialog.Result > GameRequestCallBack = new FacebookCallback< GameRequestDialog.Result >() 
	{
		@Override
		public void onSuccess(GameRequestDialog.Result result)
		{
			Utils.LogT(TAG, 3, "Facebookbindings CallBack FacebookInviteCallback success");
			FacebookInviteCallback(0, result.getRequestId(), null);
		}
		@Override
		public void onCancel()
		{
			Utils.LogT(TAG, 3, "Facebookbindings CallBack FacebookInviteCallback oncancel");
			FacebookInviteCallback(1, null, null);
		}	    
		@Override
		public void onError(FacebookException exception) 
		{
			Utils.LogT(TAG, 3, "Facebookbindings CallBack FacebookInviteCallback error :" + exception.getLocalizedMessage());
			FacebookInviteCallback(2, null, null);
		}
	};

	/**
	 * Reports through FacebookRequestDialogCallback with the same codes, 0, 1 and 2. Only success
	 * carries the post id.
	 */
	public static FacebookCallback<Sharer.Result> ShareCallBack = new FacebookCallback<Sharer.Result>(){
	    @Override
	    public void onSuccess(Sharer.Result result) {
	    	Utils.LogT(TAG, 3, "Facebookbindings CallBack FacebookRequestDialogCallback success :"); 
	        FacebookRequestDialogCallback(0, result.getPostId());
	    }
	    @Override
	    public void onCancel() {
	        FacebookRequestDialogCallback(1, null);
	    	Utils.LogT(TAG, 3, "Facebookbindings CallBack FacebookRequestDialogCallback oncancel :");
	    }
	    @Override
	    public void onError(FacebookException error) {
	    	Utils.LogT(TAG, 3, "Facebookbindings CallBack FacebookRequestDialogCallback error :" + error.toString() ); 
	    	Log.e(TAG, "Facebookbindings CallBack FacebookRequestDialogCallback error", error); 
	        FacebookRequestDialogCallback(2, null);
	    }
	};	

	/**
	 * Uses the same native callback and codes as GameRequestCallBack. The one difference is that
	 * success passes a null request id here.
	 */
	public static FacebookCallback<AppInviteDialog.Result> InviteCallBack = new FacebookCallback<AppInviteDialog.Result>()
	{
		@Override
		public void onSuccess(AppInviteDialog.Result result)
		{
			Utils.LogT(TAG, 3, "Facebookbindings CallBack FacebookInviteCallback success"); 
			FacebookInviteCallback(0, null, null);
		}
		@Override
		public void onCancel()
		{
			Utils.LogT(TAG, 3, "Facebookbindings CallBack FacebookInviteCallback cancel");
			FacebookInviteCallback(1, null, null);
		}
		@Override
		public void onError(FacebookException exception) 
		{
			Utils.LogT(TAG, 3, "Facebookbindings CallBack FacebookInviteCallback error :" + exception.getLocalizedMessage());
			FacebookInviteCallback(2, null, null);
		}
	};

	/**
	 * Used only by FacebookAutoConnect, so both outcomes report with autoConnect true. Success
	 * stores the refreshed token in s_AccessToken and as the SDK's current token. Failure clears
	 * both, so the SDK no longer holds a current token.
	 */
	public static AccessToken.AccessTokenRefreshCallback RefreshTokenCallback = new AccessToken.AccessTokenRefreshCallback() {
		@Override
		public void OnTokenRefreshed(AccessToken accessToken)
		{
			Utils.LogT(TAG, 3, "FacebookAutoConnect : OnTokenRefreshed");

			s_AccessToken = accessToken;
			AccessToken.setCurrentAccessToken(s_AccessToken);
			FacebookCallback("success", s_AccessToken.getToken(), true);

		}
		@Override
		public void OnTokenRefreshFailed(FacebookException exception) 
		{
			Utils.LogT(TAG, 3, "FacebookAutoConnect : OnTokenRefreshedFailed" + exception.getMessage());
			s_AccessToken = null;
			AccessToken.setCurrentAccessToken(s_AccessToken);
			FacebookCallback("fail", null, true);

			Utils.LogT(TAG, 3, "Leave FacebookBindings.FacebookAuthorize");
		}
	};

	/**
	 * Formats a Bundle for logging. Arrays are expanded with Arrays.toString, nested Bundles are
	 * formatted recursively, and a null bundle gives "Bundle[null]". Keys follow keySet order. For
	 * example, key "a" holding int[]{1,2} yields "Bundle[a=[1, 2]]".
	 */
	public static String bundleToString(Bundle bundle) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("Bundle[");
	    if (bundle == null) {
	        sb.append("null");
	    } else {
	        boolean first = true;
	        for (String key : bundle.keySet()) {
	            if (!first) {
	                sb.append(", ");
	            }
	            sb.append(key).append('=');
	            Object value = bundle.get(key);
	            if (value instanceof int[]) {
	                sb.append(Arrays.toString((int[]) value));
	            } else if (value instanceof byte[]) {
	                sb.append(Arrays.toString((byte[]) value));
	            } else if (value instanceof boolean[]) {
	                sb.append(Arrays.toString((boolean[]) value));
	            } else if (value instanceof short[]) {
	                sb.append(Arrays.toString((short[]) value));
	            } else if (value instanceof long[]) {
	                sb.append(Arrays.toString((long[]) value));
	            } else if (value instanceof float[]) {
	                sb.append(Arrays.toString((float[]) value));
	            } else if (value instanceof double[]) {
	                sb.append(Arrays.toString((double[]) value));
	            } else if (value instanceof String[]) {
	                sb.append(Arrays.toString((String[]) value));
	            } else if (value instanceof CharSequence[]) {
	                sb.append(Arrays.toString((CharSequence[]) value));
	            } else if (value instanceof Parcelable[]) {
	                sb.append(Arrays.toString((Parcelable[]) value));
	            } else if (value instanceof Bundle) {
	                sb.append(bundleToString((Bundle) value));
	            } else {
	                sb.append(value);
	            }
	            first = false;
	        }
	    }	    
	    sb.append("]");
	    return sb.toString();
	}

	/**
	 * Calls FacebookInit again, so the callback manager and dialogs are created once the SDK has
	 * finished initializing, even if earlier calls returned false.
	 */
	public static void onResume()
	{
		FacebookInit();
	}

	public static void onPause()
	{
		
	}

	public static void onSaveInstanceState(Bundle outState)
	{
		
    }

	private static boolean IsFacebookInit()
	{
		if(FacebookSdk.isInitialized())
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns false and creates nothing while the SDK is not initialized. Otherwise it creates
	 * only the pieces that are still null, so repeated calls are cheap and keep the existing
	 * instances.
	 */
	private static boolean FacebookInit()
	{
		if(FacebookSdk.isInitialized() == true)
		{
			if(!facebookInitCallbackReached)
			{
				facebookInitCallbackReached = true;
				
				FacebookSdk.setIsDebugEnabled (true);
				FacebookSdk.addLoggingBehavior (LoggingBehavior.REQUESTS);
				FacebookSdk.addLoggingBehavior (LoggingBehavior.INCLUDE_RAW_RESPONSES);
				FacebookSdk.addLoggingBehavior (LoggingBehavior.CACHE);
				FacebookSdk.addLoggingBehavior (LoggingBehavior.APP_EVENTS);
				FacebookSdk.addLoggingBehavior (LoggingBehavior.DEVELOPER_ERRORS);
				FacebookSdk.addLoggingBehavior (LoggingBehavior.GRAPH_API_DEBUG_WARNING);
				FacebookSdk.addLoggingBehavior (LoggingBehavior.GRAPH_API_DEBUG_INFO);
				
			}
			
			if(s_callbackMng == null)
			{
				// Created before the dialogs, because each dialog's registerCallback below is
				// passed this manager.
				s_callbackMng = CallbackManager.Factory.create();
				LoginManager.getInstance().registerCallback(s_callbackMng, LoginCallBack);
				LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
			}
			if(s_AccessToken == null)
			{
				s_AccessToken = AccessToken.getCurrentAccessToken();
			}
			if(s_RequestDialog == null)
			{
				// The dialogs need the game activity at this point, and they keep that activity
				// for as long as the static field holds them.
				s_RequestDialog = new GameRequestDialog(Utils.GetGameActivity());
				s_RequestDialog.registerCallback(s_callbackMng, GameRequestCallBack);
			}
			if(s_ShareDialog == null)
			{
				s_ShareDialog = new ShareDialog(Utils.GetGameActivity());
				s_ShareDialog.registerCallback(s_callbackMng, ShareCallBack);
			}
			if(s_AppInviteDialog == null)
			{
				s_AppInviteDialog = new AppInviteDialog(Utils.GetGameActivity());
				s_AppInviteDialog.registerCallback(s_callbackMng, InviteCallBack);
			}
			return true;
		}	
		else
		{
			Utils.LogT(TAG, 0, "Facebook not Initialized ");
		}
		return false;
	}
	
	/**
	 * Blocks the calling thread until LoginCallBack reports, then calls FacebookCallback once with
	 * autoConnect false. An SDK that is not ready or a missing activity gives an immediate "fail".
	 */
	public static void FacebookAuthorize(String permissions, boolean bRead)
	{		
		List<String> permission;
		
		Utils.LogT(TAG, 3, "FacebookBindings:FacebookAuthorize 1.");

		if(!FacebookInit())
		{
			FacebookCallback("fail", null, false);
			return;
		}
		
		// We need the current activity for this
		Activity currentActivity = Utils.GetGameActivity();
		if(currentActivity == null)
		{
			Utils.LogT(TAG, 3, "FacebookBindings:FacebookAuthorize can't connect : Activity can't be retrieve.");
			FacebookCallback("fail", null, false);
			return;
		}
		
		// Build the permission list from the comma separated string
		if (permissions != null)
		{
			// Splits on commas and drops whitespace around them: "email , user_friends" gives
			// [email, user_friends]. An empty string gives one empty element, while null gives an
			// empty list.
			String[] pieces = permissions.split("\\s*,\\s*");
			permission = Arrays.asList(pieces);
		}
		else
		{
			permission = new ArrayList<String>();
		}

		// bRead chooses between requesting read permissions and requesting publish permissions.
		if(bRead)
		{
			LoginManager.getInstance().logInWithReadPermissions(currentActivity, permission);
		}
		else
		{
			LoginManager.getInstance().logInWithPublishPermissions(currentActivity, permission);
		}

		// Wait for the login callback to report the result
		processingConnect = true;
		try
		{
			// Polls every 100 ms and has no timeout. The login outcome only arrives through
			// s_callbackMng in onActivityResult, so a call on the thread that delivers
			// onActivityResult would never leave this loop.
			while(processingConnect)
			{
				Thread.sleep(100);
			}
			// Only code 1 counts as success. Cancel (2) and error (3) are both reported as "fail".
			if(connectTmpResult == 1)
			{
				// Reads the token that LoginCallBack.onSuccess set as current.
				FacebookCallback("success", AccessToken.getCurrentAccessToken().getToken(), false);
			}
			else
			{
				FacebookCallback("fail", null, false);
			}
			connectTmpResult = 0;
		}
		catch(Exception e)
		{
			// An interrupted sleep, or any other exception in the wait or the report, ends here as
			// "fail".
			Utils.LogT(TAG, 3, "Exception : " + e.getMessage());
			FacebookCallback("fail", null, false);
		}



	}
	
	/**
	 * Does not block. It depends on the SDK having a cached token from an earlier login.
	 */
	public static void FacebookAutoConnect()
	{
		Utils.LogT(TAG, 1, "Enter FacebookBindings.FacebookAutoConnect()");
		if(!FacebookInit())
		{
			FacebookCallback("fail", null, true);
			Utils.LogT(TAG, 1, "Leave FacebookBindings.FacebookAuthorize");
			return;
		}

		 // With a cached token the result arrives later through RefreshTokenCallback. Without
		 // one, "fail" is reported at once, always with autoConnect set to true.
		 if(AccessToken.getCurrentAccessToken() != null)
		{
			s_AccessToken = AccessToken.getCurrentAccessToken();
			Utils.LogT(TAG, 1, "FacebookAutoConnect : still connected");
			 AccessToken.refreshCurrentAccessTokenAsync(RefreshTokenCallback);
		}
		else
		{
			FacebookCallback("fail", null, true);
		}
	}
	
	/**
	 * Does nothing while the SDK is not initialized. Clears the SDK login state, token and
	 * profile. The s_AccessToken field is left as it is.
	 */
	public static void FacebookLogout()
	{
		if(!FacebookInit())
		{			
			return;
		}

		Utils.LogT(TAG, 1, "Enter FacebookBindings.FacebookLogout");
		LoginManager.getInstance().logOut();
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);

		Utils.LogT(TAG, 1, "Leave FacebookBindings.FacebookLogout");
	}

	/**
	 * Reloads s_AccessToken from the SDK and returns a new list of the granted permissions. It
	 * returns null when the SDK is not ready, when there is no token, or when the token grants no
	 * permissions, so an empty set gives null and not an empty list. Declined permissions are only
	 * logged.
	 */
	public static List<String> GetUserPermissions()
	{
		if(!FacebookInit())
		{
			return null;
		}
		s_AccessToken = AccessToken.getCurrentAccessToken();
		if(s_AccessToken != null)
		{

			if(s_AccessToken.getPermissions() != null && s_AccessToken.getPermissions().size() > 0)
			{
				Set<String> grantedPerm = s_AccessToken.getPermissions();

				List<String> Permissions = new ArrayList<String>(grantedPerm);

				for(String perm : Permissions)
				{
					Utils.LogT(TAG, 1, "Enter GetUserPermissions " + perm);
				}

				for(String perm : s_AccessToken.getDeclinedPermissions())
				{
					Utils.LogT(TAG, 1, "Enter GetUserPermissions Denied" + perm);
				}
				return Permissions;
			}
		}
		else
		{
			return null;
		}
		return null;
	}

	/**
	 * Implemented in native code. The asynchronous operations report their results back through
	 * these.
	 */
	public static native void InitEnv();
	public static native void FacebookCallback(String Result, String FacebookToken, boolean autoConnect);
	/**
	 * requestId echoes the byte passed to GraphAPIRequest, so the native side can match each
	 * response to its request.
	 */
	public static native void GraphAPICallback(boolean success, String ResponseJSON, byte requestId);
    public static native void FacebookRequestDialogCallback(int returnType, String postId);
    public static native void FacebookInviteCallback(int returnType, String requestId, Vector<String> s_FriendsIds);

	/**
	 * Builds a GraphRequest and runs it on a new thread. The result arrives later through
	 * GraphAPICallback on that thread. httpMethodName must not be null.
	 */
	public static void GraphAPIRequest(String graphPath, Bundle parameters,Bundle graphObjectParams, String httpMethodName, byte requestId)
	{
		Utils.Log(1,"-> GraphAPIRequest(...)");

		if(!FacebookInit())
		{
			Utils.Log(3,"GraphAPIRequest: Facebook SDK not initialized ");
			GraphAPICallback(false, null, requestId);
			return;
		}
		
		HttpMethod httpMethod; 
		// The match is case-sensitive, and anything other than "GET" or "DELETE" becomes POST. For
		// example, "get" is sent as POST.
		if(httpMethodName.equals("GET"))
		{
			httpMethod = HttpMethod.GET;
		}
		else if(httpMethodName.equals("DELETE"))
		{
			httpMethod = HttpMethod.DELETE;
		}
		else
		{
			httpMethod = HttpMethod.POST;
		}
		
		JSONObject graphObject = new JSONObject();
		String objectTypeValue = null;
		try
		{
			if(graphObjectParams != null)
			{
				Set<String> keys = graphObjectParams.keySet();
				for (String key : keys)
				{
					// getString returns null for values that are not strings, so those entries are
					// skipped.
					String value = graphObjectParams.getString(key);
					
					if(value != null)
					{
						// The facebookObjectType entry is not sent as a field. Its value names the
						// parameter that receives the whole JSON object. For example,
						// {facebookObjectType:"game", title:"X"} puts "game" = {"title":"X"} into
						// parameters, which must then be non-null.
						if(key.equals("facebookObjectType"))
						{
							objectTypeValue = value;
						}
						else
						{
							graphObject.put(key, value);
						}
					}
				}
			}
		}
		catch (JSONException jsonException)
		{
			Utils.Log(3,"GraphAPIRequest: JSON ERROR: " + jsonException.getMessage());
			// This path returns without calling GraphAPICallback, so no answer is sent for this
			// requestId.
			return;
		}
		
		if(objectTypeValue != null)
		{
			parameters.putString(objectTypeValue, graphObject.toString());
		}
		
		AccessToken request_token = AccessToken.getCurrentAccessToken();
		GraphRequest request = new GraphRequest(request_token, graphPath, parameters, httpMethod);
		// The same JSON object is also attached as the request's graph object.
		request.setGraphObject(graphObject);

		Utils.Log(3,"GraphAPIRequest: GraphRequest.Tostring: " + request.toString());
		
		// Each request gets its own thread because executeAndWait blocks until the response
		// arrives.
		new Thread(new GraphApiRequestRunnable(request, requestId)).start();

		Utils.Log(1,"<- GraphAPIRequest");
	}
	
	/**
	 * Holds one prepared request and its id. run executes the request synchronously on the worker
	 * thread and reports through GraphAPICallback from that thread.
	 */
	private static class GraphApiRequestRunnable implements Runnable
	{
		GraphRequest m_req;
		byte m_reqId;
	
		GraphApiRequestRunnable(GraphRequest req, byte reqId)
		{
	    	m_req = req;
	    	m_reqId = reqId;
    	}
	
		public void run()
		{			
    		Utils.Log(1,"Running facebook request ID : " + m_reqId);
    		GraphResponse r = m_req.executeAndWait();
    		FacebookRequestError error = r.getError();
    		
    		if(error == null)
    		{
        		Utils.Log(2,"Success of the facebook request ID : " + m_reqId);
        		// Sends the response's JSON text with the caller's id.
        		GraphAPICallback(true, r.getJSONObject().toString(), m_reqId);
    		}
    		else
    		{
    			// The error details are only logged. Native code receives false with a null body.
    			Utils.Log(4,"Error description : " + error.getErrorCode() + " " + error.getErrorMessage() + " " + error.getErrorType() + " " +error.getErrorUserMessage() + " "+ error.getErrorUserTitle());
    			
    			GraphAPICallback(false, null, m_reqId);
    		}
		}
	}

	// Analytics part
	static HashMap<String, String> initEventMap()
	{
		// Maps game-side event names to SDK event names. ACTIVATED_APP and PURCHASED have no entry
		// because handleMessage handles those two separately.
		HashMap<String, String> ret = new HashMap<String, String>();
		ret.put(MSDK_FB_EVENT_ACHIEVED_LEVEL, "fb_mobile_level_achieved");
		ret.put(MSDK_FB_EVENT_ADDED_PAYMENT_INFO, "fb_mobile_add_payment_info");
		ret.put(MSDK_FB_EVENT_ADDED_TO_CART, "fb_mobile_add_to_cart");
		ret.put(MSDK_FB_EVENT_ADDED_TO_WISHLIST, "fb_mobile_add_to_wishlist");
		ret.put(MSDK_FB_EVENT_COMPLETED_REGISTRATION, "fb_mobile_complete_registration");
		ret.put(MSDK_FB_EVENT_COMPLETED_TUTORIAL, "fb_mobile_tutorial_completion");
		ret.put(MSDK_FB_EVENT_INITIATED_CHECKOUT, "fb_mobile_initiated_checkout");
		ret.put(MSDK_FB_EVENT_RATED, "fb_mobile_rate");
		ret.put(MSDK_FB_EVENT_SEARCHED, "fb_mobile_search");
		ret.put(MSDK_FB_EVENT_SPENT_CREDITS, "fb_mobile_spent_credits");
		ret.put(MSDK_FB_EVENT_UNLOCKED_ACHIEVEMENT, "fb_mobile_achievement_unlocked");
		ret.put(MSDK_FB_EVENT_VIEWED_CONTENT, "fb_mobile_content_view");
		return ret;
	}
	
	static HashMap<String, String> initParamMap()
	{
		// Maps game-side parameter names to SDK parameter keys. GetFBParam passes through any name
		// that is not listed here.
		HashMap<String, String> ret = new HashMap<String, String>();
		ret.put(MSDK_FB_PARAM_CONTENT_ID, "fb_content_id");
		ret.put(MSDK_FB_PARAM_CONTENT_TYPE, "fb_content_type");
		ret.put(MSDK_FB_PARAM_CURRENCY, "fb_currency");
		ret.put(MSDK_FB_PARAM_DESCRIPTION, "fb_description");
		ret.put(MSDK_FB_PARAM_LEVEL, "fb_level");
		ret.put(MSDK_FB_PARAM_MAX_RATING_VALUE, "fb_max_rating_value");
		ret.put(MSDK_FB_PARAM_NUM_ITEMS, "fb_num_items");
		ret.put(MSDK_FB_PARAM_PAYMENT_INFO_AVAILABLE, "fb_payment_info_available");
		ret.put(MSDK_FB_PARAM_REGISTRATION_METHOD, "fb_registration_method");
		ret.put(MSDK_FB_PARAM_SEARCH_STRING, "fb_search_string");
		ret.put(MSDK_FB_PARAM_SUCCESS, "fb_success");
		return ret;
	}

	// Event name
	static String MSDK_FB_EVENT_ACTIVATED_APP = "FB_EVENT_ACTIVATED_APP";
	static String MSDK_FB_EVENT_ACHIEVED_LEVEL = "FB_EVENT_ACHIEVED_LEVEL";
	static String MSDK_FB_EVENT_ADDED_PAYMENT_INFO = "FB_EVENT_ADDED_PAYMENT_INFO";
	static String MSDK_FB_EVENT_ADDED_TO_CART = "FB_EVENT_ADDED_TO_CART";
	static String MSDK_FB_EVENT_ADDED_TO_WISHLIST = "FB_EVENT_ADDED_TO_WISHLIST";
	static String MSDK_FB_EVENT_COMPLETED_REGISTRATION = "FB_EVENT_COMPLETED_REGISTRATION";
	static String MSDK_FB_EVENT_COMPLETED_TUTORIAL = "FB_EVENT_COMPLETED_TUTORIAL";
	static String MSDK_FB_EVENT_INITIATED_CHECKOUT = "FB_EVENT_INITIATED_CHECKOUT";
	/**
	 * Not translated. A purchase is logged through logPurchase with s_purchaseCurrency.
	 */
	static String MSDK_FB_EVENT_PURCHASED = "FB_EVENT_PURCHASED";
	static String MSDK_FB_EVENT_RATED = "FB_EVENT_RATED"; 
	static String MSDK_FB_EVENT_SEARCHED = "FB_EVENT_SEARCHED";
	static String MSDK_FB_EVENT_SPENT_CREDITS = "FB_EVENT_SPENT_CREDITS";
	static String MSDK_FB_EVENT_UNLOCKED_ACHIEVEMENT = "FB_EVENT_UNLOCKED_ACHIEVEMENT";
	static String MSDK_FB_EVENT_VIEWED_CONTENT = "FB_EVENT_VIEWED_CONTENT";
	
	// Param name
	static String MSDK_FB_PARAM_CONTENT_ID = "FB_PARAM_CONTENT_ID";
	static String MSDK_FB_PARAM_CONTENT_TYPE = "FB_PARAM_CONTENT_TYPE";
	static String MSDK_FB_PARAM_CURRENCY = "FB_PARAM_CURRENCY";
	static String MSDK_FB_PARAM_DESCRIPTION = "FB_PARAM_DESCRIPTION";
	static String MSDK_FB_PARAM_LEVEL = "FB_PARAM_LEVEL";
	static String MSDK_FB_PARAM_MAX_RATING_VALUE = "FB_PARAM_MAX_RATING_VALUE";
	static String MSDK_FB_PARAM_NUM_ITEMS = "FB_PARAM_NUM_ITEMS";
	static String MSDK_FB_PARAM_PAYMENT_INFO_AVAILABLE = "FB_PARAM_PAYMENT_INFO_AVAILABLE";
	static String MSDK_FB_PARAM_REGISTRATION_METHOD = "FB_PARAM_REGISTRATION_METHOD";
	static String MSDK_FB_PARAM_SEARCH_STRING = "FB_PARAM_SEARCH_STRING";
	static String MSDK_FB_PARAM_SUCCESS = "FB_PARAM_SUCCESS";
	
	/**
	 * Static fields initialize in textual order, so these maps must stay below the name constants
	 * they read. Placed above them, every key would be null.
	 */
	static HashMap<String, String> eventMaps = initEventMap();
	static HashMap<String, String> paramMaps = initParamMap();
	/**
	 * Pending parameters for each game-side event name. An entry is removed once its event is
	 * logged with it, or when tracking is refused because the SDK is not ready.
	 */
	static HashMap<String, Bundle> eventParameters = new HashMap<String, Bundle>();
	
	/**
	 * Unknown names pass through unchanged: "FB_EVENT_RATED" becomes "fb_mobile_rate", while
	 * "boss_killed" stays "boss_killed".
	 */
	static String GetFBEvent(String name)
	{
		if(eventMaps.containsKey(name))
		{
			return eventMaps.get(name);
		}
		else
		{
			return name;
		}
	}

	static String GetFBParam(String name)
	{
		if(paramMaps.containsKey(name))
		{
			return paramMaps.get(name);
		}
		else
		{
			return name;
		}
	}

	/**
	 * Set only by addEventStringParam for the purchase currency, and null until then. It is read
	 * by every logPurchase call.
	 */
	static Currency s_purchaseCurrency;
	/**
	 * Created once, on the main looper, with the appId of the first handled event. appIds passed
	 * later are ignored.
	 */
	static AppEventsLogger logger;
	
	/**
	 * The result of FacebookInit is ignored, so parameters are stored even while the SDK is not
	 * ready. The later trackEvent call then discards them. A repeated parameter name overwrites
	 * the earlier value.
	 */
	public static void addEventStringParam(String event, String paramName, String value)
	{
		FacebookInit();
		// The purchase currency never goes into the bundle. It replaces s_purchaseCurrency, which
		// then applies to all later purchases.
		if(event.equals(MSDK_FB_EVENT_PURCHASED) && paramName.equals(MSDK_FB_PARAM_CURRENCY))
		{
			try
			{
				// Takes an ISO 4217 code such as "EUR". An unknown code throws
				// IllegalArgumentException.
				Currency currency = Currency.getInstance(value);
				if(null != currency)
				{
					s_purchaseCurrency = currency;
				}
			}
			catch(IllegalArgumentException e)
			{
				// An unknown currency code keeps the previous currency
			}
			
			return;
		}		

		// The bundle for an event is created when its first parameter arrives, under the
		// translated parameter name.
		Bundle param = eventParameters.get(event);
		if(param == null)
		{
			Utils.Log(2,"Creating a bundle parameter for event: " + event);
			param = new Bundle();
			param.putString(GetFBParam(paramName), value);
			eventParameters.put(event, param);
		}
		else
		{
			param.putString(GetFBParam(paramName), value);
		}
	}
	
	/**
	 * Works like addEventStringParam, but has no special case for currency.
	 */
	public static void addEventIntParam(String event, String paramName, int value)
	{
		FacebookInit();
		Bundle param = eventParameters.get(event);
		if(param == null)
		{
			Utils.Log(2,"Creating a bundle parameter for event: " + event);		
			param = new Bundle();
			param.putInt(GetFBParam(paramName), value);
			eventParameters.put(event, param);
		}
		else
		{
			param.putInt(GetFBParam(paramName), value);			
		}
	}
		
    /**
     * Posts the event to the main looper without a value. The game activity must be non-null here,
     * because its looper is used.
     */
    public static void trackEvent(String eventEnum, String appId)
    {
		if(!FacebookInit())
		{
			eventParameters.remove(eventEnum);
			Utils.Log(4,"Cannot trackEvent because FacebookInit is not init");
			return;
		}
        
        trackEventHandler trackevent = new trackEventHandler(Utils.GetGameActivity().getMainLooper(), eventEnum, appId);
		// The handler runs later on the main thread, and it reads eventParameters at that time,
		// not now.
		trackevent.sendMessage(trackevent.obtainMessage());
    }
    /**
     * Like trackEvent, but the event is logged with eventValue.
     */
    public static void trackEventWithValue(String eventEnum, float eventValue, String appId)
    {
		if(!FacebookInit())
		{
			eventParameters.remove(eventEnum);
			Utils.Log(4,"Cannot trackEventWithValue because FacebookInit is not init");
			return;
		}
        trackEventHandler trackevent = new trackEventHandler(Utils.GetGameActivity().getMainLooper(), eventEnum, appId, eventValue);
		trackevent.sendMessage(trackevent.obtainMessage());
    }

	/**
	 * One instance per tracked event. It carries that event's name, appId and optional value, and
	 * handles a single message.
	 */
	@SuppressLint("HandlerLeak")
	private static class trackEventHandler extends Handler
	{
		// String of event to track
		private String eventEnum;
		private float value;
		/**
		 * Records which constructor was used, so a value of 0 from trackEventWithValue is still
		 * logged as a valued event.
		 */
		private boolean hasValue = false;
		private String appId;

		public trackEventHandler(Looper looper, String _eventEnum, String appid){
	        super(looper);
	        eventEnum = _eventEnum;
	        appId = appid;
	    }

		public trackEventHandler(Looper looper, String _eventEnum, String appid, float _value){
	        super(looper);
	        hasValue = true;
	        eventEnum = _eventEnum;
	        appId = appid;
	        value = _value;
	    }

	    @Override
	    public void handleMessage(Message msg)
	    {
	        // The logger can only be created once the game activity exists. Until then, every
	        // event logs the error below and is dropped.
	        if(logger == null && Utils.GetGameActivity() != null)
	        {
	        	logger = AppEventsLogger.newLogger(Utils.GetGameActivity(), appId);
	        }
	        
	        if(logger != null)
	        {
		        // Activation ignores value and parameters. Any pending parameters stored for this
		        // name stay in eventParameters.
		        if(eventEnum.equals(MSDK_FB_EVENT_ACTIVATED_APP))
		        {
					Utils.LogT(TAG, 2,"calling AppEventsLogger.activateApp(activity);");
		            AppEventsLogger.activateApp (Utils.GetGameActivity().getApplication());
		        }
		        else if(eventEnum.equals(MSDK_FB_EVENT_PURCHASED))
		        {
					Utils.LogT(TAG, 2,"calling AppEventsLogger.logPurchase(activity);");
					// Through trackEvent, value is 0.
					Bundle param = eventParameters.get(eventEnum);
					if(param == null)
					{
			            // Going through Float.toString keeps the decimal text: 4.99f becomes
			            // BigDecimal 4.99 rather than the long binary expansion of the float.
			            logger.logPurchase(new BigDecimal(Float.toString(value)), s_purchaseCurrency);
					}
					else
					{
			            logger.logPurchase(new BigDecimal(Float.toString(value)), s_purchaseCurrency, param);
			            // Removed after use so the next event of this name starts with no
			            // parameters.
			            eventParameters.remove(eventEnum);
					}
		        }
		        else
		        {
		        	Bundle param = eventParameters.get(eventEnum);
		        	
		    		if(hasValue)
		    		{
						if(param == null)
						{
							logger.logEvent(GetFBEvent(eventEnum), value);
						}
						else
						{
							logger.logEvent(GetFBEvent(eventEnum), value, param);
							eventParameters.remove(eventEnum);
						}
		            }
		    		else
		    		{
						if(param == null)
						{
							logger.logEvent(GetFBEvent(eventEnum));
						}
						else
						{
							logger.logEvent(GetFBEvent(eventEnum), param);
							eventParameters.remove(eventEnum);
						}
		    		}
		        }
	        }
	        else
	        {
	        	Utils.Log(4,"Can't create facebook logger !! Did you pass the game activity durring the init ?");
	        }
	    }
	}
	// END ANALYTICS
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs first so s_callbackMng and the dialogs exist before the result is forwarded. Until
		// the SDK is initialized there is no s_callbackMng, and the result goes nowhere.
		FacebookInit();

		// Logs the request code, the result code and the intent extras, or "null" when there is no
		// intent.
		if(data != null)
		{
			Utils.LogT(TAG, 0, "->FacebookBindings.onActivityResult " + requestCode + " " + resultCode + " " + data.toString() + " Extras: " + bundleToString(data.getExtras()));
		}
		else
		{
			Utils.LogT(TAG, 0, "->FacebookBindings.onActivityResult " + requestCode + " " + resultCode + " null");
		}

		if(s_callbackMng != null)
			s_callbackMng.onActivityResult(requestCode, resultCode, data);

		Utils.LogT(TAG, 0, "<- FacebookBindings.onActivityResult");
	}
}

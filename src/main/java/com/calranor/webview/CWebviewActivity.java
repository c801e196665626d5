package com.calranor.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class CWebviewActivity extends Activity
{
		/**
		 * Cleared on discard; the plugin interface hands it out as the host activity.
		 */
		private Activity currentActivity;
		private CWebViewPluginInterfaceAuto webviewPlugin;
		private CWebViewPlugin webview;
		/**
		 * Name of the Unity game object that receives results; when null or empty, nothing is sent
		 * to Unity.
		 */
		private String gameobject = null;
		private String javascript = null;
        /**
         * Deferred script with its callback method and scheme, run after the main script on the
         * first page load.
         */
        private String deferredJavascript = null;
		private String deferredCallback = null;
		private String deferredScheme = null;
		/**
		 * Filled by handleJS from page messages and reported in the result JSON; cpeData is
		 * inserted without quotes, so it goes in as raw JSON text.
		 */
		private boolean isThereContentToDisplay;
		private String promotionID;
		private String cpeData;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
				super.onCreate(savedInstanceState);

				currentActivity = this;

				// Hides the status and navigation bars; sticky immersive mode lets them reappear
				// briefly on a swipe and then hide again.
				getWindow().getDecorView().setSystemUiVisibility(
					android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
					| android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

				final Intent intent = getIntent();
				final String url = intent.getStringExtra("url");
				final String html = intent.getStringExtra("html");
				final boolean transparent = intent.getBooleanExtra("transparent", false);
				final String jsInterfaceName = intent.getStringExtra("jsInterfaceName");
				// Missing margin extras default to zero.
				final int left = intent.getIntExtra("left", 0);
				final int top = intent.getIntExtra("top", 0);
				final int right = intent.getIntExtra("right", 0);
				final int bottom = intent.getIntExtra("bottom", 0);
				final ArrayList<String> urlSchemes = intent.getStringArrayListExtra("urlSchemes");

				gameobject = intent.getStringExtra("gameObject");
				javascript = intent.getStringExtra("javascript");
                deferredJavascript = intent.getStringExtra("deferredJavascript");
				deferredCallback = intent.getStringExtra("deferredCallback");
				deferredScheme = intent.getStringExtra("deferredScheme");

				webviewPlugin = new CWebViewPluginInterfaceAuto();
				webview = new CWebViewPlugin();

				webview.Init(webviewPlugin, transparent, jsInterfaceName);
				webview.SetMargins(left, top, right, bottom);

                for (String urlScheme : urlSchemes) {
                    webview.registerURLScheme(urlScheme);
                }

				// A non-empty html extra wins, with the URL still passed alongside it; otherwise
				// only the URL is loaded.
				if(html != null && !html.isEmpty()) { webview.LoadHTML(html, url); }
				else { webview.LoadURL(url); }

				webview.SetVisibility(true);
		}

		@Override
		public void onBackPressed() {
			// Navigates back through the page history when possible; on the first page, Back
			// closes the view and reports the result.
			if(webview.canGoBack) {
				webview.GoBack();
			}
			else {
				discardWebview();
			}
		}

		protected void discardWebview() {
			discardWebview(null, null);
		}

		protected void discardWebview(String url) {
			discardWebview(url, null);
		}

		/**
		 * Destroys the web view only once, but builds and sends the result and finishes on every
		 * call, including a repeat call after the destroy.
		 */
		protected void discardWebview(String url, String error) {
			if(webview != null) {
				webview.Destroy();
				webview = null;
				currentActivity = null;
			}
			try{
				StringBuilder strb = new StringBuilder();
				// Each optional segment begins with the quote that closes the previous string, so
				// promotionID stays open until the next segment, e.g. url x gives
				// "promotionID":"P","urlToOpen":"x","cpedata":C}.
				strb.append("{\"isThereContentToDisplay\":").append(isThereContentToDisplay);
				strb.append(",\"promotionID\":\"").append(promotionID);
				if(url != null) {
					strb.append("\",\"urlToOpen\":\"").append(url);
				}
				if(error != null) {
					strb.append("\",\"error\":\"").append(error);
				}
				strb.append("\",\"cpedata\":").append(cpeData).append("}");

				webviewPlugin.sendMessageToUnity("result://" + URLEncoder.encode(strb.toString(), "utf-8"));
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			finish();
		}

		private void jsCallback(String message) {
			String protocol = message.substring(0, message.indexOf(":"));

			if(protocol.equals("file") || protocol.equals("exit")) {
				discardWebview();
			}
			else if(protocol.equals("back")) {
				onBackPressed();
			}
			else if(protocol.equals("ints")) {
				webview.LoadURL("https" + message.substring(4));
				webview.SetTransparency(false);
			}
			else if(protocol.equals("ubijs")) {
				handleJS(message);
			}
			else {
				// Any other scheme is passed to Unity in full as urlToOpen, and the view closes.
				discardWebview(message);
			}
		}

		private void handleJS(String message) {
			try {
				JSONObject json = new JSONObject(URLDecoder.decode(message.substring(9), "utf-8"));
				// Every command has to carry cpedata; a missing key or malformed JSON throws, and
				// the catch closes the view with the exception message as the error.
				cpeData = json.getString("cpedata");

				switch(message.charAt(8)) {
					case 'i':
						isThereContentToDisplay = json.getBoolean("isThereContentToDisplay");
						if(isThereContentToDisplay) {
							promotionID = json.getString("promotionID");
                            if(deferredJavascript == null || deferredJavascript.isEmpty()) {
                                webview.EvaluateJS("window.location = 'ubijs://d' + encodeURIComponent(display());");
                            } else {
                                webview.EvaluateJSWithCallback("encodeURIComponent(display());", "CallFromJS", "ubijs://d");
                            }
						}
						else {
							discardWebview();
						}
						break;
					case 'd':
						// A false displaying flag is reported as an error, which also closes the
						// view through sendErrorToUnity.
						if(!json.getBoolean("displaying")) {
							webviewPlugin.sendErrorToUnity("Do not display the promotion");
						}
						break;
					default:
						Log.i("CrossPromo", "Error: unexpected ubijs:// link received: " + message);
						break;
				}
			} catch (Exception e) {
				webviewPlugin.sendErrorToUnity(e.getMessage());
			}
		}

		/**
		 * Receives web view callbacks for this activity and sends results to Unity, reading and
		 * writing the outer activity's fields directly.
		 */
		private class CWebViewPluginInterfaceAuto implements CWebViewPluginInterface {

				/**
				 * Separates the first page load, which runs the supplied scripts, from later
				 * loads, which get the navigation header.
				 */
				private boolean isFirstLoad = true;

				public CWebViewPluginInterfaceAuto() { }

				@Override
				public Activity getActivity() {
					return currentActivity;
				}

				@Override public void SetKeyboardVisible(boolean visible) { }

				@Override
				public void call(String str) {
					// A call with a single argument is handled as a CallFromJS message.
					call("CallFromJS", str);
				}

				@Override
				public void call(String method, String message) {
					if (method.equals("CallOnError")) {
						sendErrorToUnity("(webview) " + message);
					}
					else if (method.equals("CallOnLoaded")) {
						if(isFirstLoad) {
							isFirstLoad = false;
							if(javascript != null && !javascript.isEmpty()) {
								webview.EvaluateJS(javascript);
                                // The deferred script runs only when the main script is non-empty,
                                // and always after it.
                                if(deferredJavascript != null && !deferredJavascript.isEmpty()) {
                                    webview.EvaluateJSWithCallback(deferredJavascript, deferredCallback, deferredScheme);
                                }
							}
						}
						else {
							// Later page loads get a fixed header bar with back and close buttons
							webview.EvaluateJS("(function(){" +
								"var div = document.createElement('div');" +
								"var spacer = document.createElement('div');" +
								"div.setAttribute('style', 'background-color:white;border:1px solid white; width:100%; min-height:35px; height:auto; position:fixed; top:0; left:0; z-index:99999;');" +
								"div.innerHTML  = \"<a href='back://'><img src='https://cdn.example/0068/btn/back.png' style='width:auto; height:31px; position:relative; left:2px; top:2px;' /></a>\";"+
								"div.innerHTML += \"<a href='exit://'><img src='https://cdn.example/0068/btn/cross.png' style='width:auto; height:31px; position:absolute; right:2px; top:2px;' /></a>\";" +
								"document.body.appendChild(div);" +
								"spacer.setAttribute('style', 'width:100%; min-height:35px; height:35px;');" +
								"document.body.insertBefore(spacer, document.body.firstChild);" +
								"})()");
						}
					}
					else if (method.equals("CallFromJS")) {
						jsCallback(message);
					}
				}

				@Override
				public String getInterfaceName() {
					return "ActivityPlugin";
				}

				public void sendMessageToUnity(String message) {
					// Results are dropped when no game object name was supplied.
					if(gameobject != null && !gameobject.isEmpty()) {
						UnityPlayer.UnitySendMessage(gameobject, "CallFromJS", message);
					}
				}

				/**
				 * Errors end the session: the message becomes the result's error field and the
				 * activity finishes.
				 */
				public void sendErrorToUnity(String message) {
					discardWebview(null, message);
				}
		}
}

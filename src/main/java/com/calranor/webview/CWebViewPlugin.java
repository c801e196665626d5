package com.calranor.webview;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * A WebView laid over the plugin's activity. What the page does comes back to the plugin through
 * call(method, message): "CallOnLoaded" with the url of each finished page, "CallOnError" for a
 * failed load, and "CallFromJS" with each navigation to a registered URL scheme, which is not loaded.
 */
public class CWebViewPlugin {

		private CWebViewPluginInterface plugin;
		private WebView webView;
		private final ArrayList<String> urlSchemes = new ArrayList<String>();
		/** Whether the web view has a page to go back to, as of the last finished page load. */
		public boolean canGoBack = false;

		public void Init(final CWebViewPluginInterface plugin, boolean transparent, String jsInterfaceName) {
			this.plugin = plugin;
			final Activity activity = plugin.getActivity();
			webView = new WebView(activity);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(urlSchemes.contains(Uri.parse(url).getScheme())) {
						plugin.call("CallFromJS", url);
						return true;
					}
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					canGoBack = view.canGoBack();
					plugin.call("CallOnLoaded", url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					plugin.call("CallOnError", errorCode + " " + description + " " + failingUrl);
				}
			});
			if(jsInterfaceName != null) {
				// The page sends messages with <jsInterfaceName>.call(message).
				webView.addJavascriptInterface(new Object() {
					@JavascriptInterface
					public void call(final String message) {
						activity.runOnUiThread(new Runnable() { public void run() { plugin.call(message); } });
					}
				}, jsInterfaceName);
			}
			SetTransparency(transparent);
			activity.addContentView(webView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
			webView.setVisibility(View.GONE);
		}

		public void SetMargins(int left, int top, int right, int bottom) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
			params.setMargins(left, top, right, bottom);
			webView.setLayoutParams(params);
		}

		public void SetVisibility(boolean visibility) {
			webView.setVisibility(visibility ? View.VISIBLE : View.GONE);
		}

		public void SetTransparency(boolean transparent) {
			webView.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
		}

		public void registerURLScheme(String urlScheme) {
			urlSchemes.add(urlScheme);
		}

		public void LoadURL(String url) {
			webView.loadUrl(url);
		}

		public void LoadHTML(String html, String baseUrl) {
			webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
		}

		public void GoBack() {
			webView.goBack();
		}

		public void EvaluateJS(String js) {
			webView.evaluateJavascript(js, null);
		}

		/**
		 * The result comes as JSON; a string result is handed on without its quotes, after scheme.
		 */
		public void EvaluateJSWithCallback(String js, final String method, final String scheme) {
			webView.evaluateJavascript(js, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					Object result = value;
					try {
						result = new JSONTokener(value).nextValue();
					} catch (JSONException e) { }
					plugin.call(method, scheme + result);
				}
			});
		}

		public void Destroy() {
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
}

/*
 * Acts as a web view on the Unity side by recording settings and scripts, then starting
 * CWebviewActivity with them as intent extras when LoadURL or LoadHTML is called. Values are
 * copied into the intent at launch, so Init, margins, transparency, schemes and scripts have to be
 * set before loading; later changes do not reach a running activity. Destroy closes that activity
 * through the shared request code. GoBack, GoForward and SetVisibility do nothing, and
 * IsInitialized always returns false.
 */
package com.calranor.webview;

import android.content.Intent;
import android.util.DisplayMetrics;

import java.util.ArrayList;

public class CWebviewWrapper {

	private CWebViewPluginInterface pluginInterface;
	/**
	 * Request code shared by startActivityForResult and finishActivity; Destroy closes the
	 * activity only because both use the same value.
	 */
	private int WEBVIEW_ACTIVITY_ID = 732;

	private boolean transparent = false;
	private String jsInterfaceName = null;
	private int left = 0;
	private int top = 0;
	private int right = 0;
	private int bottom = 0;
	private ArrayList<String> followedURLSchemes = new ArrayList<String>();
    /**
     * javascript only appends and is never cleared, so every launch carries all the script passed
     * to EvaluateJS so far. The deferred script, callback and scheme hold the last
     * EvaluateJSWithUnityCallback call's.
     */
    private StringBuilder javascript = new StringBuilder();
    private StringBuilder deferredJavascript = new StringBuilder();
    private StringBuilder deferredCallback = new StringBuilder();
    private StringBuilder deferredScheme = new StringBuilder();

	/**
	 * Must run first: without a plugin interface, launchIntent does nothing and Destroy is
	 * skipped.
	 */
	public void Init(CWebViewPluginInterface plugin, boolean trans, String jsInterface) {
		pluginInterface = plugin;
		transparent = trans;
		jsInterfaceName = jsInterface;
	}

	public void Destroy() {
		if(pluginInterface != null) {
			pluginInterface.getActivity().finishActivity(WEBVIEW_ACTIVITY_ID);
		}
	}

	public boolean IsInitialized() { return false; }
	public void SetVisibility(boolean visibility) { }
	public void LoadURL(String url) { launchIntent(url, null); }
	public void LoadHTML(String html, String url) { launchIntent(url, html); }
	public void GoBack() { }
	public void GoForward() { }

	private void launchIntent(String url, String html) {
		if(pluginInterface != null) {

			final Intent intent = new Intent(pluginInterface.getActivity(), CWebviewActivity.class);

			intent.putExtra("gameObject", pluginInterface.getInterfaceName());

			intent.putExtra("url", url);
			intent.putExtra("html", html);
			intent.putExtra("transparent", transparent);
			intent.putExtra("jsInterfaceName", jsInterfaceName);

			intent.putExtra("left", left);
			intent.putExtra("top", top);
			intent.putExtra("right", right);
			intent.putExtra("bottom", bottom);

			// Empty builders become empty strings, which the activity treats as no script.
			intent.putExtra("javascript", javascript.toString());
			intent.putExtra("deferredJavascript", deferredJavascript.toString());
			intent.putExtra("deferredCallback", deferredCallback.toString());
			intent.putExtra("deferredScheme", deferredScheme.toString());

			intent.putStringArrayListExtra("urlSchemes", followedURLSchemes);

			pluginInterface.getActivity().startActivityForResult(intent, WEBVIEW_ACTIVITY_ID);
		}
	}

	public void EvaluateJS(String js) { javascript.append(js); }

    public void EvaluateJSWithUnityCallback(String js, String callbackGameObject, String callbackMethod, String callbackScheme) {
        deferredJavascript.setLength(0);
        deferredCallback.setLength(0);
        deferredScheme.setLength(0);
        deferredJavascript.append(js);
        deferredCallback.append(callbackMethod);
        deferredScheme.append(callbackScheme);
    }

	public void SetMargins(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Arguments are fractions of the screen size: left 0.1 on a 1080-pixel-wide display gives
	 * Math.round(108.0) = 108 pixels. Init has to come first because this reads the plugin
	 * activity's display.
	 */
	public void SetMarginsInPercent(float left, float top, float right, float bottom) {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		pluginInterface.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		SetMargins(Math.round(left * displayMetrics.widthPixels), Math.round(top * displayMetrics.heightPixels), Math.round(right * displayMetrics.widthPixels), Math.round(bottom * displayMetrics.heightPixels));
	}

	public void SetTransparency(boolean trans) { transparent = trans; }

	/**
	 * Duplicates are kept, and unregisterURLScheme removes only the first matching entry.
	 */
	public void registerURLScheme(String urlScheme) {
		followedURLSchemes.add(urlScheme);
	}

	public void unregisterURLScheme(String urlScheme) {
		followedURLSchemes.remove(urlScheme);
	}
}

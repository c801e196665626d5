package com.calranor.webview;

import android.app.Activity;

/**
 * The side that owns a web view: the activity it is shown in, and the receiver of what the page
 * sends back through call.
 */
public interface CWebViewPluginInterface {
	Activity getActivity();
	void SetKeyboardVisible(boolean visible);
	void call(String message);
	void call(String method, String message);
	String getInterfaceName();
}

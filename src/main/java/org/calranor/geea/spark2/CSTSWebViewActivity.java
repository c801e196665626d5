package org.calranor.geea.spark2;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calranor.horsehaven.adventures.R;

/**
 * The customer support page in a WebView. CSTSJava.CallSupport passes the player's details as
 * extras; each one present becomes a query parameter of the support address.
 */
public class CSTSWebViewActivity extends Activity {
	private static final String[] PARAMS = { "cstsuid", "ingameplayerid", "country", "language", "payer", "environment", "misc" };

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links of the support pages open inside this screen.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		Uri.Builder url = Uri.parse(getString(R.string.cstsBaseUrl)).buildUpon();
		Bundle extras = getIntent().getExtras();
		for (String name : PARAMS) {
			if (extras != null && extras.get(name) != null)
				url.appendQueryParameter(name, String.valueOf(extras.get(name)));
		}
		webView.loadUrl(url.build().toString());
	}

}

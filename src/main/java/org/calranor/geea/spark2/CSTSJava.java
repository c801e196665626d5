/*
 * Opens CSTSWebViewActivity from SparkActivity.thiz with support extras: the ids, country,
 * language, payer flag, a "DEV" or "PROD" environment, and misc when given.
 */
package org.calranor.geea.spark2;

import android.content.Intent;

import com.calranor.horsehaven.adventures.SparkActivity;

import java.util.Locale;

public class CSTSJava {
	
	public CSTSJava(){};
	
	public static void CallSupport (final String CSTSUid, final String country, final String language, final String ingamePlayerId, final String misc, final boolean isPayer, final boolean isDev) {
		Intent mCSTSIntent = new Intent(SparkActivity.thiz, CSTSWebViewActivity.class);
		
		mCSTSIntent.putExtra("cstsuid", CSTSUid);
		mCSTSIntent.putExtra("ingameplayerid", ingamePlayerId);
		String _country = country;
		String _language = language;
		
		// Each null value is replaced separately. For example, with country "FR" and language
		// null, only the language comes from Locale.getDefault().
		if (_country == null || _language == null)
		{
			Locale myLocale = Locale.getDefault();
			if (_language == null)
				_language = myLocale.getLanguage();
			if (_country == null)
				_country = myLocale.getCountry();
		}
		
		mCSTSIntent.putExtra("country", _country);
		mCSTSIntent.putExtra("language",  _language);
		mCSTSIntent.putExtra("payer", isPayer);
		
		if (isDev)
			mCSTSIntent.putExtra("environment", "DEV");
		else
			mCSTSIntent.putExtra("environment", "PROD");
		
		// When misc is null, no misc extra is added at all.
		if (misc != null)
		mCSTSIntent.putExtra("misc", misc);
		
		SparkActivity.thiz.startActivity(mCSTSIntent);
	}
}

/*
 * Wraps the AppsFlyer SDK in static calls that all use SparkActivity.thiz as their context, so
 * that field must be set before any of them runs. __initAppsFlyer turns off Android ID and IMEI
 * collection, registers a listener that fills the shared conversionData map, reads the dev key
 * from string resources, then calls init and startTracking. getConversionData reads that map
 * later. Of the lifecycle methods, only onStart does anything, and it just logs.
 */
package org.calranor.geea.spark2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.calranor.horsehaven.adventures.R;
import com.calranor.horsehaven.adventures.SparkActivity;

import java.util.HashMap;
import java.util.Map;

class AppsFlyerJava implements ISignal {

	/**
	 * Null until an install-conversion callback runs. After that it holds either the SDK's map or
	 * a one-entry "__ERROR__" map, and each callback replaces it rather than merging into it.
	 */
	static Map<String,String> conversionData;
	
	public AppsFlyerJava() {
	}
	
	public static void InitAppsFlyer() {
		__initAppsFlyer();
	}
	
	private void init() {
	}
	
	public static void __initAppsFlyer()
	{
		Log.i("Spark2", "AppsFlyerJava init ");
		{
		// Both collection flags are set before init and startTracking are called below.
		AppsFlyerLib.getInstance().setCollectAndroidID(false);
		AppsFlyerLib.getInstance().setCollectIMEI(false);
		}
		
		AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

			@Override
			public void onInstallConversionDataLoaded(Map<String, String> map) {
				Log.i("Spark2", "appsflyer getting conversion data: ");
				conversionData = map;
				for (String attrName : conversionData.keySet()) {
					Log.i("Spark2", "appsflyer attribute: " + attrName + " = " + conversionData.get(attrName));
				}
			}

			@Override
			public void onInstallConversionFailure(String error) {
				Log.i("Spark2", "appsflyer error getting conversion data: " + error);
				// A failure leaves a readable result: getConversionData then returns a map whose
				// only key is "__ERROR__", holding the error text.
				conversionData = new HashMap<String, String>();
				conversionData.put("__ERROR__", error);
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> map) {
			}

			@Override
			public void onAttributionFailure(String error) {
				Log.i("Spark2", "appsflyer error onAttributionFailure : " + error);
			}
		};
		
		String devKey = SparkActivity.thiz.getString( R.string.appsflyerDevKey );
		Log.i("Spark2", "appsflyer dev_key loaded" );
		
		// The listener is handed to init, and startTracking is called only after init.
		AppsFlyerLib.getInstance().init( devKey, conversionDataListener, SparkActivity.thiz.getApplicationContext());
		AppsFlyerLib.getInstance().startTracking( SparkActivity.thiz.getApplication() );
	}
		
	public static void OptOut( boolean isOut )
	{
		// isOut is passed straight through to the SDK, which receives SparkActivity.thiz as its
		// context.
		AppsFlyerLib.getInstance().stopTracking(isOut, SparkActivity.thiz);
	}
	
	public static void trackEvent(String eventName, Map eventValue ) {
		AppsFlyerLib.getInstance().trackEvent(SparkActivity.thiz,eventName,eventValue);
	}

	/**
	 * Returns null if no conversion callback has fired yet.
	 */
	public static Map<String,String> getConversionData() {
		return conversionData;
	}

	public static void setAdditionalData( HashMap<String,Object> customData ){
		// Each entry is logged before the whole map goes to the SDK. A null customData throws
		// here.
		for (String attrName : customData.keySet()) {
			Log.i("Spark2", "appsflyer customData: " + attrName + " = " + customData.get(attrName));
		}		
		AppsFlyerLib.getInstance().setAdditionalData(customData);
	}
	public void onDestroy() {}

	public void onCreate(Bundle savedInstanceState) {}

	public void onPause() {}

	public void onStop() {}

	public void onStart() {		
		Log.i("Spark2", "AppsFlyerJava start");		
	}

	public void onWindowFocusChanged(boolean hasFocus) {}

	public void onResume() {}

	public void onRestart() {}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}	
}

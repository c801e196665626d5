/*
 * Connects Flurry ad callbacks to native code and shows Flurry ads on the game activity's main
 * thread. Load results go to AndroidFlurryCallback with 1 for received and 0 for failed. Clicks,
 * opens and closes go to AndroidFlurryEventCallback as the ordinal of EVENT_TYPE. The other
 * callbacks only log, and shouldDisplayAd allows every ad.
 */
package ubisoft.mobile.mobileSDK;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

import java.util.HashMap;

public class MsdkFlurryAdListener implements FlurryAdListener {

	/**
	 * The ordinals are the integers the native side receives (AD_CLICKED 0, AD_CLOSED 1, AD_OPENED
	 * 2), so reordering these constants changes what native code sees.
	 */
	private enum EVENT_TYPE {
		AD_CLICKED,
		AD_CLOSED,
		AD_OPENED,
	}

	HashMap<String, Byte> m_requestDictionary = new HashMap<String, Byte>();
	
	
	/***********	 Static Members		 **************************************/
	
	static public void displayFlurryAd(final String pAdSpace, final ViewGroup pAdView){
	
		// The ad has to be displayed from the main thread
		Handler mHandler = new Handler( Utils.GetGameActivity().getMainLooper() ) {
			 @Override
			 public void handleMessage( Message msg ) {
		
				 // Runs later on the main looper thread, usually after displayFlurryAd has already
				 // returned.
				 FlurryAds.displayAd(Utils.GetGameActivity() , pAdSpace, pAdView);
			 }
		 };
		 
		// The empty message only triggers handleMessage once, so the log line below can print
		// before the ad is shown.
		mHandler.sendMessage( mHandler.obtainMessage() );
		
		Utils.Log(1, "Java displayFlurryAd");
	}
	/***********	FlurryAdListener	 **********************************************/

	
	@Override
	public void onAdClicked(String adSpace) {
		AndroidFlurryEventCallback(EVENT_TYPE.AD_CLICKED.ordinal(), adSpace);
	}

	@Override
	public void onAdClosed(String adSpace) {
		AndroidFlurryEventCallback(EVENT_TYPE.AD_CLOSED.ordinal(), adSpace);
	}

	@Override
	public void onAdOpened(String adSpace) {
		AndroidFlurryEventCallback(EVENT_TYPE.AD_OPENED.ordinal(), adSpace);
	}

	@Override
	
	public void onApplicationExit(String adSpace) {
		Utils.Log(1, "TODO Implement: onApplicationExit");
	}

	@Override
	public void onRenderFailed(String adSpace) {
		Utils.Log(1, "TODO Implement: onRenderFailed");
	}

	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
		Utils.Log(1, "TODO Implement: shouldDisplayAd");
		
		return true;
	}

	/**
	 * This is where we translate the callback into a simple call to the native code bindings
	 * @see com.flurry.android.FlurryAdListener#spaceDidFailToReceiveAd(java.lang.String)
	 */
	@Override
	public void spaceDidFailToReceiveAd(String adSpace)
	{
		Utils.Log(1, "spaceDidFailToReceiveAd(" + adSpace + ")");
	    AndroidFlurryCallback(adSpace, 0);
	}

	@Override
	public void spaceDidReceiveAd(String adSpace) {
		Utils.Log(1, "spaceDidReceiveAd(" + adSpace + ")");
		AndroidFlurryCallback(adSpace, 1);
	}

	@Override
	public void onVideoCompleted(String adSpace) {
		Utils.Log(1, "TODO Implement: onVideoCompleted");
		
	}

	@Override
	public void onRendered(String adSpace) {
		Utils.Log(1, "TODO Implement: onRendered");
	}

	 /**
	  * Calling either native method throws UnsatisfiedLinkError unless a loaded native library
	  * provides it.
	  */
	 native void AndroidFlurryCallback(String adSpace, int iReceiveFailed);

	 native void AndroidFlurryEventCallback(int event, String adSpace);
}

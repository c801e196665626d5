/*
 * Wraps the Tune SDK. init registers the keys, sets device identifiers, attaches a
 * HasOffersMATResponse listener, measures a session and then signals HasOfferJava.onInitFinish.
 * createEventItem collects purchase line items in eventItemList until createEvent sends them in
 * one TuneEvent and starts an empty list. init must come before both other methods, since they use
 * the tracker and the list that it creates.
 */
package org.calranor.geea.spark2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.calranor.horsehaven.adventures.SparkActivity;

import java.io.IOException;
import java.util.ArrayList;

public class HasOffersTracking {

    private String mAdvertiserId = null;
    private String mConversionKey = null;
    private Tune mMobileAppTracker = null;
    private HasOffersMATResponse mResponse = null;
    /**
     * Null until init; a fresh list replaces it after each measured event.
     */
    private ArrayList<TuneEventItem> eventItemList = null;

    @SuppressLint("InlinedApi")
    public void init(String AdvertiserId, String ConversionKey) {
        Log.i("Spark2", "[HasOffers][Java] Init called");
        mAdvertiserId = AdvertiserId;
        mConversionKey = ConversionKey;

        // We init the API.
        Tune.init(SparkActivity.thiz.getApplicationContext(), mAdvertiserId, mConversionKey);

        mMobileAppTracker = Tune.getInstance();

        // We create the resolver.
        if(mResponse == null) {
            // Kept across repeated init calls, so the same listener object is reused.
            mResponse = new HasOffersMATResponse();
        }

        // GetAdvertisingID must be done on another thread
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // If Play Services is missing or fails, or a null comes back, the Android ID is
                // set instead. The thread is not joined, so this may finish after measureSession
                // has already run.
                try {
                    // Get the advertising id
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SparkActivity.thiz.getApplicationContext());
                    // Use the advertising id
                    mMobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
                    // Fallback to Android Id
                    mMobileAppTracker.setAndroidId(Settings.Secure.getString(SparkActivity.thiz.getContentResolver(), Settings.Secure.ANDROID_ID));
                }
            }
        }).start();

        // Set at once on the calling thread, so the tracker has an identifier even before the
        // background lookup finishes.
        mMobileAppTracker.setAndroidId(Settings.Secure.getString(SparkActivity.thiz.getContentResolver(), Settings.Secure.ANDROID_ID));
        // The device ID needs READ_PHONE_STATE granted at runtime; without it, init goes on and
        // only logs a warning.
        if(ContextCompat.checkSelfPermission(SparkActivity.thiz, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            String device_id = ((TelephonyManager) SparkActivity.thiz.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            mMobileAppTracker.setDeviceId(device_id);
        }
        else
        {
            Log.w("Spark2", "[HasOffers][Java] Initialized without device ID.");
        }

        // A null WifiManager or connection info throws NullPointerException, which is caught so
        // that init still completes.
        try {
            WifiManager wifiMan = (WifiManager) SparkActivity.thiz.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            String macAddr = wifiInf.getMacAddress();

            mMobileAppTracker.setMacAddress(macAddr);
        } catch (NullPointerException e) {
            // No need to call setMacAddress if the mac address is unavailable
        }

        // We setup the listener.
        mMobileAppTracker.setListener(mResponse);

        mMobileAppTracker.measureSession();

        // The list is created only here, so calling init again discards any items still waiting.
        eventItemList = new ArrayList<>();

        // Runs on the caller's thread, possibly while the advertising ID lookup is still running.
        HasOfferJava.onInitFinish();
    }

    public void createEventItem(String name, float price, int quantity, float totalCost, String attr1, String attr2, String attr3, String attr4, String attr5)
    {
        // Items gather until the next event, which carries them and starts a new list. Calling
        // this before init throws.
        eventItemList.add(new TuneEventItem(name)
                .withQuantity(quantity)
                .withUnitPrice(price)
                .withRevenue(totalCost)
                .withAttribute1(attr1)
                .withAttribute2(attr2)
                .withAttribute3(attr3)
                .withAttribute4(attr4)
                .withAttribute5(attr5));
    }

    public void createEvent(String eventName, String userId, String facebookUserId, String twitterUserId, String googleUserId, float locationLat, float locationLong, String purchaseId, float purchaseAmount, String currencyCode) {
        // Only set the ids that are known
        if (userId != null) mMobileAppTracker.setUserId(userId);
        // A null id leaves in place whatever an earlier event set on the tracker, since ids are
        // only set and never cleared.
        if (facebookUserId != null) mMobileAppTracker.setFacebookUserId(facebookUserId);
        if (twitterUserId != null) mMobileAppTracker.setTwitterUserId(twitterUserId);
        if (googleUserId != null) mMobileAppTracker.setGoogleUserId(googleUserId);

        // We complete the fields by default.
        String currency = currencyCode == null ? "" : currencyCode;
        String refId = purchaseId == null ? "" : purchaseId;

        // Always set, so a caller that passes 0 and 0 records that position rather than no
        // position.
        mMobileAppTracker.setLatitude(locationLat);
        mMobileAppTracker.setLongitude(locationLong);

        // Example: two createEventItem calls followed by this one send both items with this event.
        TuneEvent theEvent = new TuneEvent(eventName)
                .withEventItems(eventItemList)
                .withRevenue(purchaseAmount)
                .withCurrencyCode(currency)
                .withAdvertiserRefId(refId);
        mMobileAppTracker.measureEvent(theEvent);
        // Items added after this point belong only to the next event.
        eventItemList = new ArrayList<>();
    }
}

/*
 * Static entry points that keep one shared HasOffersTracking and pass initialization, event items
 * and events on to it. onCreate must run first, because every other method uses that field with no
 * null check. When setup ends, HasOffersTracking.init calls back through the native onInitFinish.
 */
package org.calranor.geea.spark2;

import com.calranor.horsehaven.adventures.R;
import com.calranor.horsehaven.adventures.SparkActivity;

public class HasOfferJava {

    private static HasOffersTracking mHasOffersTracking = null;

    /**
     * We acquire an instance of the MAT tool.
     * This needs to be done for any other call of the MAT SDK.
     */
    public static void onCreate() {
        if (mHasOffersTracking == null) {
            mHasOffersTracking = new HasOffersTracking();
        }
    }

    public static void InitHasOffers(String AdvertiserKey, String ConversionKey) {
        // If either key is null or empty, both keys come from the string resources, so a single
        // key passed on its own is thrown away.
        if (AdvertiserKey == null || ConversionKey == null || AdvertiserKey.equals("") || ConversionKey.equals("")) {
            // We use our Keys
            AdvertiserKey = SparkActivity.thiz.getString(R.string.hasOffersAdvertiserKey);
            ConversionKey = SparkActivity.thiz.getString(R.string.hasOffersConversionKey);
        }

        // Throws NullPointerException if onCreate has not run.
        mHasOffersTracking.init(AdvertiserKey, ConversionKey);
    }

    public static native void onInitFinish();

    /**
     * Items added here are carried by the next HasOffersCreateEvent call.
     */
    public static void HasOffersCreateEventItem(String name, float price, int quantity, float totalCost, String attr1, String attr2, String attr3, String attr4, String attr5)
    {
        mHasOffersTracking.createEventItem(name, price, quantity, totalCost, attr1, attr2, attr3, attr4, attr5);
    }

    public static void HasOffersCreateEvent(String eventName, String userId, String facebookUserId, String twitterUserId, String googleUserId, float locationLat, float locationLong, String purchaseId, float purchaseAmount, String currencyCode) {
        mHasOffersTracking.createEvent(eventName, userId, facebookUserId, twitterUserId, googleUserId, locationLat, locationLong, purchaseId, purchaseAmount, currencyCode);
    }
}

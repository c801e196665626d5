package org.calranor.geea.spark2;

import android.util.Log;

import com.tune.TuneListener;

import org.json.JSONObject;

/**
 * The Tune listener HasOffersTracking attaches: it logs each answer the tracker gives.
 */
public class HasOffersMATResponse implements TuneListener {

    @Override
    public void didSucceedWithData(JSONObject data) {
        Log.i("Spark2", "[HasOffers][Java] Success: " + data);
    }

    @Override
    public void didFailWithError(JSONObject error) {
        Log.e("Spark2", "[HasOffers][Java] Error: " + error);
    }
}

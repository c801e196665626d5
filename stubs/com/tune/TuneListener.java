// Stand-in for the Tune (HasOffers MAT) tracking SDK (an outside tracking service, not rebuilt):
// the listener the tracker answers each measurement to.
package com.tune;

import org.json.JSONObject;

public interface TuneListener {
    void didSucceedWithData(JSONObject data);

    void didFailWithError(JSONObject error);
}

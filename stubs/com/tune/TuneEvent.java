// Stand-in for the Tune (HasOffers MAT) tracking SDK (an outside tracking service, not rebuilt):
// a named event with its items, revenue, currency and the advertiser's reference id.
package com.tune;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a named event's fields and writes them into a JSON object through writeTo; a null currency
 * code or reference id is left out by putOpt, while revenue and the items array are written even
 * when unset.
 */
public class TuneEvent {
    private final String name;
    private List<TuneEventItem> items = new ArrayList<>();
    private double revenue;
    private String currencyCode;
    private String advertiserRefId;

    public TuneEvent(String name) {
        this.name = name;
    }

    public TuneEvent withEventItems(List<TuneEventItem> items) {
        this.items = items;
        return this;
    }

    public TuneEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public TuneEvent withAdvertiserRefId(String advertiserRefId) {
        this.advertiserRefId = advertiserRefId;
        return this;
    }

    void writeTo(JSONObject out) throws JSONException {
        JSONArray itemArray = new JSONArray();
        for (TuneEventItem item : items) {
            itemArray.put(item.toJson());
        }
        out.put("event", name)
                .put("revenue", revenue)
                .putOpt("currency_code", currencyCode)
                .putOpt("advertiser_ref_id", advertiserRefId)
                .put("items", itemArray);
    }
}

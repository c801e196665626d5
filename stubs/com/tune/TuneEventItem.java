// Stand-in for the Tune (HasOffers MAT) tracking SDK (an outside tracking service, not rebuilt):
// one item of a measured event.
package com.tune;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one item's fields; toJson writes name, quantity, unit price and revenue, then adds
 * attribute_sub1 to attribute_sub5 only for the attributes that were set, with array index i going
 * to key i+1.
 */
public class TuneEventItem {
    private final String name;
    private int quantity;
    private double unitPrice;
    private double revenue;
    private final String[] attributes = new String[5];

    public TuneEventItem(String name) {
        this.name = name;
    }

    public TuneEventItem withQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public TuneEventItem withUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
        return this;
    }

    public TuneEventItem withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEventItem withAttribute1(String value) {
        attributes[0] = value;
        return this;
    }

    public TuneEventItem withAttribute2(String value) {
        attributes[1] = value;
        return this;
    }

    public TuneEventItem withAttribute3(String value) {
        attributes[2] = value;
        return this;
    }

    public TuneEventItem withAttribute4(String value) {
        attributes[3] = value;
        return this;
    }

    public TuneEventItem withAttribute5(String value) {
        attributes[4] = value;
        return this;
    }

    JSONObject toJson() throws JSONException {
        JSONObject item = new JSONObject()
                .put("item", name)
                .put("quantity", quantity)
                .put("unit_price", unitPrice)
                .put("revenue", revenue);
        for (int i = 0; i < attributes.length; i++) {
            item.putOpt("attribute_sub" + (i + 1), attributes[i]);
        }
        return item;
    }
}

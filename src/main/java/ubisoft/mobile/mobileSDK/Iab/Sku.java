/*
 * Holds a store product as plain public fields: its listing details, optional subscription details
 * and, after a purchase, its token, order and receipt. toString builds a single log line and adds
 * the subscription part only when subscriptionPeriod is set. It adds the purchase part when a
 * token or an order id is present.
 */
package ubisoft.mobile.mobileSDK.Iab;

/**
 * A product of the store as the engine gets it: its details, and for a purchase its token, order and receipt.
 */
public class Sku
{
    public enum SkuType { Managed, Subscription }

    public String id;
    public SkuType type;
    public String title;
    public String description;
    public String formattedPrice;
    /**
     * The numeric form of formattedPrice; IabUtils.findPrice turns "1,99 €" into 1.99.
     */
    public float price;
    public String currency;

    public String subscriptionPeriod;
    public String freeTrialPeriod;
    public String formattedDiscountPrice;
    public float discountPrice;
    public String discountPeriod;

    public String purchaseToken;
    public String orderId;
    public String signature;
    public String completeReceipt;

    @Override
    public String toString()
    {
        String text = "Sku " + id + " (" + type + ") \"" + title + "\": " + description + ", " + formattedPrice + " = " + price + " " + currency;
        // A managed item has a null subscriptionPeriod, so its text stops at the price and
        // currency.
        if (subscriptionPeriod != null)
        {
            text += ", every " + subscriptionPeriod + ", free trial " + freeTrialPeriod + ", introductory " + formattedDiscountPrice + " = " + discountPrice + " for " + discountPeriod;
        }
        // Either field alone is enough, and the one that is missing prints as "null".
        if (purchaseToken != null || orderId != null)
        {
            text += ", order " + orderId + ", token " + purchaseToken;
        }
        return text;
    }
}

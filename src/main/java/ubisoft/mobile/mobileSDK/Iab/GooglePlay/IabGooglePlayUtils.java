/*
 * Connects the app to the Google Play in-app billing service and relays each billing result to
 * native code through static native callbacks. Iab_Initialization binds the service; once it
 * connects, the supported API versions are probed and cached in billing_support and
 * billing_support_sub, and every later query, purchase and consume call passes these versions.
 * Product details, consumes and owned-purchase queries run on background threads, while purchases
 * start an activity flow whose result comes back through Iab_onActivityResult. All state is static
 * and shared: the service, its connection and the purchase broadcast receiver live until IabOnQuit
 * or OnDestroy releases them.
 */
package ubisoft.mobile.mobileSDK.Iab.GooglePlay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Iab.IabUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Utils;

public class IabGooglePlayUtils
{
    /**
     * Prefix for every log line written through Utils.LogT.
     */
    private static final String TAG = "[MSDK IAB]";

    /**
     * Cached billing API versions for "inapp" and "subs" items; -1 means not yet probed or no
     * version from 6 down to 3 reported support, and any value of 0 or more is returned as is by
     * the probe methods.
     */
    public static int billing_support = -1;
    public static int billing_support_sub = -1;

    /**
     * Set only from onServiceConnected and cleared on disconnect, on a failed bind or on quit;
     * null means purchase and consume calls cannot reach the store.
     */
    static IInAppBillingService mService = null;
    /**
     * A non-null connection also acts as the "already initialized" flag, since it is assigned
     * before bindService is called.
     */
    static ServiceConnection mServiceConn = null;
    /**
     * Registered at most once, from the owned-purchases thread, and unregistered by IabOnQuit or
     * OnDestroy.
     */
    static IabBroadcastReceiver mBroadcastReceiver = null;
    static PromoCodeListener mPromoListener = null;

    /**
     * Starts an asynchronous bind; the result reaches native code only later, through
     * GooglePlayInitCallback from onServiceConnected. A second call is ignored while mServiceConn
     * is non-null, including while the first bind is still pending.
     */
    public static void Iab_Initialization() throws Exception
    {
        Utils.LogT(TAG, 0, "->Iab_Initialization()");

        if (mServiceConn == null)
        {
            mServiceConn = new ServiceConnection()
            {
                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    mService = null;
                    Utils.LogT(TAG, 1, "onServiceDisconnected");
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    // A null binder counts as a failed connection: the binding is released and the
                    // fields reset so a later Iab_Initialization can bind again, and native code
                    // gets -1 for all three values.
                    if(service == null)
                    {
                        //to avoid leak issue
                        if(mServiceConn != null)
                        {
                            Utils.GetAppContext().unbindService(mServiceConn);
                            mServiceConn = null;
                            mService = null;
                        }

                        Utils.LogT(TAG, 1, "onServiceConnected fail");
                        GooglePlayInitCallback(-1, -1, -1);
                        return;
                    }
                    // The cached versions are cleared and probed again on each connection so the
                    // callback reports what the connected store supports now. The probes run only
                    // after mService is assigned, because both call through it.
                    mService = IInAppBillingService.Stub.asInterface(service);

                    // force the supported billing versions to be queried again
                    billing_support = -1;
                    billing_support_sub = -1;
                    Iab_BillingSupport_Inapp();
                    Iab_BillingSupport_Sub();
                    Utils.LogT(TAG, 1, "onServiceConnected success");
                    // A status of 0 comes with both probed versions; either may still be -1 if the
                    // store rejected versions 6 to 3 for that item type.
                    GooglePlayInitCallback(0, billing_support, billing_support_sub);
                    return;
                }
            };

            // The intent names the Play Store package explicitly, so the bind goes to that app's
            // billing service.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            Utils.GetAppContext().bindService(serviceIntent, mServiceConn, android.content.Context.BIND_AUTO_CREATE);

        }
        else
        {
            Utils.LogT(TAG, 0, "IabInitialization already called, no need to call it again");
        }
        Utils.LogT(TAG, 0, "<-Iab_Initialization()");
    }

    /**
     * Reports the bind outcome: status 0 on success or -1 on failure, followed by the inapp and
     * subs versions.
     */
    static native void GooglePlayInitCallback(int p_requestId, int p_responseCode, int p_subResponseCode);

    /**
     * Indexed directly by a store response code for logging, so each entry's position must match
     * its code; a response of 7 logs "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED", while a
     * response of 12 is past the end and is logged as the raw number.
     */
    static private String error_code_string[] =
            {
                    "BILLING_RESPONSE_RESULT_OK",                   //0
                    "BILLING_RESPONSE_RESULT_USER_CANCELED",        //1
                    "EROR_NOT_DOCUMENTED = 2",                             //2
                    "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE",  //3
                    "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE",     //4
                    "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR",      //5
                    "BILLING_RESPONSE_RESULT_ERROR",                //6
                    "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED",   //7
                    "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED"        //8
            };

    /**
     * Fetches product details off the calling thread and reports them once through
     * GooglePlayGetSkusCallback; the return value is always 0 and says nothing about the outcome.
     * Both lists are consumed: the worker removes ids from them as it queries, so they end up
     * empty on success.
     */
    public static int Iab_AsynchGetSkus(final ArrayList<String> p_skuList, final ArrayList<String> p_skuListSubs)
    {
        Utils.LogT(TAG, 0, "->Iab_AsynchGetSkus(p_skus)");


        //if the list is null
        if(p_skuList != null)
        {
            new Thread(
                    new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // Details from every batch collect here and are handed over in one
                                // success callback after both lists are drained.
                                final ArrayList<Sku> skuArray = new ArrayList<Sku>();

                            /*
                             * google play store limit the number of sku id for quering details create a loop to process all request
                             */

                                while( p_skuList.size() > 0 || p_skuListSubs.size() > 0)
                                {
                                    // Each pass takes one batch of ids, all inapp ids first and
                                    // subscriptions after, and queries it with the cached version
                                    // for that type.
                                    String type = "inapp";
                                    int version = billing_support;
                                    ArrayList skuList = null;
                                    if(p_skuList.size() > 0)
                                    {
                                        // A batch holds at most 19 ids, so 45 inapp ids go out as
                                        // batches of 19, 19 and 7 before any subscription is
                                        // queried.
                                        skuList = new ArrayList<String>(p_skuList.subList(0, Math.min(19, p_skuList.size())));
                                        // removeAll drops every occurrence of the batched ids, so
                                        // a duplicate that appears later in the list is removed
                                        // too and is never queried again.
                                        p_skuList.removeAll(skuList);
                                    }
                                    else if(p_skuListSubs.size() > 0)
                                    {
                                        type = "subs";
                                        version = billing_support_sub;

                                        skuList = new ArrayList<String>(p_skuListSubs.subList(0, Math.min(19, p_skuListSubs.size())));
                                        p_skuListSubs.removeAll(skuList);
                                    }
                                    else
                                        continue;

                                    Bundle querySkus = new Bundle();
                                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                                    Bundle skuDetails;
                                    // This runs on the worker thread; if mService is null it
                                    // throws NullPointerException, which the handler below reports
                                    // as -2.
                                    skuDetails = mService.getSkuDetails(
                                            version,
                                            Utils.GetAppContext().getPackageName(),
                                            type,
                                            querySkus);
                                    // Only 0 is treated as success; any other code ends the whole
                                    // request after the first failing batch.
                                    int response = skuDetails.getInt("RESPONSE_CODE");

                                    if (response == 0)
                                    {
                                        Utils.LogT(TAG, 0, "Iab_AsynchGetSkus success");
                                        ArrayList<String> receivedSkuArray = skuDetails.getStringArrayList("DETAILS_LIST");

                                        // A missing details list is skipped silently, and the loop
                                        // moves on to the next batch.
                                        if (receivedSkuArray != null)
                                        {
                                            for (String thisResponse : receivedSkuArray)
                                            {
                                                try
                                                {
                                                    JSONObject jsonFromRaw = new JSONObject(thisResponse);
                                                    Utils.LogT(TAG, 0, "Iab_AsynchGetSkus: " + jsonFromRaw.toString());

                                                    Sku skuFound = new Sku();
                                                    skuFound.description = jsonFromRaw.getString("description");
                                                    skuFound.formattedPrice = jsonFromRaw.getString("price");
                                                    skuFound.title = jsonFromRaw.getString("title");
                                                    skuFound.id = jsonFromRaw.getString("productId");

                                                    // The item type in the JSON decides the Sku type;
                                                    // any other value is only logged and the type field
                                                    // is left unset here.
                                                    if(jsonFromRaw.getString("type").equals("inapp"))
                                                    {
                                                        skuFound.type = Sku.SkuType.Managed;
                                                    }
                                                    else if(jsonFromRaw.getString("type").equals("subs"))
                                                    {
                                                        skuFound.type = Sku.SkuType.Subscription;
                                                    }
                                                    else
                                                        Utils.LogT(TAG, 4, "Iab_AsynchGetSkus: Unkown type of IAP item: " + jsonFromRaw.getString("type"));

                                                    // The numeric price is derived from the formatted
                                                    // price text by IabUtils.findPrice, and the currency
                                                    // code is read separately.
                                                    skuFound.price = IabUtils.findPrice(skuFound.formattedPrice);
                                                    skuFound.currency = jsonFromRaw.getString("price_currency_code");

                                                    // Trial and introductory fields are read only for
                                                    // subscriptions, and only when the JSON carries
                                                    // them.
                                                    if(skuFound.type == Sku.SkuType.Subscription)
                                                    {
                                                        skuFound.subscriptionPeriod = jsonFromRaw.getString("subscriptionPeriod");
                                                        if(skuFound.subscriptionPeriod != null)
                                                        {
                                                            if(jsonFromRaw.has("freeTrialPeriod"))
                                                            {
                                                                skuFound.freeTrialPeriod = jsonFromRaw.getString("freeTrialPeriod");
                                                                Utils.LogT(TAG, 0, "freeTrialPeriod " + skuFound.freeTrialPeriod);
                                                            }
                                                            if(jsonFromRaw.has("introductoryPrice"))
                                                            {
                                                                skuFound.formattedDiscountPrice = jsonFromRaw.getString("introductoryPrice");
                                                                skuFound.discountPrice = IabUtils.findPrice(skuFound.formattedDiscountPrice);
                                                                Utils.LogT(TAG, 0, "formattedDiscountPrice " + skuFound.formattedDiscountPrice);
                                                                skuFound.discountPeriod = jsonFromRaw.getString("introductoryPricePeriod");
                                                                int introPriceCycles = jsonFromRaw.getInt("introductoryPriceCycles");
                                                                // The intro period is prefixed with its cycle count
                                                                // when it spans more than one cycle or matches the
                                                                // billing period; for example, 3 cycles of "P1M"
                                                                // become "3 period P1M", while one "P1W" cycle on a
                                                                // "P1M" plan stays "P1W".
                                                                if(introPriceCycles > 1 || skuFound.subscriptionPeriod.equals(skuFound.discountPeriod))
                                                                    skuFound.discountPeriod = String.valueOf(introPriceCycles) + " period " + skuFound.discountPeriod;
                                                                Utils.LogT(TAG, 0, "discountPeriod " + skuFound.discountPeriod);
                                                            }
                                                        }
                                                    }

                                                    skuArray.add(skuFound);

                                                    Utils.LogT(TAG, 2, "Sku received: " + skuFound);
                                                }
                                                catch (JSONException e)
                                                {
                                                    // A parse failure reports -1 but does not stop the
                                                    // loop, so the success callback can still fire later
                                                    // with the items that did parse.
                                                    Utils.LogT(TAG, 4, "Can't parse json response in Iab_AsynchGetSkus");

                                                    GooglePlayGetSkusCallback(-1,null);//TODO check who is listening
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // The bounds check keeps codes beyond the table from
                                        // indexing past its end.
                                        if (response < error_code_string.length)
                                            Utils.LogT(TAG, 4, "Iab_AsynchGetSkus error during request, response: " + error_code_string[response]);
                                        else
                                            Utils.LogT(TAG, 4, "Iab_AsynchGetSkus error during request, response value: " + response);
                                        // Details from earlier batches are discarded; native code
                                        // receives only the failing response code.
                                        GooglePlayGetSkusCallback(response, null);//TODO check who is listening
                                        return;
                                    }
                                }

                                // Reached only after both lists are empty and every batch answered
                                // 0.
                                Utils.LogT(TAG, 1, "Number of product received = " + skuArray.size());

                                GooglePlayGetSkusCallback(0,skuArray);//TODO check who is listening
                            }
                            catch (RemoteException e)
                            {
                                // Remote failures, null pointers, other exceptions and even Errors
                                // are all reported as -2, so the native side receives a callback
                                // in each of these cases.
                                Utils.LogT(TAG, 4, "Remote Exception in IabGetSkus: " + e.getMessage());

                                GooglePlayGetSkusCallback(-2,null);//TODO check who is listening
                            }
                            catch (NullPointerException e)
                            {
                                Utils.LogT(TAG, 4, "NullPointerException in IabGetSkus: " + e.getMessage());

                                GooglePlayGetSkusCallback(-2,null);//TODO check who is listening
                            }
                            catch(Exception e)
                            {
                                Utils.LogT(TAG, 4, "Exception [" +  e.getClass().getName()+ "] in IabGetSkus: " + e.getMessage());

                                GooglePlayGetSkusCallback(-2,null);//TODO check who is listening
                            }
                            catch(Error e)
                            {
                                Utils.LogT(TAG, 4, "Error [" + e.getClass().getName()+ "] in IabGetSkus: " + e.getMessage());

                                GooglePlayGetSkusCallback(-2,null);//TODO check who is listening
                            }
                        }
                    }).start();
        }
        else
        {
            Utils.LogT(TAG, 4, "list of sku is null !");
            GooglePlayGetSkusCallback(-2,null);//TODO check who is listening
        }

        return 0;
    }

    /**
     * Delivers the status (0, a store response code, -1 or -2) and the parsed list, which is null
     * on failure.
     */
    static native void GooglePlayGetSkusCallback(int p_requestId, ArrayList<Sku> p_output);

    /**
     * Returns the cached subscription version when one is known; otherwise it asks the store about
     * versions 6, 5, 4 and 3 in that order and caches the first that answers 0. With mService null
     * the call throws NullPointerException.
     */
    static public int Iab_BillingSupport_Sub()
    {
        if (billing_support_sub > -1)
        {
            return billing_support_sub;
        }
        String pkgName = Utils.GetAppContext().getPackageName();
        for (int i = 6; i >= 3; --i)
        {
            try
            {
                // A RemoteException on one version is swallowed and the next lower version is
                // tried.
                int response = mService.isBillingSupported(i, pkgName, "subs");
                if (response == 0)
                {
                    billing_support_sub = i;
                    return i;
                }
            }
            catch (RemoteException e)
            {
            }
        }
        // Nothing is cached here, so the next call probes all four versions again.
        return -1;
    }

    /**
     * Same descending probe as Iab_BillingSupport_Sub, but for "inapp" items and cached in
     * billing_support.
     */
    public static int Iab_BillingSupport_Inapp()
    {
        if (billing_support > -1)
        {
            return billing_support;
        }
        String pkgName = Utils.GetAppContext().getPackageName();
        for (int i = 6; i >= 3; --i)
        {
            try
            {
                int response = mService.isBillingSupported(i, pkgName, "inapp");
                if (response == 0)
                {
                    billing_support = i;
                    return i;
                }
            }
            catch (RemoteException e)
            {
            }
        }
        return -1;
    }


    /**
     * Asks the store for a buy intent and launches it from the game activity; the purchase result
     * arrives later in Iab_onActivityResult. Returns null when disconnected, when the cached
     * version does not allow the request, when the intent cannot be sent or on a remote error;
     * otherwise it returns the store bundle, including bundles with a non-zero response. The
     * request id is passed to the store as the developer payload string.
     */
    public static Bundle Iab_PurchaseSku(int p_requestId, String p_skuId, String type, ArrayList<String> p_oldSkuIds, String p_prorationMode)
    {
        Utils.LogT(TAG, 1, "->Iab_PurchaseSku(" + p_requestId + ", " + p_skuId + ", " + type + ")");
        if(mService == null)
        {
            Utils.LogT(TAG, 4, "Iab_PurchaseSku: mService Disconnected");
            return null;
        }

        try
        {
            Bundle buyIntentBundle = null;
            // For subscriptions the call used depends on the cached version: 6 supports extra
            // parameters, 5 supports replacing old SKUs, and 3 to 4 allow only a plain purchase.
            if("subs".equals(type))
            {
                if(billing_support_sub == 6)
                {
                    Bundle extraParams = new Bundle();
                    if(p_oldSkuIds != null)
                    {
                        // The old SKUs are passed so the new subscription replaces them.
                        extraParams.putStringArrayList("skusToReplace", p_oldSkuIds);
                    }

                    // Any mode string containing "noReplaceSkusProration" turns proration off for
                    // the replacement.
                    if(p_prorationMode != null && p_prorationMode.contains("noReplaceSkusProration"))
                    {
                        extraParams.putBoolean("replaceSkusProration", false);
                    }

                    buyIntentBundle = mService.getBuyIntentExtraParams(billing_support_sub, Utils.GetAppContext().getPackageName(), p_skuId, type, Integer.toString(p_requestId), extraParams);
                }
                else if(billing_support_sub == 5)
                {
                    // Versions below 6 cannot express the no-proration mode, so such a request
                    // returns null without reaching the store.
                    if (p_prorationMode != null && p_prorationMode.contains("noReplaceSkusProration"))
                    {
                        Utils.LogT(TAG, 4, "Iab_PurchaseSku: Unsupport Version: uses noReplaceSkusProration should after version 6 now is version 5");
                        return null;
                    }

                    // The replace-SKUs call is used only when there are old SKU ids to replace.
                    if(p_oldSkuIds == null)
                        buyIntentBundle = mService.getBuyIntent(billing_support_sub, Utils.GetAppContext().getPackageName(), p_skuId, type,  Integer.toString(p_requestId));
                    else
                        buyIntentBundle = mService.getBuyIntentToReplaceSkus(billing_support_sub, Utils.GetAppContext().getPackageName(), p_oldSkuIds, p_skuId, type, Integer.toString(p_requestId));
                }
                else if(billing_support_sub >= 3)
                {
                    if (p_prorationMode != null && p_prorationMode.contains("noReplaceSkusProration"))
                    {
                        Utils.LogT(TAG, 4, "Iab_PurchaseSku: Unsupport Version: uses noReplaceSkusProration should after version 6 now is version 4");
                        return null;
                    }

                    // Below version 5 an upgrade or downgrade request is rejected rather than sent
                    // as a plain purchase.
                    if(p_oldSkuIds != null)
                    {
                        Utils.LogT(TAG, 4, "Iab_PurchaseSku: Unsupport Version: upgrade/downgrade is availabe after version 5 now is version 4");
                        return null;
                    }
                    buyIntentBundle = mService.getBuyIntent(billing_support_sub, Utils.GetAppContext().getPackageName(), p_skuId, type, Integer.toString(p_requestId));
                }
                else
                {
                    Utils.LogT(TAG, 4, "Iab_PurchaseSku: Unsupport Version: only version 3 or above supported");
                    return null;
                }
            }
            else
            {
                // Any type other than "subs" goes through the inapp path with the inapp version; a
                // version of -1 means the probe never succeeded and the call returns null.
                if(billing_support >= 3)
                {
                    buyIntentBundle = mService.getBuyIntent(billing_support,
                            Utils.GetAppContext().getPackageName(), p_skuId,
                            type, Integer.toString(p_requestId));
                }
                else
                {
                    Utils.LogT(TAG, 4, "Iab_PurchaseSku: Unsupport Version: only version 3 or above supported");
                    return null;
                }
            }

            // Throws NullPointerException if the store returned a null bundle, and that exception
            // is not caught here.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                try
                {
                    //start purchase flow
                    Activity ma = Utils.GetGameActivity();
                    // 8004 is the request code that Iab_onActivityResult checks, so both places
                    // must use the same value.
                    ma.startIntentSenderForResult(pendingIntent.getIntentSender(), 8004, new Intent(),
                            Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
                            Integer.valueOf(0).intValue());

                    // Returning the bundle only means the flow started; the purchase outcome still
                    // comes through GooglePlayBuyCallback.
                    return buyIntentBundle;
                }
                catch(IntentSender.SendIntentException ex)
                {
                    Utils.LogT(TAG, 4, "Iab_PurchaseSku: SendIntentException: " + ex.getMessage());
                }

                return null;
            }
            else if(response == 7)
            {
                // Response 7 means the item is already owned; the bundle goes back to the caller
                // without starting a flow.
                Utils.LogT(TAG, 2, "item already purchased: " + buyIntentBundle.getString("INAPP_PURCHASE_DATA"));
                return buyIntentBundle;
            }
            else
            {
                // Other non-zero responses also return the bundle, so callers must check
                // RESPONSE_CODE themselves.
                Utils.LogT(TAG, 4, "Iab_PurchaseSku response is not 0: " + response);
                return buyIntentBundle;
            }
        }
        catch (RemoteException e)
        {
            Utils.LogT(TAG, 4, "Iab_PurchaseSku: RemoteException: " + e.getMessage());
        }

        return null;
    }

    /**
     * Must be called from the activity's result handling; it acts only on request code 8004 and
     * reports through GooglePlayBuyCallback, always with 0 as the request id.
     */
    public static void Iab_onActivityResult(int requestCode, int resultCode, Intent data){
        Utils.LogT(TAG, 0, "Iab_onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // 8004 is the request code used to start the Google Play purchase flow
        if (requestCode == 8004){
            if (data != null) {
                // A missing RESPONSE_CODE extra reads as 0 and is handled like a success.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");


                if (resultCode == Activity.RESULT_OK) {
                    // On success, the token and order id are optional and fall back to null, so a
                    // receipt that lacks them still reaches native code.
                    if(responseCode == 0){
                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String purchaseState = jo.getString("purchaseState");

                            Utils.LogT(TAG, 0, "Purchase state: " + purchaseState);
                            Sku newowned = new Sku();
                            newowned.id = jo.getString("productId");
                            newowned.purchaseToken = jo.optString("purchaseToken",null);
                            newowned.orderId = jo.optString("orderId",null);
                            newowned.signature = signature;
                            newowned.completeReceipt = purchaseData;

                            Utils.LogT(TAG, 0, "Purchased: " + newowned.id);
                            Utils.LogT(TAG, 0, "    Token: " + newowned.purchaseToken);
                            Utils.LogT(TAG, 0, "    OrderId: " + newowned.orderId);
                            Utils.LogT(TAG, 0, "    Signature: " + newowned.signature);
                            Utils.LogT(TAG, 0, "    Complete receipt: " + newowned.completeReceipt);

                            GooglePlayBuyCallback(0, responseCode, newowned);//TODO check who is listening
                        }
                        catch(JSONException ex)
                        {
                            Utils.LogT(TAG, 0, "Failed to parse purchase data." + ex.getMessage());
                             GooglePlayBuyCallback(0, -1, null);//TODO check who is listening
                        }
                    }
                    else
                    {
                        // With a non-zero response code the same fields are read with getString,
                        // so a missing token or order id throws and reports -1 with no item.
                        try {
                            JSONObject jo = new JSONObject(purchaseData);

                            Sku newowned = new Sku();
                            newowned.id = jo.getString("productId");
                            newowned.purchaseToken = jo.getString("purchaseToken");
                            newowned.orderId = jo.getString("orderId");
                            newowned.signature = signature;
                            newowned.completeReceipt = purchaseData;

                            Utils.LogT(TAG, 0, "Purchased: " + newowned.id);
                            Utils.LogT(TAG, 0, "    Token: " + newowned.purchaseToken);
                            Utils.LogT(TAG, 0, "    OrderId: " + newowned.orderId);
                            Utils.LogT(TAG, 0, "    Signature: " + newowned.signature);
                            Utils.LogT(TAG, 0, "    Complete receipt: " + newowned.completeReceipt);

                            // Native code gets status 0 with the store's non-zero code and the
                            // parsed item, so it must check the response code and not the status.
                            Utils.LogT(TAG, 0, "Purchase fail: response code: " + responseCode);
                            GooglePlayBuyCallback(0, responseCode, newowned);//TODO check who is listening
                        }
                        catch(JSONException ex)
                        {
                            Utils.LogT(TAG, 0, "ResponseCode[" + responseCode + "] Failed to parse purchase data." + ex.getMessage());
                            GooglePlayBuyCallback(0, -1, null);//TODO check who is listening
                        }
                    }
                } else {
                    // Any result other than RESULT_OK, such as a cancelled activity, reports -2
                    // without reading the extras.
                    Utils.LogT(TAG, 0, "Purchase fail: resultCode: " + resultCode);
                    GooglePlayBuyCallback(0, -2, null);//TODO check who is listening
                }
            }
            else
            {
                // A null intent is also reported as -2, the same value as a non-OK activity
                // result.
                Utils.LogT(TAG, 0, "Purchase fail: data == null");
                GooglePlayBuyCallback(0, -2, null);//TODO check who is listening
            }
        }

    }

    /**
     * Delivers the status, the store response code or -1 and -2 for local failures, and the parsed
     * purchase or null.
     */
    static native void GooglePlayBuyCallback(int p_requestId, int p_responseCode, Sku p_output);

    /**
     * Consumes an owned purchase by its token on a background thread; it always uses the inapp
     * version, and the result is reported to GooglePlayConsumeCallback along with the caller's
     * request id and token.
     */
    public static void Iab_consumeSku(final int p_requestId, final String p_skuToken)
    {
        Utils.LogT(TAG, 0, "Enter Iab_consumeSku(" + p_requestId + ", " + p_skuToken + ")");
        new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        // mService is read on the worker thread, so a disconnect that happens
                        // before the thread runs is reported here as -1.
                        if(mService == null)
                        {
                            Utils.LogT(TAG, 4, "Iab_PurchaseSku: mService Disconnected");
                            GooglePlayConsumeCallback(p_requestId, -1, p_skuToken);
                            return;
                        }
                        try
                        {
                            int result = mService.consumePurchase(
                                    billing_support,
                                    Utils.GetAppContext().getPackageName(),
                                    p_skuToken);

                            // The store's own result code is passed through unchanged, so 0 means
                            // consumed.
                            GooglePlayConsumeCallback(p_requestId, result, p_skuToken);

                        } catch (RemoteException e)
                        {
                            Utils.LogT(TAG, 4, "Iab_consumeSku: RemoteException: " + e.getMessage());

                            GooglePlayConsumeCallback(p_requestId, -1, p_skuToken);
                        }
                        catch(Exception e)
                        {
                            Utils.LogT(TAG, 4, "Iab_consumeSku: Exception[" + e.getClass().getName() + "]: " + e.getMessage());

                            GooglePlayConsumeCallback(p_requestId, -1, p_skuToken);
                        }
                    }
                }).start();
    }

    /**
     * The third argument carries back the same token that was passed to Iab_consumeSku.
     */
    static native void GooglePlayConsumeCallback(int p_requestId, int p_responseCode, String p_skuId);

    /**
     * Lists every owned inapp item and then every owned subscription on a background thread and
     * reports them in one GooglePlayPurchasedSkusCallback; the return value is always 0.
     */
    public static int Iab_purchasedSkus()
    {
        new Thread(
                new Runnable()
                {
                    // Fills up across all pages of both item types and is passed to native code
                    // only if no page fails.
                    ArrayList<Sku> purchasedSkus = new ArrayList<Sku>();
                    // Shared between getPurchases, which sets it for each page, and
                    // handleResponseErrored, which checks it.
                    int response = 0;
                    // Returns true after reporting a non-zero response, so the caller stops
                    // paging; an Error thrown by the native callback is logged and not rethrown.
                    public Boolean handleResponseErrored () {
                        if (response != 0)
                        {
                            try{
                                GooglePlayPurchasedSkusCallback(response, null); //TODO check who is listening
                            }
                            catch(Error ex)
                            {
                                Utils.LogT(TAG, 4, "Error while calling GooglePlayPurchasedSkusCallback: " + ex.getMessage());
                            }
                            return true;
                        }
                        return false;
                    }
                    public void run()
                    {
                        try
                        {
                            //register a receiver for promo code purchases
                            if (mBroadcastReceiver == null)
                            {
                                // The receiver is registered on the first call only; later calls
                                // reuse it, and only IabOnQuit or OnDestroy remove it.
                                Utils.LogT(TAG, 2, "Register intent for promocode ...");
                                if(mPromoListener == null)
                                {
                                    mPromoListener = new PromoCodeListener();
                                }
                                mBroadcastReceiver = new IabBroadcastReceiver(mPromoListener);
                                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                                Utils.GetAppContext().registerReceiver(mBroadcastReceiver, broadcastFilter);
                                Utils.LogT(TAG, 2, "Done");
                            }

                            // Paging starts with a null token and repeats while the store returns
                            // a continuation token.
                            String continuationToken = null;
                            do
                            {
                                continuationToken = getPurchases(billing_support, "inapp", continuationToken);
                                if (handleResponseErrored())
                                    return;
                            } while(continuationToken != null);
                            do
                            {
                                // The inapp loop ends only when the token is null, so subscription
                                // paging also starts from the first page.
                                continuationToken = getPurchases(billing_support_sub, "subs", continuationToken);
                                if (handleResponseErrored())
                                    return;
                            } while(continuationToken != null);

                            try
                            {
                                // Reached only when every page of both types answered 0; an empty
                                // list means nothing is owned.
                                GooglePlayPurchasedSkusCallback(0,purchasedSkus);
                            }
                            catch(Error ex)
                            {
                                Utils.LogT(TAG, 4, "Error while calling GooglePlayPurchasedSkusCallback: " + ex.getMessage());
                            }
                        }
                        catch (RemoteException e)
                        {
                            // A remote failure reports -1; a null service or missing response list
                            // ends as a NullPointerException and reports -3.
                            Utils.LogT(TAG, 4, "Iab_purchasedSkus: RemoteException: " + e.getMessage());
                            GooglePlayPurchasedSkusCallback(-1,null);
                        }
                        catch (NullPointerException e)
                        {
                            Utils.LogT(TAG, 4, "Iab_purchasedSkus: NullPointerException: " + e.getMessage());
                            GooglePlayPurchasedSkusCallback(-3,null);
                        }
                    }
                    // Fetches one page of owned items of the given type, appends the ones that
                    // parse to purchasedSkus and returns the next continuation token. On a
                    // non-zero response it returns the input token unchanged, and the caller stops
                    // because response is then non-zero.
                    public String getPurchases(int version, String skuType, String token) throws RemoteException {
                        Bundle ownedItems = mService.getPurchases(version, Utils.GetAppContext().getPackageName(), skuType, token);
                        response = ownedItems.getInt("RESPONSE_CODE");

                        if (response == 0)
                        {
                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            Utils.LogT(TAG, 0, "Already owned product ownedSkus number = " + ownedSkus.size());
                            Utils.LogT(TAG, 0, "Already owned product purchaseDataList number = " + purchaseDataList.size());
                            Utils.LogT(TAG, 0, "Already owned product signatureList number = " + signatureList.size());

                            // The three lists are parallel, so the item, data and signature of one
                            // purchase share the same index.
                            for (int i = 0; i < purchaseDataList.size(); ++i)
                            {
                                String purchaseData = purchaseDataList.get(i);
                                String signature = null;
                                // When no signature list is sent, each item's signature stays
                                // null.
                                if (signatureList != null)
                                    signature = signatureList.get(i);
                                String sku = ownedSkus.get(i);


                                // Each purchase is parsed on its own; a JSON error only skips that
                                // item and the page goes on.
                                try {
                                    JSONObject jo = new JSONObject(purchaseData);
                                    Sku newowned = new Sku();
                                    newowned.id= jo.getString("productId");
                                    String skuPackageName = jo.getString("packageName");
                                    // The order id and token are optional and become null when
                                    // absent, while a missing productId or packageName throws and
                                    // skips the item.
                                    String skuOrderId = jo.optString("orderId",null);
                                    String skuPurchaseToken = jo.optString("purchaseToken",null);
                                    newowned.orderId = skuOrderId;
                                    newowned.purchaseToken = skuPurchaseToken;
                                    newowned.completeReceipt = purchaseData;
                                    newowned.signature = signature;

                                    Utils.LogT(TAG, 0, "Owned product: " + sku);
                                    Utils.LogT(TAG, 0, "    json sku:" +  newowned.id);
                                    Utils.LogT(TAG, 0, "    signature: " +  newowned.signature);
                                    Utils.LogT(TAG, 0, "    skuPackageName: " + skuPackageName);
                                    Utils.LogT(TAG, 0, "    skuOrderId: " + skuOrderId);
                                    Utils.LogT(TAG, 0, "    skuPurchaseToken: " + skuPurchaseToken);
                                    Utils.LogT(TAG, 0, "data: " + purchaseData);

                                    purchasedSkus.add(newowned);
                                }
                                catch(JSONException ex)
                                {
                                    Utils.LogT(TAG, 4, "Java Iab_purchasedSkus JSONException : " + ex.getMessage());
                                }

                            }
                            // if continuationToken != null, getPurchases is called again
                            // with it to retrieve more items
                            return continuationToken;
                        }
                        return token;
                    }
                }).start();

        return 0;
    }
    /**
     * Delivers the status, 0 or the failing store code or -1 or -3, and the owned items, which are
     * null on failure.
     */
    static native void GooglePlayPurchasedSkusCallback(int p_requestId, ArrayList<Sku> p_output);

    /**
     * Releases the service binding and the purchase receiver; clearing the fields lets a later
     * Iab_Initialization bind again.
     */
    public static void IabOnQuit()
    {

        // This unbinds even when the bind is still pending and mService is null.
        if (mServiceConn != null)
        {
            Utils.GetAppContext().unbindService(mServiceConn);
            mServiceConn = null;
            mService = null;
        }

        //To avoid leak issue on OnQuit
        if (mBroadcastReceiver != null)
        {
            // Unregistering also lets the next owned-purchases query register a fresh receiver.
            Utils.GetAppContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

    }

    /**
     * The broadcast listener given to the purchase-update receiver; on each broadcast it only
     * writes a log line.
     */
    public static class PromoCodeListener implements IabBroadcastReceiver.IabBroadcastListener
    {
        @Override
        public void receivedBroadcast()
        {
            Utils.LogT(TAG, 2, "TODO: Received a promo code !!!");
        }
    }

    /**
     * Same cleanup as IabOnQuit, except that the binding is released only once the service has
     * connected.
     */
    public static void OnDestroy()
    {
        // While a bind is still pending, mService is null, so the connection is kept and
        // mServiceConn stays set.
        if ((mServiceConn != null) && (mService != null))
        {
            Utils.GetAppContext().unbindService(mServiceConn);
            mServiceConn = null;
            mService = null;
        }

        if (mBroadcastReceiver != null)
        {
            Utils.GetAppContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

}

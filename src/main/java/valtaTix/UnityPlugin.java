/*
 * Connects Unity game code to the Google Play Billing library. Unity calls the public methods on
 * the shared instance, and each result goes back through UnitySendMessage to the
 * "OpenIABEventManager" object, naming one of the callback methods below and passing a text
 * payload. init must run first: it builds the BillingClient, the purchase listener and the
 * acknowledge listener on the UI thread, then starts the connection. Inventory queries store SKU
 * details and purchases for each type, in-app and subscription, and purchase starts look those up
 * to build the intent for UnityProxyActivity. Purchase results arrive in the listener as JSON, and
 * consumeProduct takes that JSON back to consume an in-app item or acknowledge a subscription.
 */
package valtaTix;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class UnityPlugin {
    /**
     * Tag for every Log call in this class, both debug and error.
     */
    public static final String TAG = "OpenIAB-UnityPlugin";

    // Callbacks
    private static final String EVENT_MANAGER = "OpenIABEventManager";
    /**
     * These are method names on the Unity object EVENT_MANAGER, which UnitySendMessage invokes
     * with the payload string as its one argument.
     */
    private static final String QUERY_INVENTORY_FAILED_CALLBACK = "OnQueryInventoryFailed";
    private static final String QUERY_INVENTORY_SUCCEEDED_CALLBACK = "OnQueryInventorySucceeded";
    private static final String PURCHASE_SUCCEEDED_CALLBACK = "OnPurchaseSucceeded";
    private static final String PURCHASE_FAILED_CALLBACK = "OnPurchaseFailed";
    private static final String CONSUME_PURCHASE_SUCCEEDED_CALLBACK = "OnConsumePurchaseSucceeded";
    private static final String CONSUME_PURCHASE_FAILED_CALLBACK = "OnConsumePurchaseFailed";
    private static final String MAP_SKU_FAILED_CALLBACK = "OnMapSkuFailed";
    private static final String BILLING_SUPPORTED_CALLBACK = "OnBillingSupported";
    private static final String BILLING_NOT_SUPPORTED_CALLBACK = "OnBillingNotSupported";

    /**
     * Created on the first call to instance(). startProxyPurchaseActivity checks the billing
     * client through instance(), so init must have run on this same object.
     */
    private static UnityPlugin s_instance = null;

    public static UnityPlugin instance() {
        if (s_instance == null) {
            s_instance = new UnityPlugin();
        }
        return s_instance;
    }

    // variables
    private boolean isDebugLogEnabled = true;
    /**
     * Public and static, so other classes can read it. This class only ever sets it to true, just
     * before it starts the proxy purchase activity.
     */
    public static boolean sendRequest = false;
    public static final String NAME_GOOGLE = "com.google.play";
    /**
     * The last stored result of a successful inventory query for each type. updatePurchaseList
     * later swaps entries in the two purchase lists.
     */
    private List<SkuDetails> _skuDetailsList;
    private List<Purchase> _purchaseList;
    private List<SkuDetails> _skuDetailsListSubs;
    private List<Purchase> _purchaseListSubs;
    /**
     * Each flag becomes true when its type's query has been stored. The combined inventory is sent
     * only when both flags are true.
     */
    private boolean _queryInventoryItemSkusFinished = false;
    private boolean _queryInventorySubSkusFinished = false;
    /**
     * Shared by every subscription acknowledgement that consumeProduct starts; it is created in
     * init.
     */
    private AcknowledgePurchaseResponseListener _acknowledgePurchaseResponseListener;

    // Billing Client
    private BillingClient _billingClient;

    /**
     * Returns null until init's UI-thread task has run, and again after unbindService.
     */
    public BillingClient getBillingClient() {
        return _billingClient;
    }

    /**
     * The setup is posted to the UI thread. If init is called from another thread, _billingClient
     * may still be null when init returns, so callers should wait for the BILLING_SUPPORTED
     * callback.
     */
    public void init() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result,
                                                   List<Purchase> purchases) {

                        // The broadcast goes out for every update, before the result is checked,
                        // so any receiver hears about failures and cancellations as well as
                        // successes.
                        UnityPlayer.currentActivity.sendBroadcast(new Intent("valtaTix.ACTION_FINISH"));
                        logDebugUnity("Purchase finished: " + result.getResponseCode());

                        // Only an OK result with a non-null list reaches the per-purchase loop.
                        // Each purchase in the list is handled and reported separately.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchases != null) {
                            logDebugUnity("Purchase successful.");
                            for (Purchase purchase : purchases) {
                                // A purchase in any state other than PURCHASED, such as PENDING,
                                // is reported to Unity as a failure, and the loop moves on to the
                                // next purchase.
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    logDebugUnity("Purchase not completed, state: " + purchase.getPurchaseState());
                                    UnityPlayer.UnitySendMessage(EVENT_MANAGER, PURCHASE_FAILED_CALLBACK, "Error purchasing: Purchase is pending");
                                    continue;
                                }
                                // Send purchase to unity
                                String info;
                                try {
                                    // purchaseToJson looks up the item type in the stored SKU
                                    // details. If the SKU was not in the inventory, it writes an
                                    // empty type.
                                    info = purchaseToJson(purchase);
                                } catch (JSONException e) {
                                    info = "-1|Couldn't serialize the purchase";
                                    logDebugUnity(info);
                                    UnityPlayer.UnitySendMessage(EVENT_MANAGER, PURCHASE_FAILED_CALLBACK, info);
                                    // The return leaves the whole listener, so the remaining
                                    // purchases in the list are neither reported nor stored.
                                    return;
                                }

                                logDebugUnity("Send purchase");
                                UnityPlayer.UnitySendMessage(EVENT_MANAGER, PURCHASE_SUCCEEDED_CALLBACK, info);
                                // Stored purchases with the same SKU are swapped for the new ones,
                                // so later lookups of a replacement token see the latest purchase.
                                updatePurchaseList(purchases);
                            }
                        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            Log.e(TAG, "Error purchasing: User cancelled purchase");
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, PURCHASE_FAILED_CALLBACK, "Error purchasing: User cancelled purchase");
                        } else {
                            Log.e(TAG, "Error purchasing: " + result.getDebugMessage());
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, PURCHASE_FAILED_CALLBACK, "Error purchasing: " + result.getDebugMessage());
                        }
                    }
                };

                // The library requires enablePendingPurchases before build. Pending purchases then
                // reach the listener above, which reports them as failures.
                _billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                        .enablePendingPurchases()
                        .setListener(purchaseUpdateListener)
                        .build();

                // On success it reports CONSUME_PURCHASE_SUCCEEDED with an empty payload. The
                // in-app consume path reports the purchase token instead.
                _acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        logDebugUnity("AcknowledgePurchase finished. result: " + billingResult.getDebugMessage());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            logDebugUnity("AcknowledgePurchase successful. " + "Provisioning.");

                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, CONSUME_PURCHASE_SUCCEEDED_CALLBACK, "");
                        } else {
                            Log.e(TAG, "Error while AcknowledgePurchase: " + billingResult.getDebugMessage());

                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, CONSUME_PURCHASE_FAILED_CALLBACK, "Error while consuming: " + billingResult.getDebugMessage());
                        }
                    }
                };

                // The connection is made asynchronously. BILLING_SUPPORTED is Unity's signal that
                // queries and purchases can now use the client.
                _billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        logDebugUnity("Setup finished.");

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            logDebugUnity("Setup successful.");
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, BILLING_SUPPORTED_CALLBACK, "");
                        } else {
                            Log.e(TAG, "Problem setting up in-app billing: " + billingResult.getDebugMessage());
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, BILLING_NOT_SUPPORTED_CALLBACK, "Problem setting up in-app billing: " + billingResult.getDebugMessage());
                        }
                    }

                    // A disconnect is only logged. Nothing here reconnects, so later calls use the
                    // disconnected client.
                    @Override
                    public void onBillingServiceDisconnected() {
                        logDebugUnity("Billing Service Disconnected.");
                    }
                });
            }
        });
    }

    /**
     * After endConnection the field is set to null, so startProxyPurchaseActivity refuses to run
     * until init is called again.
     */
    public void unbindService() {
        if (_billingClient != null) {
            _billingClient.endConnection();
            _billingClient = null;
        }
    }

    /**
     * Needs init to have set _billingClient. The check is true only when the SUBSCRIPTIONS feature
     * answers OK.
     */
    public boolean areSubscriptionsSupported() {
        return _billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).
                getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Only the in-app query runs here. The success message needs both finished flags, so on a
     * fresh instance that has never loaded subscriptions, a successful call sends nothing to
     * Unity.
     */
    public void queryInventory(String[] skuList) {
        queryInventory(skuList, true);
    }

    /**
     * Starts two asynchronous queries. Whichever one finishes second sends the combined inventory.
     */
    public void queryInventory(String[] skuList, String[] subSkuList) {
        queryInventory(skuList, true);
        queryInventory(subSkuList, false);
    }

    public void purchaseProduct(String sku, String devPayload) {
        // Both one-time products and subscriptions go through the same proxy launch with
        // isReplaced false.
        startProxyPurchaseActivity(sku, false);
    }

    public void purchaseSubscription(String sku, String devPayload) {
        startProxyPurchaseActivity(sku, false);
    }

    public void purchaseAndReplaceSubscription(String sku, String skuToReplace, String devPayload) {
        // The purchase token of the stored purchase for skuToReplace is looked up and passed to
        // the proxy along with the new SKU.
        startProxyPurchaseActivity(sku, true, skuToReplace);
    }

    /**
     * Expects the JSON that purchaseToJson produces, with the keys itemType, token,
     * developerPayload, receipt and purchaseState. If any key is missing, the error is only logged
     * and Unity gets no callback.
     */
    public void consumeProduct(String jsonStr) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String itemType;
                String token;
                String developerPayload;
                String receipt;
                String purchaseState;
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    itemType = jsonObject.getString("itemType");
                    token = jsonObject.getString("token");
                    developerPayload = jsonObject.getString("developerPayload");
                    receipt = jsonObject.getString("receipt");
                    purchaseState = jsonObject.getString("purchaseState");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    return;
                }

                // Any itemType other than INAPP takes the subscription path, including the empty
                // type written for purchases that have no stored SKU details.
                if (itemType.equals(BillingClient.SkuType.INAPP)) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();

                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            logDebugUnity("Consumption finished. Purchase: " + purchaseToken + ", result: " + billingResult.getDebugMessage());

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                logDebugUnity("Consumption successful. " + "Provisioning.");
                                UnityPlayer.UnitySendMessage(EVENT_MANAGER, CONSUME_PURCHASE_SUCCEEDED_CALLBACK, purchaseToken);
                            } else {
                                Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
                                UnityPlayer.UnitySendMessage(EVENT_MANAGER, CONSUME_PURCHASE_FAILED_CALLBACK, "Error while consuming: " + billingResult.getDebugMessage());
                            }
                        }
                    };

                    // The result arrives in the listener above, which reports success with the
                    // consumed purchase token.
                    _billingClient.consumeAsync(consumeParams, listener);
                } else {
                    // getString returns a numeric value, such as the purchaseState written by
                    // purchaseToJson, as decimal text, so the constant is compared through
                    // String.valueOf. A subscription in any other state gets no callback.
                    if (purchaseState.equals(String.valueOf(Purchase.PurchaseState.PURCHASED))) {
                        // "0" matches the receipt value that purchaseToJson writes for a purchase
                        // not yet acknowledged. The result arrives through
                        // _acknowledgePurchaseResponseListener.
                        if (receipt.equals("0")) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(token)
                                            .build();

                            _billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    _acknowledgePurchaseResponseListener);
                            logDebugUnity("Run acknowledgePurchase");
                        } else {
                            // An already acknowledged subscription is reported as a success at
                            // once with its token, without calling the library.
                            logDebugUnity("Purchase subscription already acknowledged");
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, CONSUME_PURCHASE_SUCCEEDED_CALLBACK, token);
                        }
                    }
                }
            }
        });
    }

    public boolean isDebugLog() {
        return isDebugLogEnabled;
    }

    public void enableDebugLogging(boolean enabled) {
        isDebugLogEnabled = enabled;
    }

    public void enableDebugLogging(boolean enabled, String tag) {
        isDebugLogEnabled = enabled;
    }

    /**
     * Only debug messages depend on the flag. Errors go straight to Log.e and are always logged.
     */
    private void logDebugUnity(String message) {
        if (isDebugLogEnabled) {
            Log.d(TAG, message);
        }
    }

    /**
     * Two steps for one type: SKU details are fetched asynchronously, then the callback queries
     * purchases of the same type synchronously and stores both only if both steps succeed.
     */
    private void queryInventory(String[] skuList, final boolean isInapp) {
        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        final String skuType;
        if (isInapp) {
            skuType = BillingClient.SkuType.INAPP;
        } else {
            skuType = BillingClient.SkuType.SUBS;
        }
        skuDetailsParams.setSkusList(Arrays.asList(skuList))
                .setType(skuType);
        _billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                logDebugUnity("Query Inventory finished.");

                // On failure nothing is stored and the type's finished flag keeps its value.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK, "");
                    return;
                }

                logDebugUnity("Query inventory was successful.");

                // If the details list is null, nothing is stored and Unity gets no callback.
                if (skuDetailsList != null) {
                    Purchase.PurchasesResult result = _billingClient.queryPurchases(skuType);

                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK, result.getBillingResult().getDebugMessage());
                        return;
                    }

                    List<Purchase> purchaseList = result.getPurchasesList();
                    // A type's details, purchases and finished flag are stored together, once both
                    // of its queries succeeded. The flags are not reset in this class, so once both
                    // types have finished, every later successful query of either type sends a
                    // combined inventory.
                    if (isInapp) {
                        _skuDetailsList = skuDetailsList;
                        _purchaseList = purchaseList;
                        _queryInventoryItemSkusFinished = true;
                    } else {
                        _skuDetailsListSubs = skuDetailsList;
                        _purchaseListSubs = purchaseList;
                        _queryInventorySubSkusFinished = true;
                    }

                    // Send the combined inventory once both inapp and subs have been loaded
                    if (_queryInventoryItemSkusFinished && _queryInventorySubSkusFinished) {
                        // Copies of the current response's lists receive the other type's stored
                        // lists, so the message holds both in-app and subscription items whichever
                        // query finished last, and the stored lists stay as they were.
                        skuDetailsList = new ArrayList<SkuDetails>(skuDetailsList);
                        purchaseList = new ArrayList<Purchase>(purchaseList);
                        if (isInapp) {
                            skuDetailsList.addAll(_skuDetailsListSubs);
                            purchaseList.addAll(_purchaseListSubs);
                        } else {
                            skuDetailsList.addAll(_skuDetailsList);
                            purchaseList.addAll(_purchaseList);
                        }
                        // Send inventory to unity
                        String info;
                        try {
                            info = inventoryToJson(skuDetailsList, purchaseList);
                        } catch (JSONException e) {
                            // The payload carries the debug message of the successful details
                            // query, not the message of the JSON error.
                            info = "Couldn't serialize the inventory:" + billingResult.getDebugMessage();
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK, info);
                            return;
                        }
                        UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_SUCCEEDED_CALLBACK, info);
                    }
                }
            }
        });
    }

    /**
     * The argument is a SkuDetails JSON string, not a bare SKU id. The SkuDetails constructor
     * throws JSONException for text it cannot parse, and that is reported at the outer catch. The
     * work runs synchronously on the caller's thread.
     */
    public void queryPurchase(String sku) {
        logDebugUnity("queryPurchase for sku=" + sku);
        String info;
        try {
            SkuDetails skuDetails = new SkuDetails(sku);
            Purchase.PurchasesResult result = _billingClient.queryPurchases(skuDetails.getType());

            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK, result.getBillingResult().getDebugMessage());
                return;
            }

            List<Purchase> purchaseList = result.getPurchasesList();

            // Purchases of the same type whose SKU differs are removed in place, leaving only the
            // matches for the requested SKU.
            Iterator<Purchase> iterator = purchaseList.listIterator();
            while (iterator.hasNext()) {
                Purchase purchase = iterator.next();
                if (!skuDetails.getSku().equals(purchase.getSku())) {
                    iterator.remove();
                }
            }

            try {
                // A null details list makes inventoryToJson leave out the skuMap key, so this
                // payload has only purchaseMap.
                info = inventoryToJson(null, purchaseList);
            } catch (JSONException e) {
                info = "Couldn't serialize the purchases inventory";
                UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK, info);
                return;
            }

            UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_SUCCEEDED_CALLBACK, info);
        } catch (JSONException e) {
            info = "Couldn't serialize the sku";
            UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK, info);
            return;
        }
    }

    private void startProxyPurchaseActivity(String sku, boolean isReplaced) {
        // An empty skuToReplace means no purchase token is looked up.
        startProxyPurchaseActivity(sku, isReplaced, "");
    }

    private void startProxyPurchaseActivity(String sku, boolean isReplaced, String skuToReplace) {
        if (instance().getBillingClient() == null) {
            Log.e(TAG, "OpenIAB UnityPlugin not initialized!");
            return;
        }

        // Stays empty when there is no purchase to replace or none is stored for skuToReplace.
        String purchaseToken = "";
        if (skuToReplace != ""){
            Purchase purchase = getPurchaseInInventory(skuToReplace);
            if (purchase != null)
                purchaseToken = purchase.getPurchaseToken();
        }

        // Only SKUs stored by an earlier successful inventory query can be bought. Otherwise the
        // error is only logged, and Unity gets no callback.
        SkuDetails skuDetails = getSkuDetailsInInventory(sku);
        if (skuDetails != null) {
            sendRequest = true;
            Intent intent = new Intent(UnityPlayer.currentActivity, UnityProxyActivity.class);
            // The original details JSON is passed, so the proxy activity can build the SkuDetails
            // again.
            intent.putExtra("sku", skuDetails.getOriginalJson());
            intent.putExtra("isReplaced", isReplaced);
            intent.putExtra("skuToReplace", skuToReplace);
            intent.putExtra("purchaseToken", purchaseToken);
            UnityPlayer.currentActivity.startActivity(intent);
        } else {
            Log.e(TAG, "startProxyPurchaseActivity Error: Sku not found in map");
        }
    }

    /**
     * Searches the in-app details before the subscription details and returns the first match, or
     * null when neither list holds the SKU or neither list is loaded.
     */
    private SkuDetails getSkuDetailsInInventory(String sku) {
        SkuDetails result = null;
        if (_skuDetailsList != null)
            for (SkuDetails skuDetails : _skuDetailsList) {
                if (sku.equals(skuDetails.getSku())) {
                    return skuDetails;
                }
            }
        if (_skuDetailsListSubs != null)
            for (SkuDetails skuDetails : _skuDetailsListSubs) {
                if (sku.equals(skuDetails.getSku())) {
                    result = skuDetails;
                    break;
                }
            }

        return result;
    }

    /**
     * The item type comes from the stored SKU details. Example: a purchase whose SKU is not stored
     * gets itemType "", and consumeProduct then treats it as a subscription.
     */
    private String purchaseToJson(Purchase purchase) throws JSONException {
        SkuDetails skuDetails = getSkuDetailsInInventory(purchase.getSku());
        if (skuDetails != null) {
            return purchaseToJson(purchase, skuDetails.getType());
        } else {
            Log.e(TAG, "Not found type for puchase:" + purchase.getSku());
            return purchaseToJson(purchase, "");
        }
    }

    /**
     * The keys match those consumeProduct reads back. receipt is 1 when the purchase is
     * acknowledged and 0 when it is not.
     */
    private String purchaseToJson(Purchase purchase, String type) throws JSONException {
        return new JSONStringer()
                .object()
                .key("itemType").value(type)
                .key("orderId").value(purchase.getOrderId())
                .key("packageName").value(purchase.getPackageName())
                .key("sku").value(purchase.getSku())
                .key("purchaseTime").value(purchase.getPurchaseTime())
                .key("purchaseState").value(purchase.getPurchaseState())
                .key("developerPayload").value(purchase.getDeveloperPayload())
                .key("token").value(purchase.getPurchaseToken())
                .key("originalJson").value(purchase.getOriginalJson())
                .key("signature").value(purchase.getSignature())
                .key("appstoreName").value(NAME_GOOGLE)
                .key("receipt").value(purchase.isAcknowledged() ? 1 : 0)
                .endObject()
                .toString();
    }

    /**
     * Builds {"skuMap":[[sku, detailsJson],...],"purchaseMap":[[sku, purchaseJson],...]}. Each
     * inner entry is a two-element array whose second element is the nested object serialized as a
     * string, not as an object.
     */
    private String inventoryToJson(List<SkuDetails> skuDetailsList,
                                   List<Purchase> purchaseList) throws JSONException {
        JSONStringer jsonStringer = new JSONStringer()
                .object();
        if (skuDetailsList != null) {
            jsonStringer.key("skuMap").array();
            for (SkuDetails skuDetails : skuDetailsList) {
                jsonStringer.array();
                jsonStringer.value(skuDetails.getSku());
                jsonStringer.value(skuDetailsToJson(skuDetails));
                jsonStringer.endArray();
            }
            jsonStringer.endArray();
        }

        jsonStringer.key("purchaseMap").array();
        for (Purchase purchase : purchaseList) {
            jsonStringer.array();
            jsonStringer.value(purchase.getSku());
            jsonStringer.value(purchaseToJson(purchase));
            jsonStringer.endArray();
        }
        jsonStringer.endArray();

        return jsonStringer.endObject().toString();
    }

    /**
     * itemType and type both carry getType, so either key gives the same value.
     */
    private String skuDetailsToJson(SkuDetails skuDetails) throws JSONException {
        return new JSONStringer()
                .object()
                .key("itemType").value(skuDetails.getType())
                .key("sku").value(skuDetails.getSku())
                .key("type").value(skuDetails.getType())
                .key("price").value(skuDetails.getPrice())
                .key("title").value(skuDetails.getTitle())
                .key("description").value(skuDetails.getDescription())
                .key("freeTrialPeriod").value(skuDetails.getFreeTrialPeriod())
                .key("introductoryPrice").value(skuDetails.getIntroductoryPrice())
                .key("introductoryPriceAmountMicros").value(skuDetails.getIntroductoryPriceAmountMicros())
                .key("introductoryPriceCycles").value(skuDetails.getIntroductoryPriceCycles())
                .key("introductoryPricePeriod").value(skuDetails.getIntroductoryPricePeriod())
                .key("json").value(skuDetails.getOriginalJson())
                .endObject()
                .toString();
    }

    /**
     * Returns the first stored in-app purchase with this SKU, or null when there is none or the
     * list is not loaded.
     */
    private Purchase getPurchaseInPurchaseList(String sku) {
        Purchase result = null;
        if (_purchaseList != null)
            for (Purchase purchase : _purchaseList) {
                if (sku.equals(purchase.getSku())) {
                    result = purchase;
                    break;
                }
            }
        return result;
    }

    /**
     * Same as the in-app search, but over the stored subscription purchases.
     */
    private Purchase getPurchaseInPurchaseListSubs(String sku) {
        Purchase result = null;
        if (_purchaseListSubs != null)
            for (Purchase purchase : _purchaseListSubs) {
                if (sku.equals(purchase.getSku())) {
                    result = purchase;
                    break;
                }
            }
        return result;
    }

    /**
     * In-app purchases are checked first, so a SKU present in both lists resolves to the in-app
     * purchase.
     */
    private Purchase getPurchaseInInventory(String sku) {
        Purchase result = getPurchaseInPurchaseList(sku);
        if (result != null)
            return result;

        return getPurchaseInPurchaseListSubs(sku);
    }

    /**
     * Each stored purchase with a matching SKU in either list is swapped for the new one, moving
     * to the end of its list. Example: a purchase for an SKU not already stored is not added, so
     * only SKUs already in the inventory are updated.
     */
    private void updatePurchaseList(List<Purchase> purchaseList) {
        for (Purchase purchase : purchaseList) {
            String sku = purchase.getSku();

            Purchase purchaseLoc = getPurchaseInPurchaseList(sku);
            if (purchaseLoc != null) {
                _purchaseList.remove(purchaseLoc);
                _purchaseList.add(purchase);
            }

            purchaseLoc = getPurchaseInPurchaseListSubs(sku);
            if (purchaseLoc != null) {
                _purchaseListSubs.remove(purchaseLoc);
                _purchaseListSubs.add(purchase);
            }
        }
    }
}

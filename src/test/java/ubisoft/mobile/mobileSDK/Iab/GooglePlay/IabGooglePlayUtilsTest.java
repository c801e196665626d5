/*
 * Tests drive the Google Play billing helper's static entry points under Robolectric and check
 * what it reports through its callbacks. ShadowIab replaces the five static callbacks so that each
 * one posts its tag and arguments as a list into the shared calls queue. next waits on that queue,
 * so a test calls an entry point, idles the main looper when binding is involved, then compares
 * the next list taken. bind answers the billing bind intent with a given store binder before
 * initializing. quit calls IabOnQuit and empties the queue after each test, so no binding,
 * receiver or unread call carries into the next test.
 */
package ubisoft.mobile.mobileSDK.Iab.GooglePlay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService.Stub;
import com.calranor.horsehaven.adventures.SparkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.*;
import java.util.concurrent.*;

import ubisoft.mobile.mobileSDK.Iab.Sku;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IabGooglePlayUtilsTest.ShadowIab.class)
public class IabGooglePlayUtilsTest
{
    /**
     * Static because the shadow callbacks are static. A blocking queue lets next wait for a
     * callback that arrives after the entry point has returned.
     */
    static final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();
    /**
     * Spliced into a product's JSON through the extra argument, so it starts with a comma; it
     * gives a subscription period of P1M.
     */
    static final String SUB = ",\"subscriptionPeriod\":\"P1M\"";
    /**
     * Purchase data placed into purchase results. Its productId, purchaseToken and orderId are the
     * values the buy assertions expect in the parsed Sku.
     */
    static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"tok\",\"orderId\":\"o1\",\"purchaseState\":0}";
    /**
     * Broadcast that the helper listens for once purchases are listed; the quit test checks that
     * the receiver is gone after IabOnQuit.
     */
    static final Intent UPDATED = new Intent("com.android.vending.billing.PURCHASES_UPDATED");

    /**
     * Each replacement keeps the real argument order behind a name tag, so a whole callback can be
     * compared as one list such as [init, 0, 6, 6].
     */
    @Implements(IabGooglePlayUtils.class)
    public static class ShadowIab
    {
        @Implementation protected static void GooglePlayInitCallback(int a, int b, int c) { calls.add(Arrays.asList("init", a, b, c)); }
        @Implementation protected static void GooglePlayGetSkusCallback(int a, ArrayList<Sku> b) { calls.add(Arrays.asList("skus", a, b)); }
        @Implementation protected static void GooglePlayBuyCallback(int a, int b, Sku c) { calls.add(Arrays.asList("buy", a, b, c)); }
        @Implementation protected static void GooglePlayConsumeCallback(int a, int b, String c) { calls.add(Arrays.asList("consume", a, b, c)); }
        @Implementation protected static void GooglePlayPurchasedSkusCallback(int a, ArrayList<Sku> b) { calls.add(Arrays.asList("owned", a, b)); }
    }

    ActivityController<SparkActivity> controller;
    SparkActivity activity;
    Application app;

    @Before
    public void start()
    {
        // setup runs the activity through its creation lifecycle, so the helper has a live
        // SparkActivity to bind from.
        controller = Robolectric.buildActivity(SparkActivity.class).setup();
        activity = controller.get();
        app = activity.getApplication();
    }

    @After
    public void quit()
    {
        // Unbinds the store and drops the receiver, so the static helper starts the next test
        // unbound. Clearing the queue afterwards discards any callback that was left unread.
        IabGooglePlayUtils.IabOnQuit();
        calls.clear();
    }

    /**
     * Builds one product-details JSON object. extra is pasted in verbatim before the closing
     * brace, so it must be empty or begin with a comma. For example,
     * product("gem","inapp","$1.99","") gives
     * {"productId":"gem","type":"inapp","price":"$1.99",...,"description":"D"}.
     */
    static String product(String id, String type, String price, String extra)
    {
        return "{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"" + price + "\",\"price_currency_code\":\"EUR\",\"title\":\"T\",\"description\":\"D\"" + extra + "}";
    }

    /** The store app installed: the program's binding reaches it. */
    List<Object> bind(Stub store) throws Exception
    {
        // Any bindService call for the billing bind intent aimed at com.android.vending is
        // answered with store, so the helper's connection receives that binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
        IabGooglePlayUtils.Iab_Initialization();
        // The service connection is delivered on the main looper, so the init callback only
        // appears after idling.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the init callback, for example [init, 0, 6, 6] for a plain Stub.
        return next();
    }

    static List<Object> next() throws InterruptedException
    {
        // A null result means no callback came within ten seconds. Asserting here fails the test
        // at this point rather than later with a null list.
        List<Object> call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        return call;
    }

    /** A store whose subscriptions stop at version top. */
    class Store extends Stub
    {
        /**
         * The highest API version at which this store accepts subscriptions. isBillingSupported
         * answers 3 for "subs" above it and defers to Stub in every other case. For example,
         * Store(5) answers 3 for subs at version 6 but gives Stub's answer at version 5 and for
         * inapp at any version.
         */
        final int top;

        Store(int top, String... products) throws Exception
        {
            super(app, products);
            this.top = top;
        }

        @Override
        public int isBillingSupported(int version, String pkg, String type)
        {
            return version > top && type.equals("subs") ? 3 : super.isBillingSupported(version, pkg, type);
        }
    }

    static Intent screen(Bundle buy)
    {
        // Unwraps the PendingIntent stored under BUY_INTENT, so the extras the helper put into the
        // purchase request can be read.
        return shadowOf((PendingIntent) buy.getParcelable("BUY_INTENT")).getSavedIntent();
    }

    @Test
    public void initializationReportsTheStoresVersionsOrAFailedBindingAndDestroyUnbinds() throws Exception
    {
        IabGooglePlayUtils.Iab_Initialization();
        shadowOf(Looper.getMainLooper()).idle();
        // With no binding registered, initialization reports -1 for all three values.
        assertEquals(Arrays.asList("init", -1, -1, -1), next());
        assertEquals(Arrays.asList("init", 0, 6, 6), bind(new Stub(app)));
        // Destroying the activity must unbind; the shadow then lists two unbound connections.
        controller.pause().stop().destroy();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // A fresh activity shows that binding works again after the previous one was destroyed.
        start();
        assertEquals(Arrays.asList("init", 0, 6, 6), bind(new Stub(app)));
        // Checks that the app's manifest requests the billing permission.
        assertTrue(List.of(app.getPackageManager().getPackageInfo(app.getPackageName(), 4096).requestedPermissions).contains("com.android.vending.BILLING"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getSkusAsksInChunksAndParsesPricesAndSubscriptionOffers() throws Exception
    {
        // There are 27 products in all. The 25 in-app ids go in the first list passed to the
        // helper and the subscriptions in the second.
        String[] products = new String[27];
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < 25; i++)
        {
            ids.add("gem" + i);
            // Prices use a decimal comma and a euro sign, for example "24,99 €" for i = 24, and
            // the assertion below expects 24.99 from it.
            products[i] = product("gem" + i, "inapp", i + ",99 €", "");
        }
        products[25] = product("vip", "subs", "$4.99", SUB + ",\"freeTrialPeriod\":\"P1W\"");
        products[26] = product("gold", "subs", "$9.99", SUB + ",\"introductoryPrice\":\"$0.99\",\"introductoryPricePeriod\":\"P1M\",\"introductoryPriceCycles\":2");
        bind(new Stub(app, products));

        // "none" matches no product in the store, so 28 requested ids yield 27 Skus.
        IabGooglePlayUtils.Iab_AsynchGetSkus(ids, new ArrayList<>(List.of("vip", "gold", "none")));
        List<Object> call = next();
        assertEquals(0, call.get(1));
        List<Sku> skus = (List<Sku>) call.get(2);
        assertEquals(27, skus.size());
        Sku gem = skus.get(24), vip = skus.get(25), gold = skus.get(26);
        // The currency comes from price_currency_code, not from the symbol in the price text.
        assertEquals("gem24 Managed 24.99 EUR", gem.id + " " + gem.type + " " + gem.price + " " + gem.currency);
        // The subscription keeps its period and free trial. formattedDiscountPrice stays null when
        // there is no introductory price.
        assertEquals("vip Subscription 4.99 P1M P1W null", vip.id + " " + vip.type + " " + vip.price + " " + vip.subscriptionPeriod + " " + vip.freeTrialPeriod + " " + vip.formattedDiscountPrice);
        // The symbol is stripped from gold's $0.99. discountPeriod combines
        // introductoryPriceCycles and introductoryPricePeriod as "2 period P1M".
        assertEquals("0.99 2 period P1M", gold.discountPrice + " " + gold.discountPeriod);
    }

    @Test
    public void purchaseOpensTheStoresScreenForInAppAndSubscriptions() throws Exception
    {
        String[] products = { product("gem", "inapp", "$1.99", ""), product("vip", "subs", "$4.99", SUB) };
        // a store without subscriptions still sells in-app products
        bind(new Store(2, products));
        // Store(2) refuses subscriptions at the bound version, yet the in-app purchase still gets
        // a screen. The developer payload is the request id 7 as text.
        Bundle buy = IabGooglePlayUtils.Iab_PurchaseSku(7, "gem", "inapp", null, null);
        assertEquals("gem inapp 7", screen(buy).getStringExtra("sku") + " " + screen(buy).getStringExtra("type") + " " + screen(buy).getStringExtra("developerPayload"));
        // The screen is launched with request code 8004, the code that purchase results are fed
        // back with in the next test.
        assertEquals(8004, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A subscription purchase on that store returns null instead of a bundle.
        assertNull(IabGooglePlayUtils.Iab_PurchaseSku(8, "vip", "subs", null, null));

        IabGooglePlayUtils.IabOnQuit();
        bind(new Stub(app, products));
        // Replacing "old" with the mode "noReplaceSkusProration" sets the replaceSkusProration
        // extra to false; its default in the read is true.
        Intent upgrade = screen(IabGooglePlayUtils.Iab_PurchaseSku(9, "vip", "subs", new ArrayList<>(List.of("old")), "noReplaceSkusProration"));
        assertEquals("vip [old] false", upgrade.getStringExtra("sku") + " " + upgrade.getStringArrayListExtra("skusToReplace") + " " + upgrade.getBooleanExtra("replaceSkusProration", true));

        // version 5 replaces skus but knows no proration
        IabGooglePlayUtils.IabOnQuit();
        bind(new Store(5, products));
        // On Store(5), asking for that proration mode returns null.
        assertNull(IabGooglePlayUtils.Iab_PurchaseSku(10, "vip", "subs", null, "noReplaceSkusProration"));
        // On the same store, a plain replacement without a proration mode still opens a screen.
        upgrade = screen(IabGooglePlayUtils.Iab_PurchaseSku(11, "vip", "subs", new ArrayList<>(List.of("old")), null));
        assertEquals("[old] 11", upgrade.getStringArrayListExtra("skusToReplace") + " " + upgrade.getStringExtra("developerPayload"));
    }

    @Test
    public void purchaseResultReportsPaidFailedCanceledOrMissing() throws Exception
    {
        Stub paid = new Stub(app)
        {
            @Override
            public int answerPurchase(Intent data)
            {
                // Fills the result Intent the way a completed purchase would and reports
                // RESULT_OK.
                data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", GEM).putExtra("INAPP_DATA_SIGNATURE", "sig");
                return Activity.RESULT_OK;
            }
        };
        Intent data = new Intent();
        // The result goes straight to the activity under code 8004, so no binding is needed on
        // this path. Index 2 of the buy callback holds the response code and index 3 holds the
        // Sku.
        shadowOf(activity).callOnActivityResult(8004, paid.answerPurchase(data), data);
        List<Object> call = next();
        Sku sku = (Sku) call.get(3);
        // completeReceipt is the raw purchase JSON, and signature comes from INAPP_DATA_SIGNATURE.
        assertEquals("0 gem tok o1 sig " + GEM, call.get(2) + " " + sku.id + " " + sku.purchaseToken + " " + sku.orderId + " " + sku.signature + " " + sku.completeReceipt);

        // A non-zero response code 7 is passed through, and the Sku is still parsed from the
        // purchase data.
        shadowOf(activity).callOnActivityResult(8004, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7).putExtra("INAPP_PURCHASE_DATA", GEM));
        call = next();
        assertEquals("7 gem", call.get(2) + " " + ((Sku) call.get(3)).id);

        data = new Intent();
        shadowOf(activity).callOnActivityResult(8004, new Stub(app).answerPurchase(data), data);
        // The default Stub answer leaves no purchase data, and the callback carries -2 and no Sku.
        assertEquals(Arrays.asList("buy", 0, -2, null), next());
        // A null result Intent gives the same -2 report.
        shadowOf(activity).callOnActivityResult(8004, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("buy", 0, -2, null), next());
    }

    @Test
    public void consumeReportsTheStoresAnswer() throws Exception
    {
        bind(new Stub(app));
        IabGooglePlayUtils.Iab_consumeSku(4, "tok");
        // The callback echoes the request id 4 and the token, with 8 as the plain Stub's answer.
        assertEquals(Arrays.asList("consume", 4, 8, "tok"), next());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void purchasedSkusFollowsContinuationAndListensForPromoCodes() throws Exception
    {
        bind(new Stub(app)
        {
            @Override
            public Bundle getPurchases(int version, String pkg, String type, String token)
            {
                Bundle page = super.getPurchases(version, pkg, type, token);
                // Each page adds one purchase named by its type and page, for example inapp1 for
                // the first inapp page.
                String id = type + (token == null ? 1 : 2);
                page.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(id);
                page.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"" + id + "\",\"packageName\":\"p\",\"purchaseToken\":\"t" + id + "\"}");
                page.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("s");
                // Only the first inapp page returns the continuation token "next". inapp is
                // therefore fetched twice and subs once, giving inapp1, inapp2 and subs1 in that
                // order.
                page.putString("INAPP_CONTINUATION_TOKEN", token == null && type.equals("inapp") ? "next" : null);
                return page;
            }
        });
        IabGooglePlayUtils.Iab_purchasedSkus();
        String owned = "";
        for (Sku sku : (List<Sku>) next().get(2))
        {
            owned += sku.id + "/" + sku.purchaseToken + " ";
        }
        assertEquals("inapp1/tinapp1 inapp2/tinapp2 subs1/tsubs1 ", owned);

        // Once purchases are listed, this broadcast must reach the helper's receiver, which logs a
        // line containing "promo code" under the tag [MSDK IAB].
        app.sendBroadcast(UPDATED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("[MSDK IAB]").stream().anyMatch(log -> log.msg.contains("promo code")));
    }

    @Test
    public void quitUnbindsTheStoreAndStopsListening() throws Exception
    {
        bind(new Stub(app));
        IabGooglePlayUtils.Iab_purchasedSkus();
        // With no purchases, the owned callback carries an empty list with code 0.
        assertEquals(Arrays.asList("owned", 0, new ArrayList<Sku>()), next());
        // The purchase listing registered the PURCHASES_UPDATED receiver.
        assertTrue(shadowOf(app).hasReceiverForIntent(UPDATED));

        IabGooglePlayUtils.IabOnQuit();
        assertFalse(shadowOf(app).hasReceiverForIntent(UPDATED));
        // Quitting unbinds exactly one connection, the store bound at the start of this test.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        IabGooglePlayUtils.Iab_consumeSku(5, "tok");
        // Without a store, consume reports -1 while still echoing the request id and the token.
        assertEquals(Arrays.asList("consume", 5, -1, "tok"), next());
    }
}

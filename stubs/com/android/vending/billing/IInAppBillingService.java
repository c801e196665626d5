// Stand-in for the store app's in-app billing service (IInAppBillingService, an AIDL interface, versions 3
// to 6), hand-written in the shape AIDL gives it. Stub is the store's side and answers for a buyer who does not
// pay: it supports versions 3 to 6, gives the details of the products it is given (each the JSON of its
// details, with "productId" and "type"), hands out a buy intent for them whose purchase screen the buyer
// cancels (answerPurchase, the one member by which the store acts), and owns nothing, so nothing is consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) throws RemoteException;

    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /** The most product ids one details query may ask for. */
        private static final int MAX_SKUS = 20;

        private final Context store;
        private final List<JSONObject> products = new ArrayList<JSONObject>();

        public Stub(Context store, String... productDetails) throws JSONException
        {
            this.store = store;
            for (String details : productDetails)
            {
                products.add(new JSONObject(details));
            }
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj)
        {
            return obj == null ? null : (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
        {
            boolean known = "inapp".equals(type) || "subs".equals(type);
            return known && apiVersion >= 3 && apiVersion <= 6 ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            Bundle answer = new Bundle();
            ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
            int response = isBillingSupported(apiVersion, packageName, type);
            if (response == 0 && (ids == null || ids.size() > MAX_SKUS))
            {
                response = 5;
            }
            answer.putInt("RESPONSE_CODE", response);
            if (response == 0)
            {
                ArrayList<String> details = new ArrayList<String>();
                for (JSONObject product : products)
                {
                    if (ids.contains(product.optString("productId")) && type.equals(product.optString("type")))
                    {
                        details.add(product.toString());
                    }
                }
                answer.putStringArrayList("DETAILS_LIST", details);
            }
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            return buyIntent(apiVersion, sku, type, developerPayload, new Intent());
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload)
        {
            return buyIntent(apiVersion, newSku, type, developerPayload, new Intent().putStringArrayListExtra("skusToReplace", new ArrayList<String>(oldSkus)));
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams)
        {
            return buyIntent(apiVersion, sku, type, developerPayload, new Intent().putExtras(extraParams));
        }

        /** A buy intent that opens the store's purchase screen for the product, if the store has it. */
        private Bundle buyIntent(int apiVersion, String sku, String type, String developerPayload, Intent purchase)
        {
            Bundle answer = new Bundle();
            int response = isBillingSupported(apiVersion, null, type);
            if (response == 0)
            {
                response = 4;
                for (JSONObject product : products)
                {
                    if (sku.equals(product.optString("productId")) && type.equals(product.optString("type")))
                    {
                        response = 0;
                    }
                }
            }
            answer.putInt("RESPONSE_CODE", response);
            if (response == 0)
            {
                purchase.setPackage("com.android.vending").putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(store, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            return answer;
        }

        /** The store's purchase screen closing: fills the result data and gives the result code. The buyer cancels. */
        public int answerPurchase(Intent data)
        {
            data.putExtra("RESPONSE_CODE", 1);
            return Activity.RESULT_CANCELED;
        }

        /**
         * Always empty lists in this stub, whatever was bought, and continuationToken is ignored;
         * the store's real service lists the items the user owns.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            Bundle answer = new Bundle();
            int response = isBillingSupported(apiVersion, packageName, type);
            answer.putInt("RESPONSE_CODE", response);
            if (response == 0)
            {
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            }
            return answer;
        }

        /**
         * Never consumes in this stub: while billing is supported, it answers 8 for any token,
         * whereas the store's real service consumes a purchase the user owns.
         */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            int response = isBillingSupported(apiVersion, packageName, "inapp");
            return response == 0 ? 8 : response;
        }
    }
}

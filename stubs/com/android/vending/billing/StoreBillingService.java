/*
 * Stand-in for the Play Store's billing service (package com.android.vending), a billing service
 * that cannot be had here. It answers unpaid: billing is supported, but the purchase screen that a
 * buy intent opens always ends cancelled (RESPONSE_CODE 1), so nothing is ever bought. It keeps
 * the purchases owned on this device, lists them and consumes them. Each call is logged under the
 * tag "StandIn".
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreBillingService extends Service {
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    /** Owned purchases: purchase token to the purchase's JSON. */
    protected final Map<String, String> owned = new LinkedHashMap<>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            Log.i("StandIn", "Store.isBillingSupported " + apiVersion + " " + type);
            return "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Log.i("StandIn", "Store.getBuyIntent " + sku);
            return buy(sku, developerPayload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            ArrayList<String> data = new ArrayList<>(owned.values());
            ArrayList<String> signatures = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) signatures.add("");
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            boolean wasOwned = owned.remove(purchaseToken) != null;
            Log.i("StandIn", "Store.consumePurchase " + purchaseToken + (wasOwned ? "" : " (not owned)"));
            return wasOwned ? 0 : 8;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The answer to a buy request: here a purchase screen that ends cancelled. */
    protected Bundle buy(String sku, String developerPayload) {
        return buyIntent(new Intent(PURCHASE_SCREEN).putExtra("RESPONSE_CODE", 1));
    }

    /** A buy answer whose purchase screen returns the given result extras. */
    protected Bundle buyIntent(Intent screenResult) {
        screenResult.setPackage("com.android.vending");
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(this, 0, screenResult, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }
}

package com.torbero.hogmysterysociety;

import android.content.Intent;
import android.os.Bundle;
import com.android.vending.billing.StoreBillingService;

/**
 * For tests only: the store stand-in set to paid. Its purchase screen ends with the item bought;
 * an item already owned answers response 7.
 */
public class PaidStore extends StoreBillingService {
    private int nextToken = 1;

    public String own(String sku) {
        String token = "token-" + nextToken++;
        owned.put(token, "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}");
        return token;
    }

    public boolean owns(String token) {
        return owned.containsKey(token);
    }

    @Override
    protected Bundle buy(String sku, String developerPayload) {
        for (String purchase : owned.values()) {
            if (purchase.contains("\"" + sku + "\"")) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
        }
        String token = own(sku);
        return buyIntent(new Intent(PURCHASE_SCREEN).putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", owned.get(token)).putExtra("INAPP_DATA_SIGNATURE", ""));
    }
}

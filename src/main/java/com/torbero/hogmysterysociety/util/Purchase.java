/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the sku, token, raw text
 * and signature. The constructor throws JSONException when the text is not JSON or lacks
 * productId. IabHelper turns that into a bad-response result.
 */
package com.torbero.hogmysterysociety.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON (productId, purchaseToken, ...) and signature.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        // Falls back to purchaseToken when there is no token key, and to an empty string when
        // neither key exists.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}

// Stand-in for Google Play Billing's Purchase (billing 8.3.0's signatures): a purchase read from its original JSON.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * Reads only the single productId key and always gives one element, "" when the key is absent;
     * the library also reads a productIds array.
     */
    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** Null, as in the library, for a purchase made without account identifiers (a promo code). */
    public AccountIdentifiers getAccountIdentifiers() {
        if (!json.has("obfuscatedAccountId")) {
            return null;
        }
        return new AccountIdentifiers(json.optString("obfuscatedAccountId", null));
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }
    }
}

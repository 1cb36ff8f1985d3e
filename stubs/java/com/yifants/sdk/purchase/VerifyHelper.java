// Stand-in for the GIAP purchase library (com.yifants.sdk.purchase.VerifyHelper): server verification of a purchase. It answers unpaid (only test code may mark a purchase token paid, through paidTokens); every answer is kept in getResults() and given to the listener on the main looper.
package com.yifants.sdk.purchase;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VerifyHelper {
    public interface OnVerifyListener {
        void onVerifyResult(String orderId, boolean paid);
    }

    /** One verification: the order and whether the server found it paid. */
    public static class Result {
        public final String type;
        public final String skuId;
        public final String orderId;
        public final boolean paid;

        Result(String type, String skuId, String orderId, boolean paid) {
            this.type = type;
            this.skuId = skuId;
            this.orderId = orderId;
            this.paid = paid;
        }
    }

    private static final VerifyHelper instance = new VerifyHelper();
    /** Purchase tokens the server has been paid for (tests only). */
    public static final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    private final List<Result> results = new CopyOnWriteArrayList<>();

    public static VerifyHelper getInstance() {
        return instance;
    }

    public void verifyPurchase(String type, String skuId, String price, long priceMicros, String currencyCode,
                               String orderId, String purchaseToken, long purchaseTime, OnVerifyListener listener) {
        Result result = new Result(type, skuId, orderId, paidTokens.contains(purchaseToken));
        results.add(result);
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onVerifyResult(orderId, result.paid));
    }

    public List<Result> getResults() {
        return results;
    }
}

// Stand-in for the Play Billing library class of the same name: no billing service here, nothing is paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponse {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with a null listener too, whereas the library's build throws
         * IllegalArgumentException without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int setupResponse = BillingResponse.OK;

    private final PurchasesUpdatedListener listener;
    private boolean ready;
    private boolean closed;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library's client needs it to bind the Play billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Answers with the code from setSetupResponse and never calls onBillingServiceDisconnected,
     * unlike the library, which reports a lost service connection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        final int code = setupResponse;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A client ended before the answer arrives hears nothing, as with a closed connection.
                if (closed) {
                    return;
                }
                ready = code == BillingResponse.OK;
                stateListener.onBillingSetupFinished(code);
            }
        });
    }

    public void endConnection() {
        ready = false;
        closed = true;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final int code;
        final List<SkuDetails> found;
        if (!ready) {
            code = BillingResponse.SERVICE_DISCONNECTED;
            found = null;
        } else {
            code = BillingResponse.OK;
            found = new ArrayList<>();
            List<String> skus = params.getSkusList();
            for (SkuDetails product : products) {
                if (skus != null && skus.contains(product.getSku())) {
                    found.add(product);
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(code, found);
            }
        });
    }

    /**
     * Never shows the Play purchase screen: every flow ends in USER_CANCELED, so no purchase
     * happens in the app.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        // The flow ends without a purchase, as if the user closed the Play dialog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    // Test hooks: only tests call these; the app never does.
    public static void addProduct(SkuDetails skuDetails) {
        products.add(skuDetails);
    }

    public static void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public static void setSetupResponse(int code) {
        setupResponse = code;
    }

    public static void reset() {
        products.clear();
        purchases.clear();
        setupResponse = BillingResponse.OK;
    }
}

/*
 * Owns one billing client for the activity, connects at construction and routes results two ways.
 * A successful setup asks the activity to initialise billing and then reads the owned in-app
 * purchases. A failed setup reports the code to the activity and passes an empty list, so the
 * listener hears back in both cases. Purchases made later arrive through onPurchasesUpdated, and
 * destroy ends the connection.
 */
package it.mm.android.relaxcountryside.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import it.mm.android.relaxcountryside.MainActivity;
import it.mm.android.relaxcountryside.RelaxApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the billing client. Once set up it asks the activity to load the product details
 * and hands the owned purchases to the listener; on a failed setup it reports the error to the
 * activity and hands no purchase.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final MainActivity activity;
    private final BillingUpdatesListener updatesListener;
    private final BillingClient billingClient;
    private int billingClientResponseCode = -1;

    /**
     * Receives the purchases the user owns.
     */
    public interface BillingUpdatesListener {
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public BillingManager(MainActivity activity, BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.updatesListener = updatesListener;
        // This object is the purchase listener, so results of initiatePurchaseFlow come back to
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Recorded before either branch, so getBillingClientResponseCode also reflects a
                // failed setup.
                billingClientResponseCode = responseCode;
                if (responseCode == BillingClient.BillingResponse.OK) {
                    BillingManager.this.activity.initBilling();
                    // Runs after initBilling, so the activity is prepared before the listener sees
                    // the owned purchases.
                    queryPurchases();
                } else {
                    RelaxApplication.analytics.logEvent("billing", "setup_error: " + responseCode);
                    BillingManager.this.activity.setBillingError(responseCode);
                    BillingManager.this.updatesListener.onPurchasesUpdated(new ArrayList<Purchase>());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only records the state; nothing here reconnects.
                billingClientResponseCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A cancelled or failed purchase is only logged. The listener is not called, so the
        // premium state stays as it was.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            updatesListener.onPurchasesUpdated(purchases);
        } else {
            RelaxApplication.analytics.logEvent("billing", "purchase_result: " + responseCode);
        }
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList,
                                     SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList)
                .setType(itemType).build();
        billingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        billingClient.launchBillingFlow(activity, params);
    }

    /**
     * -1 until the setup has ended, then the setup's response code.
     */
    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    public void destroy() {
        billingClient.endConnection();
    }

    private void queryPurchases() {
        // Asks only for in-app products. A null list becomes an empty one, so the listener never
        // receives null.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = result.getPurchasesList();
        updatesListener.onPurchasesUpdated(purchases != null ? purchases : new ArrayList<Purchase>());
    }
}

package it.mm.android.relaxcountryside.billing;

import com.android.billingclient.api.Purchase;

import it.mm.android.relaxcountryside.MainActivity;
import it.mm.android.relaxcountryside.RelaxApplication;

import java.util.List;

/**
 * Tells whether the user bought premium, from the purchases the billing manager hands over. A
 * premium user loses the banner and the premium item; any other user is offered premium and goes
 * on to consent and ads.
 */
public class PremiumHelper {
    static final String PREMIUM_SKU = "it.mm.android.relaxcountry.premium";
    private final MainActivity activity;
    private boolean premium = false;
    private boolean consentChecked = false;

    public PremiumHelper(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isPremium() {
        return premium;
    }

    public BillingManager.BillingUpdatesListener getUpdateListener() {
        return new BillingManager.BillingUpdatesListener() {
            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                for (Purchase purchase : purchases) {
                    if (PREMIUM_SKU.equals(purchase.getSku())) {
                        premium = true;
                    }
                }
                RelaxApplication.preferences.setStartWithFavoriteEnabled(premium);

                if (premium) {
                    RelaxApplication.analytics.logEvent("user_status", "premium_user");
                    activity.destroyBannerAd();
                    activity.hidePremiumItem();
                } else {
                    activity.showPremiumItem();
                    // Consenso e pubblicita' partono una volta sola
                    if (!consentChecked) {
                        consentChecked = true;
                        activity.checkConsent();
                    }
                }
            }
        };
    }
}

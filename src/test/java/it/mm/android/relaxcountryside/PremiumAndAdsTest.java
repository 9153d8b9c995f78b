/*
 * Checks premium purchase, billing setup errors, the ad consent dialog, banners and interstitials,
 * and the rewarded video that unlocks favorites, all through MainActivity. BillingClient is set up
 * through static calls (addProduct, addPurchase, setSetupResponse) before AppHost.start, and
 * resetBilling clears it after each test. Most tests start and destroy the activity several times.
 * The consent choice and other settings carry over between runs through
 * RelaxApplication.preferences and ConsentInformation.
 */
package it.mm.android.relaxcountryside;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumAndAdsTest {
    /**
     * The product id used for both the offered product and the purchase.
     */
    private static final String SKU = "it.mm.android.relaxcountry.premium";

    @After
    public void resetBilling() {
        // Without this, the products, purchases and setup response set by one test would carry
        // into the next.
        BillingClient.reset();
    }

    // Premium: a new user is offered premium; without a product "-" and "not available", with one its price and the flow
    @Test
    public void premiumOfferWithAndWithoutProduct() throws Exception {
        ActivityController<MainActivity> c = AppHost.start();
        MainActivity a = c.get();
        // A user with no purchase sees the premium item.
        assertTrue(navItem(a, R.id.nav_premium).isVisible());
        select(a, R.id.nav_premium);
        Dialog premium = latest();
        // With no product offered, the price shows "-" and the upgrade button reports that it is
        // not available.
        assertEquals("-", text(premium, R.id.price));
        click(premium);
        assertEquals(a.getString(R.string.label_upgrade_not_available), text(latest(), android.R.id.message));
        c.pause().stop().destroy();

        // Product JSON for SKU with a price string; the next start queries it and shows the price
        // exactly as given.
        BillingClient.addProduct(new SkuDetails("{\"productId\":\"" + SKU + "\",\"type\":\"inapp\",\"price\":\"1,99 €\"}"));
        c = AppHost.start();
        a = c.get();
        select(a, R.id.nav_premium);
        premium = latest();
        assertEquals("1,99 €", text(premium, R.id.price));
        click(premium);
        // The flow started (no "not available" message) and the user cancelled it
        assertSame(premium, latest());
        assertFalse(MainActivity.premiumHelper.isPremium());
        assertTrue(navItem(a, R.id.nav_premium).isVisible());
        c.pause().stop().destroy();
    }

    // Premium: a purchase removes ads and the premium item and opens favorites without a video
    @Test
    public void purchaseRemovesAdsAndUnlocksFavorites() throws Exception {
        // A purchase of SKU that exists at start makes the user premium before anything is shown.
        BillingClient.addPurchase(new Purchase("{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"t\"}", "sig"));
        ActivityController<MainActivity> c = AppHost.start();
        MainActivity a = c.get();
        ViewGroup ads = a.findViewById(R.id.adContainerView);
        assertEquals(View.GONE, ads.getVisibility());
        assertFalse(hasAdView(ads));
        // No dialog appears at start, not even the consent prompt.
        assertNull(latest());
        assertFalse(navItem(a, R.id.nav_premium).isVisible());
        // After the purchase, start-with-favorite is enabled.
        assertTrue(RelaxApplication.preferences.isStartWithFavoriteEnabled());

        select(a, R.id.nav_favorite_sounds);
        assertNotNull(latest().findViewById(R.id.list_sounds));
        // With no favorites chosen yet, the list shows its empty-selection message.
        assertEquals(a.getString(R.string.alert_select_no_title), text(latest(), R.id.list_message));
        c.pause().stop().destroy();
    }

    // Billing errors: a failed setup maps to the connection, the setup or no message in the premium dialog
    @Test
    public void billingSetupErrorsShowInPremiumDialog() {
        Context ctx = RuntimeEnvironment.getApplication();
        int[] codes = {BillingClient.BillingResponse.SERVICE_TIMEOUT,
                BillingClient.BillingResponse.BILLING_UNAVAILABLE, BillingClient.BillingResponse.DEVELOPER_ERROR};
        // Parallel to codes: the expected error text for each, where null means the error view
        // stays hidden; a timeout shows the connection title and message joined by ": ".
        String[] messages = {ctx.getString(R.string.label_error_conn_title) + ": " + ctx.getString(R.string.label_error_conn_msg),
                ctx.getString(R.string.label_error_billing_setup), null};
        for (int i = 0; i < codes.length; i++) {
            BillingClient.setSetupResponse(codes[i]);
            ActivityController<MainActivity> c = AppHost.start();
            select(c.get(), R.id.nav_premium);
            TextView error = latest().findViewById(R.id.errorMessage);
            // The code is in the assertion message, so a failure names the case that broke.
            assertEquals("code " + codes[i], messages[i] == null ? View.GONE : View.VISIBLE, error.getVisibility());
            if (messages[i] != null) {
                assertEquals(messages[i], error.getText().toString());
            }
            c.pause().stop().destroy();
        }
    }

    // Consent: Yes loads personalized ads and is kept; the 4th page swipe shows one interstitial
    @Test
    public void consentYesIsKeptAndFourthSwipeShowsInterstitialOnce() {
        // Starts from non-personalized, so Yes must flip the stored flag.
        RelaxApplication.preferences.setAdPersonalized(false);
        ActivityController<MainActivity> c = AppHost.start();
        MainActivity a = c.get();
        Dialog consent = latest();
        assertEquals(a.getString(R.string.label_gdpr_title), text(consent, androidx.appcompat.R.id.alertTitle));
        // No banner until a consent choice is made.
        assertFalse(hasBanner(a));
        consent.findViewById(R.id.btnYes).performClick();
        idle();
        assertFalse(consent.isShowing());
        assertTrue(hasBanner(a));
        assertTrue(RelaxApplication.preferences.isAdPersonalized());
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(a).getConsentStatus());
        c.pause().stop().destroy();

        c = AppHost.start();
        a = c.get();
        // The latest dialog is still the first run's consent dialog, so the second start did not
        // ask again.
        assertSame(consent, latest());
        assertTrue(hasBanner(a));
        ViewPager pager = a.findViewById(R.id.viewPager);
        for (int swipe = 1; swipe <= 8; swipe++) {
            // Moves one page at a time without smooth scroll; interstitialCount stays 0 on swipes
            // 1 to 3, becomes 1 on swipe 4 and stays 1 up to swipe 8.
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            idle();
            // The stand-in's interstitial opens and closes at once; each close counts and reloads
            assertEquals("swipe " + swipe, swipe < 4 ? 0 : 1, a.interstitialCount);
        }
        // Closing the music group with music playing shows one more, only the first time
        a.openCloseBtnMusic(null);
        // Starts a music sound, so closing the group counts as closing with music playing.
        a.findViewById(R.id.btnPiano).performClick();
        a.openCloseBtnMusic(null);
        idle();
        assertEquals(2, a.interstitialCount);
        a.openCloseBtnMusic(null);
        // Closing the group again with music still on adds nothing, so the count stays 2.
        a.openCloseBtnMusic(null);
        idle();
        assertEquals(2, a.interstitialCount);
        c.pause().stop().destroy();
    }

    // Consent: No loads non-personalized ads and is kept; offline the failure path loads personalized ads
    @Test
    public void consentNoIsKeptAndOfflineFallsBackToPersonalized() {
        ActivityController<MainActivity> c = AppHost.start();
        MainActivity a = c.get();
        // No stores non-personalized consent and opens a follow-up message dialog.
        latest().findViewById(R.id.btnNo).performClick();
        idle();
        Dialog noMessage = latest();
        assertEquals(a.getString(R.string.btn_consent_no_msg), text(noMessage, android.R.id.message));
        assertTrue(hasBanner(a));
        assertFalse(RelaxApplication.preferences.isAdPersonalized());
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(a).getConsentStatus());
        c.pause().stop().destroy();

        c = AppHost.start();
        // The restart opens no new dialog; the latest is still the first run's follow-up.
        assertSame(noMessage, latest());
        assertTrue(hasBanner(c.get()));
        assertFalse(RelaxApplication.preferences.isAdPersonalized());
        assertTrue(RelaxApplication.preferences.isEuropeanUser());
        c.pause().stop().destroy();

        // With no active network the consent lookup fails, and the failure path switches to
        // personalized ads and marks the user as not European.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        c = AppHost.start();
        assertSame(noMessage, latest());
        assertTrue(hasBanner(c.get()));
        assertTrue(RelaxApplication.preferences.isAdPersonalized());
        assertFalse(RelaxApplication.preferences.isEuropeanUser());
        c.pause().stop().destroy();
    }

    // Rewarded video: offline it fails with a message; online it unlocks the favorites
    @Test
    public void rewardedVideoUnlocksFavorites() {
        ActivityController<MainActivity> c = AppHost.start();
        MainActivity a = c.get();
        // Kept so the network can be restored after the offline part.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        select(a, R.id.nav_favorite_sounds);
        // Offline, the favorites dialog offers premium together with the reward video.
        assertEquals(a.getString(R.string.label_premium) + a.getString(R.string.label_reward),
                text(latest(), android.R.id.message));
        click(latest());
        // The video cannot load offline, so an error message shows and no reward is set.
        assertEquals(a.getString(R.string.label_reward_error), text(latest(), android.R.id.message));
        assertFalse(RelaxApplication.preferences.isFavoritesRewardActive());

        shadowOf(connectivity()).setActiveNetworkInfo(online);
        select(a, R.id.nav_favorite_sounds);
        ((AlertDialog) latest()).getButton(BUTTON_POSITIVE).performClick();
        // runOneTask runs only the first queued task, which catches the loading dialog while it is
        // still showing, before idle completes the load.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog loading = latest();
        assertTrue(loading.isShowing());
        assertEquals(a.getString(R.string.label_reward_loading), text(loading, androidx.appcompat.R.id.alertTitle));
        // Idling runs the rest of the load, which grants the reward and closes the loading dialog.
        idle();
        assertFalse(loading.isShowing());
        assertEquals(a.getString(R.string.label_reward_success), text(latest(), android.R.id.message));
        assertTrue(RelaxApplication.preferences.isFavoritesRewardActive());
        // With the reward active, favorites open straight to the list.
        select(a, R.id.nav_favorite_sounds);
        assertNotNull(latest().findViewById(R.id.list_sounds));
        c.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when no dialog has been shown, which purchaseRemovesAdsAndUnlocksFavorites relies on.
     */
    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog) {
        ((AlertDialog) dialog).getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null when the dialog has no such view, instead of failing.
        return view == null ? null : view.getText().toString();
    }

    private static MenuItem navItem(MainActivity a, int id) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        return nav.getMenu().findItem(id);
    }

    private static void select(MainActivity a, int id) {
        a.onNavigationItemSelected(navItem(a, id));
        idle();
    }

    private static boolean hasAdView(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only direct children are checked, so an AdView nested deeper is not found.
            if (container.getChildAt(i) instanceof AdView) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasBanner(MainActivity a) {
        ViewGroup ads = a.findViewById(R.id.adContainerView);
        // A banner counts only when the container is visible and holds an AdView.
        return ads.getVisibility() == View.VISIBLE && hasAdView(ads);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}

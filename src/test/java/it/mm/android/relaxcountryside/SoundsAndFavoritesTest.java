/*
 * Drives MainActivity under Robolectric through its sound screen: music tracks beside a country
 * sound and their volume dialog, the rewarded-video and premium locks, pager wrap-around, the
 * sound pickers and favorites. Each test calls start() first and reads results back from the
 * static soundsService's playing list, the latest dialog or toast, and button backgrounds. Tests
 * change RelaxApplication.preferences or add a purchase to the billing stub and then call
 * restart(), so a new activity picks the change up. Helpers that click or select idle the main
 * looper afterwards, so work the app posted has run before the next assertion.
 */
package it.mm.android.relaxcountryside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundsAndFavoritesTest {
    /**
     * Set by start(); tearDown and restart() shut down the activity it holds, so a test that never
     * calls start() fails in tearDown on a null controller.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Clears the stub's static products, purchases and setup code, which would otherwise
        // outlast this test and could carry premium into the next one.
        BillingClient.reset();
    }

    // Music plays beside the sound (not during a focus loss), stays lit, and has a volume dialog only when closed.
    @Test
    public void musicPlaysBesideTheSoundAndOpensItsVolumeDialog() {
        MainActivity a = start();
        // Starts the shown sound, which the assertions below expect to be the farmyard, so the
        // music track plays beside it.
        a.playStopCountry(a.findViewById(R.id.btnPlayStop));
        View music = a.findViewById(R.id.btnMusic);
        View piano = a.findViewById(R.id.btnPiano);
        View group = a.findViewById(R.id.backgroundSecondaryButtons);

        // A first tap opens the secondary buttons and lights music even before any track is
        // chosen.
        music.performClick();
        assertEquals(View.VISIBLE, group.getVisibility());
        assertOn(music, true);
        piano.performClick();
        // The country sound comes first in the playing list, then the track.
        assertEquals(Arrays.asList(R.raw.country_farmyard, R.raw.music_piano), playing());
        assertOn(piano, true);
        assertOn(a.findViewById(R.id.btnGuitar), false);
        // During a transient focus loss a music tap only tells why
        AudioManager audio = a.getSystemService(AudioManager.class);
        // The listener the activity gave when requesting audio focus, so the test can send the
        // focus changes the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        piano.performClick();
        assertEquals(a.getString(R.string.error_focus), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(R.raw.country_farmyard, R.raw.music_piano), playing());
        assertOn(piano, true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Kept so the long click below can be shown to open nothing while the secondary buttons
        // are open.
        AlertDialog before = latest();
        music.performLongClick();
        assertSame(before, latest());

        // A second tap closes the group; music stays lit because the piano still plays.
        music.performClick();
        assertEquals(View.GONE, group.getVisibility());
        assertOn(music, true);
        // With the group closed and a track on, a long click opens the music volume dialog.
        music.performLongClick();
        AlertDialog volume = latest();
        assertEquals(a.getString(R.string.label_music_volume),
                ((TextView) volume.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        volume.dismiss();

        View close = a.findViewById(R.id.ivCloseSecondaryButtons);
        // Closing with the close icon rather than a music tap also leaves the piano playing and
        // music lit.
        music.performClick();
        close.performClick();
        assertEquals(View.GONE, group.getVisibility());
        assertOn(music, true);
        // Reopen, then tap the playing piano: it stops, leaving only the country sound.
        music.performClick();
        piano.performClick();
        assertEquals(Arrays.asList(R.raw.country_farmyard), playing());
        assertOn(piano, false);
        // Closing with no track playing turns the music button off.
        close.performClick();
        assertOn(music, false);
        // With no track on, a long click opens no new dialog: the latest is still the dismissed
        // volume dialog.
        music.performLongClick();
        assertSame(volume, latest());
        // Opening and closing by taps with no track chosen keeps music off.
        music.performClick();
        music.performClick();
        assertOn(music, false);
    }

    // The locked flute plays after the rewarded video (none offline), at once for premium.
    @Test
    public void lockedFlutePlaysAfterTheRewardedVideo() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.btnMusic).performClick();
        View flute = a.findViewById(R.id.btnFlute);
        // The flute is locked: the tap plays nothing and offers the rewarded video, its message
        // joined from two strings.
        flute.performClick();
        AlertDialog offer = latest();
        assertEquals(a.getString(R.string.label_music_premium) + a.getString(R.string.label_reward),
                message(offer));
        // The premium label must end with ". " so the two joined strings read as two sentences.
        assertTrue(a.getString(R.string.label_music_premium).endsWith(". "));
        assertTrue(playing().isEmpty());

        ConnectivityManager cm = a.getApplication().getSystemService(ConnectivityManager.class);
        // Saved so the network can be restored after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, confirming the offer shows the reward error and plays nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        confirm(offer);
        assertEquals(a.getString(R.string.label_reward_error), message(latest()));
        assertTrue(playing().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        flute.performClick();
        // Online, confirming earns the reward: the flute plays alone, as no country sound was
        // started, and a success dialog follows.
        confirm(latest());
        assertEquals(Arrays.asList(R.raw.music_flute), playing());
        assertOn(flute, true);
        assertEquals(a.getString(R.string.label_reward_success), message(latest()));

        // Resets the reward time of PREMIUM_SOUND to 0, so the flute playing after the restart has
        // to come from the premium purchase.
        RelaxApplication.preferences.setSoundRewardTime(SoundPlayerController.PREMIUM_SOUND, 0);
        // The restart makes a new activity, which then sees the stub's purchases including
        // premium.
        buyPremium();
        a = restart();
        a.findViewById(R.id.btnMusic).performClick();
        a.findViewById(R.id.btnFlute).performClick();
        assertEquals(Arrays.asList(R.raw.music_flute), playing());
    }

    // Swiping wraps around the sounds, and a page change swaps only a playing sound.
    @Test
    public void swipingWrapsAroundAndSwapsThePlayingSound() {
        MainActivity a = start();
        // One page back from the first sound gives the last, Windmill, and plays nothing since no
        // sound was on.
        swipe(a, -1);
        assertEquals("Windmill", shown(a));
        assertTrue(playing().isEmpty());

        a.playStopCountry(a.findViewById(R.id.btnPlayStop));
        assertEquals(Arrays.asList(R.raw.country_windmill), playing());
        // While a sound plays, a page change stops it and starts the new page's sound; forward
        // from Windmill wraps to Farmyard.
        swipe(a, 1);
        assertEquals("Farmyard", shown(a));
        assertEquals(Arrays.asList(R.raw.country_farmyard), playing());

        // Stopped again, so the next swipe only changes the page.
        a.playStopCountry(a.findViewById(R.id.btnPlayStop));
        swipe(a, 1);
        assertEquals("Meadow", shown(a));
        assertTrue(playing().isEmpty());
    }

    // Picking a sound in the drawer list or in the icon preview moves the pager to it.
    @Test
    public void pickingFromTheSoundListsMovesThePager() {
        MainActivity a = start();
        nav(a, R.id.nav_sounds);
        // Position 3 of the drawer's full list is Crickets, and the pager follows the pick.
        pick(latest(), 3);
        assertEquals("Crickets", shown(a));

        // The preview list uses the same list_sounds view, so pick() works on it too; position 1
        // is Meadow.
        a.listPreviewSounds(a.findViewById(R.id.btnListSounds));
        pick(latest(), 1);
        assertEquals("Meadow", shown(a));
    }

    // A marked favorite is listed, kept, the start page when asked, and can be deleted.
    @Test
    public void favoriteIsListedKeptAndDeleted() {
        Preferences prefs = RelaxApplication.preferences;
        // A current reward time unlocks favorites without premium.
        prefs.setFavoritesRewardTime(System.currentTimeMillis());
        MainActivity a = start();
        // Two pages on is Brook; its box is checked there, then the pager goes back to Farmyard so
        // the picks below must move it.
        swipe(a, 2);
        favorite(a).performClick();
        swipe(a, -2);

        nav(a, R.id.nav_favorite_sounds);
        assertEquals(Arrays.asList("Brook"), items(latest()));
        pick(latest(), 0);
        assertEquals("Brook", shown(a));
        // Leaves Brook so the preview pick below has to bring the pager back.
        swipe(a, 1);
        a.listPreviewFavoriteSounds(a.findViewById(R.id.btnListFavoriteSounds));
        assertEquals(Arrays.asList("Brook"), items(latest()));
        pick(latest(), 0);
        assertEquals("Brook", shown(a));

        // With the reward cleared the favorite still opens at start when the setting is on; with
        // it off the app opens on Farmyard.
        prefs.setFavoritesRewardTime(0);
        prefs.setStartWithFavoriteEnabled(false);
        a = restart();
        assertEquals("Farmyard", shown(a));
        prefs.setStartWithFavoriteEnabled(true);
        a = restart();
        assertEquals("Brook", shown(a));
        // The favorite mark outlasts the restart.
        assertTrue(favorite(a).isChecked());

        // Deleting needs favorites unlocked, so the reward is renewed first.
        prefs.setFavoritesRewardTime(System.currentTimeMillis());
        nav(a, R.id.nav_delete_favorites);
        confirm(latest());
        assertEquals(a.getString(R.string.toast_erase_done), ShadowToast.getTextOfLatestToast());
        // A second delete finds no favorites and shows a different toast.
        nav(a, R.id.nav_delete_favorites);
        confirm(latest());
        assertEquals(a.getString(R.string.toast_erase_no_sounds), ShadowToast.getTextOfLatestToast());
    }

    // Favorites offer the video without premium or reward; the reward or premium opens them.
    @Test
    public void favoritesNeedPremiumOrAReward() throws Exception {
        MainActivity a = start();
        // Without premium or reward all three favorite entries show this same offer, premium label
        // joined to reward label.
        String offer = a.getString(R.string.label_premium) + a.getString(R.string.label_reward);
        assertTrue(a.getString(R.string.label_premium).endsWith(". "));
        nav(a, R.id.nav_favorite_sounds);
        assertEquals(offer, message(latest()));
        a.listPreviewFavoriteSounds(a.findViewById(R.id.btnListFavoriteSounds));
        assertEquals(offer, message(latest()));
        nav(a, R.id.nav_delete_favorites);
        assertEquals(offer, message(latest()));

        // Confirming earns the reward; favorites then open, and with none marked the list dialog
        // shows its no-title message.
        confirm(latest());
        assertEquals(a.getString(R.string.label_reward_success), message(latest()));
        nav(a, R.id.nav_favorite_sounds);
        assertEquals(a.getString(R.string.alert_select_no_title), listMessage());

        // Reward cleared so only the premium purchase can open favorites after the restart.
        RelaxApplication.preferences.setFavoritesRewardTime(0);
        buyPremium();
        a = restart();
        nav(a, R.id.nav_favorite_sounds);
        assertEquals(a.getString(R.string.alert_select_no_title), listMessage());
    }

    /**
     * Starts a fresh activity through AppHost and keeps its controller for tearDown and restart().
     */
    private MainActivity start() {
        controller = AppHost.start();
        return controller.get();
    }

    /**
     * Shuts down the current activity first, so only one is live and tearDown ends the new one.
     */
    private MainActivity restart() {
        controller.pause().stop().destroy();
        return start();
    }

    /**
     * The stub's Purchase reads only productId from this JSON; the token and signature go
     * unchecked.
     */
    private static void buyPremium() throws Exception {
        BillingClient.addPurchase(new Purchase(
                "{\"productId\":\"it.mm.android.relaxcountry.premium\",\"purchaseToken\":\"t\"}", "sig"));
    }

    /**
     * Raw ids of what the shared service plays, in play order, country sound first.
     */
    private static List<Integer> playing() {
        return MainActivity.soundsService.getPlayingSounds();
    }

    /**
     * Robolectric's most recently shown dialog; the music test relies on it staying the latest
     * after dismissal.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String listMessage() {
        return ((TextView) latest().findViewById(R.id.list_message)).getText().toString();
    }

    /**
     * On means the background was inflated from the "on" timer shape; the shadow records the
     * drawable's source resource id.
     */
    private static void assertOn(View button, boolean on) {
        assertEquals(on ? R.drawable.shape_btn_timer_on : R.drawable.shape_btn_timer_off,
                shadowOf(button.getBackground()).getCreatedFromResId());
    }

    /**
     * Idles the main looper so work the click posted, such as stub billing callbacks, has run
     * before asserting.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Calls the drawer handler directly instead of opening the drawer and tapping the item.
     */
    private static void nav(MainActivity a, int id) {
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    private static void swipe(MainActivity a, int pages) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        // Moves by a relative count with no smooth scroll; a negative count goes back.
        pager.setCurrentItem(pager.getCurrentItem() + pages, false);
        ShadowLooper.idleMainLooper();
    }

    private static void pick(AlertDialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.list_sounds);
        // Builds the row view for position so the click listener gets a real view; the id passed
        // is the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static List<Object> items(AlertDialog dialog) {
        ListView list = dialog.findViewById(R.id.list_sounds);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items;
    }

    // The page at the pager's scroll position: the one on screen
    private static View page(MainActivity a) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        // No frames are drawn here: let a smooth scroll end and apply it as a frame would
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Applies the scroller's end position to scrollX, which the loop compares with each page's
        // left edge.
        pager.computeScroll();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager also keeps neighbouring pages laid out beside the current one; only the
            // current one's left edge equals scrollX.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // Reached if the scroll stopped between pages.
        throw new AssertionError("no page on screen");
    }

    /**
     * The check box of the page on screen, not of a loaded neighbour that holds the same view id.
     */
    private static CheckBox favorite(MainActivity a) {
        return page(a).findViewById(R.id.cbFavorite);
    }

    private static String shown(MainActivity a) {
        return ((TextView) page(a).findViewById(R.id.tvSoundTitle)).getText().toString();
    }
}

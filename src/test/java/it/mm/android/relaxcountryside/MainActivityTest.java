/*
 * Drives MainActivity under Robolectric to check what the drawer, toolbar and buttons lead to. The
 * tests check that dialogs open, that settings persist or roll back, that links start intents or
 * show a toast, how back handles the drawer and the rating prompt, and that the favorites reward
 * expires. Each test gets its activity from AppHost.start and acts by calling handlers directly.
 * It then flushes the main looper, so posted work runs before the assertions. Settings live in
 * RelaxApplication.preferences, so a second start within a test reads what the first one saved.
 */
package it.mm.android.relaxcountryside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs every task queued on the main looper, so dialogs, toasts and click effects posted by a
     * handler exist before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void selectDrawerItem(MainActivity activity, int id) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        MenuItem item = navigationView.getMenu().findItem(id);
        // Calls the activity's drawer handler directly instead of tapping the view, then idles so
        // the dialog or intent it triggers is in place.
        activity.onNavigationItemSelected(item);
        idle();
    }

    private static AlertDialog latestDialog() {
        // The cast assumes the most recent dialog is an AppCompat AlertDialog and throws
        // ClassCastException otherwise.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // getButton only returns the button once the dialog is showing, so this is used on
        // displayed dialogs; idling lets the click's effects finish.
        dialog.getButton(button).performClick();
        idle();
    }

    // Start: every dialog that the drawer, the toolbar and the buttons open can be shown
    @Test
    public void everyScreenDialogOpens() {
        MainActivity activity = AppHost.start().get();
        // serviceBound is a static flag on MainActivity; it is true once the binding that AppHost
        // set up has reached the activity.
        assertTrue(MainActivity.serviceBound);

        // Only the drawer items that open a dialog; rating, sharing and other apps start
        // activities and are checked in linksStartIntentsOrTellWhyNot.
        int[] items = {R.id.nav_sounds, R.id.nav_premium, R.id.nav_settings, R.id.nav_contact,
                R.id.nav_info, R.id.nav_favorite_sounds, R.id.nav_delete_favorites};
        for (int item : items) {
            selectDrawerItem(activity, item);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Dismissing matters: if the next item opened no dialog, the stale one would still be
            // latest, and isShowing must then fail instead of passing.
            ShadowDialog.getLatestDialog().dismiss();
        }
        shadowOf(activity).clickMenuItem(R.id.action_relaxing_apps);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The handler is called with a null view, so it must not use its argument.
        activity.listPreviewSounds(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // Settings: Close keeps the changes across a restart, Cancel puts the old values back
    @Test
    public void settingsCloseKeepsAndCancelRestores() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();

        selectDrawerItem(activity, R.id.nav_settings);
        AlertDialog dialog = latestDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switch_power_saving)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.spinner_fade_out)).setSelection(3);
        // Spinner selection reaches its listener through a posted callback, so the looper is idled
        // before Close is pressed.
        idle();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(RelaxApplication.preferences.isPowerSavingEnabled());
        // Spinner position 3 is saved as 120000 ms, which the restarted dialog shows as "120s".
        assertEquals(120000, RelaxApplication.preferences.getFadeOut());

        // Dopo il riavvio il dialog mostra i valori salvati
        controller.pause().stop().destroy();
        // A fresh start reads the saved preferences, so the dialog below is built from stored
        // values and not from the previous activity's state.
        activity = AppHost.start().get();
        selectDrawerItem(activity, R.id.nav_settings);
        dialog = latestDialog();
        SwitchCompat powerSaving = dialog.findViewById(R.id.switch_power_saving);
        assertTrue(powerSaving.isChecked());
        assertEquals("120s", ((Spinner) dialog.findViewById(R.id.spinner_fade_out)).getSelectedItem());

        powerSaving.setChecked(false);
        ((SwitchCompat) dialog.findViewById(R.id.switch_night_mode)).setChecked(true);
        // Power saving was switched off and night mode on before Cancel, so both stored values
        // must stay as they were: power saving true and night mode false.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(RelaxApplication.preferences.isPowerSavingEnabled());
        assertFalse(RelaxApplication.preferences.isNightMode());
    }

    // Settings: night mode recreates the screen in the night theme; personalization only for European Play users
    @Test
    public void nightModeAndPersonalizationSwitch() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // With a non-European user, the personalization switch is hidden.
        RelaxApplication.preferences.setEuropeanUser(false);
        selectDrawerItem(activity, R.id.nav_settings);
        AlertDialog dialog = latestDialog();
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.switch_ad_personalization).getVisibility());
        ((SwitchCompat) dialog.findViewById(R.id.switch_night_mode)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The second idle lets the recreation triggered by the night-mode change run.
        idle();

        // After a recreate, controller.get() returns the new instance, so the old activity
        // reference is not reused.
        MainActivity recreated = controller.get();
        assertTrue(RelaxApplication.preferences.isNightMode());
        // Reads the theme set on the recreated activity, which shows that night mode took effect
        // there.
        assertEquals(R.style.AppThemeNightMode, (int) shadowOf(recreated).callGetThemeResId());

        // The flag is read when the settings dialog is built, so changing it before reopening the
        // dialog is enough.
        RelaxApplication.preferences.setEuropeanUser(true);
        selectDrawerItem(recreated, R.id.nav_settings);
        assertEquals(android.view.View.VISIBLE,
                latestDialog().findViewById(R.id.switch_ad_personalization).getVisibility());
    }

    // Links: store pages and sharing start their intents; without a store or mail app a toast tells so
    @Test
    public void linksStartIntentsOrTellWhyNot() {
        MainActivity activity = AppHost.start().get();

        selectDrawerItem(activity, R.id.nav_rating);
        // getNextStartedActivity removes the intent it returns, so each check consumes exactly one
        // started activity.
        Intent rating = shadowOf(activity).getNextStartedActivity();
        // With no installer package set, the rating link uses the market scheme for the app's own
        // package; the last test checks the other case.
        assertEquals("market://details?id=" + activity.getPackageName(), rating.getDataString());
        selectDrawerItem(activity, R.id.nav_sharing);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // Il contatto porta i dettagli del dispositivo se c'e' un client di posta
        selectDrawerItem(activity, R.id.nav_contact);
        // Nothing can handle the chooser yet, so the positive button shows the no-mail toast
        // instead of starting anything.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.error_no_client_email), ShadowToast.getTextOfLatestToast());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Mail";
        // Registers a handler for the chooser of a plain-text send intent, so the next contact
        // attempt finds one; the package and class names are only labels.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                Intent.createChooser(send, null), mailApp);
        selectDrawerItem(activity, R.id.nav_contact);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertNotNull(mail);
        // The started intent is a chooser; the real send intent travels in EXTRA_INTENT, and its
        // text carries the device details.
        Intent sent = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Android Version"));

        // With checkActivities(true), startActivity fails when nothing resolves, so the other-apps
        // link falls through to its not-found toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        selectDrawerItem(activity, R.id.nav_other_apps);
        assertEquals(activity.getString(R.string.error_app_store_not_found), ShadowToast.getTextOfLatestToast());
    }

    // Back: closes the drawer, then asks for a rating whose choices exit; "never" stops the asking
    @Test
    public void backClosesDrawerThenRatingThenExits() {
        MainActivity activity = AppHost.start().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        ((SeekBar) activity.findViewById(R.id.sbVolumeCountry)).setProgress(70);

        activity.onBackPressed();
        // L'animazione del drawer avanza solo quando qualcosa disegna
        for (int i = 0; i < 10; i++) {
            // Ten rounds of 100 ms give the close animation one second of clock time, each round
            // followed by a draw into a 10x10 bitmap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer; the activity keeps running.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // With the drawer closed, back shows the rating dialog; its neutral button, the "never"
        // choice, exits and turns off later prompts.
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertFalse(RelaxApplication.preferences.isRatingDialogEnabled());
        // The exit saves the volume set on the seek bar earlier and unbinds the service.
        assertEquals(70, RelaxApplication.preferences.getVolume());
        assertFalse(MainActivity.serviceBound);

        activity = AppHost.start().get();
        // After "never", a new start's back press exits without a dialog; idling lets the finish
        // go through.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    // Rewards last one period; the Amazon build has favorites without premium and links to Amazon
    @Test
    public void rewardExpiresAndAmazonIsFree() {
        // A reward time just over one REWARD_PERIOD ago counts as expired, so favorites show the
        // premium offer, whose message starts with label_premium.
        RelaxApplication.preferences.setFavoritesRewardTime(System.currentTimeMillis() - Preferences.REWARD_PERIOD - 1);
        MainActivity activity = AppHost.start().get();
        selectDrawerItem(activity, R.id.nav_favorite_sounds);
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith(activity.getString(R.string.label_premium)));

        // With sixty seconds of the period left, the reward is still active and the favorites list
        // opens.
        RelaxApplication.preferences.setFavoritesRewardTime(System.currentTimeMillis() - Preferences.REWARD_PERIOD + 60000);
        selectDrawerItem(activity, R.id.nav_favorite_sounds);
        assertNotNull(latestDialog().findViewById(R.id.list_sounds));

        // With this installer set and the reward time at 0, the next start opens favorites without
        // premium or a reward.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
        RelaxApplication.preferences.setFavoritesRewardTime(0);
        activity = AppHost.start().get();
        selectDrawerItem(activity, R.id.nav_favorite_sounds);
        assertNotNull(latestDialog().findViewById(R.id.list_sounds));
        selectDrawerItem(activity, R.id.nav_rating);
        // The rating link now points to a web store address instead of the market scheme.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://www.amazon.com/"));
    }
}

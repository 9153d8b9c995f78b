/*
 * Runs the main screen of a relaxing-sounds player: a looping pager of sound pages, a bound
 * SoundsService that plays the chosen sounds, two volume seek bars, a sleep timer, and a
 * navigation drawer that opens dialogs for sound lists, favorites, settings, premium purchase,
 * sharing and contact. Pages, the play button and receivers all reach the service through the
 * static soundsService and serviceBound pair, which the ServiceConnection sets once binding
 * finishes. The page listener and playStopCountry keep selectedSound, previousSound and isPlaying
 * in step. checkConsent decides whether personalized ad requests are allowed and only then loads
 * the banner and interstitial; PremiumHelper and BillingManager state suppresses interstitials and
 * opens favorites. Back, the notification stop action, timer expiry and onDestroy all release
 * resources through releaseResources, which the destroyed flag makes run to completion once.
 */
package it.mm.android.relaxcountryside;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import it.mm.android.relaxcountryside.audio.SoundsService;
import it.mm.android.relaxcountryside.billing.BillingManager;
import it.mm.android.relaxcountryside.billing.PremiumHelper;
import it.mm.android.relaxcountryside.favorites.FavoritesStore;
import it.mm.android.relaxcountryside.viewpager.InfinitePagerAdapter;
import it.mm.android.relaxcountryside.viewpager.InfiniteViewPager;
import it.mm.android.relaxcountryside.viewpager.SoundPagerAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Registered in onCreate as the drawer's item listener, so each drawer tap arrives in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    private InfiniteViewPager viewPager;
    private Dialog soundsDialog, soundsListDialog;
    private TextView timerText, powerSavingMessage, audioFocusMessage;
    private ImageView countryVolumeIcon, deviceVolumeIcon, timerButton, musicButton,
            closeSecondaryButtons, playStopButton;
    private SeekBar countryVolumeSeekBar, deviceVolumeSeekBar;
    private TextView countryVolumeText, deviceVolumeText;
    private View secondaryButtons, countryVolumeBackground;
    private AudioManager audioManager;
    /**
     * Starts at 50 but onCreate replaces it with the saved preference; it changes only when the
     * user lifts a finger from the sound seek bar, and play() always receives this value rather
     * than the bar's live progress.
     */
    private int volume = 50;


    /**
     * secondaryButtonsOpen is flipped only by openCloseBtnMusic and cleared by closeButtons;
     * timerStartSelected holds which timer mode is highlighted in the timer dialog;
     * interstitialShownOnClose limits the "buttons_close" interstitial to one per activity
     * instance; audioFocusLost is set on a transient focus loss and makes playStopCountry refuse
     * to play until focus comes back.
     */
    private boolean secondaryButtonsOpen = false, timerStartSelected, interstitialShownOnClose = false,
            audioFocusLost = false;
    /**
     * Recomputed at the end of every bound playStopCountry call from whether the service's playing
     * set contains selectedSound, so it reflects the current page's sound only, not whether any
     * sound plays.
     */
    boolean isPlaying = false;
    /**
     * Only the settings Close button sets this to true; the dismiss listener uses it to decide
     * whether to keep or roll back the values the switches already wrote.
     */
    boolean settingsChanged = false;
    /**
     * Static so the static-free receivers, listeners and other code can reach the service; nearly
     * every use checks serviceBound first because the reference is filled only in
     * onServiceConnected.
     */
    public static SoundsService soundsService;
    public static boolean serviceBound = false;
    /**
     * Both hold sound ids taken from SoundIds.getSoundIdsByPosition(), not pager positions;
     * previousSound lets changeSound know which sound to swap out when the page changes during
     * playback.
     */
    private int selectedSound;
    private int previousSound;
    /**
     * A non-null value means a timer is running, and openCloseTimer uses that null check as its
     * on/off switch; it is static, so it must be nulled when cancelled or the next instance would
     * think a timer is still active.
     */
    private static CountDownTimer sleepTimer;
    /**
     * Captured in onCreateOptionsMenu; the receivers change its icon to match the pause state, so
     * it is null until the menu has been created.
     */
    private MenuItem pauseMenuItem;
    private NoisyReceiver noisyReceiver;
    private ActionReceiver actionReceiver;
    private BillingManager billingManager;
    /**
     * Filled by muteDeviceVolume and written back by restoreDeviceVolume, so restore is only
     * meaningful after a mute.
     */
    int savedVolume;
    private FrameLayout adContainerView;
    private AdView adView;
    private InterstitialAd mInterstitialAd;
    /**
     * Incremented each time an interstitial is closed and sent to analytics in releaseResources.
     */
    int interstitialCount = 0;
    int adsCounter = 0;
    /**
     * Shared by both sound list dialogs, so only the first pick across either list shows an
     * interstitial.
     */
    private int soundsOpenCount = 0;
    /**
     * Counts page selections; the interstitial fires when it reaches exactly 4, and the final
     * count is logged on release.
     */
    private int pagesSwipeCount = 0;
    private RewardedAd rewardedAd;
    /**
     * These three are static because showRewardDialog is static; rewardType is 1 for a sound
     * reward and 2 for the favorites reward, and the rewarded-ad callback reads them after the
     * video, so they must be set before loadRewardedAd runs.
     */
    private static Dialog loadingDialog;
    private static int rewardType;
    private static String rewardSoundName;
    /**
     * Set at the very end of releaseResources; it lets that method be called from several exit
     * paths and from onDestroy without repeating the work.
     */
    private boolean destroyed = false;
    /**
     * A single Toast reference, so each new message first cancels the previous one and toasts
     * don't queue up.
     */
    private Toast toast;
    /**
     * Stamped when the user taps the watch button, then subtracted from the load time in
     * onRewardedAdLoaded to bucket how long the video took.
     */
    private static long lastRewardVideoRequestTime;
    Handler handler;
    Runnable hideRunnable;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private FavoritesStore favorites;
    /**
     * Static and created in onCreate; it drives the on/off look of the music and timer buttons,
     * locks the audio dialog while the secondary buttons are open, and reports the playing sounds
     * saved on exit.
     */
    private static SoundPlayerController soundPlayerController;
    /**
     * Created only for stores other than isAmazon, so code that asks for premium status first
     * checks it for null.
     */
    public static PremiumHelper premiumHelper;
    /**
     * Stays null until querySkuDetails receives the premium product; the premium dialog shows "-"
     * and refuses to start a purchase until then.
     */
    private SkuDetails premiumDetails;
    /**
     * Chosen in onCreate from the night-mode preference and passed to every AlertDialog.Builder in
     * the instance so dialogs follow the same theme.
     */
    private int dialogTheme;
    /**
     * Null until checkConsent runs; the settings Close handler checks it before writing a new
     * consent status.
     */
    private ConsentInformation consentInformation;
    /**
     * Written by setBillingError; the premium dialog shows the error view only when this string is
     * not empty.
     */
    private String billingError = "";

    // Gestione dialog con le immagini dei suoni
    private void showSoundsDialog() {
        // Imposto l'array dei suoni
        final String[] countrySoundsArray = getResources().getStringArray(R.array.country_title_array);
        // Imposto l'array delle icone per ogni suono
        final Integer[] soundIcons = SoundIds.getSoundIcons();

        // Builds the icon grid dialog once and stores it in soundsDialog without showing it;
        // onCreate calls this at start-up and listPreviewSounds shows the stored dialog later.
        AlertDialog.Builder countrySoundsDialogBuilder =
                new AlertDialog.Builder(this, dialogTheme);
        countrySoundsDialogBuilder.setIcon(R.drawable.ic_material_list_sounds);
        countrySoundsDialogBuilder.setTitle(R.string.alert_select_title);


        LayoutInflater factory = getLayoutInflater();
        final View view = factory.inflate(R.layout.list_sounds, null);
        countrySoundsDialogBuilder.setView(view);

        final ListView listSounds = view.findViewById(R.id.list_sounds);
        // Mi preparo l' adapter
        SoundListAdapter sla = new SoundListAdapter(this, countrySoundsArray, soundIcons,
                RelaxApplication.preferences.isNightMode());
        // SoundListAdapter gets the titles, the matching icons and the night-mode flag, so the
        // title array and the icon array must share order and length.
        listSounds.setAdapter(sla);

        listSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // The picked list position is passed straight to the pager, which relies on the
                // list order matching the pager's sound order.
                soundsOpenCount++;

                // Mostro l'interstitial se è il primo click
                if (soundsOpenCount == 1)
                    showInterstitial("list");

                RelaxApplication.analytics.logEvent("list_sounds", String.valueOf(pos));

                viewPager.setCurrentItem(pos);
                // soundsDialog is assigned at the end of this method, before any click can arrive,
                // so the field is set by the time the listener runs.
                soundsDialog.dismiss();
            }
        });

        // Creo il dialog
        soundsDialog = countrySoundsDialogBuilder.create();
    }

    // Gestione lista dei suoni
    private void showSoundsListDialog() {
        // Imposto l'array dei suoni
        final String[] countrySoundsArray = getResources().getStringArray(R.array.country_title_array);

        // Creo il dialog
        AlertDialog.Builder countrySoundsDialogBuilder =
                new AlertDialog.Builder(this, dialogTheme);
        // Builds a plain text version of the sound list, stored in soundsListDialog and shown from
        // the drawer's sounds item; unlike the icon dialog it has a Cancel button.
        countrySoundsDialogBuilder.setTitle(R.string.alert_select_title).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        LayoutInflater factory = getLayoutInflater();
        final View view = factory.inflate(R.layout.list_sounds, null);
        countrySoundsDialogBuilder.setView(view);

        // Mi preparo l' adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.list_item, countrySoundsArray);

        // Collego l'array e l'adapter alla ListView
        final ListView listSounds = view.findViewById(R.id.list_sounds);
        // ArrayAdapter renders each title with R.layout.list_item, so that layout must be a single
        // TextView for the default adapter to bind it.
        listSounds.setAdapter(adapter);

        // Imposto il comportamento al click sull'elemento dalla lista
        listSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                soundsOpenCount++;

                // Mostro l'interstitial se è il primo click
                if (soundsOpenCount == 1)
                    showInterstitial("list");

                // Analytics
                RelaxApplication.analytics.logEvent("list_sounds", String.valueOf(pos));

                // Same jump as the icon dialog: list position goes straight to setCurrentItem, and
                // the first pick across both lists shows an interstitial.
                viewPager.setCurrentItem(pos);
                soundsListDialog.dismiss();
            }
        });

        // Creo il dialog
        soundsListDialog = countrySoundsDialogBuilder.create();
    }

    // Gestione Eliminazione Preferiti
    private void showEraseFavoritesDialog() {
        // Asks for confirmation before wiping every favorite; shown from the drawer only when
        // favorites are unlocked.
        AlertDialog.Builder alertEraseDialogBuilder = new AlertDialog.Builder(this, dialogTheme);
        alertEraseDialogBuilder.setTitle(R.string.alert_erase_title);
        alertEraseDialogBuilder.setIcon(R.drawable.ic_material_warning);
        alertEraseDialogBuilder.setMessage(R.string.alert_erase_message);
        alertEraseDialogBuilder.setPositiveButton(R.string.alert_erase, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Cancello la preferenza
                    if (favorites.deleteAllFavorites() != 0) {
                        // Cancello eventuale toast
                        if (toast != null) {
                            toast.cancel();
                        }

                        // Mostro un toast per informare l'operazione riuscita
                        toast = Toast.makeText(MainActivity.this, R.string.toast_erase_done,
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // Cancello eventuale toast
                        if (toast != null) {
                            toast.cancel();
                        }

                        // Mostro un toast per informare che non c'e' niente da cancellare
                        toast = Toast.makeText(MainActivity.this, R.string.toast_erase_no_sounds,
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (Exception e) {
                    // Mostro un messaggio di errore
                    showMessageDialog(null, getText(R.string.error_erase_favorite_sounds).toString());
                }
            }
        });

        alertEraseDialogBuilder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertEraseDialogBuilder.show();
    }

    // Gestione AppRelax ...
    private void showRelaxingAppsDialog() {
        // Lists other relaxing apps; each text button opens the store page for one package id
        // through openStoreApp.
        AlertDialog.Builder relaxingAppsDialogBuilder = new AlertDialog.Builder(this, dialogTheme);
        relaxingAppsDialogBuilder.setTitle(R.string.relaxing_apps_title);
        relaxingAppsDialogBuilder.setIcon(R.drawable.ic_material_download);

        relaxingAppsDialogBuilder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        LayoutInflater factory = getLayoutInflater();
        View view = factory.inflate(R.layout.relaxing_apps, null);
        relaxingAppsDialogBuilder.setView(view);


        Dialog relaxingAppsDialog = relaxingAppsDialogBuilder.create();
        // The dialog is shown before the buttons are looked up, which works because the views come
        // from the inflated layout already held in view.
        relaxingAppsDialog.show();

        TextView btnRainyDay = view.findViewById(R.id.btnRainyDay);
        TextView btnAmbience = view.findViewById(R.id.btnAmbience);
        TextView btnWaterGong = view.findViewById(R.id.btnWaterGong);
        TextView btnRelaxOcean = view.findViewById(R.id.btnRelaxOcean);
        TextView btnRelaxNight = view.findViewById(R.id.btnRelaxNight);
        TextView btnRelaxForest = view.findViewById(R.id.btnRelaxForest);
        TextView btnRelaxRain = view.findViewById(R.id.btnRelaxRain);
        TextView btnRelaxMountain = view.findViewById(R.id.btnRelaxMountain);
        TextView btnWhiteNoise = view.findViewById(R.id.btnWhiteNoise);

        // Each listener only passes its package id, so openStoreApp decides between the two store
        // link styles and handles a missing store app.
        btnRainyDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina Rainy Day sullo store
                openStoreApp("it.mm.android.rainyday");
            }
        });
        btnAmbience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina Ambience sullo store
                openStoreApp("it.mm.android.ambience");
            }
        });
        btnWaterGong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina Water Gong sullo store
                openStoreApp("it.mm.android.relaxwater");
            }
        });
        btnRelaxOcean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina Relax Ocean sullo store
                openStoreApp("it.mm.android.relaxbeach");
            }
        });
        btnRelaxNight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina Relax Night sullo store
                openStoreApp("it.mm.android.relaxnight");
            }
        });
        btnRelaxForest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina Relax Forest sullo store
                openStoreApp("it.mm.android.relaxforest");
            }
        });
        btnRelaxRain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina Relax Rain sullo store
                openStoreApp("it.mm.android.relaxrain");
            }
        });
        btnRelaxMountain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina Relax Mountain sullo store
                openStoreApp("it.mm.android.relaxmountain");
            }
        });
        btnWhiteNoise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vado alla pagina White Noise sullo store
                openStoreApp("it.mm.android.relaxnoise");
            }
        });
    }

    // Gestione Settings
    private void showSettingsDialog() {
        // Inizializzo la variabile che controlla se qualcosa nelle impostazioni è cambiato
        settingsChanged = false;

        // Salvo i valori iniziali
        final boolean isAdPersonalized = RelaxApplication.preferences.isAdPersonalized();
        // The switches and spinner write preferences immediately, so these four snapshots are what
        // the dismiss listener restores when the dialog closes any way other than Close.
        final boolean isNightMode = RelaxApplication.preferences.isNightMode();
        final boolean isPowerSavingEnabled = RelaxApplication.preferences.isPowerSavingEnabled();
        final int fadeOut = RelaxApplication.preferences.getFadeOut();

        AlertDialog.Builder settingsDialogBuilder = new AlertDialog.Builder(this,
                dialogTheme);
        settingsDialogBuilder.setTitle(R.string.menu_settings);
        settingsDialogBuilder.setIcon(R.drawable.ic_material_settings);
        // Close logs the final values, marks the change as kept, then applies side effects;
        // because dialog.cancel() fires the dismiss listener, settingsChanged must be true before
        // that call.
        settingsDialogBuilder.setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Log
                RelaxApplication.analytics.logEvent("anal_settings", "isAdPersonalized=" + RelaxApplication.preferences.isAdPersonalized());
                RelaxApplication.analytics.logEvent("anal_settings", "isNightMode=" + RelaxApplication.preferences.isNightMode());
                RelaxApplication.analytics.logEvent("anal_settings", "isPowerSavingEnabled=" + RelaxApplication.preferences.isPowerSavingEnabled());
                RelaxApplication.analytics.logEvent("anal_settings", "fadeOut=" + RelaxApplication.preferences.getFadeOut());

                // Dico che qualcosa è cambiato
                settingsChanged = true;

                // Personalizzazioni pubblicità
                if (RelaxApplication.preferences.isAdPersonalized() != isAdPersonalized && consentInformation != null) {
                    consentInformation.setConsentStatus(RelaxApplication.preferences.isAdPersonalized() ? ConsentStatus.PERSONALIZED :
                            ConsentStatus.NON_PERSONALIZED);
                }

                // Modifiche dell'impostazione Power Saving
                if (RelaxApplication.preferences.isPowerSavingEnabled() != isPowerSavingEnabled) {
                    // Se c'e' un suono in esecuzione lo fermo
                    if (isPlaying) {
                        playStopCountry(playStopButton);
                    }

                    // Chiudo eventualmente il dialog dell'audio
                    soundPlayerController.closeDialog();

                    // Chiudo i due gruppi di bottoni che assumono nuove icone nella modalita' risparmio energia
                    closeButtons(null);
                    soundPlayerController.setButtonOff(musicButton, null, null);

                }

                // Modifiche risultanti dall'impostazione di nightMode
                boolean nightModeAfter = RelaxApplication.preferences.isNightMode();
                // A night-mode change recreates the activity so onCreate picks the new theme;
                // without it only the saved value would change and the current screen would keep
                // its old colors.
                if (nightModeAfter != isNightMode) {
                    dialog.cancel();
                    MainActivity.super.recreate();
                } else {
                    dialog.cancel();
                }
            }
        });

        settingsDialogBuilder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        LayoutInflater factory = getLayoutInflater();
        final View view = factory.inflate(R.layout.alert_settings, null);
        settingsDialogBuilder.setView(view);

        final Dialog settingsDialog = settingsDialogBuilder.create();
        settingsDialog.show();
        // Fires for Close, Cancel, back or an outside tap; for example toggling night mode and
        // then pressing Cancel leaves settingsChanged false, so the old night-mode value is
        // written back.
        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!settingsChanged) {
                    RelaxApplication.preferences.setAdPersonalized(isAdPersonalized);
                    RelaxApplication.preferences.setNightMode(isNightMode);
                    RelaxApplication.preferences.setPowerSavingEnabled(isPowerSavingEnabled);
                    RelaxApplication.preferences.setFadeOut(fadeOut);
                }
            }
        });

        // Gestisce la visibilità dell'impostazione di personalizzazione pubblicità
        SwitchCompat adPersonalizationSwitch = view.findViewById(R.id.switch_ad_personalization);
        // The ad personalization switch appears only for users flagged as European, on a store
        // other than isAmazon, and without premium; otherwise it is hidden.
        if (RelaxApplication.preferences.isEuropeanUser() && !RelaxApplication.store.isAmazon() &&
                (premiumHelper == null || !premiumHelper.isPremium())) {
            adPersonalizationSwitch.setChecked(RelaxApplication.preferences.isAdPersonalized());
            adPersonalizationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Salvo lo stato dell'interruttore
                    RelaxApplication.preferences.setAdPersonalized(isChecked);
                }
            });
        } else {
            // Nascondo l'impostazione
            adPersonalizationSwitch.setVisibility(View.GONE);
        }

        // Gestisce l'impostazione della modalità notturna
        SwitchCompat editPrefNightMode = view.findViewById(R.id.switch_night_mode);
        editPrefNightMode.setChecked(RelaxApplication.preferences.isNightMode());
        editPrefNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Salvo lo stato dell'interruttore
                RelaxApplication.preferences.setNightMode(isChecked);
            }
        });

        // Gestisce l'impostazione del risparmio energia
        SwitchCompat editPrefPowerSaving = view.findViewById(R.id.switch_power_saving);
        editPrefPowerSaving.setChecked(RelaxApplication.preferences.isPowerSavingEnabled());
        editPrefPowerSaving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Salvo lo stato dell'interruttore
                RelaxApplication.preferences.setPowerSavingEnabled(isChecked);

                // Riabilito il messaggio del risparmio energia
                if (isChecked) {
                    RelaxApplication.preferences.setPowerSavingMessageClosed(false);
                }
            }
        });


        // Gestisce l'impostazione della durata della riduzione del volume
        final String[] items = getResources().getStringArray(R.array.settings_fade_out_values);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = view.findViewById(R.id.spinner_fade_out);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Salvo la durata della riduzione
                String itemValue = parentView.getItemAtPosition(position).toString();
                // The last character is dropped, the rest parsed and multiplied by 1000; for
                // example "30s" gives "30", then 30000 ms.
                int newFadeOutValue = Integer.parseInt(itemValue.substring(0, (itemValue.length() - 1))) * 1000;
                // Writing only on a real change means the callback fired by the initial
                // setSelection does not rewrite the stored value.
                if (newFadeOutValue != RelaxApplication.preferences.getFadeOut()) {
                    RelaxApplication.preferences.setFadeOut(newFadeOutValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Set del valore impostato
        spinner.setSelection(adapter.getPosition(RelaxApplication.preferences.getFadeOut() / 1000 + "s"));
    }

    private void openStoreApp(String appPath) {
        RelaxApplication.analytics.logEvent("download", appPath);
        try {
            Intent intentStore;
            if (RelaxApplication.store.isAmazon()) {
                String url = "http://www.amazon.com/gp/mas/dl/android?p=" + appPath;
                intentStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK is added only on the web link branch; the market branch leaves the
                // default flags.
                intentStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intentStore = new Intent(Intent.ACTION_VIEW);
                intentStore.setData(Uri.parse("market://details?id=" + appPath));
            }
            // Either branch can throw ActivityNotFoundException when no app handles the URI, which
            // the catch turns into a short toast.
            startActivity(intentStore);
        } catch (ActivityNotFoundException anfe) {
            // Non c'e' nessuno store installato
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.error_app_store_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Anchored adaptive banners need the width in dp, so the pixel width is divided by density;
     * e.g. 1080 px at density 3.0 gives 360 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Reads the platform "status_bar_height" dimension by name and returns 0 when the resource id
     * is missing; onCreate uses it as the drawer header's top margin.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // Richiesta pagina Rating
    private void openRatingPage() {
        // Opens this app's own store page by package name, using the same two link styles as
        // openStoreApp; the fallback toast replaces any toast already showing.
        try {
            Intent intentMarket;
            if (RelaxApplication.store.isAmazon()) {
                String url = "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
                intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intentMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intentMarket = new Intent(Intent.ACTION_VIEW);
                intentMarket.setData(Uri.parse("market://details?id=" + getPackageName()));
            }
            startActivity(intentMarket);
        } catch (ActivityNotFoundException anfe) {
            // Cancello eventuale toast
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, R.string.error_app_store_not_found, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    // Restituisce una stringa di almeno due cifre
    private static String formatTwoDigits(int value) {
        // The "00" pattern pads to at least two digits and never truncates: 5 becomes "05", 12
        // stays "12", 123 stays "123".
        DecimalFormat formatter = new DecimalFormat("00");
        return formatter.format(value);
    }

    // Verifica la presenza della connessione internet
    private boolean isNetworkConnected() {
        // Returns false when the service is missing, there is no active network, or anything
        // throws; the result only picks an online/offline analytics event in onCreate.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if (activeNetworkInfo == null)
                return false;
            else
                return activeNetworkInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Gestione lista suoni preferiti
    private void showFavoriteSoundsDialog() {
        // Ottengo le lista suoni preferiti
        final List<String> favoriteSounds = favorites.getFavoriteTitles();

        // Creo il dialog
        AlertDialog.Builder favoritesSoundsDialogBuilder = new AlertDialog.Builder(this,
                dialogTheme);
        favoritesSoundsDialogBuilder.setTitle(R.string.alert_select_title);
        favoritesSoundsDialogBuilder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        LayoutInflater factory = getLayoutInflater();
        final View view = factory.inflate(R.layout.list_sounds, null);
        favoritesSoundsDialogBuilder.setView(view);

        // Mi preparo l' adapter
        ArrayAdapter adapter = new ArrayAdapter<>(this,
                R.layout.list_item, favoriteSounds);

        // Collego l'array e l'adapter alla ListView
        final ListView listSounds = view.findViewById(R.id.list_sounds);
        listSounds.setAdapter(adapter);


        // Messaggio da mostrare
        TextView listMessage = view.findViewById(R.id.list_message);
        // With no favorites the list is hidden and a message shown in its place.
        if (favoriteSounds.size() == 0) {
            // Visualizzo il messaggio
            listMessage.setVisibility(View.VISIBLE);

            // Imposto il messaggio
            listMessage.setText(R.string.alert_select_no_title);

            // Nascondo la lista
            listSounds.setVisibility(View.GONE);
        }

        // Creo il dialog
        final Dialog favoritesSoundsDialog = favoritesSoundsDialogBuilder.show();

        // Imposto il comportamento al click sull'elemento dalla lista
        listSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                String item = (String) av.getItemAtPosition(pos); // recupero il nome dell'item
                // Creo un array temporaneo che contiene i suoni
                String[] countrySounds = getResources().getStringArray(
                        R.array.country_title_array);

                // Favorites are listed by title, so the title is looked up in the full title array
                // to recover its pager position; a title not in the array gives -1.
                List<String> tempCountrySoundsArray = Arrays.asList(countrySounds);
                int newPos = tempCountrySoundsArray.indexOf(item);

                // Analytics
                RelaxApplication.analytics.logEvent("list_favorite_sounds", String.valueOf(newPos));

                viewPager.setCurrentItem(newPos);
                favoritesSoundsDialog.dismiss();
            }
        });
    }

    // Caricamento Interstitial pubblicitario
    private void loadInterstitialAd(final boolean isAdPersonalized) {
        // A new InterstitialAd is created each call; the personalization flag is captured so every
        // reload after a close uses the same request type.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloading inside onAdClosed keeps an ad ready for the next showInterstitial
                // call, which skips when none is loaded.
                interstitialCount++;

                // Ricarico l'interstitial dopo la chiusura
                loadInterstitialRequest(isAdPersonalized);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Load failures are only logged; no retry is scheduled, so the interstitial stays
                // unloaded until the next close or a new loadInterstitialAd call.
                super.onAdFailedToLoad(adError);
                RelaxApplication.analytics.logEvent("errors_admob", "Interstitial - code: " + adError.getCode() + " - "
                        + adError.getMessage());
            }
        });


        loadInterstitialRequest(isAdPersonalized);
    }

    // Richiesta dei dettagli del prodotto premium
    private void querySkuDetails() {
        // Skips the query when the activity is finishing, since the response would update a screen
        // that is going away.
        if (isFinishing()) {
            return;
        }

        final List<String> skuList = Arrays.asList("it.mm.android.relaxcountry.premium");
        // Asks for a single in-app product; on OK only an entry whose SKU matches is kept in
        // premiumDetails, and any other response is logged and turned into a user-facing
        // billingError.
        billingManager.querySkuDetailsAsync("inapp", skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                //  Ottiene le info dei prodotti dallo store
                if (responseCode == BillingClient.BillingResponse.OK) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        for (SkuDetails skuDetail : skuDetailsList) {
                            if ("it.mm.android.relaxcountry.premium".equals(skuDetail.getSku())) {
                                premiumDetails = skuDetail;
                            }
                        }
                    }
                } else {
                    RelaxApplication.analytics.logEvent("billing", "query_sku_error: " + responseCode);
                    setBillingError(responseCode);
                }
            }
        });
    }

    // rilascio le risorse
    private void releaseResources() {
        // Returns at once on repeat calls, since back, the notification stop, the timer finish and
        // onDestroy can all reach this method.
        if (destroyed)
            return;

        // The whole sequence is wrapped in one try; if any step throws, the rest is skipped and
        // destroyed stays false, so a later call runs it again.
        try {
            // Mando l'analytics del numero di pagine scrollate
            RelaxApplication.analytics.logEvent("number_pages", String.valueOf(pagesSwipeCount));

            // Mando l'analytics del numero di interstitial mostrato
            RelaxApplication.analytics.logEvent("number_interstitial", String.valueOf(interstitialCount));

            // Salvo il volume all'uscita
            RelaxApplication.preferences.setVolume(countryVolumeSeekBar.getProgress());

            // Salvo l'audio qual era all'uscita
            RelaxApplication.preferences.setPlayingSounds(soundPlayerController.getPlayingSounds());

            // Rimuovo eventuali callbacks
            if (handler != null && hideRunnable != null) {
                // Drops any pending hide action so it cannot run against a finishing activity.
                handler.removeCallbacks(hideRunnable);
            }

            // Chiudo il dialog di caricamento del video reward
            if ((loadingDialog != null) && loadingDialog.isShowing()) {
                // The loading dialog is static and can outlive this instance, so it is closed here
                // to avoid a window left attached to a finished activity.
                loadingDialog.dismiss();
            }

            // Libero il focus audio, anche se il suono e' in pausa
            if (audioManager != null)
                audioManager.abandonAudioFocus(audioFocusListener);

            // Deregistro i broadcast receiver quando non servono piu'
            try {
                // Unregistering a receiver twice throws, so both calls share a catch that ignores
                // the error.
                unregisterReceiver(noisyReceiver);
                unregisterReceiver(actionReceiver);
            } catch (Exception e) {
                // Non riesco a controllare se e' gia' stato effettuato
                // l'unregister del BroadcastReceiver, quindi intercetto l'errore
            }

            // Libero le risorse del billingManager
            if (billingManager != null) {
                billingManager.destroy();
            }

            // Libero le risorse dell'oggetto che contiene i favoriti
            if (favorites != null) {
                favorites.close();
                favorites = null;
            }

            // Cancello il timer quando esco
            if (sleepTimer != null) {
                // sleepTimer is static, so it is cancelled and nulled here or its onFinish could
                // still fire and the next instance would see a running timer.
                sleepTimer.cancel();
                sleepTimer = null;
            }

            // Unbind Service
            if (serviceBound) {
                // Unbind only happens when bound, and the flag is cleared at once so later calls
                // elsewhere see the service as unavailable.
                unbindService(soundsServiceConnection);
                serviceBound = false;
            }

            // Rilascio le risorse del banner
            if (adView != null) {
                adView.destroy();
                adView = null;
            }

            // Rilascio le risorse dell'interstitial
            if (mInterstitialAd != null) {
                // Removing the listener stops onAdClosed from reloading an interstitial for a
                // finished activity.
                mInterstitialAd.setAdListener(null);
            }

            // Resetto il valore dell'ultima volta che ho visualizzato l'interstitial
            interstitialShownOnClose = false;
            destroyed = true;
        } catch (Exception e) {
            // Analytics
            RelaxApplication.analytics.logEvent("errors", "releaseResources: " + e.getMessage());
        }
    }

    /**
     * Binding is asynchronous: until onServiceConnected runs, serviceBound is false and play,
     * volume and menu actions fall back to their not-bound paths.
     */
    private final ServiceConnection soundsServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // stabilita la connessione con l'hosted service cast the IBinder and get local service
            SoundsService.LocalBinder binder = (SoundsService.LocalBinder) service;
            soundsService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the static soundsService reference stays, so callers must
            // check serviceBound rather than null.
            serviceBound = false;
        }
    };

    /**
     * Wrapping the base context with Calligraphy lets its custom fonts apply to views inflated by
     * this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Applico il wrapper al contesto
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Does nothing when the buttons are already closed; otherwise it repeats the close branch of
     * openCloseBtnMusic and clears the flag itself.
     */
    public void closeButtons(View view) {
        if (secondaryButtonsOpen) {
            // Secondary buttons close button
            closeSecondaryButtons.setVisibility(View.GONE);

            // riattivo il dialog del controller dell'audio
            soundPlayerController.unlockDialog();

            // Chiudo i bottoni secondari
            secondaryButtons.setVisibility(View.GONE);

            // Reimposto il bottone della musica oppure mostro l'interstitial
            if (!soundPlayerController.hasPlayingSounds()) {
                // With nothing playing the music button goes back to off; if sounds still play the
                // button keeps its state and an interstitial may show.
                soundPlayerController.setButtonOff(musicButton, null, null);
            } else {
                showInterstitial("buttons_close");
            }

            secondaryButtonsOpen = false;
        }
    }

    public void closeMessageAudiofocus(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Unlike the audio focus message, closing this one is saved, so it stays hidden until power
     * saving is turned on again in settings.
     */
    public void closeMessagePowerSaving(View view) {
        view.setVisibility(View.GONE);

        // Dico che non voglio piu' vedere il messagio relativo dal power saving
        RelaxApplication.preferences.setPowerSavingMessageClosed(true);
    }

    /**
     * Every branch logs its choice, and all paths fall through to closing the drawer and returning
     * true, so the menu always reports the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // soundsListDialog was built in onCreate; the null check covers a tap before it exists.
        if (id == R.id.nav_sounds) {
            RelaxApplication.analytics.logEvent("left_menu", "list_sounds");
            if (soundsListDialog != null) {
                soundsListDialog.show();
            }
        } else if (id == R.id.nav_favorite_sounds) {
            RelaxApplication.analytics.logEvent("left_menu", "list_favorite_sounds");

            // Se ho l'acquisto in-app o la ricompensa attiva
            if ((premiumHelper != null && premiumHelper.isPremium()) ||
                    RelaxApplication.preferences.isFavoritesRewardActive() || RelaxApplication.store.isAmazon()) {
                showFavoriteSoundsDialog();
            } else {
                // visualizzo la schermata di richiesta video
                showRewardDialog(MainActivity.this,
                        getText(R.string.label_premium).toString(), 2, null);
            }

        } else if (id == R.id.nav_premium) {
            RelaxApplication.analytics.logEvent("left_menu", "premium");

            // Istanzio un alert dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,
                    dialogTheme);
            alertDialogBuilder.setTitle(R.string.alert_upgrade_title);
            alertDialogBuilder.setIcon(R.drawable.ic_material_premium);

            // Creo la view per il messaggio
            LayoutInflater factory = getLayoutInflater();
            View view = factory.inflate(R.layout.premium, null);
            alertDialogBuilder.setView(view);


            // Mostro il costo del prodotto in evidenza / in grassetto
            TextView price = view.findViewById(R.id.price);
            price.setTypeface(null, Typeface.BOLD);
            // The price comes from premiumDetails only when a non-empty price was received;
            // otherwise "-" is shown.
            if (premiumDetails != null && !premiumDetails.getPrice().isEmpty()) {
                price.setText(premiumDetails.getPrice());
            } else {
                price.setText("-");
            }

            // Mostro l'eventuale errore riscontrato con il client Billing
            if (!billingError.equals("")) {
                TextView errorMsg = view.findViewById(R.id.errorMessage);
                errorMsg.setText(billingError);
                errorMsg.setVisibility(View.VISIBLE);
            }

            alertDialogBuilder.setNegativeButton(R.string.alert_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            RelaxApplication.analytics.logEvent("billing", "premium_cancel");
                            dialog.cancel();
                        }
                    }
            );

            alertDialogBuilder.setPositiveButton(R.string.alert_upgrade,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A purchase starts only when product details are loaded, a
                            // BillingManager exists, and its reported response code is above -1;
                            // otherwise an unavailable message is shown.
                            if ((premiumDetails != null) && (billingManager != null) && (billingManager.getBillingClientResponseCode() > -1)) {
                                RelaxApplication.analytics.logEvent("billing", "premium_upgrade");
                                billingManager.initiatePurchaseFlow(premiumDetails);
                            } else {
                                RelaxApplication.analytics.logEvent("billing", "premium_upgrade_error");
                                showMessageDialog(null,
                                        getText(R.string.label_upgrade_not_available).toString());
                            }
                        }
                    }
            );

            // Creo il dialog
            alertDialogBuilder.show();
        } else if (id == R.id.nav_rating) {
            RelaxApplication.analytics.logEvent("left_menu", "rating");


            // Vado alla pagina di rating
            openRatingPage();
        } else if (id == R.id.nav_sharing) {
            RelaxApplication.analytics.logEvent("left_menu", "sharing");

            // Costruisco una condivisione
            String shareBody = getString(R.string.label_share_text);
            // The shared text gets this app's store link in the format of the active store.
            if (RelaxApplication.store.isAmazon()) {
                shareBody += " http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
            } else {
                shareBody += " https://play.google.com/store/apps/details?id=" + getPackageName();
            }

            ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(this);
            shareIntent.setType("text/plain");
            shareIntent.setChooserTitle(R.string.label_menu_share);
            shareIntent.setText(shareBody);
            shareIntent.startChooser();
        } else if (id == R.id.nav_other_apps) {
            RelaxApplication.analytics.logEvent("left_menu", "other_apps");

            // Opens the store's listing of other apps in the format of the active store, with the
            // same missing-store toast as the rating page.
            try {
                Intent intentMarket;
                if (RelaxApplication.store.isAmazon()) {
                    String url = "http://www.amazon.com/gp/mas/dl/android?p=" +
                            getPackageName() + "&showAll=1";
                    intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intentMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intentMarket = new Intent(Intent.ACTION_VIEW);
                    intentMarket.setData(Uri.parse("market://search?q=pub:exampledev"));
                }
                startActivity(intentMarket);
            } catch (ActivityNotFoundException anfe) {
                // Cancello eventuale toast
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(this, R.string.error_app_store_not_found,
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (id == R.id.nav_contact) {
            RelaxApplication.analytics.logEvent("left_menu", "contact");

            // Istanzio un alert dialog
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this, dialogTheme);
            alertDialogBuilder.setIcon(R.drawable.ic_material_mail);
            alertDialogBuilder.setTitle(R.string.alert_mail_title);
            alertDialogBuilder.setMessage(R.string.alert_mail_message);
            alertDialogBuilder.setNegativeButton(R.string.alert_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );

            alertDialogBuilder.setPositiveButton(R.string.alert_send,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Falls back to "Not available" when the package info lookup fails, so
                            // the diagnostic text always has an app version line.
                            String versionName;
                            PackageManager pm = getPackageManager();
                            try {
                                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                                versionName = packageInfo.versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                versionName = "Not available";
                            }

                            // Prefills the mail body with OS version, API level, CPU architecture,
                            // device model and the power-saving flag to help answer support
                            // requests.
                            String message = "*** DO NOT REMOVE ***\n" + "Android Version: " +
                                    Build.VERSION.RELEASE + "\n" + "API Level: " +
                                    Build.VERSION.SDK_INT + "\n" + "CPU Architecture: " +
                                    System.getProperty("os.arch") + "\n" + "Device: " +
                                    Build.MODEL + " " + Build.PRODUCT + "\n" + "App Version: " +
                                    versionName + "\n" +
                                    "Power Saving: " + RelaxApplication.preferences.isPowerSavingEnabled() + "\n\n";

                            // The subject is tagged for the isAmazon store or premium users; the
                            // isAmazon check comes first, so it wins when both apply.
                            String subject = getText(R.string.label_object_mail).toString();
                            if (RelaxApplication.store.isAmazon()) {
                                subject += " - Amazon version";
                            } else if (premiumHelper != null && premiumHelper.isPremium()) {
                                subject += " - Premium version";
                            }

                            ShareCompat.IntentBuilder intent = ShareCompat.IntentBuilder.from(MainActivity.this);
                            intent.setType("text/plain");
                            intent.setChooserTitle(R.string.label_menu_send);
                            intent.setEmailTo(new String[]{"support@apps.example"});
                            intent.setSubject(subject);
                            intent.setText(message);

                            // Verifico la presenza di un client di messaggi attivo prima di inviare la mail.
                            Intent sendEmail = intent.createChooserIntent();
                            // resolveActivity returns null when no app can take the chooser
                            // intent, and in that case a toast is shown instead of starting it.
                            if (sendEmail.resolveActivity(pm) != null) {
                                startActivity(sendEmail);
                            } else {
                                // Cancello eventuale toast
                                if (toast != null) {
                                    toast.cancel();
                                }
                                // Se non c'e' nessun client Mail attivo mostro un messaggio Toast
                                toast = Toast.makeText(MainActivity.this,
                                        R.string.error_no_client_email, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }
            );

            // Creo il dialog
            alertDialogBuilder.show();
        } else if (id == R.id.nav_info) {
            // Gestisco la schermata Attributions
            RelaxApplication.analytics.logEvent("left_menu", "attributions");

            // Creo l'alert dialog
            AlertDialog.Builder alertAttDialogBuilder =
                    new AlertDialog.Builder(this, dialogTheme);
            alertAttDialogBuilder.setTitle(R.string.menu_info);
            alertAttDialogBuilder.setIcon(R.drawable.ic_material_cc);

            // Creo la view per il messaggio
            LayoutInflater factory = getLayoutInflater();
            View view = factory.inflate(R.layout.attributions, null);
            alertAttDialogBuilder.setView(view);

            alertAttDialogBuilder.setPositiveButton(R.string.alert_close,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );

            // Creo il dialog
            alertAttDialogBuilder.show();
        } else if (id == R.id.nav_settings) {
            RelaxApplication.analytics.logEvent("left_menu", "settings");

            // Gestisco le impostazioni
            showSettingsDialog();
        } else if (id == R.id.nav_delete_favorites) {
            RelaxApplication.analytics.logEvent("left_menu", "delete_favorites");

            // Se ho l'acquisto in-app o la ricompensa attiva
            if ((premiumHelper != null && premiumHelper.isPremium()) ||
                    RelaxApplication.preferences.isFavoritesRewardActive() || RelaxApplication.store.isAmazon()) {
                // visualizzo la schermata di cancellazione dei preferiti
                showEraseFavoritesDialog();
            } else {
                showRewardDialog(MainActivity.this,
                        getText(R.string.label_premium).toString(), 2, null);
            }
        } else {
            // Errore generico
            RelaxApplication.analytics.logEvent("left_menu", "not_identified");
        }

        // Reached by every branch, so the drawer closes after any item, including ones that open a
        // dialog.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Seleziono il tema in base alla modalita' selezionata dall'utente
        if (RelaxApplication.preferences.isNightMode()) {
            setTheme(R.style.AppThemeNightMode);
            dialogTheme = R.style.CustomAlertDialogNightMode;
        } else {
            dialogTheme = R.style.CustomAlertDialog;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Recupero i riferimenti alle view
        timerText = findViewById(R.id.tvTimer);
        powerSavingMessage = findViewById(R.id.tvMsgPowerSaving);
        audioFocusMessage = findViewById(R.id.tvMsgAudiofocus);
        View buttonsBackground = findViewById(R.id.backgroundButtons);
        secondaryButtons = findViewById(R.id.backgroundSecondaryButtons);
        countryVolumeBackground = findViewById(R.id.backgroundCountryVolume);
        // Night mode swaps background colors that the layout's defaults do not cover.
        if (RelaxApplication.preferences.isNightMode()) {
            powerSavingMessage.setBackgroundResource(R.color.nm_msgBackground);
            audioFocusMessage.setBackgroundResource(R.color.nm_msgBackground);
            timerText.setBackgroundResource(R.color.nm_timerBackground);
            buttonsBackground.setBackgroundResource(R.color.nm_buttonsBackground);
            secondaryButtons.setBackgroundResource(R.color.nm_secondaryButtonsBackground);
            countryVolumeBackground.setBackgroundResource(R.color.nm_secondaryButtonsBackground);
        }
        closeSecondaryButtons = findViewById(R.id.ivCloseSecondaryButtons);
        countryVolumeIcon = findViewById(R.id.imgVolumeCountry);
        countryVolumeSeekBar = findViewById(R.id.sbVolumeCountry);
        countryVolumeText = findViewById(R.id.txtVolumeCountry);
        deviceVolumeIcon = findViewById(R.id.imgVolumeDevice);
        deviceVolumeSeekBar = findViewById(R.id.sbVolumeDevice);
        deviceVolumeText = findViewById(R.id.txtVolumeDevice);
        timerButton = findViewById(R.id.btnTimer);
        musicButton = findViewById(R.id.btnMusic);

        // imposto il controller dell'audio
        soundPlayerController = new SoundPlayerController(this);

        // Controllo se l'utente ha fatto un acquisto in-app
        if (!RelaxApplication.store.isAmazon()) {
            premiumHelper = new PremiumHelper(this);
            billingManager = new BillingManager(this,
                    premiumHelper.getUpdateListener());
        } else {
            RelaxApplication.analytics.logEvent("user_status", "amazon_user");
        }

        // Carico i preferiti salvati
        favorites = new FavoritesStore(this);
        // The store is opened before the pager adapter is built, since the adapter and the
        // starting page both read favorites.
        favorites.open();

        // Imposto l'actionbar custom
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Modifico la posizione dell'header in base all'altezza della status bar
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Pushes the drawer header down by the status bar height so it is not drawn under the
        // status bar.
        View header = navigationView.getHeaderView(0);
        LinearLayout.LayoutParams layoutParamsMenuHeader = (LinearLayout.LayoutParams) header.getLayoutParams();
        layoutParamsMenuHeader.setMargins(0, getStatusBarHeight(), 0, 0);
        header.setLayoutParams(layoutParamsMenuHeader);

        // Assegno l'interazione con la NavigationView
        if (RelaxApplication.preferences.isNightMode()) {
            navigationView.setBackgroundResource(R.color.nm_navigationViewBackground);
        }
        navigationView.setNavigationItemSelectedListener(this);

        // Controllo se si tratta di un tablet in landscape
        boolean isXLargeTablet = getResources().getBoolean(R.bool.isTablet);
        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        int[] soundIds;
        if (isXLargeTablet && isLandscape) {
            // Analytics
            RelaxApplication.analytics.logEvent("events", "landscape_usage");

            // Imposto l'orientamento forzatamente in landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // Carico i suoni per il landscape
            soundIds = SoundIds.getLandscapeSounds();
        } else {
            // Analytics
            RelaxApplication.analytics.logEvent("events", "portrait_usage");

            // Imposto l'orientamento forzatamente in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Carico i suoni per il portrait
            soundIds = SoundIds.getPortraitSounds();
        }

        // Carico l'adapter
        SoundPagerAdapter pagerAdapter
                = new SoundPagerAdapter(this, soundIds,
                getResources().getStringArray(R.array.country_title_array), favorites);

        // The infinite adapter wraps the real one, so pager positions can exceed the number of
        // sounds and must be reduced with modulo.
        InfinitePagerAdapter infiniteAdapter = new InfinitePagerAdapter(pagerAdapter);
        // Carico il ViewPager
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(infiniteAdapter);


        // Creo il page listener

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Maps the pager position onto the sound list; e.g. with 12 sounds, position 25
                // gives index 1.
                int soundIndex = position % soundIds.length;

                // Salvo il nuovo id del suono in uso
                selectedSound = SoundIds.getSoundIdsByPosition()[soundIndex];

                // Mostro l'interstitial al quarto swipe
                pagesSwipeCount++;
                 // Exactly the fourth page change shows an interstitial; later swipes do not
                 // trigger another.
                 if (pagesSwipeCount == 4) {
                     showInterstitial("swipe");
                 }

                // Cambio il suono solo se e' in esecuzione
                if (serviceBound && isPlaying) {
                    soundsService.changeSound(previousSound, selectedSound, countryVolumeSeekBar.getProgress());
                }

                // Salvo il vecchio suono in uso
                previousSound = selectedSound;
            }
        });

        // Posiziono la pagina sul suono preferito se disponibile
        int favoriteSound = favorites.getFavoriteSound();
        // The current page is kept when no start-with-favorite, no reward and no isAmazon store
        // apply, or when there is no favorite (-1); otherwise the pager jumps to the saved
        // favorite position.
        if ((!RelaxApplication.preferences.isStartWithFavoriteEnabled() && !RelaxApplication.preferences.isFavoritesRewardActive()
                && !RelaxApplication.store.isAmazon()) || favoriteSound == -1) {
            favoriteSound = viewPager.getCurrentItem() % soundIds.length;
        } else {
            viewPager.setCurrentItem(favoriteSound);
        }

        // favoriteSound now holds a position in either branch, which is turned into the sound id
        // that play and volume calls use.
        selectedSound = SoundIds.getSoundIdsByPosition()[favoriteSound];
        previousSound = selectedSound;

        // Imposto il volume dell'audio
        volume = RelaxApplication.preferences.getVolume();
        // Progress is set before the listener is attached, so restoring the saved value does not
        // push a volume change to the service.
        countryVolumeSeekBar.setProgress(volume);

        // Preparo i seekbar
        countryVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Both the service volume and the label update only when bound, so before binding
                // the bar moves but the label is not refreshed.
                if (serviceBound) {
                    soundsService.setVolume(selectedSound, progress);
                    countryVolumeText.setText(String.valueOf(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // volume is committed only when the drag ends, so a later play starts at the last
                // released value.
                volume = seekBar.getProgress();
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        deviceVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps directly to the STREAM_MUSIC index, and onResume sets the bar's
                // max to that stream's maximum; flag 0 changes the volume without showing system
                // volume UI.
                deviceVolumeIcon.setImageResource(progress == 0 ? R.drawable.ic_material_volume_off :
                        R.drawable.ic_material_volume_on);
                deviceVolumeText.setText(String.valueOf(progress));
                // setStreamVolume can throw on devices that refuse the change; the error is
                // ignored and the bar keeps its position.
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                } catch (Exception e) {
                    // Ignoro l'errore
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // isVolumeFixed exists from API 21; on devices with a fixed volume a toast warns
                // as soon as the user touches the bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        audioManager.isVolumeFixed()) {
                    // Analytics: non posso modificare il volume del dispositivo
                    RelaxApplication.analytics.logEvent("errors", "volume_modification_not_allowed");

                    // Cancello eventuale toast
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(MainActivity.this, R.string.error_volume_device,
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                // Reazioni ai cambiamenti dell'audiofocus

                try {
                    // Focus changes are ignored unless the service is bound, has sounds and is not
                    // paused, so a pause the user chose is never undone by a regained focus.
                    if (!serviceBound || soundsService.getPlayingSounds().size() <= 0
                            || soundsService.isPaused()) {
                        return;
                    }

                    // Attuo la reazione desiderata in base alla tipologia di comando ricevuto
                    switch (focusChange) {
                        // CAN_DUCK has no break and falls into the transient case, so both pause
                        // the service and set audioFocusLost, which blocks the play button until
                        // focus returns.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Instant loss of focus. Set it as lost.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Temporally loss of focus. Set it as lost
                            // Analytics
                            RelaxApplication.analytics.logEvent("events", "audiofocus_loss_transient");

                            audioFocusLost = true;
                            soundsService.pause(false);
                            break;

                        // A permanent loss only shows the message; it neither pauses nor sets
                        // audioFocusLost.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Perdita permanente del focus: mostro il messaggio
                            // Analytics
                            RelaxApplication.analytics.logEvent("events", "audiofocus_loss_permanent");

                            audioFocusMessage.setVisibility(View.VISIBLE);
                            break;

                        // Regaining focus clears the flag and resumes the service.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Analytics
                            RelaxApplication.analytics.logEvent("events", "audiofocus_gain");

                            // Il focus e' tornato: riprendo la riproduzione
                            audioFocusLost = false;
                            soundsService.resume(false);
                            break;
                    }
                } catch (Exception e) {
                    // Analytics
                    RelaxApplication.analytics.logEvent("errors", "OnAudioFocusChangeListener: " + e.getMessage());
                }
            }
        };

        // BIND_AUTO_CREATE creates the service if needed; BIND_IMPORTANT raises its priority while
        // this activity is bound.
        Intent intent = new Intent(this, SoundsService.class);
        // Collego l'activity al SoundsService
        bindService(intent, soundsServiceConnection,
                Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);

        // Registro il listener per le cuffie staccate
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        noisyReceiver = new NoisyReceiver();
        registerReceiver(noisyReceiver, filter);

        // Registro il receiver per intercettare le azioni sulla notifica
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("pausePlayRelaxCountry");
        actionFilter.addAction("stopRelaxCountry");
        actionReceiver = new ActionReceiver();
        registerReceiver(actionReceiver, actionFilter);

        // Carico il dialog della lista immagini dei suoni
        showSoundsDialog();

        // Carico il dialog della lista dei suoni
        showSoundsListDialog();

        // Analytics
        if (isNetworkConnected()) {
            // Connectivity is only logged here; ad loading does not check it.
            RelaxApplication.analytics.logEvent("events", "device_online");
        } else {
            RelaxApplication.analytics.logEvent("events", "device_offline");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);


        // Runs again after each invalidateOptionsMenu call, for example from playStopCountry, so
        // the pause item tracks the service state each time.
        try {
            // Nascondo le voci del menu se non in presenza di suoni in esecuzione
            pauseMenuItem = menu.findItem(R.id.action_pause_play);
            if (pauseMenuItem != null) {
                // With sounds loaded the icon shows the action the tap will perform: play when
                // paused, pause when playing.
                if (serviceBound && soundsService.getPlayingSounds().size() > 0) {
                    if (soundsService.isPaused()) {
                        pauseMenuItem.setIcon(R.drawable.ic_menu_play);
                    } else {
                        pauseMenuItem.setIcon(R.drawable.ic_menu_pause);
                    }

                    pauseMenuItem.setVisible(true);
                } else {
                    // With nothing playing the item is hidden and the service's notification
                    // turned off.
                    pauseMenuItem.setVisible(false);
                    soundsService.setNotificationEnabled(false);
                }
            }
        } catch (Exception e) {
            // Analytics
            RelaxApplication.analytics.logEvent("errors", "menu_error: " + e.getMessage());
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // releaseResources returns at once if an earlier exit path already ran it.
        releaseResources();
        super.onDestroy();
    }

    // Controllo il comportamento dei tasti hardware del dispositivo
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed here and routed through the device seek bar, so its listener
        // applies the change and the UI stays in step; the system does not handle them.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            adjustDeviceVolume(1);

            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            adjustDeviceVolume(-1);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id== R.id.action_pause_play) {
            // Se c'e' un suono in esecuzione
            if (!serviceBound || soundsService.getPlayingSounds().size() <= 0 || soundsService.isPaused()) {
                if (serviceBound && soundsService.getPlayingSounds().size() > 0 && soundsService.isPaused()) {
                    // Reazione al pulsante play
                    RelaxApplication.analytics.logEvent("top_menu", "play");

                    // Avvio il suono
                    soundsService.resume(true);

                    // Reimposto l'icona pausa sul menu
                    item.setIcon(R.drawable.ic_menu_pause);
                }
            } else {
                // Reazione al pulsante pausa
                RelaxApplication.analytics.logEvent("top_menu", "pause");

                // Metto in pausa il suono
                soundsService.pause(true);

                // Reimposto l'icona play sul menu
                item.setIcon(R.drawable.ic_menu_play);
            }

            return true;


        } else if (id== R.id.action_relaxing_apps) {
            // Analytics
            RelaxApplication.analytics.logEvent("top_menu", "relaxing_apps");

            showRelaxingAppsDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** Called when the activity is paused. */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            // The banner is paused with the activity and resumed with it.
            adView.pause();
        }
    }

    /** Called when returning to the MainActivity. */
    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        // Seleziono il volume Device
        int maxInitialDeviceVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int initialDeviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        deviceVolumeSeekBar.setMax(maxInitialDeviceVolume);
        deviceVolumeSeekBar.setProgress(initialDeviceVolume);
        deviceVolumeText.setText(String.valueOf(initialDeviceVolume));
    }

    /**
     * The close branch matches closeButtons; the open branch locks the audio controller's dialog
     * while the secondary buttons are shown.
     */
    public void openCloseBtnMusic(View view) {
        if (secondaryButtonsOpen) {
            // Secondary buttons close button
            closeSecondaryButtons.setVisibility(View.GONE);

            // riattivo il dialog del controller dell'audio
            soundPlayerController.unlockDialog();

            // Chiudo i bottoni secondari
            secondaryButtons.setVisibility(View.GONE);

            // Reimposto il bottone della musica oppure mostro l'interstitial
            if (!soundPlayerController.hasPlayingSounds()) {
                soundPlayerController.setButtonOff(musicButton,null,null);
            } else {
                showInterstitial("buttons_close");
            }
        } else {
            // Secondary buttons close button
            closeSecondaryButtons.setVisibility(View.VISIBLE);

            // Blocco il dialog del controller dell'audio
            soundPlayerController.lockDialog();

            // Apro i bottoni secondari
            secondaryButtons.setVisibility(View.VISIBLE);

            // Imposto il bottone della musica nello stato attivo
            soundPlayerController.setButtonOn(musicButton,null,null,0);
        }

        // The flag flips after either branch, so each call alternates between open and closed.
        secondaryButtonsOpen = !secondaryButtonsOpen;
    }

    public void openCloseTimer(View view) {
        // A null timer opens the setup dialog; a running timer is cancelled on this tap instead,
        // so the same button toggles.
        if (sleepTimer == null) {
            // Analytics
            RelaxApplication.analytics.logEvent("buttons","timer_set");

            // Imposto l'alert d'impostazione del timer
            AlertDialog.Builder setTimerAlertDialogBuilder = new AlertDialog.Builder(this, dialogTheme);
            setTimerAlertDialogBuilder.setTitle(R.string.action_timer);

            // Creo la view per il messaggio
            LayoutInflater factory = getLayoutInflater();
            View timerView = factory.inflate(R.layout.timer_clock,null);
            setTimerAlertDialogBuilder.setView(timerView);

            // Recupero i bottoni della durata e dell'orario di arresto
            final TextView durationBtn = timerView.findViewById(R.id.tvDuration);
            final TextView stopTimeBtn = timerView.findViewById(R.id.tvStopTime);


            // Imposto i valori iniziali dei bottoni
            if (RelaxApplication.preferences.isTimerDuration()) {
                timerStartSelected = true;

                durationBtn.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.shape_btn_timer_on));
                durationBtn.setTextColor(ContextCompat.getColor(this, R.color.btnOn));
            } else {
                timerStartSelected = false;

                stopTimeBtn.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.shape_btn_timer_on));
                stopTimeBtn.setTextColor(ContextCompat.getColor(this, R.color.btnOn));
            }


            // Preparo i listeners dei bottoni
            durationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Solo se non e' stato cliccato setto I valori
                    if (!timerStartSelected) {
                        // Controllo lo stato per la gestione del valore del timer
                        timerStartSelected = true;

                        //Imposto il colore del pulsante del tempo
                        stopTimeBtn.setBackground(ContextCompat.getDrawable(MainActivity.this,
                                R.drawable.shape_btn_timer_off));
                        stopTimeBtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOff));

                        // Imposto il colore del pulsante della durata
                        durationBtn.setBackground(ContextCompat.getDrawable(MainActivity.this,
                                R.drawable.shape_btn_timer_on));
                        durationBtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOn));
                    }
                }
            });

            stopTimeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timerStartSelected) {
                        // Controllo lo stato per la gestione del valore del timer
                        timerStartSelected = false;

                        //Imposto il colore del pulsante da non attivare
                        durationBtn.setBackground(ContextCompat.getDrawable(MainActivity.this,
                                R.drawable.shape_btn_timer_off));
                        durationBtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOff));

                        // Imposto il colore del pulsante da attivare
                        stopTimeBtn.setBackground(ContextCompat.getDrawable(MainActivity.this,
                                R.drawable.shape_btn_timer_on));
                        stopTimeBtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.btnOn));
                    }
                }
            });

            // Prendo le ore e i minuti salvati
            int[] hoursAndMinutes = RelaxApplication.preferences.getTimerHourMinute();

            // Preparo il timer picker
            final TimePicker picker = timerView.findViewById(R.id.timerPicker);
            picker.setIs24HourView(true);
            picker.setCurrentHour(hoursAndMinutes[0]);
            picker.setCurrentMinute(hoursAndMinutes[1]);


            setTimerAlertDialogBuilder.setPositiveButton(R.string.alert_close,
                    new DialogInterface.OnClickListener() {
                        // Close passes the picker values and the chosen mode to setSleepTimer;
                        // Cancel turns the timer button off again.
                        public void onClick(DialogInterface dialog, int id) {
                            setSleepTimer(timerStartSelected, picker.getCurrentHour(),
                                    picker.getCurrentMinute());
                        }
                    }
            );

            setTimerAlertDialogBuilder.setNegativeButton(R.string.alert_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Imposto l'icona nello stato DOWN (pulsante inattivo)
                            dialog.cancel();
                            soundPlayerController.setButtonOff(timerButton,null,null);
                        }
                    }
            );

            // The timer button is set on as soon as the dialog shows; Cancel or a 0:00 choice
            // turns it off.
            setTimerAlertDialogBuilder.show();

            // Imposto l'icona nello stato UP (pulsante attivato)
            soundPlayerController.setButtonOn(timerButton,null,null,0);
        } else {
            // Analytics
            RelaxApplication.analytics.logEvent("buttons","timer_remove");

            // Annullo l'eventuale riduzione del volume
            soundsService.cancelFadeOut();

            // Cancello il timer
            sleepTimer.cancel();
            sleepTimer = null;

            // Nascondo il testo del timer
            timerText.setVisibility(View.GONE);

            // Imposto l'icona nello stato DOWN (pulsante inattivo)
            soundPlayerController.setButtonOff(timerButton,null,null);
        }
    }

    public void playStopCountry(View view) {
        // The view is kept in playStopButton so the settings dialog can later stop playback
        // through the same button.
        playStopButton = (ImageView) view;
        if (serviceBound) {
            // While transient focus is lost, the button does nothing but show a toast, even for
            // stop.
            if (audioFocusLost) {
                // Cancello eventuale toast
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(MainActivity.this, R.string.error_focus,
                        Toast.LENGTH_SHORT);
                toast.show();
            } else {
                if (isPlaying) {
                    // Reazione al pulsante stop
                    RelaxApplication.analytics.logEvent("buttons","stop");

                    // Fermo il suono
                    soundsService.stop(selectedSound);

                    // Reimposto il bottone di play
                    playStopButton.setImageResource(R.drawable.ic_material_play);

                    // Nascondo i controlli del volume
                    countryVolumeBackground.setVisibility(View.GONE);
                    countryVolumeIcon.setVisibility(View.GONE);
                    countryVolumeSeekBar.setVisibility(View.GONE);
                    countryVolumeText.setVisibility(View.GONE);

                    // Reimposto il menu
                    invalidateOptionsMenu();

                    // Focus is given up only when no sound remains, since other sounds may still
                    // be playing.
                    if (soundsService.getPlayingSounds().size() == 0) {
                        // Libero l'audiofocus
                        abandonAudioFocus();
                    }
                } else {
                    boolean gainedAudio = true;
                    // Focus is requested only when nothing is playing yet; with sounds already
                    // playing, focus is assumed to be held.
                    if (soundsService.getPlayingSounds().size() == 0) {
                        // Richiedo il focus audio
                        gainedAudio = requestAudioFocus();
                    }


                    // Se ottengo il focus audio o sono gia' sicuro di suonare posso suonare il suono
                    if (gainedAudio) {
                        // Reazione al pulsante play
                        RelaxApplication.analytics.logEvent("buttons","play");

                        // Avvio il suono
                        soundsService.play(selectedSound, volume);

                        // Reimposto il bottone di stop
                        playStopButton.setImageResource(R.drawable.ic_material_stop);

                        // Mostro i controlli del volume
                        countryVolumeSeekBar.setMax(100);
                        countryVolumeSeekBar.setProgress(volume);
                        countryVolumeText.setText(String.valueOf(volume));
                        countryVolumeBackground.setVisibility(View.VISIBLE);
                        countryVolumeIcon.setVisibility(View.VISIBLE);
                        countryVolumeSeekBar.setVisibility(View.VISIBLE);
                        countryVolumeText.setVisibility(View.VISIBLE);


                        // Reimposto il menu invocando onCreateOptionsMenu
                        invalidateOptionsMenu();

                        // se power saving attivo lo faccio vedere
                        if (RelaxApplication.preferences.isPowerSavingEnabled() && !RelaxApplication.preferences.isPowerSavingMessageClosed()) {
                            powerSavingMessage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Devo mostrare un toast informativo
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(this, R.string.error_focus, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

                // Recomputed from the service after either branch, so isPlaying follows what the
                // service actually holds.
                isPlaying = soundsService.getPlayingSounds().contains(selectedSound);
            }
        } else {
            // Analytics
            RelaxApplication.analytics.logEvent("errors", "no_service_running");

            // Activity not bound to service
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, R.string.error_no_service, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Premium users and the isAmazon store never see interstitials.
     */
    public void showInterstitial(String action) {
        // Mostro l'interstrial solo se non e' presente l' acquisto in-app
        if ((premiumHelper != null && premiumHelper.isPremium()) ||
                RelaxApplication.store.isAmazon()) {
            return;
        }

        // "buttons_close" shows at most once per activity instance; other actions are not limited
        // by this flag.
        if ("buttons_close".equals(action) && interstitialShownOnClose) {
            // evito di visualizzare l' interstitial piu' di una volta in questa schermata
            return;
        }

        // Mostro l'interstitial
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            RelaxApplication.analytics.logEvent("interstitial", "type_" + action);

            mInterstitialAd.show();
            if ("buttons_close".equals(action)) {
                interstitialShownOnClose = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and does nothing else.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            // Se il menu e' aperto lo chiudo
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Se e' lo stato dell'app consente di mostrare il dialog di valutazione lo mostro
            if (RelaxApplication.preferences.isRatingDialogEnabled()) {
                // Istanzio un alert dialog
                AlertDialog.Builder ratingAlertDialogBuilder =
                        new AlertDialog.Builder(this, dialogTheme);
                ratingAlertDialogBuilder.setIcon(R.drawable.ic_material_info);
                ratingAlertDialogBuilder.setTitle(R.string.label_rating_title);
                ratingAlertDialogBuilder.setMessage(R.string.label_rating_message);
                ratingAlertDialogBuilder.setNeutralButton(R.string.label_rating_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Analytics
                        RelaxApplication.analytics.logEvent("exit", "rating_never");

                        // Non voglio piu' sentirne parlare di valutare l'app
                        RelaxApplication.preferences.setRatingDialogEnabled(false);

                        dialog.cancel();
                        releaseResources();
                        MainActivity.this.finish();
                    }
                });
                ratingAlertDialogBuilder.setNegativeButton(R.string.label_rating_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Analytics
                        RelaxApplication.analytics.logEvent("exit", "rating_later");

                        dialog.cancel();
                        releaseResources();
                        MainActivity.this.finish();
                    }
                });
                ratingAlertDialogBuilder.setPositiveButton(R.string.label_rating_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Analytics
                        RelaxApplication.analytics.logEvent("exit", "rating_confirm");

                        // Vado alla pagina di rating
                        openRatingPage();

                        // Non voglio piu' sentirne parlare di valutare l'app
                        RelaxApplication.preferences.setRatingDialogEnabled(false);

                        releaseResources();
                        MainActivity.this.finish();
                    }
                });

                // Creo il dialog
                ratingAlertDialogBuilder.show();
            } else {
                // Without the prompt, resources are released before the default back handling
                // finishes the activity.
                releaseResources();
                super.onBackPressed();
            }
        }
    }

    protected void muteDeviceVolume(Context context) {
        // The current music volume is saved before the stream is set to a fixed index of 4, so
        // restoreDeviceVolume can put it back.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
    }

    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Pauses only when sounds are loaded and not already paused, then flips the menu
                // icon to play; any exception is swallowed.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    // Analytics
                    RelaxApplication.analytics.logEvent("events", "cuffie_staccate");
                    if (serviceBound && soundsService.getPlayingSounds().size() > 0
                            && !soundsService.isPaused()) {
                        soundsService.pause(true);

                        pauseMenuItem.setIcon(R.drawable.ic_menu_play);
                    }
                }
            } catch (Exception e) {
                // Ignoro eventuali errori
            }
        }
    }

    protected void restoreDeviceVolume(Context context) {
        // Writes back the level saved by muteDeviceVolume without showing system UI.
        AudioManager audioService = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        audioService.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Recupero l'intent di pausa ricevuto
                if ("pausePlayRelaxCountry".equals(intent.getAction())) {
                    // Pause toggling happens only when bound, with sounds loaded, and after the
                    // menu exists, so the menu icon can be updated alongside.
                    if (serviceBound && soundsService.getPlayingSounds().size() != 0) {
                        if (pauseMenuItem != null) {
                            if (soundsService.isPaused()) {
                                soundsService.resume(true);

                                pauseMenuItem.setIcon(R.drawable.ic_menu_pause);
                            } else {
                                soundsService.pause(true);

                                pauseMenuItem.setIcon(R.drawable.ic_menu_play);
                            }
                        }
                    }
                }

                // Recupero l'intent di stop ricevuto
                if ("stopRelaxCountry".equals(intent.getAction())) {
                    // Chiudo l'applicazione
                    releaseResources();
                    MainActivity.this.finish();
                }
            } catch (Exception e) {
                // Analytics
                RelaxApplication.analytics.logEvent("errors", "NotificationReceiver => " + e.getMessage());
            }
        }
    }

    public void initBilling() {
        // Starts the premium product query.
        querySkuDetails();
    }

    public void abandonAudioFocus() {
        // Drops focus with the same listener used when requesting it, which the audio manager
        // needs to match the request.
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Removes the banner and hides its container; it does nothing when no banner was created.
     */
    public void destroyBannerAd() {
        // Gestisco l'acquisto in-app
        if (adView != null) {
            adContainerView = findViewById(R.id.adContainerView);
            adView.destroy();
            adView = null;
            adContainerView.setVisibility(View.GONE);
        }
    }

    public void hidePremiumItem() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem pItem = menu.findItem(R.id.nav_premium);
        // Hides the premium entry in the drawer, for example once the purchase is owned.
        pItem.setVisible(false);
    }

    public boolean requestAudioFocus() {
        // Asks for long-term focus on the music stream and reports true only when the request is
        // granted at once.
        int result = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        }

        return false;
    }

    public void checkConsent() {
        // Prepare Consent information.
        consentInformation = ConsentInformation.getInstance(this);
        // Asks the consent SDK for the current status; every outcome loads a banner and an
        // interstitial with the matching personalization, except UNKNOWN in the EEA, which waits
        // for the dialog.
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            // If the lookup fails, ads load personalized and the user is stored as non-European.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // Analytics
                RelaxApplication.analytics.logEvent("gdpr", "error: " + errorDescription);

                // Load ads
                loadBannerAd(true);
                loadInterstitialAd(true);

                // Set the consent
                RelaxApplication.preferences.setAdPersonalized(true);
                RelaxApplication.preferences.setEuropeanUser(false);
            }

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Location inside the EEA or unknown is treated as European; the stored status
                // decides personalized or non-personalized requests.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    RelaxApplication.preferences.setEuropeanUser(true);

                    // User is in Europe region.
                    switch (consentStatus) {
                        case PERSONALIZED:
                            // Analytics
                            RelaxApplication.analytics.logEvent("gdpr", "europe_yes_consent_yes");

                            // Load ads
                            loadBannerAd(true);
                            loadInterstitialAd(true);

                            // Set the consent
                            RelaxApplication.preferences.setAdPersonalized(true);
                            break;
                        case NON_PERSONALIZED:
                            // Analytics
                            RelaxApplication.analytics.logEvent("gdpr", "europe_yes_consent_no");

                            // Load ads
                            loadBannerAd(false);
                            loadInterstitialAd(false);

                            // Set the consent
                            RelaxApplication.preferences.setAdPersonalized(false);
                            break;
                        case UNKNOWN:
                            // Analytics
                            RelaxApplication.analytics.logEvent("gdpr", "europe_yes_consent_unknown");

                            // Mostro il dialog con la scelta da effettuare
                            showConsentDialog();
                            break;
                    }
                } else {
                    // Analytics
                    RelaxApplication.analytics.logEvent("gdpr", "europe_no");

                    // Load ads
                    loadBannerAd(true);
                    loadInterstitialAd(true);

                    // Set the consent
                    RelaxApplication.preferences.setAdPersonalized(true);
                    RelaxApplication.preferences.setEuropeanUser(false);
                }
            }
        });
    }

    /**
     * Shows favorites with their icons; the gate tests premiumHelper for non-null, and since it is
     * null only on the isAmazon store, that store goes straight to the list.
     */
    public void listPreviewFavoriteSounds(View view) {
        // Analytics
        RelaxApplication.analytics.logEvent("buttons", "btnListPreviewFavoriteSounds");

        // Se l'utente non ha premium
        if (premiumHelper != null && !premiumHelper.isPremium() &&
                !RelaxApplication.preferences.isFavoritesRewardActive() && !RelaxApplication.store.isAmazon()) {
            showRewardDialog(this, getText(R.string.label_premium).toString(), 2, null);
        } else {
            // Ottengo l'elenco dei preferiti
            List<String> favoriteStringSounds = favorites.getFavoriteTitles();

            // Ottengo l'elenco delle posizioni dei preferiti
            List<Integer> favoriteSoundsPositions = favorites.getFavoritePositions();

            // Ottengo l'elenco delle icone per ogni suono
            Integer[] soundIdsIcons = SoundIds.getSoundIcons();
            List<Integer> favoriteSoundsIcons = new ArrayList<>();
            // Favorite positions index the full icon array, so titles and icons are built in the
            // same order; e.g. positions [3, 0] give icons 3 and 0.
            for (int p : favoriteSoundsPositions) {
                favoriteSoundsIcons.add(soundIdsIcons[p]);
            }

            AlertDialog.Builder setFavoriteSoundsAlertDialogBuilder = new AlertDialog.Builder(this, dialogTheme);
            setFavoriteSoundsAlertDialogBuilder.setIcon(R.drawable.ic_nav_favorite_sounds);
            setFavoriteSoundsAlertDialogBuilder.setTitle(R.string.alert_select_favorite_title);

            // Creo la view per il messaggio
            LayoutInflater factory = getLayoutInflater();
            final View favoritesDialogView = factory.inflate(R.layout.list_sounds, null);
            setFavoriteSoundsAlertDialogBuilder.setView(favoritesDialogView);

            // Imposto il comportamento al click sull'elemento dalla lista
            final ListView listSounds = favoritesDialogView.findViewById(R.id.list_sounds);
            SoundListAdapter sla = new SoundListAdapter(this,
                    favoriteStringSounds.toArray(new String[0]), favoriteSoundsIcons.toArray(new Integer[0]),
                    RelaxApplication.preferences.isNightMode());
            listSounds.setAdapter(sla);

            // Messaggio da mostrare
            TextView listMessage = favoritesDialogView.findViewById(R.id.list_message);
            // With no favorites the list is hidden and a message shown in its place.
            if (favoriteStringSounds.size() == 0) {
                // Visualizzo il messaggio
                listMessage.setVisibility(View.VISIBLE);

                // Imposto il messaggio
                listMessage.setText(R.string.alert_select_no_title);

                // Nascondo la lista
                listSounds.setVisibility(View.GONE);
            }

            // Creo il dialog
            final Dialog dialog = setFavoriteSoundsAlertDialogBuilder.show();

            // OnItemClick Listener
            listSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                    String item = (String) av.getItemAtPosition(pos); // recupero il nome dell'item
                    // Creo un array che contiene i suoni
                    String[] countrySounds = getResources().getStringArray(
                            R.array.country_title_array);

                    // As in the text favorites dialog, the title is looked up in the full title
                    // array to get the pager position.
                    List<String> tempCountrySoundsArray = Arrays.asList(countrySounds);
                    int newPos = tempCountrySoundsArray.indexOf(item);

                    // Analytics
                    RelaxApplication.analytics.logEvent("list_favorite_sounds", String.valueOf(newPos));

                    viewPager.setCurrentItem(newPos);
                    dialog.dismiss();
                }
            });
        }
    }


    public void listPreviewSounds(View view) {
        // Analytics
        RelaxApplication.analytics.logEvent("buttons", "btnListPreviewSounds");

        // mostro la finestra con le immagini dei suoni
        if (soundsDialog != null) {
            // soundsDialog was built in onCreate; the null check covers a tap before that.
            soundsDialog.show();
        }
    }

    public void loadRewardedAd(boolean isAdPersonalized) {
        // A new RewardedAd is created for every request, so each watch tap loads a fresh video.
        rewardedAd = new RewardedAd(this, "ca-app-pub-0000000000000000/0000000000");

        // Richiesta all'avvio dell'applicazione
        AdRequest adRequest;
        if (isAdPersonalized) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }

        // Load ad
        rewardedAd.loadAd(adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(LoadAdError adError) {
                super.onRewardedAdFailedToLoad(adError);

                RelaxApplication.analytics.logEvent("errors_admob", "Rewarded (load) - code: " + adError.getCode() + " - "
                        + adError.getMessage());

                // Esco se l'activity e' stata distrutta
                if (isDestroyed())
                    return;

                // Chiudo il dialog di caricamento del video reward
                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // Avviso l'utente che c'e' stato un errore
                showMessageDialog(null, getText(R.string.label_reward_error).toString());
            }

            @Override
            public void onRewardedAdLoaded() {
                // Analytics con info sulla velocita' di caricamento del video
                String videoLoadingTimeEvent;
                // The time since the watch tap is bucketed in 5-second steps; e.g. 7,300 ms falls
                // into "loading_time_5_10_secs" and anything over 30,000 ms into the last bucket.
                long videoLoadingTime = System.currentTimeMillis() - lastRewardVideoRequestTime;
                if (videoLoadingTime <= 5000) {
                    videoLoadingTimeEvent = "loading_time_less_5_secs";
                } else if (videoLoadingTime <= 10000) {
                    videoLoadingTimeEvent = "loading_time_5_10_secs";
                } else if (videoLoadingTime <= 15000) {
                    videoLoadingTimeEvent = "loading_time_10_15_secs";
                } else if (videoLoadingTime <= 20000) {
                    videoLoadingTimeEvent = "loading_time_15_20_secs";
                } else if (videoLoadingTime <= 25000){
                    videoLoadingTimeEvent = "loading_time_20_25_secs";
                } else if (videoLoadingTime <= 30000){
                    videoLoadingTimeEvent = "loading_time_25_30_secs";
                } else {
                    videoLoadingTimeEvent = "loading_time_more_30_secs";
                }

                // Analytics
                RelaxApplication.analytics.logEvent("rewarded_video", videoLoadingTimeEvent);

                // Esco se l'activity e' stata distrutta
                if (isDestroyed())
                    return;

                // Chiudo il dialog di caricamento del video reward
                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // Mostro il video
                rewardedAd.show(MainActivity.this, new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdClosed() {
                        super.onRewardedAdClosed();
                        // Riavvio il suono a video chiuso
                        if (serviceBound)
                            soundsService.resume(false);
                    }

                    @Override
                    public void onRewardedAdFailedToShow(AdError adError) {
                        super.onRewardedAdFailedToShow(adError);

                        // Analytics
                        RelaxApplication.analytics.logEvent("errors_admob",
                                "Rewarded (show) - code: " + adError.getCode() + " - " + adError.getMessage());
                    }

                    @Override
                    public void onRewardedAdOpened() {
                        super.onRewardedAdOpened();
                        // Sospendo il suono a video attivato
                        if (serviceBound)
                            soundsService.pause(false);
                    }

                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        // avviso dell'assegnamento della reward solo se la vedo tutta
                        switch (rewardType) {
                            case 1:
                                // Analytics
                                RelaxApplication.analytics.logEvent("rewarded_video",
                                        "reward_sound_" + rewardSoundName);

                                // Assegno una reward per l'ascolto del suono
                                RelaxApplication.preferences.setSoundRewardTime(rewardSoundName, System.currentTimeMillis());

                                // Avvio il suono
                                soundPlayerController.playRewardedSound(rewardSoundName);

                                break;
                            case 2:
                                // Analytics
                                RelaxApplication.analytics.logEvent("rewarded_video",
                                        "reward_favorites");

                                // Assegno una reward per l'accesso alla lista dei favoriti
                                RelaxApplication.preferences.setFavoritesRewardTime(System.currentTimeMillis());

                                break;
                            default:
                                // Analytics
                                RelaxApplication.analytics.logEvent("rewarded_video",
                                        "no_reward");
                                return;
                        }

                        // Avviso l'utente del successo dell'operazione
                        showMessageDialog(null, getText(R.string.label_reward_success).toString());
                    }
                });
            }
        });
    }

    public void setBillingError(int responseCode) {
        // Groups billing response codes into a connection message or a setup message; any other
        // code clears billingError so the premium dialog shows no error.
        switch (responseCode) {
            case -3:
            case 2:
            case 6:
                billingError = getText(R.string.label_error_conn_title) + ": " +
                        getText(R.string.label_error_conn_msg);
                break;
            case -2:
            case 3:
                billingError = getString(R.string.label_error_billing_setup);
                break;
            default:
                billingError = "";
                break;
        }
    }

    private void showConsentDialog() {
        // Verifico che l'activity sia in uno stato in cui e' possibile mostrare dialog
        if (isFinishing()) {
            return;
        }

        // Imposto il Listener
        AlertDialog.Builder adsValidationDialogBuilder =
                new AlertDialog.Builder(this, dialogTheme);
        adsValidationDialogBuilder.setTitle(R.string.label_gdpr_title);

        LayoutInflater factory = getLayoutInflater();
        View view = factory.inflate(R.layout.consent,null);
        adsValidationDialogBuilder.setView(view);
        // The dialog cannot be cancelled, so the user must pick yes or no and ads always load one
        // way or the other.
        adsValidationDialogBuilder.setCancelable(false);
        final AlertDialog validationAlertDialog = adsValidationDialogBuilder.create();

        // Add policy link.
        final TextView policyLbl = view.findViewById(R.id.label_privacy_policy);
        policyLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics
                RelaxApplication.analytics.logEvent("gdpr_dialog", "privacy");

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://apps.example/privacy/privacy_policy_relax_country.html"));
                    startActivity(intent);
                } catch (Exception err) {
                    // Log
                    RelaxApplication.analytics.logEvent("gdpr_dialog", "error: " + err.getMessage());

                    // Cancello eventuale toast
                    if (toast != null) {
                        toast.cancel();
                    }

                    // Mostro un toast informativo sull'errore ricevuto nell'apertura della privacy policy
                    toast = Toast.makeText(MainActivity.this,
                            R.string.error_label_privacy_policy, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // Imposto il pulsante di consenso
        Button yesBtn = view.findViewById(R.id.btnYes);
        // Yes stores personalized consent in the SDK and preferences, then loads personalized ads.
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics
                RelaxApplication.analytics.logEvent("gdpr_dialog", "yes");

                // Set the consent
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);

                // Salvo la scelta
                RelaxApplication.preferences.setAdPersonalized(true);

                // Load ads
                loadBannerAd(true);
                loadInterstitialAd(true);

                validationAlertDialog.dismiss();
            }
        });

        // Imposto il pulsante di rifiuto
        TextView noBtn = view.findViewById(R.id.btnNo);
        // No stores non-personalized consent, loads non-personalized ads and explains the effect
        // of the choice.
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics
                RelaxApplication.analytics.logEvent("gdpr_dialog", "no");

                // Set the consent
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                // Salvo la scelta
                RelaxApplication.preferences.setAdPersonalized(false);

                // Load ads
                loadBannerAd(false);
                loadInterstitialAd(false);
                validationAlertDialog.dismiss();

                // Informo l'utente di quello che comporta la sua scelta
                showMessageDialog(null, getText(R.string.btn_consent_no_msg).toString());
            }
        });

        // Alert validazione apparso
        validationAlertDialog.show();
    }

    /**
     * Needs mInterstitialAd already created by loadInterstitialAd; it only sends the request,
     * personalized or with the "npa" extra.
     */
    final void loadInterstitialRequest(boolean isAdPersonalized) {
        if (isAdPersonalized) {
            // Carico l'interstitial
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        } else {
            // load a non personalized ad
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            mInterstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
        }
    }

    /**
     * A new AdView is created on each call and added to the container, which is made visible even
     * if an earlier purchase hid it.
     */
    private void loadBannerAd(boolean isAdPersonalized) {
        AdRequest adRequest;

        if (isAdPersonalized) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }

        // The ad unit id comes from resources, unlike the interstitial and rewarded units which
        // are set in code.
        adContainerView = findViewById(R.id.adContainerView);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        // Determine the screen width (less decorations) to use for the ad width.
        AdSize adSize = getAdSize();

        // Set the ad size in the new ad view.
        adView.setAdSize(adSize);

        // Set the adListener.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);

                // Analytics
                RelaxApplication.analytics.logEvent("errors_admob", "Banner - code: " + adError.getCode() + " - " + adError.getMessage());
            }
        });

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        adContainerView.addView(adView);

        // Mostro il banner container che avevo nascosto nella versione in-app acquisto
        adContainerView.setVisibility(View.VISIBLE);
    }

    /**
     * Static so callers without a field reference can use it; the theme is read from preferences
     * again because dialogTheme is an instance field.
     */
    public static void showRewardDialog(final MainActivity activity, String alertMessage, int typeReward, String soundId) {
        // Creo il dialog
        int theme;
        if (RelaxApplication.preferences.isNightMode()) {
            theme = R.style.CustomAlertDialogNightMode;
        } else {
            theme = R.style.CustomAlertDialog;
        }

        AlertDialog.Builder videoRewardDialogBuilder = new AlertDialog.Builder(activity, theme);


        // Types 1 and 2 offer a video and store the type and sound name in static fields for the
        // reward callback; any other type only shows the message with a Close button.
        if (typeReward == 1 || typeReward == 2) {
            rewardType = typeReward;
            rewardSoundName = soundId;
            videoRewardDialogBuilder.setMessage(alertMessage + activity.getText(R.string.label_reward));

            videoRewardDialogBuilder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Analytics
                    RelaxApplication.analytics.logEvent("rewarded_video_proposal", "cancel");

                    dialog.cancel();
                }
            });
            videoRewardDialogBuilder.setPositiveButton(R.string.label_watch_video, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Salvo l'istante della richiesta del video
                    lastRewardVideoRequestTime = System.currentTimeMillis();

                    // Analytics
                    RelaxApplication.analytics.logEvent("rewarded_video_proposal", "watch");

                    AlertDialog.Builder rewardLoadingDialogBuilder = new AlertDialog.Builder(activity,
                            theme);
                    rewardLoadingDialogBuilder.setTitle(R.string.label_reward_loading);
                    ProgressBar progress = new ProgressBar(activity);
                    progress.setPadding(50, 50, 50, 50);
                    rewardLoadingDialogBuilder.setView(progress);
                    // The loading dialog goes into the static field so the load callbacks and
                    // releaseResources can dismiss it; it is cancelable, but the load keeps
                    // running if the user cancels.
                    loadingDialog = rewardLoadingDialogBuilder.create();
                    loadingDialog.setCancelable(true);
                    loadingDialog.show();


                    // Carico una nuova pubblicita'
                    activity.loadRewardedAd(RelaxApplication.preferences.isAdPersonalized());
                }
            });
        } else {
            videoRewardDialogBuilder.setMessage(alertMessage);

            videoRewardDialogBuilder.setPositiveButton(R.string.alert_close,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );
        }

        // Creo il dialog
        videoRewardDialogBuilder.show();
    }

    public void showMessageDialog(String title, String message) {
        // Skips the dialog while finishing, since showing it then would fail.
        if (isFinishing()) {
            // Verifico che l'activity sia in uno stato in cui e' possibile mostrare dialog
            return;
        }

        AlertDialog.Builder messageDialogBuilder =
                new AlertDialog.Builder(this, dialogTheme);

        // Imposto il titolo
        if (title != null) {
            messageDialogBuilder.setTitle(title);
        }


        if (message != null) {
            messageDialogBuilder.setMessage(message);
        }

        messageDialogBuilder.setPositiveButton(R.string.alert_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );

        // Creo il dialog
        messageDialogBuilder.show();
    }

    public boolean isAudioFocusLost() {
        return audioFocusLost;
    }

    /**
     * Shows the countdown label, fills it at once so it isn't blank for the first second, then
     * starts a countdown that ticks every 1000 ms.
     */
    private void startSleepTimer(final int millis) {
        // Mostro l'icona
        timerText.setVisibility(View.VISIBLE);

        // Aggiorno il testo del timer
        updateTimerText(timerText, millis);

        // Avvio il timer.
        sleepTimer = new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                // The fade starts on the first tick at or below the fade-out duration, and
                // isFadingOut keeps later ticks from restarting it; e.g. with a 30000 ms fade it
                // starts with about 30 s left.
                if (millisUntilFinished <= RelaxApplication.preferences.getFadeOut() && !soundsService.isFadingOut()) {
                    // avvio il fadeout sul service
                    soundsService.startFadeOut(RelaxApplication.preferences.getFadeOut());
                }

                // Aggiorno il testo del timer
                updateTimerText(timerText, millisUntilFinished);
            }

            // When time runs out the activity releases everything and finishes, which also unbinds
            // the service.
            public void onFinish() {
                // Chiudo l'applicazione
                releaseResources();
                MainActivity.this.finish();
            }
        }.start();
    }

    private void setSleepTimer(boolean durationSelected, int currentHour, int currentMinute) {
        // Se il timer è stato impostato su 0
        boolean timerReset = currentHour == 0 && currentMinute == 0;

        if (timerReset) {
            // Imposto l'icona nello stato DOWN (pulsante inattivo)
            soundPlayerController.setButtonOff(timerButton, null,null);
        } else {
            // Timer Impostato in base alla durata richiesta
            if (durationSelected) {
                // Ricavo il tempo di durata dalle ore e i minuti scelti
                int timerDelay = currentMinute * 60 * 1000;
                if (currentHour > 0) {
                    timerDelay += currentHour * 60 * 60 * 1000;
                }

                // Salvo i minuti
                int totalMinutes = timerDelay / 1000 / 60;
                RelaxApplication.preferences.setTimerMinutes(totalMinutes);

                // Salvo la modalita' del timer
                RelaxApplication.preferences.setTimerDuration(true);

                // Avvio il timer con la durata richiesta
                startSleepTimer(timerDelay);
            } else {
                // Ricavo la data/ora corrente
                Calendar currentTime = Calendar.getInstance();

                // Ricavo la data/ora di arresto
                Calendar stopTime = (Calendar) currentTime.clone();
                // Stop-time mode sets the picked hour and minute on a copy of the current time,
                // keeping today's date.
                stopTime.set(Calendar.HOUR_OF_DAY, currentHour);
                stopTime.set(Calendar.MINUTE, currentMinute);
                // A stop time that is already past or now is moved to tomorrow. At 23:10, picking
                // 07:00 rolls over a day, which gives about 7 h 50 m, or roughly 28,200,000 ms.
                // Seconds and milliseconds come from the current instant, so the two Calendars
                // differ only by the picked hour and minute and the added day.
                if (!stopTime.after(currentTime)) {
                    stopTime.add(Calendar.DATE, 1);
                }

                // Ricavo il tempo in essere tra le due date
                int timerDelay = (int) (stopTime.getTimeInMillis() - currentTime.getTimeInMillis());

                // Salvo la data/ora di arresto
                int totalMinutes = (stopTime.get(Calendar.HOUR_OF_DAY) * 60) + stopTime.get(Calendar.MINUTE);
                RelaxApplication.preferences.setTimerMinutes(totalMinutes);

                // Salvo la modalita' del timer
                RelaxApplication.preferences.setTimerDuration(false);

                // Avvio il timer con la durata richiesta
                startSleepTimer(timerDelay);
            }
        }
    }

    private static void updateTimerText(TextView timerText, long millisUntilFinished) {
        // Splits the remaining time into h:m:s with each field zero-padded; e.g. 5,400,000 ms
        // gives "01:30:00", and hours wrap at 24.
        int hour = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
        int minute = (int) ((millisUntilFinished / (1000 * 60)) % 60);
        int second = (int) (millisUntilFinished / 1000) % 60;

        String hourText = formatTwoDigits(hour);
        String minuteText = formatTwoDigits(minute);
        String secondText = formatTwoDigits(second);
        timerText.setText(hourText + ":" + minuteText + ":" + secondText);
    }

    private void adjustDeviceVolume(int direction) {
        int maxDeviceVolume = deviceVolumeSeekBar.getMax();
        int currentDeviceVolume = deviceVolumeSeekBar.getProgress();

        int newDeviceVolume = currentDeviceVolume;
        // Moves one step unless already at a limit heading outward: at the max only a decrease
        // applies, at 0 only an increase, anywhere between either direction.
        if ((currentDeviceVolume == maxDeviceVolume && direction < 0) ||
                currentDeviceVolume == 0 && direction > 0 ||
                (currentDeviceVolume != maxDeviceVolume && currentDeviceVolume != 0)) {
            newDeviceVolume += direction;
        }

        deviceVolumeSeekBar.setMax(maxDeviceVolume);
        // setProgress fires the device bar listener, which writes the new level to the music
        // stream and updates the icon and label.
        deviceVolumeSeekBar.setProgress(newDeviceVolume);
        deviceVolumeText.setText(String.valueOf(newDeviceVolume));
    }

    public void showPremiumItem() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem pItem = menu.findItem(R.id.nav_premium);
        // Shows the premium entry in the drawer again.
        pItem.setVisible(true);
    }
}

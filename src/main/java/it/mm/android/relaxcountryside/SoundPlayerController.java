/*
 * Wires each music button to a toggle. The toggle checks the bound service, audio focus and the
 * premium lock before it starts or stops a looping track through the shared sound service. A
 * name-to-resource map records which music is on. It drives the button looks, the volume dialog
 * and the choice to release audio focus. All music shares one volume, read from preferences at
 * construction and changed by a long-press dialog that pushes each change straight to the service.
 */
package it.mm.android.relaxcountryside;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The music buttons: each one starts or stops a music mixed with the main sound. It also shows
 * the on and off state of the app's buttons and offers a volume dialog for the playing music.
 */
public class SoundPlayerController {
    /**
     * The music that needs premium, a reward or the Amazon build.
     */
    static final String PREMIUM_SOUND = "flute";
    /**
     * Index i in these four arrays describes the same music (name, raw resource, button, label),
     * so they must stay the same length and order.
     */
    private static final String[] SOUND_NAMES = {"piano", "guitar", PREMIUM_SOUND};
    private static final int[] SOUND_IDS = {R.raw.music_piano, R.raw.music_guitar, R.raw.music_flute};
    private static final int[] BUTTON_IDS = {R.id.btnPiano, R.id.btnGuitar, R.id.btnFlute};
    private static final int[] LABEL_IDS = {R.id.txtPiano, R.id.txtGuitar, R.id.txtFlute};
    private final MainActivity activity;
    /**
     * Keys are music names and values are the raw ids the service plays them under; the map is the
     * only record here of what is on.
     */
    private final Map<String, Integer> playingSounds = new LinkedHashMap<>();
    private int volume;
    /**
     * While true, a long press opens no volume dialog.
     */
    private boolean dialogLocked = false;
    private Dialog volumeDialog;

    public SoundPlayerController(final MainActivity activity) {
        this.activity = activity;
        volume = RelaxApplication.preferences.getVolume();

        for (int i = 0; i < SOUND_NAMES.length; i++) {
            // The loop variable keeps changing, so each listener captures its own final copy of
            // the index.
            final int index = i;
            activity.findViewById(BUTTON_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playStopSound(index);
                }
            });
        }

        // Il dialog del volume si apre con una pressione lunga sul bottone della musica
        activity.findViewById(R.id.btnMusic).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!dialogLocked && hasPlayingSounds()) {
                    showVolumeDialog();
                }
                // Returns true whether or not a dialog opened, so the long press is consumed in
                // every case.
                return true;
            }
        });
    }

    public void setButtonOn(ImageView button, TextView label, String soundName, int soundId) {
        button.setBackgroundResource(R.drawable.shape_btn_timer_on);
        if (label != null) {
            label.setTextColor(ContextCompat.getColor(activity, R.color.btnOn));
        }
        if (soundName != null) {
            // A null name leaves the map alone, so the button changes look without being counted
            // as playing.
            playingSounds.put(soundName, soundId);
        }
    }

    public void setButtonOff(ImageView button, TextView label, String soundName) {
        button.setBackgroundResource(R.drawable.shape_btn_timer_off);
        if (label != null) {
            label.setTextColor(ContextCompat.getColor(activity, R.color.btnOff));
        }
        if (soundName != null) {
            playingSounds.remove(soundName);
        }
    }

    public boolean hasPlayingSounds() {
        return !playingSounds.isEmpty();
    }

    public Set<String> getPlayingSounds() {
        return new HashSet<>(playingSounds.keySet());
    }

    /**
     * Starts a music once its rewarded video has been watched.
     */
    public void playRewardedSound(String soundName) {
        for (int i = 0; i < SOUND_NAMES.length; i++) {
            // The containsKey guard matters because playStopSound toggles and would otherwise stop
            // music that is already on.
            if (SOUND_NAMES[i].equals(soundName) && !playingSounds.containsKey(soundName)) {
                playStopSound(i);
            }
        }
    }

    public void lockDialog() {
        dialogLocked = true;
    }

    public void unlockDialog() {
        dialogLocked = false;
    }

    public void closeDialog() {
        if (volumeDialog != null && volumeDialog.isShowing()) {
            volumeDialog.dismiss();
        }
    }

    private void playStopSound(int index) {
        // Without a bound service the tap does nothing: no toast, no state change, no menu
        // refresh.
        if (!MainActivity.serviceBound) {
            return;
        }
        String soundName = SOUND_NAMES[index];
        ImageView button = activity.findViewById(BUTTON_IDS[index]);
        TextView label = activity.findViewById(LABEL_IDS[index]);

        // Lost focus blocks both play and stop. Because the stop branch comes before the lock
        // check, music that is already playing can be stopped even while locked.
        if (activity.isAudioFocusLost()) {
            Toast.makeText(activity, R.string.error_focus, Toast.LENGTH_SHORT).show();
        } else if (playingSounds.containsKey(soundName)) {
            RelaxApplication.analytics.logEvent("music", "stop_" + soundName);
            MainActivity.soundsService.stop(SOUND_IDS[index]);
            setButtonOff(button, label, soundName);

            // Libero l'audiofocus quando non suona piu' niente
            if (MainActivity.soundsService.getPlayingSounds().size() == 0) {
                activity.abandonAudioFocus();
            }
        } else if (isLocked(soundName)) {
            MainActivity.showRewardDialog(activity,
                    activity.getText(R.string.label_music_premium).toString(), 1, soundName);
        } else if (MainActivity.soundsService.getPlayingSounds().size() > 0 || activity.requestAudioFocus()) {
            RelaxApplication.analytics.logEvent("music", "play_" + soundName);
            MainActivity.soundsService.play(SOUND_IDS[index], volume);
            setButtonOn(button, label, soundName, SOUND_IDS[index]);
        }

        // Runs after every branch, including the toast and reward cases, so the menu reflects the
        // new state.
        activity.invalidateOptionsMenu();
    }

    // Il suono premium e' libero con premium, con una ricompensa attiva o su Amazon
    private boolean isLocked(String soundName) {
        // Example: the flute is locked when the store check is false, no premium helper exists yet
        // and no reward was earned in the last day. Piano and guitar are never locked. A null
        // premiumHelper counts as not premium.
        return PREMIUM_SOUND.equals(soundName) && !RelaxApplication.store.isAmazon()
                && (MainActivity.premiumHelper == null || !MainActivity.premiumHelper.isPremium())
                && !RelaxApplication.preferences.isSoundRewardActive(soundName);
    }

    private void showVolumeDialog() {
        SeekBar volumeBar = new SeekBar(activity);
        volumeBar.setMax(100);
        volumeBar.setProgress(volume);
        volumeBar.setPadding(50, 50, 50, 50);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The shared value also sets the volume of music started later; nothing here
                // writes it back to preferences.
                volume = progress;
                for (int soundId : playingSounds.values()) {
                    MainActivity.soundsService.setVolume(soundId, progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        int theme = RelaxApplication.preferences.isNightMode() ? R.style.CustomAlertDialogNightMode :
                R.style.CustomAlertDialog;
        // Kept so closeDialog can dismiss it; the close button has no listener and relies on the
        // dialog dismissing itself.
        volumeDialog = new AlertDialog.Builder(activity, theme)
                .setTitle(R.string.label_music_volume)
                .setView(volumeBar)
                .setPositiveButton(R.string.alert_close, null)
                .show();
    }
}

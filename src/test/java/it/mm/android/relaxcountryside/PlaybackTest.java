/*
 * Checks sound playback end to end through MainActivity and its bound SoundsService. The tests
 * cover play, stop and swipe, the volume slider, the timer and its fade-out, pause and resume from
 * the toolbar and the notification, audio focus changes, and the volume keys. start records every
 * MediaPlayer that Robolectric creates, so a sound's live player can be found by its raw resource
 * id. idle advances the main looper's clock, which runs posted and delayed work. soundsService is
 * MainActivity's static service reference, read for the playing sounds and the paused and fading
 * flags; tearDown runs the rest of the lifecycle on whatever controller is still held.
 */
package it.mm.android.relaxcountryside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static it.mm.android.relaxcountryside.MainActivity.soundsService;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every player created since start, released ones included; player() skips those in the END
     * state.
     */
    private final List<MediaPlayer> created = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // A test that already destroyed its activity sets controller to null, so it is not
        // destroyed twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = AppHost.start();
        // The listener is set after AppHost.start, so only players created by later taps and
        // swipes are recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        activity = controller.get();
    }

    private void idle(long seconds) {
        // Advances the looper clock by this many seconds and runs every task that falls due; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void tapPlay() {
        // The handler toggles between play and stop for the page now shown.
        activity.playStopCountry(activity.findViewById(R.id.btnPlayStop));
        idle(0);
    }

    private int sound() {
        // Raw id of the first playing sound; it throws IndexOutOfBoundsException if nothing plays.
        return soundsService.getPlayingSounds().get(0);
    }

    // The unreleased player of a raw sound.
    private MediaPlayer player(int rawId) {
        for (MediaPlayer p : created) {
            // Released players stay in created, so the END check picks the live one; a stopped
            // sound yields null, which is what the stop check relies on.
            if (shadowOf(p).getSourceResId() == rawId && shadowOf(p).getState() != ShadowMediaPlayer.State.END) {
                return p;
            }
        }
        return null;
    }

    private float volumeOf(int rawId) {
        // The shadow keeps the 0 to 1 value passed to setVolume; times 100 it is comparable to the
        // 0 to 100 seek bar, so 0.7 reads as 70.
        return shadowOf(player(rawId)).getLeftVolume() * 100;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private AlertDialog openTimer() {
        activity.openCloseTimer(activity.findViewById(R.id.btnTimer));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int pickerMinutes(AlertDialog dialog) {
        TimePicker picker = dialog.findViewById(R.id.timerPicker);
        // The picker holds hours and minutes, so 1:30 reads back as 90.
        return picker.getHour() * 60 + picker.getMinute();
    }

    private void setTimer(AlertDialog dialog, int minutes) {
        TimePicker picker = dialog.findViewById(R.id.timerPicker);
        picker.setHour(minutes / 60);
        // Splits the minutes into hour and minute fields (90 gives 1 and 30), then confirms with
        // the positive button.
        picker.setMinute(minutes % 60);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private void pauseItemTap() {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_pause_play);
        // Fails at once if the toolbar pause item is hidden, then calls the activity's menu
        // handler directly.
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
    }

    private int swipe() {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Asks for the next page; idling lets the page change reach the service before the new
        // playing sound is read.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle(0);
        return sound();
    }

    private void broadcast(String action) {
        // setPackage makes the broadcast explicit to this app, so the app's receiver for these
        // actions gets it.
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()));
        idle(0);
    }

    private int music() {
        // Device media volume, the stream that the volume keys change.
        return audioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private AudioManager audioManager() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    private boolean key(int code) {
        // Returns onKeyDown's result, which is true when the activity consumed the key.
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    // Play starts the page's sound at the saved volume with its bar; a swipe swaps it; a tap stops.
    @Test
    public void playStopPlaysSelectedPageAtSavedVolume() {
        // Saved before start, so the seek bar and the first player both start at 70.
        RelaxApplication.preferences.setVolume(70);
        start();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // getSoundIdsByPosition maps page indices to raw ids, so ids[2] is the sound expected to
        // play on page 2.
        pager.setCurrentItem(2);
        tapPlay();
        int[] ids = SoundIds.getSoundIdsByPosition();
        int brook = ids[2];
        assertEquals(List.of(brook), soundsService.getPlayingSounds());
        assertTrue(player(brook).isPlaying());
        assertEquals(70, volumeOf(brook), 0.1);
        assertEquals(View.VISIBLE, visibility(R.id.backgroundCountryVolume));
        assertEquals(70, ((SeekBar) activity.findViewById(R.id.sbVolumeCountry)).getProgress());

        // Changing page while playing swaps the sound without another tap and keeps the volume.
        pager.setCurrentItem(3);
        idle(0);
        int crickets = ids[3];
        assertEquals(List.of(crickets), soundsService.getPlayingSounds());
        assertEquals(70, volumeOf(crickets), 0.1);

        tapPlay();
        // After stop, the sound's player has been released, so no live player is found.
        assertNull(player(crickets));
        assertEquals(View.GONE, visibility(R.id.backgroundCountryVolume));
    }

    // The slider sets the player's volume; replay and exit keep it (also when nothing played).
    @Test
    public void volumeSliderSetsPlayerVolumeAndIsSavedOnExit() {
        start();
        tapPlay();
        SeekBar seekBar = activity.findViewById(R.id.sbVolumeCountry);
        // The listener is driven by hand, so start and stop tracking bracket the change the way a
        // real drag does.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30);
        drag.onStopTrackingTouch(seekBar);
        // Progress 30 gives a player volume of 0.3.
        assertEquals(30, volumeOf(sound()), 0.1);

        tapPlay();
        // Stopping and playing again creates a new player, which must take 30 from the slider.
        tapPlay();
        assertEquals(30, seekBar.getProgress());
        controller.pause().stop().destroy();
        // Destroying the activity saves the slider value.
        assertEquals(30, RelaxApplication.preferences.getVolume());

        start();
        controller.pause().stop().destroy();
        controller = null;
        // A start that plays nothing and then exits must not overwrite the saved 30; controller is
        // nulled because it is already destroyed.
        assertEquals(30, RelaxApplication.preferences.getVolume());
    }

    // Dialog on the saved 1:30; a 1 min timer counts down, fades out near the end, ends the app.
    @Test
    public void durationTimerFadesOutAndFinishes() {
        // 90 minutes are saved, so the timer dialog opens at 1:30.
        RelaxApplication.preferences.setTimerMinutes(90);
        start();
        tapPlay();
        AlertDialog dialog = openTimer();
        assertEquals(90, pickerMinutes(dialog));
        setTimer(dialog, 1);
        assertEquals(View.VISIBLE, visibility(R.id.tvTimer));
        // One minute, formatted as hours, minutes and seconds.
        assertEquals("00:01:00", ((TextView) activity.findViewById(R.id.tvTimer)).getText().toString());

        idle(45);
        assertFalse(soundsService.isFadingOut());
        idle(10);
        // No fade at 45 s but one by 55 s, so the fade begins within the last 15 s and has already
        // taken the volume below 50.
        assertTrue(soundsService.isFadingOut());
        assertTrue(volumeOf(sound()) < 50);
        assertFalse(activity.isFinishing());
        idle(6);
        // At 61 s the timer has run out and finished the activity.
        assertTrue(activity.isFinishing());
    }

    // A tap removes a running timer and its fade-out; reopens on the last pick; 00:00 sets none.
    @Test
    public void timerTapRemovesRunningTimerAndZeroSetsNone() {
        start();
        tapPlay();
        setTimer(openTimer(), 1);
        // 55 s into a one-minute timer, the fade-out is running.
        idle(55);
        assertTrue(soundsService.isFadingOut());

        // Tapping the timer button while a timer runs removes it instead of opening the dialog.
        activity.openCloseTimer(activity.findViewById(R.id.btnTimer));
        assertEquals(View.GONE, visibility(R.id.tvTimer));
        assertFalse(soundsService.isFadingOut());
        // Removing the timer undoes the fade, and the player is back at 50.
        assertEquals(50, volumeOf(sound()), 0.1);
        // A further minute passes without the removed timer ending the app.
        idle(60);
        assertFalse(activity.isFinishing());

        AlertDialog dialog = openTimer();
        // The dialog reopens on the last pick, one minute.
        assertEquals(1, pickerMinutes(dialog));
        // Confirming 00:00 sets no timer, so the countdown stays hidden.
        setTimer(dialog, 0);
        assertEquals(View.GONE, visibility(R.id.tvTimer));
    }

    // Toolbar item and notification actions pause, resume (also after a swipe), stop; the notification follows playback.
    @Test
    public void pauseResumeFromMenuAndNotification() {
        start();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        tapPlay();
        int sound = sound();
        // One notification while playing, with two actions; their pending intents carry the
        // pause/play and stop actions that broadcast() sends below.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification.Action[] actions = shadowOf(nm).getAllNotifications().get(0).actions;
        assertEquals(2, actions.length);
        assertEquals("pausePlayRelaxCountry", shadowOf(actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("stopRelaxCountry", shadowOf(actions[1].actionIntent).getSavedIntent().getAction());

        pauseItemTap();
        assertTrue(soundsService.isPaused());
        assertFalse(player(sound).isPlaying());
        // A page change while paused loads the new sound and keeps it paused until the next tap
        int next = swipe();
        // The swipe loads a different sound while paused.
        assertFalse(next == sound);
        sound = next;
        assertFalse(player(sound).isPlaying());
        assertTrue(soundsService.isPaused());
        pauseItemTap();
        assertTrue(player(sound).isPlaying());

        // The notification's pause/play broadcast toggles playback both ways.
        broadcast("pausePlayRelaxCountry");
        assertFalse(player(sound).isPlaying());
        broadcast("pausePlayRelaxCountry");
        assertTrue(player(sound).isPlaying());

        tapPlay();
        // Stopping with the button removes the notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        tapPlay();
        broadcast("stopRelaxCountry");
        // Playing again and then sending the notification's stop action finishes the activity,
        // which the button does not.
        assertTrue(activity.isFinishing());
    }

    // Denied focus plays nothing; transient loss pauses, blocks play, a swipe stays silent; gain resumes (not a user pause); loss warns.
    @Test
    public void audioFocusChangesPauseResumeAndWarn() {
        start();
        AudioManager audioManager = audioManager();
        String focusError = activity.getString(R.string.error_focus);
        // The next focus request is refused, so play shows the focus error toast and starts
        // nothing.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        tapPlay();
        assertEquals(focusError, ShadowToast.getTextOfLatestToast());
        assertTrue(soundsService.getPlayingSounds().isEmpty());
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        tapPlay();
        assertEquals(1, soundsService.getPlayingSounds().size());
        int sound = sound();
        // The listener from the granted request; calling it directly simulates focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A transient loss pauses the player but leaves the sound listed as playing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player(sound).isPlaying());
        // Clears earlier toasts, so the assertion below sees one raised by this tap.
        ShadowToast.reset();
        // Play is blocked during a transient loss: the same error shows and the list of playing
        // sounds does not change.
        tapPlay();
        assertEquals(focusError, ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(sound), soundsService.getPlayingSounds());
        // A swipe during the transient loss loads the next sound without playing it.
        sound = swipe();
        assertFalse(player(sound).isPlaying());
        // Regaining focus resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player(sound).isPlaying());

        pauseItemTap();
        // A pause made by the user is not undone by a later focus gain.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player(sound).isPlaying());
        // Resumes from the user pause before a full loss is tested.
        pauseItemTap();

        // A full loss shows the audio-focus message on screen.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(View.VISIBLE, visibility(R.id.tvMsgAudiofocus));
    }

    // Volume keys move STREAM_MUSIC by one and stop at 0 and at the maximum.
    @Test
    public void volumeKeysStepDeviceVolumeWithinBounds() {
        // Set before start, so the key steps below begin at 7.
        audioManager().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        int max = audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        start();

        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(8, music());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(7, music());

        // max+1 presses reach the top from any starting value; the extra presses must leave the
        // volume at max rather than go past it.
        for (int i = 0; i <= max; i++) {
            key(KeyEvent.KEYCODE_VOLUME_UP);
        }
        assertEquals(max, music());
        // The on-screen device volume label follows the stream.
        assertEquals(String.valueOf(max), ((TextView) activity.findViewById(R.id.txtVolumeDevice)).getText().toString());
        for (int i = 0; i <= max; i++) {
            key(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        assertEquals(0, music());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        // From the floor of 0, a single press up still works and gives 1.
        assertEquals(1, music());
    }
}

package it.mm.android.relaxcountryside.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import it.mm.android.relaxcountryside.R;
import it.mm.android.relaxcountryside.RelaxApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bound service that plays the sounds: one looping player a sound id, each with its volume
 * (0-100), so the main sound and the music play together. While sounds play it shows a
 * notification whose actions pause or play and stop the app.
 */
public class SoundsService extends Service {
    private static final String CHANNEL_ID = "relax_country_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int FADE_OUT_STEPS = 20;
    private final IBinder binder = new LocalBinder();
    private final Map<Integer, MediaPlayer> players = new LinkedHashMap<>();
    private final Map<Integer, Integer> volumes = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable fadeOutRunnable;
    private boolean paused = false;
    private boolean notificationEnabled = true;

    public class LocalBinder extends Binder {
        public SoundsService getService() {
            return SoundsService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        cancelFadeOut();
        for (MediaPlayer player : players.values()) {
            player.release();
        }
        players.clear();
        updateNotification();
        super.onDestroy();
    }

    /**
     * Starts the sound looping at the given volume. A paused service goes on playing.
     */
    public void play(int soundId, int volume) {
        if (!load(soundId, volume)) {
            return;
        }

        // Un nuovo suono riprende anche quelli in pausa
        resume(true);
        notificationEnabled = true;
        updateNotification();
    }

    public void stop(int soundId) {
        MediaPlayer player = players.remove(soundId);
        volumes.remove(soundId);
        if (player != null) {
            player.release();
        }
        if (players.isEmpty()) {
            paused = false;
        }
        updateNotification();
    }

    /**
     * Swaps the old sound for the new one, at the given volume. The new sound takes the old one's
     * state: when that was paused (by the user or by focus) it is loaded and stays paused.
     */
    public void changeSound(int oldSoundId, int newSoundId, int volume) {
        MediaPlayer oldPlayer = players.get(oldSoundId);
        boolean silent = oldPlayer != null && !oldPlayer.isPlaying();
        boolean wasPaused = paused;
        stop(oldSoundId);
        if (!silent) {
            play(newSoundId, volume);
        } else if (load(newSoundId, volume)) {
            paused = wasPaused;
            updateNotification();
        }
    }

    public void setVolume(int soundId, int volume) {
        if (players.containsKey(soundId)) {
            volumes.put(soundId, volume);
            if (!isFadingOut()) {
                applyVolume(soundId, 1f);
            }
        }
    }

    public List<Integer> getPlayingSounds() {
        return new ArrayList<>(players.keySet());
    }

    /**
     * Pauses every sound. Only a pause asked by the user (menu, notification, headphones) makes
     * isPaused true; one from audio focus or ads does not.
     */
    public void pause(boolean byUser) {
        for (MediaPlayer player : players.values()) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
        if (byUser) {
            paused = true;
        }
        updateNotification();
    }

    /**
     * Resumes every sound. Focus and ads do not resume what the user paused.
     */
    public void resume(boolean byUser) {
        if (!byUser && paused) {
            return;
        }
        paused = false;
        for (MediaPlayer player : players.values()) {
            if (!player.isPlaying()) {
                player.start();
            }
        }
        updateNotification();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Lowers every sound to silence over the given time.
     */
    public void startFadeOut(final int millis) {
        cancelFadeOut();
        fadeOutRunnable = new Runnable() {
            private int step = 0;

            @Override
            public void run() {
                step++;
                float level = Math.max(0f, 1f - (float) step / FADE_OUT_STEPS);
                for (int soundId : players.keySet()) {
                    applyVolume(soundId, level);
                }
                if (step < FADE_OUT_STEPS) {
                    handler.postDelayed(this, millis / FADE_OUT_STEPS);
                }
            }
        };
        handler.postDelayed(fadeOutRunnable, millis / FADE_OUT_STEPS);
    }

    /**
     * Stops a fade-out and puts the volumes back.
     */
    public void cancelFadeOut() {
        if (fadeOutRunnable != null) {
            handler.removeCallbacks(fadeOutRunnable);
            fadeOutRunnable = null;
            for (int soundId : players.keySet()) {
                applyVolume(soundId, 1f);
            }
        }
    }

    public boolean isFadingOut() {
        return fadeOutRunnable != null;
    }

    public void setNotificationEnabled(boolean enabled) {
        notificationEnabled = enabled;
        updateNotification();
    }

    // Preparo il suono in loop al volume dato, senza avviarlo
    private boolean load(int soundId, int volume) {
        stop(soundId);
        MediaPlayer player = MediaPlayer.create(this, soundId);
        if (player == null) {
            RelaxApplication.analytics.logEvent("errors", "media_player_not_created: " + soundId);
            return false;
        }
        player.setLooping(true);
        players.put(soundId, player);
        volumes.put(soundId, volume);
        applyVolume(soundId, 1f);
        return true;
    }

    // Imposto il volume del suono, ridotto del livello di fade-out
    private void applyVolume(int soundId, float level) {
        float volume = volumes.get(soundId) / 100f * level;
        players.get(soundId).setVolume(volume, volume);
    }

    // Mostro la notifica se ci sono suoni in esecuzione, altrimenti la tolgo
    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (players.isEmpty() || !notificationEnabled) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? R.drawable.ic_menu_play : R.drawable.ic_menu_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_playing))
                .setOngoing(!paused)
                .addAction(paused ? R.drawable.ic_menu_play : R.drawable.ic_menu_pause,
                        getString(R.string.notification_pause), actionIntent("pausePlayRelaxCountry"))
                .addAction(R.drawable.ic_material_stop, getString(R.string.notification_stop),
                        actionIntent("stopRelaxCountry"));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}

/*
 * Wraps one private SharedPreferences file with typed getters and setters, one key per setting.
 * Each getter supplies its own default when its key is absent. The exception is fade-out, whose
 * default is derived once in the constructor from the first entry of a resource array. Setters
 * write through apply(), so the next read sees the new value at once while the disk write happens
 * in the background. Reward checks store the time a reward was earned and compare it with the
 * current clock on every call.
 */
package it.mm.android.relaxcountryside;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * User settings and app state, kept in SharedPreferences.
 */
public class Preferences {
    /**
     * How long a reward watched in a video stays active: one day.
     */
    static final long REWARD_PERIOD = 24 * 60 * 60 * 1000L;
    private final SharedPreferences prefs;
    /**
     * Fade-out fallback in milliseconds, fixed for the life of this object and used only while no
     * fade_out key has been saved.
     */
    private final int defaultFadeOut;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("relax_preferences", Context.MODE_PRIVATE);

        // La durata predefinita e' la prima voce della lista ("10s" diventa 10.000 ms)
        String firstFadeOut = context.getResources().getStringArray(R.array.settings_fade_out_values)[0];
        // The entry must be digits followed by exactly one trailing unit character; anything else
        // makes parseInt throw NumberFormatException and the constructor fails.
        defaultFadeOut = Integer.parseInt(firstFadeOut.substring(0, firstFadeOut.length() - 1)) * 1000;
    }

    public int getVolume() {
        // Defaults to 50, the middle of the 0-100 scale that the volume dialog and the sound
        // service use.
        return prefs.getInt("volume", 50);
    }

    public void setVolume(int volume) {
        prefs.edit().putInt("volume", volume).apply();
    }

    public void setPlayingSounds(Set<String> playingSounds) {
        prefs.edit().putStringSet("playing_sounds", playingSounds).apply();
    }

    public boolean isNightMode() {
        return prefs.getBoolean("night_mode", false);
    }

    public void setNightMode(boolean nightMode) {
        prefs.edit().putBoolean("night_mode", nightMode).apply();
    }

    public boolean isAdPersonalized() {
        return prefs.getBoolean("ad_personalized", true);
    }

    public void setAdPersonalized(boolean adPersonalized) {
        prefs.edit().putBoolean("ad_personalized", adPersonalized).apply();
    }

    public boolean isEuropeanUser() {
        return prefs.getBoolean("european_user", false);
    }

    public void setEuropeanUser(boolean europeanUser) {
        prefs.edit().putBoolean("european_user", europeanUser).apply();
    }

    public boolean isPowerSavingEnabled() {
        return prefs.getBoolean("power_saving", false);
    }

    public void setPowerSavingEnabled(boolean powerSaving) {
        prefs.edit().putBoolean("power_saving", powerSaving).apply();
    }

    public boolean isPowerSavingMessageClosed() {
        return prefs.getBoolean("power_saving_message_closed", false);
    }

    public void setPowerSavingMessageClosed(boolean closed) {
        prefs.edit().putBoolean("power_saving_message_closed", closed).apply();
    }

    /**
     * Fade-out length in milliseconds.
     */
    public int getFadeOut() {
        return prefs.getInt("fade_out", defaultFadeOut);
    }

    public void setFadeOut(int fadeOut) {
        prefs.edit().putInt("fade_out", fadeOut).apply();
    }

    public boolean isRatingDialogEnabled() {
        return prefs.getBoolean("rating_dialog", true);
    }

    public void setRatingDialogEnabled(boolean enabled) {
        prefs.edit().putBoolean("rating_dialog", enabled).apply();
    }

    public boolean isStartWithFavoriteEnabled() {
        return prefs.getBoolean("start_with_favorite", false);
    }

    public void setStartWithFavoriteEnabled(boolean enabled) {
        prefs.edit().putBoolean("start_with_favorite", enabled).apply();
    }

    public boolean isTimerDuration() {
        return prefs.getBoolean("timer_duration", true);
    }

    public void setTimerDuration(boolean duration) {
        prefs.edit().putBoolean("timer_duration", duration).apply();
    }

    /**
     * Minutes of the last timer: a duration in duration mode, a clock time in stop-time mode.
     */
    public void setTimerMinutes(int minutes) {
        prefs.edit().putInt("timer_minutes", minutes).apply();
    }

    /**
     * The saved timer minutes as {hour, minute}: 90 gives {1, 30}.
     */
    public int[] getTimerHourMinute() {
        // Without a saved value both parts are 0; a saved 605 gives {10, 5}.
        int minutes = prefs.getInt("timer_minutes", 0);
        return new int[]{minutes / 60, minutes % 60};
    }

    public void setFavoritesRewardTime(long time) {
        prefs.edit().putLong("favorites_reward_time", time).apply();
    }

    public boolean isFavoritesRewardActive() {
        // A reward never earned reads as the stored default 0, which makes its age the whole
        // current epoch time, far past the period.
        return isRewardActive(prefs.getLong("favorites_reward_time", 0));
    }

    public void setSoundRewardTime(String soundName, long time) {
        // One key per sound, with the name appended to a shared prefix, so rewards for different
        // sounds expire independently.
        prefs.edit().putLong("sound_reward_time_" + soundName, time).apply();
    }

    public boolean isSoundRewardActive(String soundName) {
        return isRewardActive(prefs.getLong("sound_reward_time_" + soundName, 0));
    }

    // Una ricompensa vale per un periodo fisso dal momento in cui e' stata ottenuta
    private static boolean isRewardActive(long rewardTime) {
        // The comparison is strict: a reward earned at T is active until T + REWARD_PERIOD - 1 ms
        // and inactive from exactly one day later. A time in the future gives a negative age and
        // counts as active.
        return System.currentTimeMillis() - rewardTime < REWARD_PERIOD;
    }
}

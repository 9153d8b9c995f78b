/*
 * Static tables indexed by pager position: the raw sound, its list icon, and the page images for
 * portrait and landscape. One position indexes all four arrays, so they must keep the same length
 * and order. The getters hand out the arrays themselves, not copies, so writing into a returned
 * array changes it for every caller.
 */
package it.mm.android.relaxcountryside;

/**
 * Resources of each sound, by pager position, in the order of country_title_array.
 */
public class SoundIds {
    private static final int[] SOUND_IDS = {R.raw.country_farmyard, R.raw.country_meadow,
            R.raw.country_brook, R.raw.country_crickets, R.raw.country_windmill};
    /**
     * Boxed Integer because SoundListAdapter takes its icons as Integer[].
     */
    private static final Integer[] SOUND_ICONS = {R.drawable.icon_farmyard, R.drawable.icon_meadow,
            R.drawable.icon_brook, R.drawable.icon_crickets, R.drawable.icon_windmill};
    private static final int[] PORTRAIT_SOUNDS = {R.drawable.page_farmyard, R.drawable.page_meadow,
            R.drawable.page_brook, R.drawable.page_crickets, R.drawable.page_windmill};
    private static final int[] LANDSCAPE_SOUNDS = {R.drawable.page_farmyard_land,
            R.drawable.page_meadow_land, R.drawable.page_brook_land, R.drawable.page_crickets_land,
            R.drawable.page_windmill_land};

    public static int[] getSoundIdsByPosition() {
        return SOUND_IDS;
    }

    public static Integer[] getSoundIcons() {
        return SOUND_ICONS;
    }

    public static int[] getPortraitSounds() {
        return PORTRAIT_SOUNDS;
    }

    public static int[] getLandscapeSounds() {
        return LANDSCAPE_SOUNDS;
    }
}

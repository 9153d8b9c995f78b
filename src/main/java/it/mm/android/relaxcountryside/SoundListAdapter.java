/*
 * Array adapter that fills each list_item_sound row with the icon and title at the same position,
 * in a text color picked once for day or night mode.
 */
package it.mm.android.relaxcountryside;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Rows of icon and title for the sound preview dialogs.
 */
public class SoundListAdapter extends ArrayAdapter<String> {
    private final Integer[] icons;
    private final int textColor;

    public SoundListAdapter(Context context, String[] titles, Integer[] icons, boolean nightMode) {
        super(context, R.layout.list_item_sound, titles);
        this.icons = icons;
        // The color is resolved once here rather than per row, so a mode change needs a new
        // adapter.
        textColor = ContextCompat.getColor(context, nightMode ? R.color.textNight : R.color.textDay);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as passed in, and a new one is inflated only when the list has
        // none to offer.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_sound, parent, false);
        }

        ImageView icon = row.findViewById(R.id.ivSoundIcon);
        // Icons are indexed by the title position, so icons needs at least as many entries as
        // titles or this throws ArrayIndexOutOfBoundsException.
        icon.setImageResource(icons[position]);
        TextView title = row.findViewById(R.id.tvSoundName);
        title.setText(getItem(position));
        title.setTextColor(textColor);
        return row;
    }
}

/*
 * Builds one page per sound from parallel arrays of image resources and titles, and binds each
 * page's favorite checkbox to the FavoritesStore by the sound's index. The page count is the
 * length of images, so titles must be at least as long; the position passed in indexes both arrays
 * and the store. When wrapped by InfinitePagerAdapter, the position reaching this class is already
 * reduced modulo this count. Each page is inflated, added to the container and returned as its own
 * key object; destroyItem removes that object and isViewFromObject compares it by identity.
 */
package it.mm.android.relaxcountryside.viewpager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import it.mm.android.relaxcountryside.R;
import it.mm.android.relaxcountryside.favorites.FavoritesStore;

/**
 * One page a sound: its image, its title and a toggle that marks it as a favorite.
 */
public class SoundPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Drawable resource ids, one per sound; its length sets the page count, so it must not be
     * longer than titles.
     */
    private final int[] images;
    private final String[] titles;
    private final FavoritesStore favorites;

    public SoundPagerAdapter(Context context, int[] images, String[] titles, FavoritesStore favorites) {
        this.context = context;
        this.images = images;
        this.titles = titles;
        this.favorites = favorites;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        // Inflated with attachToRoot false, so the page can be filled in before the explicit
        // addView below; the container only supplies layout params.
        View page = LayoutInflater.from(context).inflate(R.layout.page_sound, container, false);

        ImageView image = page.findViewById(R.id.ivSound);
        image.setImageResource(images[position]);
        TextView title = page.findViewById(R.id.tvSoundTitle);
        title.setText(titles[position]);

        CheckBox favorite = page.findViewById(R.id.cbFavorite);
        // The saved state is set before the listener is attached, so restoring an existing
        // favorite does not call addFavorite again.
        favorite.setChecked(favorites.isFavorite(position));
        favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Aggiungo o tolgo il suono dai preferiti
                if (isChecked) {
                    // position is final, so each page's listener keeps its own index; the title is
                    // stored along with it.
                    favorites.addFavorite(position, titles[position]);
                } else {
                    favorites.removeFavorite(position);
                }
            }
        });

        // Adding the page is this method's job under PagerAdapter, and the returned view is also
        // the key object that destroyItem and isViewFromObject receive.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view that instantiateItem returned, so this cast holds.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}

package it.mm.android.relaxcountryside.viewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for an InfinitePagerAdapter. It starts in the middle of the repeated pages, so both
 * directions can be swiped, and setCurrentItem takes a sound's index.
 */
public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Parto dal centro, sulla prima pagina
        super.setCurrentItem(getRealCount() * (InfinitePagerAdapter.LOOPS / 2), false);
    }

    /**
     * Moves to the sound at index item, in the copy of the pages now shown.
     */
    @Override
    public void setCurrentItem(int item) {
        int realCount = getRealCount();
        int current = getCurrentItem();
        super.setCurrentItem(current - current % realCount + item % realCount);
    }

    private int getRealCount() {
        return ((InfinitePagerAdapter) getAdapter()).getRealCount();
    }
}

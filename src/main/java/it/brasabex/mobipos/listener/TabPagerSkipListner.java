/*
 * Page-change listener that keeps a ViewPager off pages whose fragment is marked inactive.
 * onPageSelected works out a target position and stores it together with the selected one. Once
 * scrolling goes idle, onPageScrollStateChanged smooth-scrolls the pager to that target, which
 * makes the ViewPager call onPageSelected again for the new page. A fragment counts as active when
 * it has no arguments or its ACTIVE argument is true.
 */
package it.brasabex.mobipos.listener;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.brasabex.mobipos.adapters.ViewPagerAdapter;

public class TabPagerSkipListner implements ViewPager.OnPageChangeListener {
    private static final String TAG = "TAB_SKIPPER_LISTNER";
    private final ViewPagerAdapter mAdapter;
    private final TabLayout tabLayout;
    private final ViewPager mViewPager;
    private int mSelectedPosition;
    private int mSkipToPosition;

    public TabPagerSkipListner(final ViewPagerAdapter adapter, final TabLayout tabLayout, ViewPager viewPager) {
        this.tabLayout = tabLayout;
        this.mViewPager = viewPager;
        this.mAdapter = adapter;
    }

    @Override
    public void onPageSelected(int position) {
        // A page is inactive when it has arguments but ACTIVE is false or missing, because
        // Bundle.getBoolean returns false by default.
        final Fragment fragment = this.mAdapter.getItem(position);

        mSkipToPosition = -1;

        if (fragment.getArguments() != null && !fragment.getArguments().getBoolean("ACTIVE")) {
            // Only a forward move, judged against the tab layout's selected position, searches
            // later pages first. Example with pages 0 active, 1 inactive and 2 active: reaching 1
            // from 0 targets 2, while reaching 1 from 2 skips this loop and the backward search
            // targets 0.
            if (position > tabLayout.getSelectedTabPosition())
                for (int i = position + 1; i < this.mAdapter.getCount(); i++) {
                    Fragment f = this.mAdapter.getItem(i);
                    if (f.getArguments() == null || f.getArguments().getBoolean("ACTIVE")) {
                        mSkipToPosition = i;
                        break;
                    }
                }

            // Also handles a forward move with no active page after it, falling back to the
            // nearest active page before it.
            if (mSkipToPosition == -1) {
                for (int i = position - 1; i > -1; i--) {
                    Fragment f = this.mAdapter.getItem(i);

                    if (f.getArguments() == null || f.getArguments().getBoolean("ACTIVE")) {
                        mSkipToPosition = i;
                        break;
                    }
                }
            }

        }

        // When no active page is found, including when every page is inactive, the target becomes
        // the current page, so the idle handler does not move the pager.
        mSelectedPosition = position;

        //Se il fragment è attivo il valore di skip = -1
        //ma mSelectedPosition dice dove si si trova
        if (mSkipToPosition == -1)
            mSkipToPosition = mSelectedPosition;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The jump waits until the scroll has settled. For an active page the target equals the
        // selected position, so nothing moves.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (mSkipToPosition > -1)
                if (mSkipToPosition != mSelectedPosition)
                    mViewPager.setCurrentItem(mSkipToPosition, true);
        }
    }
}

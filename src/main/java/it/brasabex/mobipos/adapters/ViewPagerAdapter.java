/*
 * Keeps two parallel lists filled together by addFragment, so one position indexes both a fragment
 * and its title. clear empties both lists and advances baseId. Tabs added afterwards therefore get
 * new item ids, and FragmentPagerAdapter creates their fragments again instead of reusing ones
 * cached under the old ids.
 */
package it.brasabex.mobipos.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of a ViewPager: each fragment with its title, in the order they are added.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private long baseId = 0;

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    public void clear() {
        // Example: with three tabs and baseId 0, clear sets baseId to 3. The next first tab then
        // gets id 3 instead of 0.
        baseId += fragments.size();
        fragments.clear();
        titles.clear();
        notifyDataSetChanged();
    }

    /** Position of the fragment, -1 when it is not a tab. */
    public int getPosItem(Fragment fragment) {
        return fragments.indexOf(fragment);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        return baseId + position;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = fragments.indexOf(object);
        // On notifyDataSetChanged, POSITION_NONE makes the pager drop a fragment that is no longer
        // listed.
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}

/*
 * Supplies the pager's tab containers by position and their titles from TITLES. getCount is the
 * length of TITLES, so the pager asks only for positions 0 to 2.
 */
package dise.com.mumble.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import dise.com.mumble.Placeholders.PlaceholderFragment;
import dise.com.mumble.Placeholders.PlaceholderSecondFragment;
import dise.com.mumble.Placeholders.PlaceholderThirdFragment;

/**
 * The three tabs, each a container that holds its own stack of screens.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * The order must match getItem: position 0 is Near Me, 1 is Trending and 2 is Me.
     */
    private static final String[] TITLES = {"Near Me", "Trending", "Me"};

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new PlaceholderFragment();
            case 1:
                return new PlaceholderSecondFragment();
            // Every position other than 0 and 1 ends up here, and given getCount that is only 2.
            default:
                return new PlaceholderThirdFragment();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}

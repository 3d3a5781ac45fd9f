/*
 * Pages one HomeWeatherFragment per address and loops around the ends. When there is more than one
 * address, an extra page is added at each end: page 0 repeats the last address and page size + 1
 * repeats the first, so the pager can wrap. getAddressIndex maps a page to its address. fragments
 * caches the fragment built for each page position, and the helper methods reach a page's fragment
 * through that cache.
 */
package com.weather.live.today.channel.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.utility.DebugLog;
import com.weather.live.today.channel.fragments.HomeWeatherFragment;
import com.weather.live.today.channel.models.location.Address;

import java.util.ArrayList;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * The keys are page positions. initFragments puts null for every page so the keys run from 0
     * to the page count minus 1.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean initialized = true;

    public WeatherPagerAdapter(FragmentManager fragmentManager, ArrayList<Address> addresses) {
        super(fragmentManager);
        this.addresses = addresses;
        // A null list is replaced with an empty one, so getCount returns 0 instead of failing.
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }
        initFragments();
    }

    private void initFragments() {
        fragments.clear();
        int realCount = addresses.size();
        // For example, 3 addresses give 5 pages, 1 address gives 1 page, and 0 addresses give
        // none.
        int origin = realCount > 1 ? realCount + 2 : realCount;
        for (int i = 0; i < origin; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int origin = getAddressIndex(position);
        // The flag passed to newInstance is false only for page 1, which is the first real page
        // and shows address 0.
        if (fragments.get(position) == null) {
            fragments.put(position, HomeWeatherFragment.newInstance(addresses.get(origin), position != 1));
        }
        boolean added = fragments.get(position).isAdded();
        // In this case a new instance replaces the cached one and is returned.
        if (added) {
            fragments.put(position, HomeWeatherFragment.newInstance(addresses.get(origin), position != 1));
        }

        return fragments.get(position);
    }

    /**
     * With 3 addresses, page 0 maps to 2, page 4 maps to 0, and pages 1 to 3 map to 0 to 2. With
     * one address there is only page 0, which maps to size - 1 = 0.
     */
    public int getAddressIndex(int position) {
        int size = addresses.size();
        if (position == 0) {
            return size - 1;
        } else if (position == size + 1) {
            return 0;
        } else {
            return position - 1;
        }
    }

    @Override
    public int getCount() {
        int size = addresses.size();
        return size > 1 ? size + 2 : size;
    }

    public void reloadFragment(int position) {
        int size = addresses.size();
        // The two end copies are skipped, so only real pages show their ad layout.
        boolean bound = position != 0 && position != size + 1;
        if (fragments.get(position) != null && bound) {
            ((HomeWeatherFragment) fragments.get(position)).showAdLayout();
        }
    }

    /**
     * Looping i over fragments.size() works because the keys are contiguous from 0, so the index i
     * is also the page key.
     */
    public void setRateHidden(boolean hidden) {
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                HomeWeatherFragment fragment = (HomeWeatherFragment) fragments.get(i);
                if (fragment != null) {
                    fragment.setRateHidden(hidden);
                }
            }
        }
    }

    /**
     * Updates only real pages whose fragment is still added (a delayed call may come after the
     * page was removed). The end copies at 0 and size + 1 are left unchanged.
     */
    public void bindPageAt(int position) {
        int addressPosition = 0;
        boolean shouldChangeAtPosition;
        int size = addresses.size();
        if (position == 0) {
            addressPosition = size - 1;
            shouldChangeAtPosition = false;
        } else if (position == size + 1) {
            addressPosition = 0;
            shouldChangeAtPosition = false;
        } else {
            addressPosition = position - 1;
            shouldChangeAtPosition = true;
        }
        if (fragments.get(position) != null && fragments.get(position).isAdded() && shouldChangeAtPosition) {
            ((HomeWeatherFragment) fragments.get(position)).updateAddress(addresses.get(addressPosition), addressPosition == 0);
            ((HomeWeatherFragment) fragments.get(position)).showAdLayout();
        }
    }

    /**
     * Unlike bindPageAt, this updates any cached page, including the end copies, and does not
     * check whether the fragment is added.
     */
    public void rebindPage(int position) {
        DebugLog.loge("position: " + position);
        int addressPosition = 0;
        int size = addresses.size();
        if (position == 0) {
            addressPosition = size - 1;
        } else if (position == size + 1) {
            addressPosition = 0;
        } else {
            addressPosition = position - 1;
        }
        if (fragments.get(position) != null) {
            ((HomeWeatherFragment) fragments.get(position)).updateAddress(addresses.get(addressPosition), addressPosition == 0);
        }
    }

    /**
     * Comparing with fragments.size() relies on the keys running contiguously from 0. Any failure
     * is only printed.
     */
    public void preloadNextPage(int position) {
        int nextPage = position + 1;
        try {
            if (nextPage < fragments.size() && fragments.get(nextPage) != null) {
                ((HomeWeatherFragment) fragments.get(nextPage)).resetScrollPositions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from loading the radar is printed and not rethrown, so the pager's callback
     * continues.
     */
    public void notifyPageVisible(int position) {
        try {
            if (fragments.get(position) != null) {
                ((HomeWeatherFragment) fragments.get(position)).loadRadar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This counts real addresses only, without the two end copies that getCount adds.
     */
    public int getAddressCount() {
        if (addresses == null) {
            return 0;
        }
        return addresses.size();
    }
}

/*
 * Supplies a fixed list of fragments to a ViewPager through FragmentPagerAdapter, one page per
 * list entry in list order.
 */
package com.teldavo.ble.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PublicFragmentAdapter extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    private List<Fragment> listfragment = new ArrayList<>();

    public PublicFragmentAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.listfragment.clear();
        this.fragmentManager = fm;
        // Keeps the caller's list itself, so later changes to that list change the pages it
        // serves.
        this.listfragment = list;
    }

    @Override
    public Fragment getItem(int position) {
        // An empty list yields null. Otherwise position indexes the list directly.
        return listfragment.isEmpty() ? null : listfragment.get(position);
    }

    @Override
    public int getCount() {
        return listfragment.isEmpty() ? 0 : listfragment.size();
    }
}

package com.tordefen.obd;

import android.support.v4.app.Fragment;

/**
 * Three pages created once. getCount() must equal the array length, because getItem(int) indexes the array
 * directly.
 */
public class MainPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private Fragment[] pages;

    public MainPagerAdapter(android.support.v4.app.FragmentManager fm) {
        super(fm);
        this.pages = new Fragment[3];
        this.pages[0] = new MainFragment();
        this.pages[1] = new TripFragment();
        this.pages[2] = new BehaviourFragment();
    }

    @Override
    public Fragment getItem(int position) {
        return this.pages[position];
    }

    @Override
    public int getCount() {
        return 3;
    }
}

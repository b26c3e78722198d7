package com.tordefen.obd;

import android.support.v4.app.Fragment;

/**
 * Three pages created once. b() must equal the array length, because a(int) indexes the array
 * directly.
 */
public class MainPagerAdapter extends android.support.v4.app.af {
    private Fragment[] pages;

    public MainPagerAdapter(android.support.v4.app.w fm) {
        super(fm);
        this.pages = new Fragment[3];
        this.pages[0] = new MainFragment();
        this.pages[1] = new TripFragment();
        this.pages[2] = new BehaviourFragment();
    }

    @Override
    public Fragment a(int position) {
        return this.pages[position];
    }

    @Override
    public int b() {
        return 3;
    }
}

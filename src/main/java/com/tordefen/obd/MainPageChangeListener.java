package com.tordefen.obd;

/**
 * Passes only the position from onPageSelected(int) to selectPage. The other two callbacks are ignored.
 */
class MainPageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {
    final MainActivity activity;

    MainPageChangeListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        activity.selectPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
}

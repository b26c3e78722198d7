package com.tordefen.obd;

/**
 * Passes only the position from a(int) to selectPage. The other two callbacks are ignored.
 */
class MainPageChangeListener implements android.support.v4.view.bq {
    final MainActivity activity;

    MainPageChangeListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void a(int arg0, float arg1, int arg2) {
    }

    @Override
    public void a(int position) {
        activity.selectPage(position);
    }

    @Override
    public void b(int arg0) {
    }
}

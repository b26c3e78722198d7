package com.tordefen.obd;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The main screen: the drive monitor, the trips and the behaviour on three pages with a tab each,
 * and the settings and the contract over them.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

    private ViewPager pager;
    private MainPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adapter = new MainPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new MainPageChangeListener(this));
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // The tab order must match the pager's pages, because the tab position is used as the
            // page index.
            for (int title : new int[] {R.string.drive_monitor, R.string.trips, R.string.behaviour}) {
                bar.addTab(bar.newTab().setText(title).setTabListener(this));
            }
        }
        // Posted, so the service starts only after onCreate has returned.
        new Handler().post(new ServiceInitRunnable(this));
    }

    /** Shows the page, selects its tab and lets the page load what it shows. */
    public void selectPage(int position) {
        // Both guards stop a loop: setSelectedNavigationItem calls onTabSelected, which calls this
        // method again.
        if (pager.getCurrentItem() != position) {
            pager.setCurrentItem(position);
        }
        ActionBar bar = getActionBar();
        if (bar != null && bar.getSelectedNavigationIndex() != position) {
            bar.setSelectedNavigationItem(position);
        }
        ((BaseDialogFragment) adapter.getItem(position)).onShow();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        selectPage(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.string.settings, Menu.NONE, R.string.settings);
        menu.add(Menu.NONE, R.string.contract, Menu.NONE, R.string.contract);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item ids are the title string ids. Any item other than settings opens the contract.
        Fragment screen = item.getItemId() == R.string.settings ? new SettingsFragment() : new UserContractFragment();
        String tag = item.getItemId() == R.string.settings ? "settings" : "contract";
        // Added to the back stack, so Back closes the screen again; the tag lets it be found by
        // name.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen, tag).addToBackStack(tag).commit();
        return true;
    }
}

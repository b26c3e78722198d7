package com.tordefen.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tordefen.standin.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * A view counts as shown only when it and every ancestor are VISIBLE.
     */
    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The walk ends at the root, whose parent is not a View.
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    @Test
    public void startShowsTheLoginPanelAndMainScreenHasThreePages() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Lets posted work run before the panel is checked.
        AppStart.settle(1000);

        for (int id : new int[] {R.id.txtUsername, R.id.txtPassword, R.id.chkShowPassword, R.id.btLogin, R.id.btForgotPassword}) {
            // The resource entry name is the message, so a failure names the view.
            assertTrue(startup.getResources().getResourceEntryName(id), shown(startup, id));
        }
        assertTrue(AppStart.texts(startup.getWindow().getDecorView()).contains("Forgot your password?"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.settle(500);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The tabs mirror the pager's pages one for one.
        assertEquals(3, main.getActionBar().getTabCount());
        MainPagerAdapter pages = (MainPagerAdapter) pager.getAdapter();
        assertTrue(pages.getItem(0) instanceof MainFragment);
        assertTrue(pages.getItem(1) instanceof TripFragment);
        assertTrue(pages.getItem(2) instanceof BehaviourFragment);
        // Selecting the third tab must move the pager too.
        main.getActionBar().setSelectedNavigationItem(2);
        assertEquals(2, pager.getCurrentItem());
        // The first two pages stay added after the jump to the third.
        assertTrue(pages.getItem(0).isAdded() && pages.getItem(1).isAdded());
    }
}

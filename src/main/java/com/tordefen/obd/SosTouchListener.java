/*
 * On each touch-down (action 0) with no slide in progress, shows the SOS panel if it is hidden and
 * hides it otherwise. It returns false, so the touch is not consumed.
 */
package com.tordefen.obd;

import android.view.MotionEvent;
import android.view.View;

class SosTouchListener implements View.OnTouchListener {
    final MainFragment fragment;

    SosTouchListener(MainFragment frag) {
        fragment = frag;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getActionMasked() == 0 && !fragment.sosActive) {
            if (fragment.sosPanel.getVisibility() != View.VISIBLE) {
                fragment.showSosPanel();
            } else {
                fragment.hideSosPanel();
            }
        }
        return false;
    }
}

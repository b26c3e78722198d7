/*
 * Hides the SOS panel when a finger first goes down on the watched view, unless SOS is active, and
 * consumes that touch only when it actually hid the panel.
 */
package com.tordefen.obd;

import android.view.MotionEvent;
import android.view.View;

class DismissOnTouchListener implements View.OnTouchListener {

    final MainFragment panel;

    DismissOnTouchListener(MainFragment panel) {
        this.panel=panel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed=false;
        if (event.getActionMasked()==MotionEvent.ACTION_DOWN && !panel.sosActive) {
            if (panel.sosPanel.getVisibility()==View.VISIBLE) {
                panel.hideSosPanel();
                consumed=true;
            }
        }
        // Returning false in every other case lets the view and its parents handle the event as
        // usual.
        return consumed;
    }
}

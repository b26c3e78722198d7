/*
 * On click, hides the given MainFragment's firmware upgrade panel with GONE.
 */
package com.tordefen.obd;

import android.view.View;

class HidePanelClickListener implements View.OnClickListener {
    final MainFragment fragment;

    HidePanelClickListener(MainFragment frag) {
        fragment = frag;
    }

    @Override
    public void onClick(View v) {
        fragment.firmwareUpgradePanel.setVisibility(View.GONE);
    }
}

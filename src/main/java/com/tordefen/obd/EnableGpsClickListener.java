package com.tordefen.obd;

import android.view.View;

/**
 * Reports progress 333 with status -1, outside the 0 to 100 range used by the receivers.
 */
class Command333ClickListener
        implements View.OnClickListener {
    final PairingFragment fragment;

    Command333ClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View arg0) {
        fragment.onActivityResult(333, -1, null);
    }
}

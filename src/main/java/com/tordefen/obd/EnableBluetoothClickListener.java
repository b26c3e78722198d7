package com.tordefen.obd;

import android.view.View;

/**
 * Reports progress 111 with status -1, outside the 0 to 100 range used by the receivers.
 */
class Command111ClickListener
        implements View.OnClickListener {
    final PairingFragment fragment;

    Command111ClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View arg0) {
        fragment.onActivityResult(111, -1, null);
    }
}

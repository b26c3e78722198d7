/*
 * Posts message 999 to the fragment's handler; PairingFragment.handleMessage then releases
 * receivers and restarts MainActivity 500 ms later.
 */
package com.tordefen.obd;

import android.view.View;

class CancelPairingClickListener implements View.OnClickListener {
	final PairingFragment parent;

	CancelPairingClickListener(PairingFragment pairingFragment) {
		parent = pairingFragment;
	}
	@Override
	public void onClick(View view) {
		parent.handler.sendEmptyMessage(999);
	}
}

/*
 * Asks through a confirm dialog whether to abort pairing; 576 is the request code that
 * PairingFragment.onActivityResult treats as a confirmed abort and answers with the failure page.
 */
package com.tordefen.obd;

import android.view.View;

class AbortPairingClickListener implements View.OnClickListener {
	final PairingFragment parent;

	AbortPairingClickListener(PairingFragment pairingFragment) {
		parent = pairingFragment;
	}
	@Override
	public void onClick(View view) {
		parent.showConfirmDialog(parent.getApp().getString(R.string.abort_procedure), parent.getApp().getString(R.string.ask_abort_pairing_procedure),
				parent.getApp().getString(R.string.bt_yes), parent.getApp().getString(R.string.bt_no), 576, null);
	}
}

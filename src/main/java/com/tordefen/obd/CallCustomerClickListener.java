/*
 * Forwards a click to PairingFragment.callCustomerService, which dials the number stored in the
 * first contract.
 */
package com.tordefen.obd;

import android.view.View;

class CallCustomerClickListener implements View.OnClickListener {
	final PairingFragment parent;

	CallCustomerClickListener(PairingFragment pairingFragment) {
		parent = pairingFragment;
	}

	@Override
	public void onClick(View view) {
		parent.callCustomerService();
	}
}

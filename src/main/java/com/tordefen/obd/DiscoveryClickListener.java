/*
 * Offers to configure a new dongle. Answering yes returns request code 443, which makes the
 * fragment call resetDongle and restart at the startup screen.
 */
package com.tordefen.obd;

import android.view.View;

class DiscoveryClickListener implements View.OnClickListener {
	private final ObdSettingsFragment fragment;

	DiscoveryClickListener(ObdSettingsFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		fragment.showConfirmDialog(
				fragment.getString(R.string.info),
				fragment.getString(R.string.configure_new_dongle),
				fragment.getString(R.string.bt_yes),
				fragment.getString(R.string.bt_no), 443, null);
	}
}

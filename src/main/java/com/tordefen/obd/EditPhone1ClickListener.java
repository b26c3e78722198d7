/*
 * Starts removal of the first phone slot, index 0, through the fragment's confirmRemovePhone
 * dialog.
 */
package com.tordefen.obd;

import android.view.View;

class EditPhone1ClickListener implements View.OnClickListener {
	private final ObdSettingsFragment fragment;

	EditPhone1ClickListener(ObdSettingsFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
			fragment.confirmRemovePhone(0);
	}
}

/*
 * Starts removal of the second phone slot, index 1, through the fragment's confirmRemovePhone
 * dialog.
 */
package com.tordefen.obd;

import android.view.View;

class EditPhone2ClickListener implements View.OnClickListener {
	private final ObdSettingsFragment fragment;

	EditPhone2ClickListener(ObdSettingsFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
			fragment.confirmRemovePhone(1);
	}
}

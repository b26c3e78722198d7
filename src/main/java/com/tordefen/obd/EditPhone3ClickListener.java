/*
 * Starts removal of the third phone slot, index 2, through the fragment's confirmRemovePhone
 * dialog.
 */
package com.tordefen.obd;

import android.view.View;

class EditPhone3ClickListener implements View.OnClickListener {
	private final ObdSettingsFragment fragment;

	EditPhone3ClickListener(ObdSettingsFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
			fragment.confirmRemovePhone(2);
	}
}

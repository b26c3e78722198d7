/*
 * Starts removal of the fourth phone slot, index 3, through the fragment's confirmRemovePhone
 * dialog.
 */
package com.tordefen.obd;

import android.view.View;

class EditPhone4ClickListener implements View.OnClickListener {
	private final ObdSettingsFragment fragment;

	EditPhone4ClickListener(ObdSettingsFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
			fragment.confirmRemovePhone(3);
	}
}

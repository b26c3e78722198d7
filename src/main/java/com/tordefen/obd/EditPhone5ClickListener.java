/*
 * Starts removal of the fifth phone slot, index 4, through the fragment's confirmRemovePhone
 * dialog.
 */
package com.tordefen.obd;

import android.view.View;

class EditPhone5ClickListener implements View.OnClickListener {
	private final ObdSettingsFragment fragment;

	EditPhone5ClickListener(ObdSettingsFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
			fragment.confirmRemovePhone(4);
	}
}

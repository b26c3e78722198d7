/*
 * Opens the add-phone confirmation. Answering OK returns request code 777, which the fragment's
 * onActivityResult turns into resetDevice.
 */
package com.tordefen.obd;

import android.view.View;

class AddPhoneClickListener implements View.OnClickListener {
	private final ObdSettingsFragment fragment;

	AddPhoneClickListener(ObdSettingsFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		// The limit message appears only when the list is loaded and slot 4's model is non-empty.
		// A null list short-circuits before getDevice is called.
		if (fragment.devices == null || fragment.devices.getDevice(4).getModel().length() == 0)
			fragment.showConfirmDialog(fragment.getString(R.string.confirm), fragment.getString(R.string.add_new_phone), fragment.getString(R.string.ok_button),
					fragment.getString(R.string.cancel_button), 777, null);
		else
			fragment.showConfirmDialog(fragment.getString(R.string.confirm), fragment.getString(R.string.add_new_phone_limit_reached), fragment.getString(R.string.ok_button),
					fragment.getString(R.string.cancel_button), 777, null);
	}
}

package com.tordefen.obd;

import android.view.View;

/**
 * Holds the fragment so the click can call getFragmentManager().popBackStack() on it.
 */
class BackClickListener implements View.OnClickListener {
	private final ObdSettingsFragment fragment;

	BackClickListener(ObdSettingsFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		fragment.getFragmentManager().popBackStack();
	}
}

/*
 * Click handler that calls SettingsFragment.showUnitsSettings; it holds only the fragment
 * reference.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class UnitsSettingsClickListener implements OnClickListener {
	final SettingsFragment fragment;
	
	UnitsSettingsClickListener(SettingsFragment f){
		fragment = f;
	}

	@Override
	public void onClick(View v) {
        fragment.showUnitsSettings();
	}

}

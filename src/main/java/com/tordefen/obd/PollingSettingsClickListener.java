/*
 * Click handler that calls SettingsFragment.showPollingSettings and keeps no state.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class PollingSettingsClickListener implements OnClickListener {
	final SettingsFragment fragment;
	
	PollingSettingsClickListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
        fragment.showPollingSettings();	
	}

}

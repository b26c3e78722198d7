/*
 * Click handler that calls SettingsFragment.toggleGarageMode and keeps no state of its own.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class GarageModeClickListener implements OnClickListener {
	
	final SettingsFragment fragment;
	
	GarageModeClickListener(SettingsFragment f){
		fragment=f;
	}

	@Override
	public void onClick(View v) {
		fragment.toggleGarageMode();
	}

}

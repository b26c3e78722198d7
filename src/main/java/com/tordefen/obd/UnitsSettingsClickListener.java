package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class ActionClickListener implements OnClickListener {
	final SettingsFragment fragment;
	
	ActionClickListener(SettingsFragment f){
		fragment = f;
	}

	@Override
	public void onClick(View v) {
        fragment.showUnitsSettings();
	}

}

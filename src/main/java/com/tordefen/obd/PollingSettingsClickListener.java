package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class RefreshClickListener implements OnClickListener {
	final SettingsFragment fragment;
	
	RefreshClickListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
        fragment.showPollingSettings();	
	}

}

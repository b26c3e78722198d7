package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class ClickDelegateListener implements OnClickListener {
	
	final SettingsFragment fragment;
	
	ClickDelegateListener(SettingsFragment f){
		fragment=f;
	}

	@Override
	public void onClick(View v) {
		fragment.toggleGarageMode();
	}

}

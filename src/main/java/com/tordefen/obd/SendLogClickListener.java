package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class SendLogClickListener implements OnClickListener {
	final SettingsFragment fragment;
	
	SendLogClickListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
        fragment.showConfirmDialog(fragment.a(R.string.info), fragment.a(R.string.send_log_message), fragment.a(R.string.ok_button), fragment.a(R.string.cancel_button), 454, null);
	}

}

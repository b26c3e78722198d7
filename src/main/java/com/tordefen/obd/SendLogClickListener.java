/*
 * Asks the user to confirm sending the log, with a confirm dialog tagged 454; this listener sends
 * nothing itself.
 */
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
        fragment.showConfirmDialog(fragment.getString(R.string.info), fragment.getString(R.string.send_log_message), fragment.getString(R.string.ok_button), fragment.getString(R.string.cancel_button), 454, null);
	}

}

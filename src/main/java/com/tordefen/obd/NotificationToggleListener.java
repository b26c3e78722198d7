/*
 * Toggles the foreground-service notification. Enabling sets the flag, shows a wait dialog and
 * starts a NotificationUpdateThread; disabling only asks for confirmation with code 594.
 */
package com.tordefen.obd;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

class NotificationToggleListener implements OnClickListener {
	final SettingsFragment fragment;
	
	NotificationToggleListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
		if(!fragment.foregroundServiceEnabled)
		{
			// The flag is set before the thread starts, so NotificationUpdateRunnable later shows
			// enabled.
			fragment.foregroundServiceEnabled = true;
			fragment.showWaitDialog(0,(Bundle)null);
			new NotificationUpdateThread(this).start();
		}
		else
		{
			fragment.showConfirmDialog(fragment.getString(R.string.warning), fragment.getString(R.string.disable_notifications_warning),fragment.getString(R.string.ok_button),fragment.getString(R.string.cancel_button),594,null);
		}
	}

}

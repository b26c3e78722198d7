package com.tordefen.obd;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

class NotificationToggleListener implements OnClickListener {
	final SettingsFragment listener;
	
	NotificationToggleListener(SettingsFragment f){
		listener = f;
	}
	
	@Override
	public void onClick(View v) {
		if(!listener.foregroundServiceEnabled)
		{
			listener.foregroundServiceEnabled = true;
			listener.showWaitDialog(0,(Bundle)null);
			new NotificationUpdateThread(this).start();
		}
		else
		{
			listener.showConfirmDialog(listener.getString(R.string.warning), listener.getString(R.string.disable_notifications_warning),listener.getString(R.string.ok_button),listener.getString(R.string.cancel_button),594,null);
		}
	}

}

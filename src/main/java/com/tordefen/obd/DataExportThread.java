/*
 * Background thread that sends the app log through AppLogger.sendLog while a wait dialog is shown.
 * When sendLog returns, it posts a dialog dismissal to the fragment's handler and shows an info
 * message.
 */
package com.tordefen.obd;

import android.os.Bundle;

import com.tordefen.obdlibrary.log.AppLogger;

class DataExportThread extends Thread {
	final SettingsFragment fragment;
	
	DataExportThread(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void run() {
		try
		{
            fragment.showWaitDialog(0,(Bundle)null);
			AppLogger.sendLog();
            fragment.handler.post(new DismissDialogsRunnable(fragment));
            fragment.showMessageDialog(fragment.getString(R.string.info), fragment.getString(R.string.operation_competed), 0, null);
		}catch(Exception ex){
			ex.printStackTrace();
            fragment.handler.post(new DismissDialogsRunnable(fragment));
            fragment.showMessageDialog(fragment.getString(R.string.info), fragment.getString(R.string.error), 0, null);
		}
	}

}

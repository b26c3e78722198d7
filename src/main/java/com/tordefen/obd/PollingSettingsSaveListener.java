/*
 * Saves the polling dialog's fields when its positive button is pressed, parsing each text field
 * to an int and writing the values to the component and the controller.
 */
package com.tordefen.obd;

import android.content.DialogInterface;

import com.tordefen.obdlibrary.ObdApplication;

class PollingSettingsSaveListener implements android.content.DialogInterface.OnClickListener {
	final PollingSettingsDialog dialog;
	
	PollingSettingsSaveListener(PollingSettingsDialog d){
		dialog = d;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A field left empty or not a whole number saves nothing.
		try {
		// Arguments go in the order background search, active search, background polling, then
		// active polling.
		ObdApplication.getInstance().getComponent().setPollingIntervals(Integer.parseInt(this.dialog.btBgSearchIntervalInput.getText().toString()), Integer.parseInt(this.dialog.btActiveSearchIntervalInput.getText().toString()), 
				Integer.parseInt(this.dialog.bgPollingIntervalInput.getText().toString()), Integer.parseInt(this.dialog.activePollingIntervalInput.getText().toString()));
		// The calls run in order, so a parse failure on the command-check field comes after the
		// intervals and protocol version have already been saved.
		ObdApplication.getInstance().getComponent().setProtocolVersion(this.dialog.protocolVersionSpinner.getSelectedItemPosition());
		int interval = Integer.parseInt(this.dialog.commandCheckIntervalInput.getText().toString());
		// Minutes are turned back into seconds, so 2 becomes 120.
		CobraOBDServiceApplication.getInstance().getController().savePollingInterval((long)(interval * 60));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

}

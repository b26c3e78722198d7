/*
 * Dialog for editing the Bluetooth search intervals, the polling intervals, the protocol version
 * and the command-check interval. onCreateDialog inflates the form and fills each field from the
 * component's current Counters, its protocol version and the controller's polling interval. The
 * views are kept in fields so PollingSettingsSaveListener can read them when save is pressed;
 * cancel just closes the dialog.
 */
package com.tordefen.obd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.tordefen.obdlibrary.Counters;
import com.tordefen.obdlibrary.ObdApplication;

public class PollingSettingsDialog extends android.support.v4.app.DialogFragment {
	
	
	EditText btBgSearchIntervalInput;
	EditText btActiveSearchIntervalInput;
	EditText activePollingIntervalInput;
	EditText bgPollingIntervalInput;
	EditText commandCheckIntervalInput;
	Spinner protocolVersionSpinner;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with a null parent, since the AlertDialog supplies its own frame.
		View v = getActivity().getLayoutInflater().inflate(R.layout.polling_settings, null);
		
		btBgSearchIntervalInput =(EditText)v.findViewById(R.id.txtBtBgSearchInterval);
		btActiveSearchIntervalInput =(EditText)v.findViewById(R.id.txtBtActiveSearchInterval);
		activePollingIntervalInput =(EditText)v.findViewById(R.id.txtActivePollingInterval);
		bgPollingIntervalInput =(EditText)v.findViewById(R.id.txtBGPollingInterval);
		protocolVersionSpinner = (Spinner)v.findViewById(R.id.spProtocolVersion);
		commandCheckIntervalInput = (EditText)v.findViewById(R.id.txtCommandCheckInterval);
		Counters values = ObdApplication.getInstance().getComponent().getPollingIntervals();
		btBgSearchIntervalInput.setText(values.getBtBackgroundInterval() + "");
		btActiveSearchIntervalInput.setText(values.getBtActiveInterval() + "");
		activePollingIntervalInput.setText(values.getPollingActiveInterval()+ "");
		bgPollingIntervalInput.setText(values.getPollingBackgroundInterval() + "");
		// The stored protocol version is used directly as the spinner position.
		protocolVersionSpinner.setSelection(ObdApplication.getInstance().getComponent().getProtocolVersion());
		int secounds = (int)CobraOBDServiceApplication.getInstance().getController().getPollingInterval();
		// The controller value is shown in minutes by integer division, so 150 becomes 2; saving
		// multiplies by 60 again, so 150 is stored back as 120 and up to 59 leftover seconds are
		// lost.
		commandCheckIntervalInput.setText((secounds / 60) + "");
		
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.polling_settings)
				.setView(v)
                .setCancelable(true)
				.setPositiveButton(R.string.save,new PollingSettingsSaveListener(this))
				.setNegativeButton(R.string.cancel, null)
				.create();
	}


}

/*
 * Reads the dongle's device list off the UI thread and fills the fragment's five phone panels from
 * it. onPreExecute shows a wait dialog. doInBackground stores the list in target.devices and, if
 * asked, then clears the bonding table. onPostExecute hands the result to showDevices. A null
 * result from an ObdException becomes a retry warning instead of panel updates.
 */
package com.tordefen.obd;

import android.os.AsyncTask;
import android.view.View;

import com.tordefen.obdlibrary.DeviceInfo;
import com.tordefen.obdlibrary.DeviceList;
import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.log.AppLogger;

class LoadDevicesTask extends AsyncTask<Void, Void, DeviceList> {
	private ObdSettingsFragment target;
	/**
	 * When true, the bonding table is cleared after the list is read, so the returned list still
	 * shows the slots as they were before clearing.
	 */
	private boolean refreshFirst;
	final ObdSettingsFragment fragment;
	
	public LoadDevicesTask(ObdSettingsFragment f, ObdSettingsFragment t, boolean r) {
		fragment = f;
		target = t;
		refreshFirst = r;
	}
	
	protected DeviceList fetchDevices(Void... args) {
		DeviceList dl = null;
		try {
			target.devices = CobraOBDServiceApplication.getInstance().getComponent().readDeviceList();
			if (refreshFirst)
	            CobraOBDServiceApplication.getInstance().getComponent().clearBondingTable();
			dl = fragment.devices;
		}
		catch (ObdException ex) {
			// If clearBondingTable throws after the read, target.devices is already set but null
			// is returned, so the retry warning is still shown.
			ex.printStackTrace();
		}
		return dl;
	}
	
	protected void showDevices(DeviceList dl) {
		// Nothing is touched, the wait dialog included, unless target.isResumed() is true.
		if (target.isResumed()) {
			target.dismissDialogs();
			if (dl == null)
				target.showMessageDialog("Warning", "Unable to get data. Please retry", 0, null);
			else {
				AppLogger.debug("OBDSettings", "current connected device index:" + dl.getConnectedIndex());
				DeviceInfo di = dl.getDevice(0);
				// A slot is shown only when bit 0 of its revision is set. Revision 3 gives 3 & 1 =
				// 1 and shows the panel; revision 2 gives 0 and hides it. UpdateDeviceThread
				// writes revision 0 to remove a phone.
				if ((di.getRevision() & 1) == 1) {
					String n = di.getSerialNumber() + "\n" + di.getModel();
					target.phoneName1.setText(n);
					target.editPhone1Button.setVisibility(View.VISIBLE);
					target.phonePanel1.setVisibility(View.VISIBLE);
				}
				else
					target.phonePanel1.setVisibility(View.GONE);
				// The remaining slots repeat the same test, with device index n filling panel n+1.
				di = dl.getDevice(1);
				if ((di.getRevision() & 1) == 1) {
					String n = di.getSerialNumber() + "\n" + di.getModel();
					target.phoneName2.setText(n);
					target.editPhone2Button.setVisibility(View.VISIBLE);
					target.phonePanel2.setVisibility(View.VISIBLE);
				}
				else
					target.phonePanel2.setVisibility(View.GONE);
				di = dl.getDevice(2);
				if ((di.getRevision() & 1) == 1) {
					String n = di.getSerialNumber() + "\n" + di.getModel();
					target.phoneName3.setText(n);
					target.editPhone3Button.setVisibility(View.VISIBLE);
					target.phonePanel3.setVisibility(View.VISIBLE);
				}
				else
					target.phonePanel3.setVisibility(View.GONE);
				di = dl.getDevice(3);
				if ((di.getRevision() & 1) == 1) {
					String n = di.getSerialNumber() + "\n" + di.getModel();
					target.phoneName4.setText(n);
					target.editPhone4Button.setVisibility(View.VISIBLE);
					target.phonePanel4.setVisibility(View.VISIBLE);
				}
				else
					target.phonePanel4.setVisibility(View.GONE);
				di = dl.getDevice(4);
				if ((di.getRevision() & 1) == 1) {
					String n = di.getSerialNumber() + "\n" + di.getModel();
					target.phoneName5.setText(n);
					target.editPhone5Button.setVisibility(View.VISIBLE);
					target.phonePanel5.setVisibility(View.VISIBLE);
				}
				else
					target.phonePanel5.setVisibility(View.GONE);
				// The add and clear buttons appear only after a successful load. onResume hides
				// them whenever the dongle is not in state 32.
				target.addPhoneButton.setVisibility(View.VISIBLE);
				target.clearBondingButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected DeviceList doInBackground(Void... args) {
		return fetchDevices(args);
	}
	
	@Override
	protected void onPostExecute(DeviceList v) {
		showDevices(v);
	}
	
	@Override
	protected void onPreExecute() {
		// showDevices closes this wait dialog only if the fragment is still resumed when the task
		// finishes.
		target.showWaitDialog(0, null);
	}
}

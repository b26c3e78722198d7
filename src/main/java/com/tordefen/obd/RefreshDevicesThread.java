/*
 * Clears the bonding table off the UI thread. Success posts RefreshDoneRunnable, which leads to a
 * reload. An ObdException posts the dialogs' dismissal and shows a warning instead.
 */
package com.tordefen.obd;

import com.tordefen.obdlibrary.ObdException;

class RefreshDevicesThread extends Thread {
	final ObdSettingsFragment fragment;

	RefreshDevicesThread(ObdSettingsFragment f) {
		fragment = f;
	}

	@Override
	public void run() {
		try {
            CobraOBDServiceApplication.getInstance().getComponent().clearBondingTable();
            fragment.handler.post(new RefreshDoneRunnable(this));
		} catch (ObdException ex) {
			ex.printStackTrace();
			fragment.handler.post(new DismissDialogsRunnable(fragment));
			fragment.showMessageDialog("Warning",
					"Unable to update Cobra device:\n" + ex.getMessage(), 0,
					null);
		}
	}
}

/*
 * Resets the device off the UI thread. Success posts ResetDoneRunnable. An ObdException posts the
 * dialogs' dismissal and shows a warning instead.
 */
package com.tordefen.obd;

import com.tordefen.obdlibrary.ObdException;

class ResetDeviceThread extends Thread {
	final ObdSettingsFragment fragment;

	ResetDeviceThread(ObdSettingsFragment f) {
		fragment = f;
	}

	@Override
	public void run() {
		try {
            CobraOBDServiceApplication.getInstance().getComponent().resetDevice();
            fragment.handler.post(new ResetDoneRunnable(this));
		} catch (ObdException ex) {
			ex.printStackTrace();
			fragment.handler.post(new DismissDialogsRunnable(fragment));
			fragment.showMessageDialog("Warning",
					"Unable to reset Cobra device:\n" + ex.getMessage(), 0,
					null);
		}
	}
}

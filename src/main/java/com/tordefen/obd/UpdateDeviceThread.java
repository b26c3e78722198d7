package com.tordefen.obd;

import com.tordefen.obdlibrary.DeviceInfo;
import com.tordefen.obdlibrary.ObdException;

/**
 * Writes one slot off the UI thread. Success posts UpdateDeviceDoneRunnable; an ObdException
 * posts the dialogs' dismissal and shows a warning instead.
 */
class UpdateDeviceThread extends Thread
{
	final ObdSettingsFragment fragment;
	private final int index;
	
	UpdateDeviceThread(ObdSettingsFragment f, int index)
	{
		fragment = f;
		this.index = index;
	}
	
	@Override
    public void run() {
		try
		{
            DeviceInfo di = fragment.devices.getDevice(index);
			// Revision 0 clears bit 0, so the reloaded list shows this slot hidden.
			di.setRevision(0);
			di.setSerialNumber("");
            CobraOBDServiceApplication.getInstance().getComponent().writeDevice(di, index);
            fragment.handler.post(new UpdateDeviceDoneRunnable(this));
		}
		catch (ObdException ex)
		{
			ex.printStackTrace();
			fragment.handler.post(new DismissDialogsRunnable(fragment));
			fragment.showMessageDialog("Warning", "Unable to update Cobra device:\n" + ex.getMessage(), 0, null);
		}
	}
}

/*
 * Broadcast receiver that logs, at error level, the action of each intent it receives and the
 * Bluetooth device in its EXTRA_DEVICE extra, with the device's name and address. When no device
 * is attached, empty text stands in for both.
 */
package com.tordefen.obdlibrary.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordefen.obdlibrary.log.AppLogger;

public class BluetoothReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
		AppLogger.error("BLUETOOTH RECEIVER", "Incoming connection received!!! " + intent.getAction());
		BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		AppLogger.error("BLUETOOTH RECEIVER", "Remote Device:" + dev + " -->" + (dev == null ? "" : dev.getName()) + " " + (dev == null ? "" : dev.getAddress()));
		if (dev != null) {
			if (dev.getName() != null && dev.getName().startsWith("1070_")) {

			} else {
				
			}
		}
    }

}

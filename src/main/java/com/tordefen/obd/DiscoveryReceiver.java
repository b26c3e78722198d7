/*
 * Collects Bluetooth discovery results for PairingFragment, which registers a new instance before
 * each scan round. Found devices are appended to the fragment's foundDevices in arrival order,
 * with repeats kept. When the round finishes, the receiver unregisters itself, clears the
 * fragment's reference and asks the fragment to choose a device.
 */
package com.tordefen.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordefen.obdlibrary.log.AppLogger;

class DiscoveryReceiver extends BroadcastReceiver {
	final PairingFragment parent;

	DiscoveryReceiver(PairingFragment pairingFragment) {
		parent = pairingFragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLogger.debug("PairingFragment", "reveived action notification:"+action); //$NON-NLS-1$
		
		if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			AppLogger.debug("PairingFragment", "Discovery finished"); //$NON-NLS-1$
			parent.getActivity().unregisterReceiver(parent.discoveryReceiver);
			// Cleared before selectDiscoveredDevice because that call may start a new round that
			// stores a fresh receiver here; clearing afterwards would lose that receiver, and
			// onDestroy would then skip unregistering it.
			parent.discoveryReceiver = null;
			parent.selectDiscoveredDevice();
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			AppLogger.debug("PairingFragment", "discovery started"); //$NON-NLS-1$
		}
		// When discovery finds a device
		else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the bluetooth device object from the Intent
			BluetoothDevice device = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			AppLogger.debug("PairingFragment", "device found:"+device.getName()+", address:"+device.getAddress()); //$NON-NLS-1$ //$NON-NLS-2$
			parent.foundDevices.add(device);
		}
		
	}
}

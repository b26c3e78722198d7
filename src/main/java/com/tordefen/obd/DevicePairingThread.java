/*
 * Runs PairingFragment.bondDevice for one device on its own thread, first storing the device name
 * as the serialnumber log parameter when AppLogger is enabled.
 */
package com.tordefen.obd;

import android.bluetooth.BluetoothDevice;

import com.tordefen.obdlibrary.log.AppLogger;

class DevicePairingThread
        extends Thread {
    final PairingFragment fragment;

    private final BluetoothDevice device;

    DevicePairingThread(PairingFragment fragment, BluetoothDevice device) {
        super();
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public void run() {
        if(AppLogger.enabled) {
            AppLogger.putParam("serialnumber", device.getName());
        }

        fragment.bondDevice(device);
    }
}

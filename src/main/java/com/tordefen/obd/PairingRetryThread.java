/*
 * Runs bondDevice again for the same device on a new thread; BondStateReceiver starts one per
 * retry after a failed bond attempt.
 */
package com.tordefen.obd;

import android.bluetooth.BluetoothDevice;

class PairingRetryThread
        extends Thread {
    final BondStateReceiver receiver;

    private final BluetoothDevice device;

    PairingRetryThread(BondStateReceiver receiver, BluetoothDevice device) {
        super();
        this.receiver = receiver;
        this.device = device;
    }

    @Override
    public void run() {
        receiver.fragment.bondDevice(device);
    }
}

/*
 * Stand-in for the Bluetooth devices that the phone sees under Robolectric: a device at the
 * address of a stand-in dongle in range has its name and bond state, and each RFCOMM socket
 * that the app makes to it is handed to that dongle.
 */
package com.tordefen.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowStandInBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StandInDongle dongle = StandInDongle.at(device.getAddress());
        if (dongle != null && dongle.claim()) {
            dongle.attach(socket);
        }
        return socket;
    }

    @Implementation
    @Override
    protected String getName() {
        StandInDongle dongle = StandInDongle.at(device.getAddress());
        return dongle != null ? dongle.name : super.getName();
    }

    @Implementation
    @Override
    protected int getBondState() {
        StandInDongle dongle = StandInDongle.at(device.getAddress());
        return dongle != null && dongle.isBonded() ? BluetoothDevice.BOND_BONDED : super.getBondState();
    }
}

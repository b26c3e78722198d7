/*
 * Stand-in for the Bluetooth devices that the phone sees under Robolectric: a device at the
 * address of a stand-in dongle in range has its name and bond state, bonds as the phone bonds it,
 * and each RFCOMM socket that the app makes to it is handed to that dongle.
 */
package com.tordefen.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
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

    /** Bonds a stand-in dongle in range as the phone does: BONDING, then BONDED, each broadcast. */
    @Implementation
    @Override
    protected boolean createBond() {
        StandInDongle dongle = StandInDongle.at(device.getAddress());
        if (dongle == null || dongle.isBonded()) {
            return super.createBond();
        }
        // Bonding here completes, with both broadcasts sent, before createBond returns; on a phone
        // it returns at once and bonding follows.
        setBondState(BluetoothDevice.BOND_BONDING);
        broadcastBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        dongle.bonded(true);
        broadcastBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        return true;
    }

    private void broadcastBondState(int state, int previous) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }
}

/*
 * Stand-in for the phone's Bluetooth adapter under Robolectric: it has an address, is on, knows
 * the stand-in dongles that are bonded, finds the ones in range when discovering, and lets a
 * bonded stand-in dongle connect in when the app listens for it.
 */
package com.tordefen.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class ShadowStandInBluetoothAdapter extends ShadowBluetoothAdapter {

    public ShadowStandInBluetoothAdapter() {
        setAddress("02:00:00:A1:B2:C3");
        setEnabled(true);
    }

    @Implementation
    @Override
    protected Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> devices = new HashSet<>(super.getBondedDevices());
        for (StandInDongle dongle : StandInDongle.inRange()) {
            if (dongle.isBonded()) devices.add(dongle.device());
        }
        return devices;
    }

    /** Reports each dongle in range as found, then the end of the discovery. */
    @Implementation
    @Override
    protected boolean startDiscovery() {
        // Discovery ends here before startDiscovery returns, with every dongle found at once; on a
        // phone, results and the end arrive later.
        super.startDiscovery();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (StandInDongle dongle : StandInDongle.inRange()) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, dongle.device()).putExtra(BluetoothDevice.EXTRA_NAME, dongle.name));
        }
        super.cancelDiscovery();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }

    /** A bonded dongle in range connects in as soon as the app listens. */
    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        BluetoothServerSocket server = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        for (StandInDongle dongle : StandInDongle.inRange()) {
            if (dongle.isBonded() && dongle.claim()) {
                dongle.attach(shadowOf(server).deviceConnected(dongle.device()));
                break;
            }
        }
        return server;
    }
}

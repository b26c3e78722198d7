/*
 * Drives the Bluetooth bonding step of pairing from bond-state broadcasts for the device in
 * PairingFragment.pairingDevice. If the bond drops after bonding has started, a PairingRetryThread
 * tries again. Once the retries run out, the receiver unregisters itself and moves the fragment to
 * step 4 with error type 2. On a completed bond it unregisters itself and builds a dongle with the
 * first contract's pin code. It then picks protocol 2 or 1 by device-name prefix, sends pairing
 * event 48 and hands the dongle to the component.
 */
package com.tordefen.obd;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordefen.obdlibrary.connection.BluetoothDongle;
import com.tordefen.obdlibrary.log.AppLogger;

import org.json.JSONObject;

class BondStateReceiver extends BroadcastReceiver {
    final PairingFragment fragment;

    BondStateReceiver(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, which matches none of BOND_NONE, BOND_BONDING or BOND_BONDED,
        // so such a broadcast is only logged.
        final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        AppLogger.debug("PairingReceiver",
                "pairing receiver! bond state:" + state + " for device:" + device.getName() + " ("
                + device.getAddress() + ")");

        // Bond broadcasts for other devices reach this receiver too, so only the address of the
        // device being paired is acted on.
        if(!device.getAddress().equals(PairingFragment.pairingDevice.getAddress())) {
            AppLogger.debug("PairingReceiver",
                    "Ignoring bond state for device " + device.getName() + " (" + device.getAddress() + ")");
            return;
        }

        // BOND_NONE counts as a failed attempt only after BOND_BONDING has set bondInProgress;
        // before that it changes nothing here.
        if((state == BluetoothDevice.BOND_NONE) && fragment.bondInProgress) {
            // If retryCount starts at 0, retries run at counts 0 to 3, so four retries are made
            // and the fifth failure takes the error branch.
            if(fragment.retryCount < 4) {
                fragment.retryCount++;
                new PairingRetryThread(this, device).start();
            } else {
                if(fragment.bondReceiver != null) {
                    fragment.getActivity().unregisterReceiver(fragment.bondReceiver);
                }
                // Nulling the field keeps a later path from unregistering the same receiver a
                // second time.
                fragment.bondReceiver = null;
                fragment.errorType = 2;
                fragment.setStep(4);
            }
            return;
        }

        if(state == BluetoothDevice.BOND_BONDING) {
            fragment.bondInProgress = true;
        }
        if(state == BluetoothDevice.BOND_BONDED) {
            try {
                if(fragment.bondReceiver != null) {
                    fragment.getActivity().unregisterReceiver(fragment.bondReceiver);
                }
                fragment.bondReceiver = null;
                PairingFragment.pairingDevice = device;
                BluetoothDongle dongle = fragment.getApp().getComponent()
                        .createDongle(fragment.getActivity().getApplicationContext(), device.getAddress(), device.getName());
                if(dongle != null) {
                    JSONObject diagParams = CobraOBDServiceApplication.getInstance().getController().getServerClient().contracts
                            .optJSONObject(0);
                    // optString gives an empty string when the first contract has no pinCode
                    // entry.
                    String pinCode = diagParams.optString("pinCode");
                    dongle.setPinCode(pinCode);
                    AppLogger.debug("PairingFragment", "Set pinCode");
                    if(dongle.getDeviceName().startsWith("1070_")) {
                        AppLogger.debug("PairingFragment", "this is a dongle with new Fw, switching to protocol 2");
                        //If name starts with "1070_" we switch to protocol 2
                        CobraOBDServiceApplication.getInstance().getComponent().setProtocolVersion(2);
                    } else {
                        AppLogger.debug("PairingFragment", "this is a dongle with old Fw, switching to protocol 1");
                        //Otherwise to protocol 1 (old)
                        CobraOBDServiceApplication.getInstance().getComponent().setProtocolVersion(1);
                    }
                    fragment.sendPairingEvent(48);
                    fragment.getApp().getComponent().setDongle(dongle);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}

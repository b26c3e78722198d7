/*
 * Reacts to Bluetooth broadcasts for CobraMainService and writes into the service's shared fields.
 * When the adapter is turning off or off, it resets the dongle state, moves polling to the
 * background interval, releases the OTAP lock and stops GPS updates. A pairing request from a
 * dongle is confirmed automatically only in pairing mode, and a dropped link to a dongle closes
 * it. Whatever the action, it ends by waking any thread waiting on the service's main thread
 * object, as long as the service is running.
 */
package com.tordefen.obdlibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.log.AppLogger;

class BluetoothStateReceiver extends BroadcastReceiver {
   final CobraMainService service;

    BluetoothStateReceiver(CobraMainService service) {
        this.service= service;

    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLogger.debug("CobraMainService", "BluetoothReceiver onReceive():" + action);
        // Intents without this extra yield 0, which matches no adapter state constant, so
        // connection and pairing broadcasts skip the off branch.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,0);
        AppLogger.debug("CobraMainService", "BT state:" + state);

        // The dongle may be null; the branches below check for that before touching it.
        Dongle dongle = ((ComponentProvider)service.getApplication()).getComponent().getDongle();

        if (state==BluetoothAdapter.STATE_TURNING_OFF || state==BluetoothAdapter.STATE_OFF) {
            AppLogger.debug("CobraMainService", "BT turned off");
            if (dongle != null) {
                dongle.setState(0);
                service.broadcastDongleState(dongle.getState(), null, -1L);
            }
            // Polling falls back to the background interval while Bluetooth is unavailable.
            service.pollDelay = service.pollingBackgroundInterval;
            service.releaseOtapLock(dongle);
            if (service.gpsTracker!=null) {
                AppLogger.debug("CobraMainService","disable gps updates:"+service.gpsTracker.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER));
                service.gpsTracker.stopLocationUpdates();
            }
        }

        if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {

            AppLogger.debug("REMOTE BLUETOOTH RECEIVER", "Pairing request received");
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only devices whose name starts with "1070_" are confirmed, and only while the user
            // pairs a dongle; other pairing requests are left to the user.
            if (device!=null && device.getName()!=null && device.getName().startsWith("1070_") && ((ComponentProvider)service.getApplication()).getComponent().isPairingMode()) {
                try {
                    // setPairingConfirmation is called through reflection. Any Throwable, such as
                    // a missing method or an error thrown by the call, is logged instead of
                    // escaping the receiver.
                    boolean result = (boolean) device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
                    AppLogger.debug("REMOTE BLUETOOTH RECEIVER", "Pairing confirmed:"+result);
                } catch (Throwable throwable) {
                    AppLogger.errorWithCause("REMOTE BLUETOOTH RECEIVER", throwable, "Unable to auto-pair");
                }
            }
        }

        if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            AppLogger.error("REMOTE BLUETOOTH RECEIVER", "Remote Device:" + device + " -->" + ((device == null) ? "" : device.getName()) + " " + ((device == null) ? "" : device.getAddress()));
            if (device!=null && device.getName()!=null) {

                if (device.getName().startsWith("1070_")) {
                    // Unlike the adapter-off branch, which uses the background interval, a dropped
                    // dongle link sets the delay to zero and also closes the dongle.
                    service.pollDelay = 0;
                    if (dongle != null) dongle.close();
                    AppLogger.error("CobraMainService", "activeDongle.restarted");
                    service.releaseOtapLock(dongle);
                }
            }
        }

        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            AppLogger.error("REMOTE BLUETOOTH RECEIVER", "Remote Device:" + device + " -->" + ((device == null) ? "" : device.getName()) + " " + ((device == null) ? "" : device.getAddress()));
            if (device!=null && device.getName()!=null) {
                if (device.getName().startsWith("1070_")) {
                    // A connection from an unbonded dongle is only logged; nothing here bonds it
                    // or rejects it.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        AppLogger.debug("REMOTE BLUETOOTH RECEIVER", "remote dongle is not bonded!...");
                    }
                    AppLogger.debug("REMOTE BLUETOOTH RECEIVER", "INCOMING CONNECTION FROM OBD " + device.getName());
                }
            }
        }

        // notifyAll must run while holding mainThread's monitor, or Java throws
        // IllegalMonitorStateException. The wake-up lets a waiting loop see the changes made
        // above.
        if (service.mainThread !=null && service.running) {
            synchronized (service.mainThread) {
                service.mainThread.notifyAll();
            }
        }
    }
}

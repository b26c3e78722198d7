/*
 * Delayed action for a diagnostic that finished with status 0. It registers
 * PairingFragment.pairingDevice as the default device with the pin code of the component's dongle
 * and moves to step 3. It then saves polling interval 1800 and pauses and resumes updates. The
 * cast needs the component's dongle to be a BluetoothDongle.
 */
package com.tordefen.obd;

import com.tordefen.obdlibrary.connection.BluetoothDongle;

class DiagnosticSuccessRunnable
        implements
        Runnable {
    final PairingStateReceiver receiver;

    DiagnosticSuccessRunnable(PairingStateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        final String pinCode = ((BluetoothDongle) CobraOBDServiceApplication.getInstance().getComponent().getDongle())
                .getPinCode();
        receiver.fragment.registerDefaultDevice(PairingFragment.pairingDevice, pinCode);

        receiver.fragment.setStep(3);

        CobraOBDServiceApplication.getInstance().getController().savePollingInterval(1800L);
        CobraOBDServiceApplication.getInstance().getController().pauseUpdates();
        CobraOBDServiceApplication.getInstance().getController().resumeUpdates();
    }
}

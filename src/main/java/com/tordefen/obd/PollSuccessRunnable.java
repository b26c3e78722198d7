/*
 * Delayed action for a poll reply with the service active. It registers
 * PairingFragment.pairingDevice as the default device with the polled dongle's pin code and moves
 * to step 3. It unregisters the diagnostic receiver if it can, then saves polling interval 1800
 * and pauses and resumes updates. The dongle must be a BluetoothDongle for the cast to succeed.
 */
package com.tordefen.obd;

import com.tordefen.obdlibrary.connection.BluetoothDongle;
import com.tordefen.obdlibrary.connection.Dongle;

class PollSuccessRunnable
        implements
        Runnable {
    final PairingStateReceiver receiver;

    private final Dongle dongle;

    PollSuccessRunnable(PairingStateReceiver receiver, Dongle dongle) {
        super();
        this.receiver = receiver;
        this.dongle = dongle;
    }

    @Override
    public void run() {
        final String pinCode = ((BluetoothDongle) dongle).getPinCode();
        receiver.fragment.registerDefaultDevice(PairingFragment.pairingDevice, pinCode);

        receiver.fragment.setStep(3);

        // Unregistering needs a live activity; the fragment must also be resumed, otherwise
        // diagReceiver stays set.
        if((receiver.fragment.diagReceiver != null) && (receiver.fragment.isResumed()) && (receiver.fragment.getActivity() != null)) {
            receiver.fragment.getActivity().unregisterReceiver(receiver.fragment.diagReceiver);
            receiver.fragment.diagReceiver = null;
        }
        CobraOBDServiceApplication.getInstance().getController().savePollingInterval(1800L);
        CobraOBDServiceApplication.getInstance().getController().pauseUpdates();
        // The pause and resume come after the save, so updates restart once the new interval is
        // stored.
        CobraOBDServiceApplication.getInstance().getController().resumeUpdates();
    }
}

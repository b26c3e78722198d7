/*
 * Delayed action for a failed diagnostic: moves the pairing fragment of its PairingStateReceiver
 * to step 4.
 */
package com.tordefen.obd;

class DiagnosticFailureRunnable
        implements
        Runnable {
    final PairingStateReceiver receiver;

    DiagnosticFailureRunnable(PairingStateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.fragment.setStep(4);
    }
}

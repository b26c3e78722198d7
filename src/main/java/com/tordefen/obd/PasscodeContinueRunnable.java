/*
 * Calls proceedToNextScreen on the passcode fragment; it is posted one second after a correct
 * passcode.
 */
package com.tordefen.obd;

class PasscodeContinueRunnable implements Runnable {
    final PasscodeFragment passcodeFragment;

    PasscodeContinueRunnable(PasscodeFragment passFrag) {
        passcodeFragment = passFrag;
    }

    @Override
    public void run() {
        passcodeFragment.proceedToNextScreen();
    }
}

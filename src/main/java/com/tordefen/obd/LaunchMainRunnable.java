package com.tordefen.obd;

import android.content.Intent;

/**
 * Opens MainActivity and finishes the current activity, so the passcode screen is not left behind
 * it.
 */
class LaunchMainRunnable implements Runnable {
    final PasscodeFragment passcodeFragment;

    LaunchMainRunnable(PasscodeFragment passFrag) {
        passcodeFragment = passFrag;
    }

    @Override
    public void run() {
        Intent homeIntent = new Intent(passcodeFragment.getActivity(), MainActivity.class);
        homeIntent.setFlags(270565376);
        passcodeFragment.startActivity(homeIntent);
        passcodeFragment.getActivity().finish();
    }
}

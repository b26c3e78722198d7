/*
 * Opens MainActivity in a new task, clearing the existing one, then finishes the passcode
 * fragment's activity. proceedToNextScreen posts it with a 500 ms delay.
 */
package com.tordefen.obd;

import android.content.Intent;

class LaunchMainRunnable implements Runnable {
    final PasscodeFragment passcodeFragment;

    LaunchMainRunnable(PasscodeFragment passFrag) {
        passcodeFragment = passFrag;
    }

    @Override
    public void run() {
        Intent homeIntent = new Intent(passcodeFragment.getActivity(), MainActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        passcodeFragment.startActivity(homeIntent);
        passcodeFragment.getActivity().finish();
    }
}

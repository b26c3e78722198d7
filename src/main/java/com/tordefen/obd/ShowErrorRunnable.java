/*
 * Shows an alert titled with the alert string and the given text, on the startup fragment of the
 * password recovery task that posted it.
 */
package com.tordefen.obd;

class ShowErrorRunnable implements Runnable {
    final PasswordRecoveryTask task;
    private final String message;

    ShowErrorRunnable(PasswordRecoveryTask passwordrecoverytask, String s) {
        task = passwordrecoverytask;
        message = s;
    }

    public void run() {
        task.startupFragment.showMessageDialog(task.startupFragment.getString(R.string.alert), message, 0, null);
    }
}

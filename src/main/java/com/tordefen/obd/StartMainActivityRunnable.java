/*
 * Opens MainActivity as the root of a fresh task, clearing the existing one, then finishes the
 * startup activity; StartupFragment posts it for message 100 after 500 ms.
 */
package com.tordefen.obd;

import android.content.Intent;

class StartMainActivityRunnable implements Runnable {
    final StartupFragment startupFragment;

    StartMainActivityRunnable(StartupFragment startupfragment) {
        startupFragment = startupfragment;
    }

    public void run() {
        Intent intent = new Intent(startupFragment.getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startupFragment.startActivity(intent);
        startupFragment.getActivity().finish();
    }
}

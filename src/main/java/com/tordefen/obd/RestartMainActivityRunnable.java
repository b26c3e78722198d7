package com.tordefen.obd;

import android.content.Intent;

/**
 * Starts MainActivity in a new, cleared task, then calls finish on getActivity().
 */
class RestartMainActivityRunnable implements Runnable {
	final PairingFragment parent;

	RestartMainActivityRunnable(PairingFragment pairingFragment) {
		parent = pairingFragment;
	}

	@Override
	public void run() {
		Intent i = new Intent(parent.getActivity(), MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
				   Intent.FLAG_ACTIVITY_CLEAR_TASK |
				   Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		parent.startActivity(i);
		parent.getActivity().finish();
	}
}

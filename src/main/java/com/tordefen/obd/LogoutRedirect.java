/*
 * Final logout step, posted by UserContractFragment. It shuts down the app controller, starts
 * StartupActivity as the root of a new, cleared task, and finishes the current activity so back
 * navigation cannot return to it.
 */
package com.tordefen.obd;

import android.content.Intent;

class LogoutRedirect implements Runnable {

	final UserContractFragment fragment;

	LogoutRedirect(UserContractFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		CobraOBDServiceApplication.getInstance().getController().shutdown();
		Intent i = new Intent(fragment.getActivity(), StartupActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		fragment.startActivity(i);
		fragment.getActivity().finish();
		
	}

}

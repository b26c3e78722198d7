/*
 * Deferred body of showWaitDialog. Once the usual activity and lifecycle checks pass, it shows a
 * DIALOG_PROGRESS fragment under "progress_dialog" and keeps it in dialogFragment.
 */
package com.tordefen.obd;

import android.os.Bundle;

class ShowWaitDialogRunnable implements Runnable {
	final BaseDialogFragment fragment;
	private final Bundle extras;
	private final int requestCode;

	ShowWaitDialogRunnable(BaseDialogFragment fragment, Bundle extras, int requestCode) {
		this.fragment = fragment;
		this.extras = extras;
		this.requestCode = requestCode;
	}

	@Override
	public void run() {
		if (this.fragment.getActivity() != null && !this.fragment.getActivity().isFinishing() && this.fragment.isResumed() && !this.fragment.isRemoving()) {

			Bundle data = new Bundle();
			data.putString("title", null);
			data.putString("message", fragment.getString(R.string.default_wait_msg));
			data.putBoolean("cancelable", false);
			// Extras come last, so any of the three defaults can be replaced; a "message" in
			// extras replaces the default wait text.
			if (extras != null) {
				data.putAll(extras);
			}
			this.fragment.dialogFragment = fragment.createDialogFragment(BaseDialogFragment.DIALOG_PROGRESS, data, requestCode);
			if (this.fragment.dialogFragment != null && this.fragment.getFragmentManager() != null) {
				this.fragment.dialogFragment.show(this.fragment.getFragmentManager(), "progress_dialog");
			}
		}
	}
}

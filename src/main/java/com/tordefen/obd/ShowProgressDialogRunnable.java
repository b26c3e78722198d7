/*
 * Deferred body of showProgressDialog. Under the same activity and lifecycle checks as the other
 * show runnables, it builds a DIALOG_PROGRESS fragment, keeps it in dialogFragment and shows it
 * under "progress_dialog", the tag dismissDialogs looks for.
 */
package com.tordefen.obd;

import android.os.Bundle;

class ShowProgressDialogRunnable implements Runnable {
	final BaseDialogFragment fragment;
	private final String title;
	private final String message;
	private final boolean cancelable;
	private final Bundle extras;
	private final int requestCode;

	ShowProgressDialogRunnable(BaseDialogFragment fragment, String title, String message, boolean cancelable, Bundle extras, int requestCode) {
		this.fragment = fragment;
		this.title = title;
		this.message = message;
		this.cancelable = cancelable;
		this.extras = extras;
		this.requestCode = requestCode;
	}

	@Override
	public void run() {
		if (this.fragment.getActivity() != null && !this.fragment.getActivity().isFinishing() && this.fragment.isResumed() && !this.fragment.isRemoving()) {
			Bundle data = new Bundle();
			data.putString("title", this.title);
			data.putString("message", this.message);
			data.putBoolean("cancelable", this.cancelable);
			// Extras are merged last, so extras holding "cancelable" set to false override a
			// cancelable argument of true.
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

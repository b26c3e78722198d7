/*
 * Deferred body of showMessageDialog. It shows a single-button DIALOG_MESSAGE_MODAL fragment under
 * "message_dialog", but only while the activity exists and is not finishing and the fragment is
 * resumed, not being removed and not detached.
 */
package com.tordefen.obd;

import android.os.Bundle;

class ShowMessageDialogRunnable implements Runnable {
	final BaseDialogFragment fragment;
	private final String title;
	private final CharSequence message;
	private final Bundle extras;
	private final int requestCode;

	ShowMessageDialogRunnable(BaseDialogFragment fragment, String title, CharSequence message, Bundle extras, int requestCode) {
		this.fragment = fragment;
		this.title = title;
		this.message = message;
		this.extras = extras;
		this.requestCode = requestCode;
	}

	@Override
	public void run() {
		if (this.fragment.getActivity() != null && !this.fragment.getActivity().isFinishing() && this.fragment.isResumed() && !this.fragment.isRemoving() && !this.fragment.isRemoving()
				&& !this.fragment.isDetached()) {
			Bundle data = new Bundle();
			data.putString("title", this.title);
			data.putCharSequence("message", this.message);
			// Extras go in last, so a "title" or "message" in extras replaces the arguments given
			// to showMessageDialog.
			if (extras != null) {
				data.putAll(extras);
			}

			this.fragment.dialogFragment = fragment.createDialogFragment(BaseDialogFragment.DIALOG_MESSAGE_MODAL, data, requestCode);
			this.fragment.dialogFragment.setCancelable(false);
			this.fragment.dialogFragment.show(this.fragment.getFragmentManager(), "message_dialog");
		}
	}
}

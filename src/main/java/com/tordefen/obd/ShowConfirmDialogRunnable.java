/*
 * Deferred body of showConfirmDialog. When the activity is present and not finishing, and the
 * fragment is resumed and not being removed, it builds a DIALOG_MESSAGE_DISMISSABLE fragment,
 * keeps it in dialogFragment and shows it under "message_dialog". Otherwise it does nothing.
 */
package com.tordefen.obd;

import android.os.Bundle;

class ShowConfirmDialogRunnable implements Runnable {
	final BaseDialogFragment fragment;
	private final String title;
	private final String message;
	private final Bundle extras;
	private final String okText;
	private final String cancelText;
	private final int requestCode;

	ShowConfirmDialogRunnable(BaseDialogFragment fragment, String title, String message, Bundle extras, String okText, String cancelText,
			int requestCode) {
		this.fragment = fragment;
		this.title = title;
		this.message = message;
		this.extras = extras;
		this.okText = okText;
		this.cancelText = cancelText;
		this.requestCode = requestCode;
	}

	@Override
	public void run() {
		if (this.fragment.getActivity() != null && !this.fragment.getActivity().isFinishing() && this.fragment.isResumed() && !this.fragment.isRemoving()) {
			Bundle data = new Bundle();
			data.putString("title", this.title);
			data.putString("message", this.message);
			// Extras are merged after title and message, so they can replace those two. The button
			// texts are written afterwards, so they always win over extras.
			if (extras != null) {
				data.putAll(extras);
			}
			data.putString("okButtonText", this.okText);
			data.putString("cancelButtonText", this.cancelText);
			this.fragment.dialogFragment = fragment.createDialogFragment(BaseDialogFragment.DIALOG_MESSAGE_DISMISSABLE, data, requestCode);
			this.fragment.dialogFragment.setCancelable(false);
			this.fragment.dialogFragment.show(this.fragment.getFragmentManager(), "message_dialog");
		}
	}
}

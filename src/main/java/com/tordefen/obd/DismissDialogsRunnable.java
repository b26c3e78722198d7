package com.tordefen.obd;

/**
 * Closes the fragment's dialogs on its handler, for a worker that ends on its own thread.
 */
class DismissDialogsRunnable implements Runnable {
	/**
	 * Holds the fragment until the posted run has been done.
	 */
	final BaseDialogFragment fragment;

	DismissDialogsRunnable(BaseDialogFragment f) {
		fragment = f;
	}

	@Override
	public void run() {
		fragment.dismissDialogs();
	}
}

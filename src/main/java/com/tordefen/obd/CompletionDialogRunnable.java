/*
 * Shows the done dialog; PairingFragment posts it 500 ms after a request 777 succeeds and the
 * component refreshes.
 */
package com.tordefen.obd;

class CompletionDialogRunnable implements Runnable {
	final PairingFragment parent;

	CompletionDialogRunnable(PairingFragment pairingFragment) {
		parent = pairingFragment;
	}

	@Override
	public void run() {
		parent.showMessageDialog(parent.getApp().getString(R.string.done), parent.getApp().getString(R.string.operation_completed), 0, null);
	}
}

/*
 * Runs on the fragment's handler after the service change; it closes the wait dialog and sets the
 * label from foregroundServiceEnabled.
 */
package com.tordefen.obd;

class NotificationUpdateRunnable implements Runnable {
	final NotificationUpdateThread thread;
	
	NotificationUpdateRunnable(NotificationUpdateThread t){
		thread = t;
	}
	
	@Override
	public void run() {
		thread.listener.fragment.dismissDialogs();
		thread.listener.fragment.foregroundText.setText(thread.listener.fragment.foregroundServiceEnabled?R.string.enabled:R.string.disabled);
	}

}

package com.tordefen.obd;

class NotificationUpdateRunnable implements Runnable {
	final NotificationUpdateThread thread;
	
	NotificationUpdateRunnable(NotificationUpdateThread t){
		thread = t;
	}
	
	@Override
	public void run() {
		thread.listener.listener.dismissDialogs();
		thread.listener.listener.foregroundText.setText(thread.listener.listener.foregroundServiceEnabled?R.string.enabled:R.string.disabled);
	}

}

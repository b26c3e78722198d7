/*
 * Shows a "done" dialog with the operation-completed text on the settings fragment, taking both
 * strings from the application object.
 */
package com.tordefen.obd;

class CompletionMessageRunnable implements Runnable {
	final SettingsFragment fragment;
	
	CompletionMessageRunnable(SettingsFragment f){
		fragment = f;
	}

	@Override
	public void run() {
        fragment.showMessageDialog(fragment.getApp().getString(R.string.done), fragment.getApp().getString(R.string.operation_completed), 0, null);
	}

}

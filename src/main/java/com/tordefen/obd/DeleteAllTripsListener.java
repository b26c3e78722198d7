/*
 * Asks for confirmation before all trips are deleted, using a confirm dialog tagged with code 777;
 * this listener deletes nothing itself.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class DeleteAllTripsListener implements OnClickListener {
	final SettingsFragment fragment;
	
	DeleteAllTripsListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
        fragment.showConfirmDialog(fragment.getApp().getString(R.string.confirm), fragment.getApp().getString(R.string.ask_delete_all_trips), fragment.getApp().getString(R.string.delete_all),fragment.getApp().getString(R.string.cancel), 777, null);
	}

}

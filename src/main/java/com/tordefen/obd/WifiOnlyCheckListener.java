/*
 * Reacts to the wifi-only switch: it stores the checked state as "wifi_only_mode" in default
 * shared preferences and passes it to the controller's setWifiOnly.
 */
package com.tordefen.obd;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

class WifiOnlyCheckListener implements OnCheckedChangeListener {
	final SettingsFragment fragment;
	
	WifiOnlyCheckListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity().getApplicationContext());
		final SharedPreferences.Editor edit = settings.edit();
		// The preference is committed before the controller is told, so the stored value is
		// already written when setWifiOnly runs.
		edit.putBoolean("wifi_only_mode", isChecked);
		edit.commit();
		fragment.getApp().getController().setWifiOnly(isChecked);
	}

}

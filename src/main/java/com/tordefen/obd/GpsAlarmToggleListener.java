/*
 * Flips the fragment's gpsAlarm flag, saves it as the "gps_alarm" boolean in default shared
 * preferences, and sets the label text to enabled or disabled.
 */
package com.tordefen.obd;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

class GpsAlarmToggleListener implements OnClickListener {
	final SettingsFragment fragment;
	
	GpsAlarmToggleListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
		fragment.gpsAlarm=!fragment.gpsAlarm;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity().getApplicationContext());
		final SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("gps_alarm", fragment.gpsAlarm);
		// commit writes synchronously, so the value is stored before the label changes.
		edit.commit();
		fragment.gpsAlarmText.setText(fragment.gpsAlarm?R.string.enabled:R.string.disabled);
	}

}

/*
 * Flips the fragment's passcodeEnabled flag. Turning it off clears "passcode_mode" in default
 * shared preferences, shows disabled and hides the change-passcode button. Turning it on opens a
 * PasscodeFragment at step 1 on the back stack, the same way PasscodeOpenClickListener does.
 */
package com.tordefen.obd;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

class PasscodeToggleListener implements OnClickListener {
	final SettingsFragment fragment;
	
	PasscodeToggleListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
		fragment.passcodeEnabled=!fragment.passcodeEnabled;
		if(!fragment.passcodeEnabled){
	        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity().getApplicationContext());
			final SharedPreferences.Editor edit = settings.edit();
			edit.putString("passcode_mode", "");
			edit.commit();
			fragment.passcodeText.setText(R.string.disabled);
			fragment.changePasscodeButton.setVisibility(View.GONE);
		}else{
	        android.support.v4.app.FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();

	        ft.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,
	                android.R.anim.slide_in_left,R.anim.slide_out_right);

	        // From here on fragment means the new PasscodeFragment, shadowing the field; the
	        // settings label is not changed on this path.
	        PasscodeFragment fragment = new PasscodeFragment();
	        Bundle args = new Bundle();
	        args.putInt("step", 1);
	        args.putBoolean("fromSettings",true);
	        fragment.setArguments(args);

	        ft.replace(R.id.container,fragment,"settings_passcode");
	        ft.addToBackStack("settings_passcode");
	        ft.commit();
		}
	}

}

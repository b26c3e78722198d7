/*
 * Opens the passcode setup screen. It replaces the container content with a new PasscodeFragment
 * at step 1, with slide animations, and adds it to the back stack as "settings_passcode".
 */
package com.tordefen.obd;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

class PasscodeOpenClickListener implements OnClickListener {
	final SettingsFragment fragment;
	
	PasscodeOpenClickListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
        android.support.v4.app.FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,
                android.R.anim.slide_in_left,R.anim.slide_out_right);

        // This local variable shadows the field, so from here on fragment means the new
        // PasscodeFragment.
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

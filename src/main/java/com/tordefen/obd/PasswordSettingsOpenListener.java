/*
 * Opens the password change screen by replacing the container with a new ChangePasswordFragment,
 * with slide animations, and pushing the transaction onto the back stack as "password_settings".
 */
package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class PasswordSettingsOpenListener implements OnClickListener {
	final SettingsFragment fragment;
	
	PasswordSettingsOpenListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v){
        android.support.v4.app.FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,
                android.R.anim.slide_in_left,R.anim.slide_out_right);

        ft.replace(R.id.container,new ChangePasswordFragment(),"password_settings");
        // This back-stack entry is what ChangePasswordBackListener and ChangePasswordTask pop to
        // return to settings.
        ft.addToBackStack("password_settings");
        ft.commit();
	}

}

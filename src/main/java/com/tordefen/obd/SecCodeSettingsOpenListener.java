/*
 * Opens the security code change screen by replacing the container with a new
 * ChangeSecCodeFragment, with slide animations, under the back-stack name "seccode_settings" so
 * back returns to settings.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class SecCodeSettingsOpenListener implements OnClickListener {
	final SettingsFragment fragment;
	
	SecCodeSettingsOpenListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
        android.support.v4.app.FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,
                android.R.anim.slide_in_left,R.anim.slide_out_right);

        ft.replace(R.id.container,new ChangeSecCodeFragment(),"seccode_settings");
        ft.addToBackStack("seccode_settings");
        ft.commit();
	}

}

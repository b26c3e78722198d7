/*
 * Click handler for the back button of the password change screen; it pops the top entry off the
 * fragment manager's back stack.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class ChangePasswordBackListener implements OnClickListener {
	final ChangePasswordFragment fragment;
	
	ChangePasswordBackListener(ChangePasswordFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
        fragment.getFragmentManager().popBackStack();
	}
	

}

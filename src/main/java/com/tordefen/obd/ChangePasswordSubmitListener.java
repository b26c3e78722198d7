/*
 * Click handler for the change button; it calls ChangePasswordFragment.requestChangePassword,
 * which runs the private validation and starts the task.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class ChangePasswordSubmitListener implements OnClickListener {
	final ChangePasswordFragment fragment;
	
	ChangePasswordSubmitListener(ChangePasswordFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
        ChangePasswordFragment.requestChangePassword(fragment);	
	}
	

}

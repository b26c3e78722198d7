/*
 * Click handler for the back button of the security code screen; it pops the top entry off the
 * fragment manager's back stack.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class ChangeSecCodeBackListener implements OnClickListener {
	final ChangeSecCodeFragment fragment;
	
	ChangeSecCodeBackListener(ChangeSecCodeFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
		fragment.getFragmentManager().popBackStack();
	}

}

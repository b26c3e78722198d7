/*
 * Click handler for the change button; it calls ChangeSecCodeFragment.requestChangeSecCode, which
 * validates the inputs and starts the task.
 */
package com.tordefen.obd;

import android.view.View;
import android.view.View.OnClickListener;

class ChangeSecCodeSubmitListener implements OnClickListener {
	final ChangeSecCodeFragment fragment;
	
	ChangeSecCodeSubmitListener(ChangeSecCodeFragment f){
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {
        ChangeSecCodeFragment.requestChangeSecCode(fragment);	
	}

}

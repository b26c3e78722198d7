/*
 * Passes the tapped list position to the dialog's target fragment as an "index" extra through
 * onActivityResult, with RESULT_OK, then dismisses the dialog.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class LanguageSelectListener implements android.content.DialogInterface.OnClickListener {
	final LanguageDialogFragment dialog;
	
	LanguageSelectListener(LanguageDialogFragment d){
		dialog = d;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent data = new Intent();
        data.putExtra("index", which);
		// this.dialog means the field; the parameter of the same name is the platform dialog.
		this.dialog.getTargetFragment().onActivityResult(this.dialog.getTargetRequestCode(), Activity.RESULT_OK, data);
        this.dialog.dismissAllowingStateLoss();
	}

}

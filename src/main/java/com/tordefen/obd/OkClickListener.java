/*
 * Handler for the OK button of the single-button message dialog. It stores its extras in the
 * activity's intent under "data", calls the fragment's onActivityResult with RESULT_OK and the
 * request code, then dismisses the dialog.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class OkClickListener implements View.OnClickListener {
	final BaseDialogFragment fragment;
	private final Bundle extras;
	private final int requestCode;
	private final Dialog dialog;

	OkClickListener(BaseDialogFragment fragment, Bundle extras, int requestCode, Dialog dialog) {
		this.fragment = fragment;
		this.extras = extras;
		this.requestCode = requestCode;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		Intent i = this.fragment.getActivity().getIntent();
		if (i != null) {
			i.putExtra("data", this.extras);
		}

		this.fragment.onActivityResult(this.requestCode, Activity.RESULT_OK, i);
		this.dialog.dismiss();
	}
}

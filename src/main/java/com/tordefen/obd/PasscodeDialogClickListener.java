/*
 * On click, attaches the given extras as "data" to the host activity's intent when there is one,
 * and reports the request code with result 0 to the fragment's onActivityResult. It then dismisses
 * the dialog. The intent passed on may be null.
 */
package com.tordefen.obd;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class PasscodeDialogClickListener implements View.OnClickListener {
    private final Bundle extras;
    private final int requestCode;
    private final Dialog dialog;
    final BaseDialogFragment fragment;

    PasscodeDialogClickListener(BaseDialogFragment frag, Bundle mExtras, int mRequestCode, Dialog mDialog) {
        fragment = frag;
        extras = mExtras;
        requestCode = mRequestCode;
        dialog = mDialog;
    }

    @Override
    public void onClick(View v) {
        Intent intent = fragment.getActivity().getIntent();
        if (intent != null) {
            intent.putExtra("data", extras);
        }
        fragment.onActivityResult(requestCode, 0, intent);
        dialog.dismiss();
    }
}

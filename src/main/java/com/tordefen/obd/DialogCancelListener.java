/*
 * Reports a cancelled dialog to the owning fragment's onActivityResult, passing the dialog's
 * request code, result code 0 and the host activity's launch intent.
 */
package com.tordefen.obd;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final BaseDialogFragment fragment;
    private final int requestCode;

    DialogCancelListener(BaseDialogFragment frag, int mRequestCode) {
        fragment = frag;
        requestCode = mRequestCode;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.onActivityResult(requestCode, 0, fragment.getActivity().getIntent());
    }
}

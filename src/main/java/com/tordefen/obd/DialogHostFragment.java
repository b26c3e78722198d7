/*
 * A retained dialog fragment that has its target BaseDialogFragment build the dialog from the
 * "dialogType" argument and the target request code. It records itself as that fragment's
 * dialogFragment when none is set, and it returns null when there is no target or no dialog. On
 * dismiss, the target dismisses its dialogs before the framework's own handling runs.
 */
package com.tordefen.obd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogHostFragment extends android.support.v4.app.DialogFragment {
    public DialogHostFragment() {
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseDialogFragment fragment = (BaseDialogFragment) getTargetFragment();
        Bundle args = getArguments();
        int type = args.getInt("dialogType");
        Dialog dialog = null;
        if (fragment != null) {
            dialog = fragment.createDialog(type, args, getTargetRequestCode());
        } else {
            args.getInt("requestCode");
        }
        if (dialog == null) {
            return null;
        }
        if (fragment != null && fragment.dialogFragment == null) {
            fragment.dialogFragment = this;
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        BaseDialogFragment fragment = (BaseDialogFragment) getTargetFragment();
        if (fragment != null) {
            fragment.dismissDialogs();
        }
        super.onDismiss(dialog);
    }
}

/*
 * Dialog offering a choice of two languages; the tapped index (0 English, 1 Slovak) goes to
 * LanguageSelectListener.
 */
package com.tordefen.obd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public class LanguageDialogFragment extends android.support.v4.app.DialogFragment {

    public LanguageDialogFragment() {
        // Retained so the instance survives configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(R.string.select_language)
                .setItems(new String[] {"English", "sloven\u010dina"}, new LanguageSelectListener(this))
                .create();
    }
}

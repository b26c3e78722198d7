/*
 * Click handler for the language text in settings; it opens the language dialog, whose choice
 * comes back as request 888.
 */
package com.tordefen.obd;

import android.view.View;

class LanguageTextClickListener
        implements View.OnClickListener {
    final SettingsFragment fragment;

    LanguageTextClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.showLanguageDialog();
    }

}

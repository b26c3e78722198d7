/*
 * Toggle listener that switches the startup fragment's password field between visible text and
 * masked password input.
 */
package com.tordefen.obd;

import android.text.InputType;
import android.widget.CompoundButton;

class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final StartupFragment fragment;

    PasswordVisibilityListener(StartupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both input types keep TYPE_CLASS_TEXT and change only the variation flag: checked shows
        // the characters, unchecked masks them.
        if(isChecked) {
            fragment.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            fragment.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

    }
}

/*
 * Click handler for a password-reset request: it reads the username from the startup fragment,
 * trims it, and then either asks for a username or shows a proceed/cancel confirmation passing
 * dialog code 200.
 */
package com.tordefen.obd;

import android.view.View;

class ForgotPasswordClickListener implements View.OnClickListener {
    final StartupFragment fragment;

    ForgotPasswordClickListener(StartupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String user = fragment.usernameField.getText().toString().trim();
        // A blank or whitespace-only entry trims to length 0 and gets an info dialog with code 0
        // instead of the confirmation.
        if (user.length() == 0) {
            fragment.showMessageDialog(fragment.getString(R.string.info), fragment.getString(R.string.provide_user), 0, null);
        } else {
            fragment.showConfirmDialog(fragment.getApp().getString(R.string.confirm), fragment.getApp().getString(R.string.new_password_requested)
                , fragment.getApp().getString(R.string.proceed), fragment.getApp().getString(R.string.cancel_button), 200, null);
        }
    }
}

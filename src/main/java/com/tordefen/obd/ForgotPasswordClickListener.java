package com.tordefen.obd;

import android.view.View;

class ForgotPasswordClickListener implements View.OnClickListener {
    final StartupFragment activity;

    ForgotPasswordClickListener(StartupFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The username is trimmed, so a whitespace-only name counts as missing and shows the info
        // dialog. The confirmation is not shown in that case.
        String user = activity.usernameField.getText().toString().trim();
        if (user.length() == 0) {
            activity.showMessageDialog(activity.getString(R.string.info), activity.getString(R.string.provide_user), 0, null);
        } else {
            // The confirmation uses dialog id 200. No request is sent from here.
            activity.showConfirmDialog(activity.getApp().getString(R.string.confirm), activity.getApp().getString(R.string.new_password_requested)
                , activity.getApp().getString(R.string.proceed), activity.getApp().getString(R.string.cancel_button), 200, null);
        }
    }
}

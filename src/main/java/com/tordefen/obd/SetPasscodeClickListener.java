package com.tordefen.obd;

import android.view.View;

/**
 * Hands the click to the fragment's passcode step.
 */
class LoginActionClickListener implements View.OnClickListener {
    final StartupFragment activity;

    LoginActionClickListener(StartupFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showPasscodeFragmentWithStep();
    }
}

package com.tordefen.obd;

import android.view.View;

class LogoutClickListener implements View.OnClickListener {
    final StartupFragment activity;

    LogoutClickListener(StartupFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The flag is set first, and logout runs 100 ms later on the fragment's handler.
        activity.getApp().serviceKilled = true;
        activity.handler.postDelayed(new LogoutRunnable(this), 100);
    }
}

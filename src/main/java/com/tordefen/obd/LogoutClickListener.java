/*
 * Click handler that marks the app's service as killed, then posts a LogoutRunnable to the
 * fragment's handler to run 100 ms later.
 */
package com.tordefen.obd;

import android.view.View;

class LogoutClickListener implements View.OnClickListener {
    final StartupFragment fragment;

    LogoutClickListener(StartupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getApp().serviceKilled = true;
        fragment.handler.postDelayed(new LogoutRunnable(this), 100);
    }
}

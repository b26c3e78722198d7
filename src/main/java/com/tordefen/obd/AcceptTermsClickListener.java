package com.tordefen.obd;

import android.view.View;

/**
 * The click only accepts the terms, whatever the class name suggests.
 */
class LoadMoreClickListener implements View.OnClickListener {
    final StartupFragment activity;

    LoadMoreClickListener(StartupFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.acceptTerms();
    }
}

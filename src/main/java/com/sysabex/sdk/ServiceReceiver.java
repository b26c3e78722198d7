package com.sysabex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ServiceReceiver extends BroadcastReceiver {

    final Sysabex owner;

    ServiceReceiver(Sysabex owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("com.sysabex.identity".equals(action)) {
            if (intent.hasExtra("screen")) {
                owner.saveScreenshot();
            } else if (intent.hasExtra("time_changed")) {
                Sysabex.sTimeOffset = intent.getLongExtra("time_changed", 0l);
            } else if (intent.hasExtra("issue")) {
                owner.postIssue();
            }
        }
    }
}

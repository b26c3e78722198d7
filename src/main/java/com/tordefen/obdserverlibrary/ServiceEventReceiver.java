/*
 * Broadcast receiver that does no work itself: it hands each received context and intent to the
 * owning main service's queueBroadcastWork.
 */
package com.tordefen.obdserverlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ServiceEventReceiver extends BroadcastReceiver {
    final CobraServerMainService service;
    ServiceEventReceiver(CobraServerMainService s) {
        service = s;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        service.queueBroadcastWork(context, intent);
    }
}

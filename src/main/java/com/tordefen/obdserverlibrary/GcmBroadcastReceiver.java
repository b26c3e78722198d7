package com.tordefen.obdserverlibrary;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push messages and hands each to GcmIntentService, keeping the phone awake until
 * the service completes it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The explicit component sends the intent to GcmIntentService in this app's package,
        // whatever component it named before.
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName())));
        // Marks the broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}

/*
 * Handles an incoming push message intent on the IntentService worker thread and logs its message
 * type. Error and deleted types are only logged. For normal messages it logs every extra. When
 * evt_code is new_command and a device extra is present, it broadcasts the wakeup action with all
 * extras attached under notify.
 */
package com.tordefen.obdserverlibrary;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.tordefen.obdlibrary.log.AppLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        AppLogger.debug("GMCIntentService", "Received push notification! message type:" + messageType);
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                AppLogger.debug("GMCIntentService", "Push error message");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                AppLogger.debug("GMCIntentService", "Push delete message");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                for (String key : extras.keySet()) {
                    String dbgMsg = "msg content:" + key + " ->" + extras.get(key);
                    AppLogger.debug("GMCIntentService", dbgMsg);
                }

                String dev = extras.getString("device");
                String type = extras.getString("evt_code");

                // A missing evt_code becomes the text "null" here and so does not match.
                if ("new_command".equals("" + type)) {
                    if (dev != null) {
                        Intent wakeIntent = new Intent();
                        wakeIntent.setAction("com.tordefen.obd.wakeup_message_received");
                        // ServerEventTask reads this bundle back from the notify extra and then
                        // runs the AsyncTimerTask.
                        wakeIntent.putExtra("notify", extras);
                        AppLogger.debug("GMCIntentService", "send wake_up broadcast message");
                            getApplicationContext().sendBroadcast(wakeIntent);


                    }
                }
            }
        }
        // Reached after every branch, including empty extras and unhandled message types, so each
        // intent that gets this far is passed to completeWakefulIntent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}

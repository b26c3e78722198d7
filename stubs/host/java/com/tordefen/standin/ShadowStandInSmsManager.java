/*
 * Stand-in for the phone's SMS radio under Robolectric, which never reports a sent message: each
 * text message it takes is recorded, as Robolectric does, and reported sent to the app's
 * "sent" intent with the result code the radio gives on success.
 */
package com.tordefen.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class ShadowStandInSmsManager extends ShadowSmsManager {

    @Implementation
    @Override
    protected void sendTextMessage(String destination, String source, String text, PendingIntent sent, PendingIntent delivered) {
        super.sendTextMessage(destination, source, text, sent, delivered);
        if (sent != null) {
            RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        }
    }
}

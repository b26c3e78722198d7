/*
 * Stand-in for the phone's SMS radio under Robolectric, which never reports a sent message: each
 * text message it takes is recorded, as Robolectric does, and reported sent to the app's
 * "sent" intent with the result code the radio gives on success. A text from another phone is
 * delivered as the radio delivers it: the SMS_RECEIVED broadcast with the message's GSM PDU.
 */
package com.tordefen.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

@Implements(SmsManager.class)
public class ShadowStandInSmsManager extends ShadowSmsManager {

    @Implementation
    @Override
    protected void sendTextMessage(String destination, String source, String text, PendingIntent sent, PendingIntent delivered) {
        super.sendTextMessage(destination, source, text, sent, delivered);
        // The delivered intent is never fired here; a phone fires it once the network reports the
        // message delivered.
        if (sent != null) {
            RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        }
    }

    /** Delivers a text from the given number: an SMS-DELIVER PDU in the GSM 7-bit alphabet. */
    public static void deliver(String from, String text) throws EncodeException {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address: the phone's own
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int next = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(next << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // data coding: the GSM 7-bit default alphabet
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int field : stamp) {
            pdu.write((field % 10) << 4 | field / 10);
        }
        byte[] userData = GsmAlphabet.stringToGsm7BitPacked(text);
        pdu.write(userData, 0, userData.length);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
    }
}

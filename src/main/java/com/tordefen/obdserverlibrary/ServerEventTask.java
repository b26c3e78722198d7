/*
 * Runnable that handles one broadcast intent for CobraServerMainService after a 50 ms pause. A
 * dongle poll result is stored, and any other intent carrying a record is passed to
 * processRecords. The remaining intents are dispatched by action to dongle state handling, the
 * sync event, push wakeups, incoming SMS and crash events. Most of these end in a transmitEvent or
 * transmitAlert call on the service's serverCommander.
 */
package com.tordefen.obdserverlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.tordefen.obdlibrary.ComponentProvider;
import com.tordefen.obdlibrary.command.DeviceInfoReply;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.LogRecord;
import com.tordefen.obdserverlibrary.params.Params;
import com.tordefen.obdserverlibrary.communication.server.AsyncTimerTask;

class ServerEventTask implements Runnable {
    private final Intent intent;
    final CobraServerMainService service;

    ServerEventTask(CobraServerMainService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        try {
            // If the pause is interrupted, the stack trace is printed and processing goes on.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String action = intent.getAction();

        LogRecord record = (LogRecord) intent.getSerializableExtra("EXTRA_RECORD");
        // Holds -1 when the sender gave no record id.
        long recordId = intent.getLongExtra("EXTRA_RECORDID", -1);
        AppLogger.debug("ServerMainService", "Server event receiver onreceive(), action="
                + action + ", record present:" + (record != null) + ", recordId:"
                + recordId);
        if ("com.tordefen.obdlibrary.ACTION_DONGLE_POLL_EXECUTED".equals(action)) {

            DeviceInfoReply poll = (DeviceInfoReply) intent
                    .getSerializableExtra("EXTRA_POLL");
            service.storePollingResult(poll);

        } else if (record != null) {
            service.processRecords(recordId);
        } else {
            if ("com.tordefen.obdlibrary.ACTION_DONGLE_STATE_CHANGED".equals(action)) {
                AppLogger.debug("CobraOBD", "Dongle state changed:");
                if (intent.hasExtra("EXTRA_STATE")) {
                    // The state is compared for equality, so a value that combines bits, such as
                    // 0x0220, matches none of the cases below.
                    int state = intent.getIntExtra("EXTRA_STATE", 0);

                    AppLogger.debug("CobraOBD",
                            "Dongle state changed: state:"
                                    + String.format("0x%X", state));
                    if (state == 0x0200) {
                        AppLogger.debug("CobraOBD", "Ini event received");
                        service.serverCommander.transmitEvent(0);
                    }
                    if (state == 0x0300) {
                        AppLogger.debug("CobraOBD", "Unpowered event received");
                        service.serverCommander.transmitAlert(0);
                    }
                    if (state == 0x0020) {


                        // Copies the connected dongle's version details and the current snapshot
                        // into Params and commits them before the command timer is started.
                        Dongle dongle = ((ComponentProvider) service.getApplication()).getComponent().getDongle();
                        Params.putString("AF", dongle.getSerialNumber());
                        Params.putString("AH", dongle.getFirmwareVersion());
                        Params.putString("AG", dongle.getHardwareVersion());
                        Params.putString("AI", dongle.getBootloaderVersion());
                        Params.putString("AJ", dongle.getErVersion());
                        Params.putString("AK", dongle.getErBootloaderVersion());
                        Params.putString("AL", dongle.getBtVersion());
                        Params.putString("AM", dongle.getBtBootloaderVersion());
                        Params.putString("BX", intent.getStringExtra("EXTRA_CURRENTSNAPSHOT"));
                        Params.commit();

                        // A private key is passed to Params only when the intent carries one.
                        byte[] key = intent.getByteArrayExtra("EXTRA_PRIVATEKEY");
                        if (key != null) {
                            Params.setPrivateKey(key);
                        }

                        service.startCommandTimer();
                    }
                    // Both 0x0100 and 0 stop fetching server commands.
                    if ((state == 0x0100) || state == 0) {
                        service.stopCommandTimer();
                    }
                }
            }
            if (intent.getAction().equals("com.tordefen.obdlibrary.ACTION_SYNC_EVENT")) {
                service.serverCommander.transmitEvent(7);
            } else if (intent.getAction().equals("com.tordefen.obd.wakeup_message_received")) {
                // The notify bundle holds the push extras that GcmIntentService attached; run is
                // then called directly on this thread rather than scheduled.
                Bundle b = intent.getExtras().getBundle("notify");
                AppLogger.debug("ServerMainService", "Processing incoming push command for device:" + (b != null ? b.getString("device") : ""));
                AsyncTimerTask.getInstance().run();
            }
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

                final Bundle bundle = intent.getExtras();
                try {
                    if (bundle != null) {
                        // Each PDU is handled as its own message, so a multipart SMS leads to
                        // several processIncomingSms calls.
                        final Object[] pdusObj = (Object[]) bundle.get("pdus");
                        final SmsMessage[] messages = new SmsMessage[pdusObj.length];
                        for (int i = 0; i < messages.length; i++) {
                            messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                            String phoneNumber = messages[i].getOriginatingAddress();
                            String body = messages[i].getMessageBody();

                            AppLogger.debug("ServerMainService", "SMS Received from:" + phoneNumber + ", content:" + body);
                            // A message from 123 that reads hi becomes call:123,msg:hi.
                            String smsFormattedString = "call:" + phoneNumber + "," + "msg:" + body;

                            service.serverCommander.processIncomingSms(smsFormattedString);
                        }
                    }
                } catch (Exception e) {
                    // An exception, for example from a missing pdus entry, is logged and any
                    // remaining PDUs are skipped.
                    AppLogger.error("ServerMainService", "Exception caught", e);
                }
            }
            // The crash checks are separate tests that run after the SMS test; a crash sends alert
            // code 1, and a crash picture logs the stored BR value before sending event code 4.
            if ("com.tordefen.obdlibrary.ACTION_CRASH_EVENT".equals(action)) {
                service.serverCommander.transmitAlert(1);
            }
            if ("com.tordefen.obdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT".equals(action)) {
                AppLogger.debug("ServerMainService", "Crash picture taken event received: gps:" + Params.getString("BR"));
                service.serverCommander.transmitEvent(4);
            }

        }
    }
}

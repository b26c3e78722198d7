/*
 * Turns pairing and diagnostic broadcasts into progress updates and step changes on
 * PairingFragment. Pairing-status and dongle-state events map to fixed progress values, which are
 * stored in diagPollCount and reported through onPairingProgress. A poll reply with the service
 * active, or a diagnostic finished with status 0, reports 100 and schedules a success runnable
 * five seconds later on the fragment's handler. A nonzero diagnostic result schedules the failure
 * runnable, and an inactive poll reply sends pairing event 64.
 */
package com.tordefen.obd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordefen.obdlibrary.command.DeviceInfoReply;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.log.AppLogger;

class PairingStateReceiver extends BroadcastReceiver {
    /**
     * Set on the first inactive poll reply and never cleared, so event 64 goes out at most once
     * per receiver instance.
     */
    private boolean pollFailureReported = false;

    final PairingFragment fragment;

    PairingStateReceiver(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();

        AppLogger.debug("PairingFragment", "Diag installer Receiver action received:" + action);
        // Each block below compares against a different action string, so at most one acts on a
        // given broadcast; a pairing event without EXTRA_PAIRING_STATUS is ignored.
        if("com.tordefen.obdlibrary.ACTION_DONGLE_PAIRING_EVENTS".equals(action) && intent.hasExtra("EXTRA_PAIRING_STATUS")) {
            int state = intent.getIntExtra("EXTRA_PAIRING_STATUS", 0);
            AppLogger.debug("CobraOBD", "Pairing event received: state:" + String.format("0x%X", state));
            // Statuses 16 to 160 in steps of 16 map to 10, 20, 25, 50, 55, 60, 70, 80, 90 and 100.
            // Any other status leaves diagPollCount unchanged, but it is still reported below.
            switch(state) {
                case 16:
                    fragment.diagPollCount = 10;
                    break;
                case 32:
                    fragment.diagPollCount = 20;
                    break;
                case 48:
                    fragment.diagPollCount = 25;
                    break;
                case 64:
                    fragment.diagPollCount = 50;
                    break;
                case 80:
                    fragment.diagPollCount = 55;
                    break;
                case 96:
                    fragment.diagPollCount = 60;
                    break;
                case 112:
                    fragment.diagPollCount = 70;
                    break;
                case 128:
                    fragment.diagPollCount = 80;
                    break;
                case 144:
                    fragment.diagPollCount = 90;
                    break;
                case 160:
                    fragment.diagPollCount = 100;
                    break;
            }
            fragment.onPairingProgress(fragment.diagPollCount, -1, null);
        }
        if("com.tordefen.obdlibrary.ACTION_DONGLE_STATE_CHANGED".equals(action)) {
            AppLogger.debug("CobraOBD", "Dongle state changed:");
            if(intent.hasExtra("EXTRA_STATE")) {
                int state = intent.getIntExtra("EXTRA_STATE", 0);
                AppLogger.debug("CobraOBD", "Dongle state changed: state:" + String.format("0x%X", state));
                // Dongle states 16 and 32 supply 30 and 40, between the 25 and 50 of the
                // pairing-status scale; other states are only logged.
                if(state == 16) {
                    fragment.diagPollCount = 30;
                    fragment.onPairingProgress(fragment.diagPollCount, -1, null);
                }
                if(state == 32) {
                    fragment.diagPollCount = 40;
                    fragment.onPairingProgress(fragment.diagPollCount, -1, null);
                }
            }
        }
        if("com.tordefen.obdlibrary.ACTION_DONGLE_POLL_EXECUTED".equals(action)) {
            Dongle dongle = CobraOBDServiceApplication.getInstance().getComponent().getDongle();
            AppLogger.debug("CobraOBD", "Poll Executed");
            // Without a dongle or a device-info reply the poll event does nothing.
            if(dongle != null) {
                DeviceInfoReply reply = dongle.getDeviceInfo();
                if(reply != null) {
                    boolean active = reply.isServiceActive();
                    AppLogger.debug("CobraOBD", "Last polling reply device activated state:" + active);
                    if(active) {
                        fragment.onPairingProgress(100, 0, null);
                        // PollSuccessRunnable runs 5 s later on the fragment's handler and sees
                        // the fragment state as it is then.
                        fragment.handler.postDelayed(new PollSuccessRunnable(this, dongle), 5000L);
                    } else if(!pollFailureReported) {
                        pollFailureReported = true;
                        fragment.sendPairingEvent(64);
                    }
                }
            }
        }
        if("com.tordefen.obdserverLibrary.ACTION_DIAG_PROGRESS_UPDATE".equals(action)) {
            // Missing extras default to -1 for both status and time left.
            int status = intent.getIntExtra("EXTRA_STATUS", -1);
            long timeLeft = intent.getLongExtra("EXTRA_TIMELEFT", -1L);
            AppLogger.debug("PairingFragment", "DIAGNOSTIC UPDATED WITH RESULT:" + status);
            fragment.diagPollCount = 60;
            fragment.onPairingProgress(fragment.diagPollCount, status, timeLeft);
        } else {
            // A missing EXTRA_STATUS gives -1, which counts as failure because only 0 takes the
            // success branch.
            if("com.tordefen.obdserverLibrary.ACTION_DIAG_FINISHED".equals(action)) {
                int status = intent.getIntExtra("EXTRA_STATUS", -1);
                AppLogger.debug("PairingFragment", "DIAGNOSTIC FINISHED WITH RESULT:" + status);
                if(status == 0) {
                    fragment.onPairingProgress(100, status, null);
                    fragment.handler.postDelayed(new DiagnosticSuccessRunnable(this), 5000L);
                } else {
                    fragment.handler.postDelayed(new DiagnosticFailureRunnable(this), 5000L);
                }
                // Unregistering here on either result is why the diagnostic runnables don't have
                // to. The null checks skip it once the receiver is gone or the fragment has no
                // activity.
                if((fragment.diagReceiver != null) && (fragment.getActivity() != null)) {
                    fragment.getActivity().unregisterReceiver(fragment.diagReceiver);
                    fragment.diagReceiver = null;
                }
            }
        }
    }
}

/*
 * Sets the owning NetworkClient's smsSent flag only when the sent-status broadcast carries
 * Activity.RESULT_OK, so a failed send leaves sendSmsAndWait polling until its deadline.
 */
package com.tordefen.obdserverlibrary.communication.server;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordefen.obdlibrary.log.AppLogger;

class SmsSentReceiver extends BroadcastReceiver {
	final NetworkClient network;

	SmsSentReceiver(NetworkClient network) {
		this.network = network;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLogger.debug("Network", "SMS SENT RESULT:"
				+ getResultCode());
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			AppLogger.debug("Network", "SMS SENT");
			// but still not delivered
			network.smsSent = true;
			break;
		// Any failure code is only logged above and leaves the flag false.
		default:
			break;
		}
	}
}

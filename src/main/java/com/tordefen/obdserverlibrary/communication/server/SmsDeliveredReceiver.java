/*
 * Sets the owning NetworkClient's smsDelivered flag when the delivery-report broadcast arrives;
 * any received intent counts, since the result code is not checked.
 */
package com.tordefen.obdserverlibrary.communication.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordefen.obdlibrary.log.AppLogger;

class SmsDeliveredReceiver extends BroadcastReceiver {
	final NetworkClient network;
	
	SmsDeliveredReceiver(NetworkClient network){
		this.network=network;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLogger.debug("Network", "SMS DELIVERED");
		network.smsDelivered = true;
	}
}

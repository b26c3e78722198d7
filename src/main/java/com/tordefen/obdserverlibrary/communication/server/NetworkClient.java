/*
 * Sends device data to the server as a form-encoded HTTP POST and sends text messages through the
 * platform SMS manager. postToServer checks the action, priority, serial number and connectivity,
 * then builds a form carrying a checksum computed by ProtocolUtils. It maps the first character of
 * the reply to a result code. Whenever it gets past those checks it advances the request id kept
 * in Params. sendSmsAndWait registers two broadcast receivers that set the volatile smsSent and
 * smsDelivered fields, then blocks the caller, polling those fields every 100 ms until success or
 * timeout.
 */
package com.tordefen.obdserverlibrary.communication.server;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.params.Params;

public class NetworkClient {
	
	private Context context;

	public NetworkClient(Context context) {
		this.context = context;
	}

	/**
	 * Returns code 0 on success, 1 to 3 from the reply prefix, -1 for any other reply, -3 on an
	 * exception, -5 for a blank serial number, -6 for an unsupported action and -8 with no
	 * network.
	 */
	public ServerResult postToServer(int action, String dataToPost, int priority) {
		String url;
		int requestId;
		String timestamp;
		String checksumString, serialNumber, action_string, identifierStr,
				encodingStr, priorityStr, bt_mac;
		StringBuffer sb;
		List<NameValuePair> nameValuePairs;

		String httpResponse = null;
		ServerResult serverResult;
		AppLogger.info("Network", "httpPostToServer()");
		AppLogger.info("Network", "gprsAction=" + action);
		AppLogger.info("Network", "dataToPost= " + dataToPost);

		url = Params.getString("gT");
		requestId = Params.getInt("BO");
		// A stored id of 0 is advanced before use, and the id is read again when the form is
		// built, so the advanced value is the one sent.
		if (requestId == 0) {
			Params.incrementGprsRequestId();
		}

		// Only actions 3 and 4 are accepted, and both post to the same "gT" URL.
		if (action != 3 && action != 4) {
			AppLogger.error("Network",
					"httpPostToServer() Action Not Supported");
			return new ServerResult(false, null, -6);
		}

		// An out-of-range priority such as 12 is logged and sent as "0".
		if (priority < 0
				|| priority > 9) {
			AppLogger.warn("Network",
					"httpPostToServer(), invalid priority " + priority);
			priority = 0;
		}

		if (action == 3) {
			url = Params.getString("gT");
		}

		else if (action == 4) {
			url = Params.getString("gT");
		}

		serialNumber = Params.getString("AF");
		// A blank serial number aborts before the network check, and the request id is not
		// advanced on this path.
		if (serialNumber.trim().equals("")) {
			AppLogger
					.error("Network",
							"httpPostToServer() , Abort because OBD S/N is unknown");
			return new ServerResult(false, null, -5);
		}

		else if (isNetworkAvailable() == false) {
			AppLogger.error("Network",
					"httpPostToServer(), Abort because network is KO");
			return new ServerResult(false, null, -8);
		}

		else {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				serialNumber = Params.getString("AF");
				action_string = "u";
				// The 12-digit UTC timestamp from ProtocolUtils gets a fixed ":000000" suffix, and
				// this whole string is both sent as "t" and fed into the checksum.
				timestamp = ProtocolUtils.getTimestamp() + ":000000";
				// checksum over timestamp, the "gU" parameter and the serial number
				sb = new StringBuffer(timestamp);
				sb.append(Params.getString("gU"));
				sb.append(serialNumber);
				// The "gU" value is mixed into the checksum but is not among the posted fields.
				checksumString = ProtocolUtils.computeChecksum(sb.toString());
				requestId = Params.getInt("BO");
				identifierStr = "s";
				encodingStr = Integer
						.toString(0);
				priorityStr = Integer.toString(priority);

				// The form has ten fields named a, q, s, t, d, e, i, p, c and b, and the action,
				// encoding and identifier values are fixed.
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs
						.add(new BasicNameValuePair("a", action_string));
				nameValuePairs.add(new BasicNameValuePair("q", Integer
						.toString(requestId)));
				nameValuePairs.add(new BasicNameValuePair("s", serialNumber));
				nameValuePairs.add(new BasicNameValuePair("t", timestamp));
				nameValuePairs.add(new BasicNameValuePair("d", dataToPost));
				nameValuePairs.add(new BasicNameValuePair("e", encodingStr));
				nameValuePairs.add(new BasicNameValuePair("i", identifierStr));
				nameValuePairs.add(new BasicNameValuePair("p", priorityStr));
				nameValuePairs.add(new BasicNameValuePair("c", checksumString));
				// Bluetooth MAC in compact form, left empty if it does not fit in 8 chars
				String blueToothHexaMac = Params.getString("AE");
				blueToothHexaMac = blueToothHexaMac.toLowerCase();
				bt_mac = "";
				// Only a 12-character value is parsed as a 48-bit hex number, so a colon-separated
				// MAC of 17 characters sends an empty "b". A non-hex character throws here and
				// ends the request with -3.
				if (blueToothHexaMac.length() == 12) {
					long decimalBtMac = Long.parseLong(blueToothHexaMac, 16);
					bt_mac = CompactNavFormat
							.toCompactString(decimalBtMac);
					if (bt_mac.length() > 8) {
						bt_mac = "";
					}
				}
				nameValuePairs.add(new BasicNameValuePair("b", bt_mac));

				AppLogger.debug("Network", "url= " + url);
				AppLogger.debug("Network", "data= " + dataToPost);
				AppLogger.debug("Network", "action= " + action_string);
				AppLogger.debug("Network", "requestID= " + requestId);
				AppLogger.debug("Network", "serialNumber= "
						+ serialNumber);
				AppLogger.debug("Network", "timestamp= " + timestamp);
				AppLogger.debug("Network", "encoding= " + encodingStr);
				AppLogger.debug("Network", "identifier= "
						+ identifierStr);
				AppLogger.debug("Network", "priority= " + priorityStr);
				AppLogger.debug("Network", "crc= " + checksumString);
				AppLogger.debug("Network", "bt mac= " + bt_mac);

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				httpResponse = EntityUtils.toString(response.getEntity());
				// Trimming keeps leading whitespace or a newline from hiding the status digit
				// checked below.
				httpResponse = httpResponse.trim();

				AppLogger.info("Network", "HTTP_RESPONSE="
						+ httpResponse);

				// Only the first character decides the result, so "0" and "0 OK" both succeed,
				// while an empty reply gives -1.
				if (httpResponse.startsWith("0")) {
					serverResult = new ServerResult(true, httpResponse, 0);
				} else if (httpResponse.startsWith("1")) {
					serverResult = new ServerResult(false, httpResponse, 1);
				} else if (httpResponse.startsWith("2")) {
					serverResult = new ServerResult(false, httpResponse, 2);
				} else if (httpResponse.startsWith("3")) {
					serverResult = new ServerResult(false, httpResponse, 3);
				} else {
					serverResult = new ServerResult(false, httpResponse, -1);
				}

			} catch (Exception e) {
				// Any exception, from parsing, encoding or I/O, gives -3 with no reply text.
				AppLogger.errorWithCause("Network", e,
						"E304 to url:" + url + "\n" + e.toString());
				serverResult = new ServerResult(false, null, -3);
			}

			AppLogger.debug("Network", "increment GprsRequestID");
			// This runs after both success and failure of the request, so the next attempt uses a
			// new id.
			Params.incrementGprsRequestId();
			AppLogger.debug("Network", "httpPostToServer() completed ");
		}

		return serverResult;
	}

	/**
	 * The receivers set these flags and the polling loop in sendSmsAndWait reads them; volatile
	 * makes each write visible to the loop.
	 */
	volatile boolean smsSent = false;
	volatile boolean smsDelivered = false;

	/**
	 * Returns true only when the connectivity service exists, reports an active network and that
	 * network says it is available; roaming is logged but not checked.
	 */
	public boolean isNetworkAvailable() {
		AppLogger.debug("Network", "isNetworkOK() called");
		ConnectivityManager connectivityManager;
		NetworkInfo activeNetwork;
		boolean isAvailable = false;
		boolean networkIsAvailable = false;
		String networkTypeName = "";
		int networkType = -1;
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			activeNetwork = connectivityManager.getActiveNetworkInfo();
			if (activeNetwork != null) {
				networkIsAvailable = activeNetwork.isAvailable();
				networkTypeName = activeNetwork.getTypeName();
				networkType = activeNetwork.getType();
				boolean networkRoaming = activeNetwork.isRoaming();
				AppLogger
						.debug("Network", "networkIsAvailable ="
								+ networkIsAvailable);
				AppLogger.debug("Network", "networkTypeName ="
						+ networkTypeName);
				AppLogger.debug("Network", "networkType ="
						+ networkType);
				AppLogger.debug("Network", "networkIsRoaming ="
						+ networkRoaming);

				if (networkIsAvailable) {
					isAvailable = true;
				}

			}
		}

		AppLogger.info("Network", "isNetworkOK() returned: "
				+ isAvailable);

		return isAvailable;
	}

	/**
	 * Sends to the number stored as "gS" and waits up to 120000 ms (2 minutes) for the sent
	 * confirmation only, not for delivery.
	 */
	public boolean sendSmsMessage(String message) {
		boolean smsSent;
		String phoneNumber;
		long maxSmsWaitTime = 120000;
		phoneNumber = Params.getString("gS");
		smsSent = sendSmsAndWait(phoneNumber, message, maxSmsWaitTime, false);
		return smsSent;
	}

	public boolean sendSmsAndWait(final String phoneNumber, String message,
			long maxSmsWaitTime, boolean waitForDeliveryReport) {
		AppLogger.debug("Network", "sendSMS() called ");
		AppLogger.debug("Network", "phoneNumber=" + phoneNumber);
		AppLogger.debug("Network", "message=" + message);
		AppLogger.debug("Network", "message len=" + message.length());
		boolean smsSent = false;
		long maxWaitTime, startTime, duration;

		// A longer text is cut to its first 160 characters, so a 200-character message loses its
		// last 40.
		if (message.length() > 160) {
			AppLogger.debug("Network",
					"Message truncated to 160 chars for SMS max len");
			message = message.substring(0, 160);
		}
		startTime = TimeUtils.getServerDate().getTime();
		// The shared flags are reset before the receivers are registered so that a result left
		// over from an earlier call cannot end this wait; the local smsSent shadows the field.
		this.smsSent = false;
		smsDelivered = false;
		String SENT = "SENT_SMS_ACTION";
		String DELIVERED = "DELIVERED_SMS_ACTION";

		// Both pending intents use request code 0 and flag 0, and they are kept apart by their
		// distinct action strings.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
				new Intent(SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
				new Intent(DELIVERED), 0);
		BroadcastReceiver smsSentReceiver = new SmsSentReceiver(this);
		context.registerReceiver(smsSentReceiver, new IntentFilter(SENT));

		BroadcastReceiver smsDeliveredReceiver = new SmsDeliveredReceiver(this);
		context.registerReceiver(smsDeliveredReceiver, new IntentFilter(
				DELIVERED));
		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);

		// The deadline uses the same server clock as the loop, so a 120000 ms limit ends the wait
		// about two minutes after sending.
		maxWaitTime = TimeUtils.getServerDate().getTime() + maxSmsWaitTime;

		// poll the flags set by the receivers until sent/delivered or timeout
		while (true) {
			if (TimeUtils.getServerDate().getTime() > maxWaitTime) {
				AppLogger.debug("Network", "SMS Timeout");
				smsSent = false;
				break;
			}
			// Without waiting for delivery, the sent confirmation ends the wait; with it, only the
			// delivery flag in the next check does.
			if (!waitForDeliveryReport & this.smsSent) {
				smsSent = true;
				break;
			}
			if (smsDelivered & waitForDeliveryReport) {
				smsSent = true;
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt is logged and polling continues, so only success or the
					// deadline ends the loop.
					AppLogger.errorWithCause("Network", e, "E80");
				}
			}
		}
		// The loop exits only through a break, so both receivers are always unregistered before
		// returning.
		context.unregisterReceiver(smsDeliveredReceiver);
		context.unregisterReceiver(smsSentReceiver);
		duration = TimeUtils.getServerDate().getTime() - startTime;
		AppLogger.debug("Network", "sendSMS() completed in "
				+ duration + " ms, reply:" + smsSent);
		return smsSent;
	}

}

/*
 * Sends the special-mode flag to the server off the UI thread and posts the outcome to the given
 * handler as message 400.
 */
package com.tordefen.obd;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tordefen.obdlibrary.ObdException;

public class ServerFlagTask extends AsyncTask<Boolean, Void, Object> {
	private Handler handler;

	public ServerFlagTask(Handler h) {
		handler = h;
	}
	@Override
	protected Object doInBackground(Boolean... params) {
		// The message object is either the return value of sendSpecialMode or the caught
		// ObdException.
		Object retVal;
		try {
			retVal = CobraOBDServiceApplication.getInstance().getController().getServerClient().sendSpecialMode(params[0]);
		} catch (ObdException e) {
			retVal = e;
			e.printStackTrace();
		}
		return retVal;
	}

	@Override
	protected void onPostExecute(Object retVal) {
		Message msg = handler.obtainMessage(400, retVal);
		handler.sendMessage(msg);
	}
}

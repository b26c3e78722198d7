/*
 * Sends a password reset request for one email off the main thread, with a wait dialog shown
 * before it starts. The background step returns either the server's JSON reply or the exception it
 * threw. Back on the main thread, dialogs are closed and, only if the fragment is still resumed, a
 * reply goes to its handler as message 400 or an error alert is shown 200 ms later.
 */
package com.tordefen.obd;

import android.os.AsyncTask;
import android.os.Bundle;

import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdserverlibrary.communication.server.ServerCommHandler;

import org.json.JSONObject;

class PasswordRecoveryTask extends AsyncTask {
    final StartupFragment startupFragment;
    private String email;

    PasswordRecoveryTask(StartupFragment startupfragment) {
        super();
        startupFragment = startupfragment;
    }

    /**
     * Expects the email in args[0]; every failure, even a missing argument, is caught and returned
     * as the result so onPostExecute can tell outcomes apart by type.
     */
    protected Object requestPasswordReset(String args[]) {
        Object response = null;

        try {
            email = args[0];
            ServerCommHandler serverComm = CobraOBDServiceApplication.getInstance().getController().getServerClient();
            JSONObject customer = serverComm.requestPasswordReset(email);
            response = customer;
        } catch (Exception e) {
            response = e;
            e.printStackTrace();
        }

        return response;
    }

    protected Object doInBackground(Object aobj[]) {
        return requestPasswordReset((String[]) aobj);
    }

    protected void onPostExecute(Object response) {
        startupFragment.dismissDialogs();
        if (startupFragment.isResumed()) {
            if (response instanceof JSONObject) {
                startupFragment.handler.sendMessage(startupFragment.handler.obtainMessage(400, response));
            } else {
                Exception e = (Exception) response;

                String msg = startupFragment.getString(R.string.server_connection_error);

                // Only an ObdException with a message shows its own text; any other exception
                // keeps the generic connection error.
                if (e.getMessage() != null) {
                    if (e instanceof ObdException) {
                        msg = e.getMessage();
                    }
                }

                startupFragment.handler.postDelayed(new ShowErrorRunnable(this, msg), 200L);
            }
        }
    }

    protected void onPreExecute() {
        startupFragment.showWaitDialog(0, (Bundle) null);
    }
}

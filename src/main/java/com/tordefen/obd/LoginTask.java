/*
 * Runs the server login off the main thread and posts the outcome to the given Handler as message
 * 300. The result object is "OK", or "OK#" plus the minimal-version string when one is returned,
 * "KO" when login() returns false, or the ObdException that login() throws.
 */
package com.tordefen.obd;

import android.os.AsyncTask;
import android.os.Handler;

import com.tordefen.obdlibrary.ObdException;

public class LoginTask extends AsyncTask {
    private Handler handler;

    public LoginTask(Handler handler){
        this.handler = handler;
    }
    protected Object loginInBackground(String... credentials) {
        Object result = null;
        try {
            boolean ok = CobraOBDServiceApplication.getInstance().getController().getServerClient().login(credentials[0],credentials[1]);
            if(ok) {
                result = "OK";
                // result is already "OK" here, so a failure while fetching the minimal version is
                // only printed and the login still reports plain "OK".
                try {
                    String token = CobraOBDServiceApplication.getInstance().getController().getServerClient().getMinimalVersion();
                    if (token != null) {
                        result = "OK" + "#" + token;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                result = "KO";
            }
        } catch (ObdException e){
            result = e;
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object[] params){
        // credentials[0] reaches login() as the user and credentials[1] as the password.
        return loginInBackground((String[])params);
    }

    @Override
    protected void onPostExecute(Object result){
        handler.sendMessage(handler.obtainMessage(300,result));
    }
}

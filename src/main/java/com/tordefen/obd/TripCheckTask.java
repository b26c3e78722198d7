/*
 * Checks the customer info on the server in the background and posts a Boolean to a weakly held
 * Handler as message 777, 200 ms later. The value is true only when getSmiCustomerInfo(checkOnly)
 * returns non-null; any exception is printed and yields false.
 */
package com.tordefen.obd;

import android.os.AsyncTask;
import android.os.Handler;

import java.lang.ref.WeakReference;

class TripCheckTask extends AsyncTask {
    private WeakReference handlerRef;
    private boolean checkOnly = false;

    public TripCheckTask(Handler caller,boolean checkOnly){
        handlerRef = new WeakReference(caller);
        this.checkOnly = checkOnly;
    }

    protected Boolean checkInBackground(String... params) {
        Boolean result = false;
        try {
            if(CobraOBDServiceApplication.getInstance().getController().getServerClient().getSmiCustomerInfo(checkOnly)!=null)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }



        return result;
    }

    protected void deliverResult(Boolean result) {
        if (handlerRef != null) {
            // If the handler has already been garbage-collected, the result is dropped without
            // notice.
            Handler handler = (Handler) handlerRef.get();
            if (handler != null) {
                handler.sendMessageDelayed(handler.obtainMessage(777,result), 200);
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params){
        // The params are copied into a String[], but checkInBackground does not read them.
        return checkInBackground(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result){
        deliverResult((Boolean)result);
    }
}

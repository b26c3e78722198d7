/*
 * Runs the password change off the UI thread: onPreExecute shows a wait dialog, doInBackground
 * calls the server client's updatePassword and on success stores the new password under the "gX"
 * key in Params, and onPostExecute closes dialogs and reacts to the outcome.
 */
package com.tordefen.obd;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdserverlibrary.params.Params;

class ChangePasswordTask extends AsyncTask<String, Void, Object> {

    ChangePasswordFragment fragment;

    public ChangePasswordTask(ChangePasswordFragment f){
        fragment = f;
    }
    @Override
    protected Object doInBackground(String... params) {
    	String oldPwd = params[0];
    	String newPwd = params[1];
    	
        // The result is Boolean true on success or the caught ObdException, so onPostExecute tells
        // them apart with Boolean.TRUE.equals.
        Object retVal;
        try {
        	CobraOBDServiceApplication.getInstance().getController().getServerClient().updatePassword(oldPwd, newPwd);
            Params.putString("gX", params[1]);
            Params.commit();
            retVal = true;
        } catch (ObdException e) {
        	retVal = e;
            e.printStackTrace();
        }
        return retVal;
    }

    @Override
    protected void onPreExecute() {
        fragment.showWaitDialog(0,(Bundle)null);
    }

    @Override
    protected void onPostExecute(final Object retVal) {
        fragment.dismissDialogs();
        // When the fragment is no longer resumed, no toast, navigation or error dialog is shown.
        if(fragment.isResumed())
        {
            if(Boolean.TRUE.equals(retVal))
            {
                Toast.makeText(fragment.getActivity(),fragment.getString(R.string.password_changed),Toast.LENGTH_SHORT).show();
                android.support.v4.app.FragmentManager st = fragment.getFragmentManager();
                android.support.v4.app.FragmentTransaction ft = st.beginTransaction();
                st.popBackStackImmediate();
                ft.commit();
            }else{
                // The error dialog is posted through the fragment's handler and appears after a
                // 100 ms delay.
                fragment.handler.postDelayed(new ChangePasswordErrorRunnable(this, retVal),100);
            }
        }
    }
}

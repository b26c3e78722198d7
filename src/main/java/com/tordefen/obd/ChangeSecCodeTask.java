/*
 * Runs the security code change on a background thread. A wait dialog is shown first, then the
 * server client's changePassword is called with the new code, and afterwards dialogs are closed
 * and the result is handled.
 */
package com.tordefen.obd;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

class ChangeSecCodeTask extends AsyncTask<String, Void, Object> {

    private ChangeSecCodeFragment fragment;

    public ChangeSecCodeTask(ChangeSecCodeFragment f){
        fragment = f;
    }
    
	@Override
	protected Object doInBackground(String... params) {
    	// Only index 1, the new code, is used; the fragment has already compared the old code with
    	// the stored one.
    	String newSecCode = params[1];
    	
        Object retVal;
        try {
        	CobraOBDServiceApplication.getInstance().getController().getServerClient().changePassword(newSecCode);
            retVal = true;
        } catch (Exception e) {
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
        if(fragment.isResumed()){
	        if(Boolean.TRUE.equals(retVal))
	        {
                Toast.makeText(fragment.getActivity(),fragment.getString(R.string.seccode_changed),Toast.LENGTH_SHORT).show();
                android.support.v4.app.FragmentManager st = fragment.getFragmentManager();
                android.support.v4.app.FragmentTransaction ft = st.beginTransaction();
                st.popBackStackImmediate();
                ft.commit();
	        }else{
	        	// A failure is sent as message 100 carrying the exception and is delivered after
	        	// 100 ms, which matches case 100 in ChangeSecCodeFragment.handleMessage.
	        	Message msg = fragment.handler.obtainMessage(100,retVal);
                fragment.handler.sendMessageDelayed(msg,100);
	        }            
        }
	}

}

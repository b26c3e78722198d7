/*
 * Security code change screen, built like the password screen: onCreateView inflates its own
 * layout but looks up the same field and button ids, then wires the back and submit listeners. A
 * submit click reaches attemptChangeSecCode through the static requestChangeSecCode, which hides
 * the keyboard, checks the inputs in order and shows an alert and stops at the first failed check.
 * When all checks pass a ChangeSecCodeTask is started. A failure from that task comes back as
 * message 100, which handleMessage turns into an alert.
 */
package com.tordefen.obd;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.tordefen.obdserverlibrary.params.Params;

public class ChangeSecCodeFragment extends BaseDialogFragment {
    // UI references.
    EditText oldSecCodeInput;
    EditText newSecCodeInput;
    EditText confirmSecCodeInput;
    Button changeButton;


    /**
     * Validates the entered security codes and, if they are valid, starts the
     * security code change.
     */
    private void attemptChangeSecCode() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(confirmSecCodeInput.getWindowToken(), 0);
        String oldSecCode = oldSecCodeInput.getText().toString();
        String newSecCode = newSecCodeInput.getText().toString();
        String confPwd = confirmSecCodeInput.getText().toString();

        if(oldSecCode.length() == 0)
        {
            showMessageDialog(getString(R.string.alert), getString(R.string.provide_old_seccode),0,null);
            return;
        }

        // Unlike the password screen, the old code is checked locally against the value Params
        // holds under "ga". A null stored value never matches, because String.equals returns false
        // for null.
        if(!oldSecCode.equals(Params.getString("ga")))
        {
            showMessageDialog(getString(R.string.alert), getString(R.string.old_seccode_wrong),0,null);
            return;
        }

        if(newSecCode.length() == 0)
        {
            showMessageDialog(getString(R.string.alert), getString(R.string.provide_new_seccode),0,null);
            return;
        }

        // The confirmation must equal the new code exactly, so case and spaces count.
        if(!confPwd.equals(newSecCode))
        {
            showMessageDialog(getString(R.string.alert), getString(R.string.new_seccode_mismatch),0,null);
            return;
        }

        // Both codes are passed, but the task reads only index 1, the new code.
        new ChangeSecCodeTask(this).execute(oldSecCode,newSecCode);
    }

    // Lets the submit listener start the private change attempt.
    static void requestChangeSecCode(ChangeSecCodeFragment fragment) {
        fragment.attemptChangeSecCode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings_change_securitycode, container, false);

        ImageButton returnBtn = (ImageButton)v.findViewById(R.id.btBack);
        returnBtn.setOnClickListener(new ChangeSecCodeBackListener(this));

        oldSecCodeInput = (EditText) v.findViewById(R.id.txtOldPwd);
        newSecCodeInput = (EditText) v.findViewById(R.id.txtNewPwd);
        confirmSecCodeInput = (EditText) v.findViewById(R.id.txtConfPwd);

        changeButton = (Button) v.findViewById(R.id.btChangePwd);
        changeButton.setOnClickListener(new ChangeSecCodeSubmitListener(this));

        return v;
    }

	@Override
	public void handleMessage(Message msg) {
		// Only what 100 is handled and other codes are ignored; obj is the Exception sent by
		// ChangeSecCodeTask, and its message fills the password_error string.
		switch(msg.what)
		{
		case 100:
			Exception ex = (Exception)msg.obj;
			showMessageDialog(getString(R.string.alert), getString(R.string.password_error,ex.getMessage()),0,null);
			break;
		}
	}
}

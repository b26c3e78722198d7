/*
 * Password change screen: onCreateView inflates the layout, keeps the three text fields and wires
 * the back and submit buttons to listener objects. A submit click reaches attemptChangePassword
 * through the static requestChangePassword, which hides the keyboard, checks the inputs in order
 * and stops with an alert at the first failed check. Only when every check passes does it start a
 * ChangePasswordTask with the old and new password, and that task reports back through the wait
 * and message dialogs this fragment inherits.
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

public class ChangePasswordFragment extends BaseDialogFragment {
    // UI references.
    EditText oldPasswordInput;
    EditText newPasswordInput;
    EditText confirmPasswordInput;
    Button changeButton;


    /**
     * Validates the entered passwords and, if they are valid, starts the
     * password change.
     */
    private void attemptChangePassword() {
        // The keyboard is closed first, so it is already gone when any alert or the task's wait
        // dialog appears.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(confirmPasswordInput.getWindowToken(), 0);
        String oldPwd = oldPasswordInput.getText().toString();
        String newPwd = newPasswordInput.getText().toString();
        String confPwd = confirmPasswordInput.getText().toString();

        if(oldPwd.length() == 0)
        {
            showMessageDialog(getString(R.string.alert), getString(R.string.provide_old_pwd),0,null);
            return;
        }

        if(newPwd.length() == 0)
        {
            showMessageDialog(getString(R.string.alert), getString(R.string.provide_new_pwd),0,null);
            return;
        }

        // Only the confirmation is compared with the new password here; the old password is not
        // checked locally and is simply passed on to the task.
        if(!confPwd.equals(newPwd))
        {
            showMessageDialog(getString(R.string.alert), getString(R.string.new_password_mismatch),0,null);
            return;
        }

        // Task arguments are positional: index 0 is the old password and index 1 the new one,
        // which is how ChangePasswordTask reads them.
        new ChangePasswordTask(this).execute(oldPwd,newPwd);
    }

    // Lets the submit listener start the private change attempt.
    static void requestChangePassword(ChangePasswordFragment fragment) {
        fragment.attemptChangePassword();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings_change_password, container, false);

        ImageButton returnBtn = (ImageButton)v.findViewById(R.id.btBack);
        returnBtn.setOnClickListener(new ChangePasswordBackListener(this));

        oldPasswordInput = (EditText) v.findViewById(R.id.txtOldPwd);
        newPasswordInput = (EditText) v.findViewById(R.id.txtNewPwd);
        confirmPasswordInput = (EditText) v.findViewById(R.id.txtConfPwd);

        changeButton = (Button) v.findViewById(R.id.btChangePwd);
        changeButton.setOnClickListener(new ChangePasswordSubmitListener(this));

        return v;
    }

	@Override
	public void handleMessage(Message msg)
	{
		
	}
}

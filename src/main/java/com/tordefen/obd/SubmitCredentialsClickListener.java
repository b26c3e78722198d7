/*
 * Click handler that passes the username and password, untrimmed, to the startup fragment as an
 * Intent result.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class SubmitCredentialsClickListener implements View.OnClickListener {
    final StartupFragment fragment;

    SubmitCredentialsClickListener(StartupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // login with credentials
        String usrname = fragment.usernameField.getText().toString();
        String pass = fragment.passwordField.getText().toString();
        Intent res = new Intent();
        res.putExtra("username",usrname);
        res.putExtra("password",pass);
        // onActivityResult is called directly, with no activity started, as if request 100 had
        // returned RESULT_OK.
        fragment.onActivityResult(100,Activity.RESULT_OK,res);
    }
}

package com.tordefen.obd;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class SubmitCredentialsClickListener implements View.OnClickListener {
    final StartupFragment activity;

    SubmitCredentialsClickListener(StartupFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // login with credentials
        String usrname = activity.usernameField.getText().toString();
        String pass = activity.passwordField.getText().toString();
        // Empty fields go through as empty strings and are not trimmed. The result is delivered
        // with request code 100 and RESULT_OK.
        Intent res = new Intent();
        res.putExtra("username",usrname);
        res.putExtra("password",pass);
        activity.onActivityResult(100,Activity.RESULT_OK,res);
    }
}

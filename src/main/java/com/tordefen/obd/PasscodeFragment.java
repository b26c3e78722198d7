/*
 * A four-digit keypad that works in steps. In step 0 it checks the entry against the stored
 * "passcode" and counts failures in "attempts_left". In step 1 it takes a new passcode, and in
 * step 2 it confirms it and saves it. onClick gathers the digits and calls checkPasscodeEntry once
 * four are entered. Success leads to proceedToNextScreen or back to settings, and running out of
 * attempts raises a dialog with request 1001, whose handling in onActivityResult wipes the stored
 * settings.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdserverlibrary.params.Params;

public class PasscodeFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * 0 checks an existing passcode, 1 takes a new one and 2 confirms it; the starting value comes
     * from the "step" argument.
     */
    private int step = 0;
    /**
     * When true, a saved or reset passcode returns to the "settings_passcode" back stack entry
     * instead of leaving the screen.
     */
    private boolean fromSettings = false;
    /**
     * In step 0 this holds the value read from preferences; in steps 1 and 2 it holds the first
     * entry of the new passcode.
     */
    private String storedPasscode = "";
    private String enteredPasscode = "";
    private EditText passcodeInput;
    private TextView hintView;
    private TextView retriesView;
    private View rootView;

    /**
     * Acts on the current four-digit entry according to step.
     */
    private void checkPasscodeEntry() {
        Editable text = this.passcodeInput.getText();
        // Entries shorter than four show an error and leave the step unchanged.
        if (text.length() < 4) {
            showMessageDialog(null, getResources().getString(R.string.err_enter_passcode), 0, null);
            return;
        }
        switch (this.step) {
            case 0:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());
                this.storedPasscode = preferences.getString("passcode", "");
                this.enteredPasscode = text.toString();
                if (this.enteredPasscode.equals(this.storedPasscode)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // A correct entry restores the count to 3 and continues after one second
                    // behind a progress dialog.
                    editor.putInt("attempts_left", 3);
                    editor.apply();
                    showProgressDialog(null, getResources().getString(R.string.default_wait_msg), false, true, 0, null);
                    this.handler.postDelayed(new PasscodeContinueRunnable(this), 1000);
                    return;
                }
                // With no saved count the default is 3, so the wrong entries leave 2, then 1, and
                // the third gives 0, which shows the reset dialog. A count of 0 is never saved.
                int attemptsLeft = preferences.getInt("attempts_left", 3) - 1;
                if (attemptsLeft > 0) {
                    SharedPreferences.Editor editor2 = preferences.edit();
                    editor2.putInt("attempts_left", attemptsLeft);
                    editor2.apply();
                    this.retriesView.setText(getResources().getString(R.string.passcode_retries, Integer.valueOf(attemptsLeft)));
                    this.retriesView.setVisibility(View.VISIBLE);
                    this.passcodeInput.setText("");
                    // The input stays hidden until the next key press, when onClick makes it
                    // visible again.
                    this.passcodeInput.setVisibility(View.INVISIBLE);
                    this.hintView.setVisibility(View.GONE);
                    return;
                }
                showMessageDialog(getResources().getString(R.string.account_reset_title),
                        getResources().getString(R.string.account_reset_msg), 1001, null);
                return;
            case 1:
                // The first entry of the new passcode is kept only in memory until step 2 confirms
                // it.
                this.storedPasscode = text.toString();
                this.retriesView.setVisibility(View.GONE);
                this.passcodeInput.setText("");
                this.hintView.setText(getResources().getString(R.string.re_enter_passcode));
                this.hintView.setVisibility(View.VISIBLE);
                this.step = 2;
                return;
            case 2:
                this.enteredPasscode = text.toString();
                // On a match, saves the passcode, sets "passcode_mode" to "1" and resets attempts
                // to 3.
                if (this.storedPasscode.equals(this.enteredPasscode)) {
                    SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                    editPref.putString("passcode_mode", "1");
                    editPref.putString("passcode", this.storedPasscode);
                    editPref.putInt("attempts_left", 3);
                    editPref.apply();
                    if (this.fromSettings) {
                        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the "settings_passcode" entry
                        // itself is popped too.
                        getFragmentManager().popBackStackImmediate("settings_passcode", 1);
                        return;
                    } else {
                        proceedToNextScreen();
                        return;
                    }
                }
                // On a mismatch it goes back to step 1 so both entries are typed again. The hint
                // text is reset but stays hidden until DEL empties the input.
                this.step = 1;
                this.retriesView.setText(getResources().getString(R.string.err_passcode_doesnt_match));
                this.retriesView.setVisibility(View.VISIBLE);
                this.hintView.setText(getResources().getString(R.string.enter_passcode));
                this.hintView.setVisibility(View.GONE);
                this.passcodeInput.setText("");
                return;
            default:
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // The defaults step 0 and fromSettings false apply when there are no arguments or the
            // keys are missing.
            this.step = args.getInt("step", 0);
            this.fromSettings = args.getBoolean("fromSettings", false);
        }
        this.rootView = inflater.inflate(R.layout.get_passcode_layout, null);
        this.passcodeInput = (EditText) this.rootView.findViewById(R.id.txtPasscode);
        this.hintView = (TextView) this.rootView.findViewById(R.id.txtEnterPasscode);
        this.retriesView = (TextView) this.rootView.findViewById(R.id.txtRetriesPasscode);
        // Each key's tag is the text it adds: "0" to "9", or "DEL" to remove the last digit;
        // onClick reads the tag.
        this.rootView.findViewWithTag("1").setOnClickListener(this);
        this.rootView.findViewWithTag("2").setOnClickListener(this);
        this.rootView.findViewWithTag("3").setOnClickListener(this);
        this.rootView.findViewWithTag("4").setOnClickListener(this);
        this.rootView.findViewWithTag("5").setOnClickListener(this);
        this.rootView.findViewWithTag("6").setOnClickListener(this);
        this.rootView.findViewWithTag("7").setOnClickListener(this);
        this.rootView.findViewWithTag("8").setOnClickListener(this);
        this.rootView.findViewWithTag("9").setOnClickListener(this);
        this.rootView.findViewWithTag("0").setOnClickListener(this);
        this.rootView.findViewWithTag("DEL").setOnClickListener(this);
        // Opening directly in step 2 shows the confirm prompt instead of the layout's default
        // hint.
        if (this.step == 2) {
            this.hintView.setText(R.string.re_enter_passcode);
        }
        return this.rootView;
    }

    public void proceedToNextScreen() {
        // When paired, the main screen opens after 500 ms, and only if getActivity() is non-null. An
        // unpaired device goes to PairingActivity and this activity finishes.
        if (ObdApplication.getInstance().getComponent().isPaired()) {
            if (getActivity() != null) {
                this.handler.postDelayed(new LaunchMainRunnable(this), 500);
                return;
            }
            return;
        }
        startActivity(new Intent(getActivity(), PairingActivity.class));
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are handled in order: 456 finishes the activity, and 1001 resets the
        // account unless it came from settings. 1500 with a failed result dismisses dialogs. Any
        // other code except 2000, including 1500 with RESULT_OK, goes to the base class. 2000
        // proceeds on RESULT_OK and finishes otherwise.
        if (requestCode == 456) {
            getActivity().finish();
        } else if (requestCode == 1001) {
            if (this.fromSettings) {
                getFragmentManager().popBackStack("settings_passcode", 1);
                return;
            }
            System.out.println("Request code 1001");
            // Clears parameters "gW" and "gX", all default preferences (passcode and attempts
            // included) and the component state, then restarts at StartupActivity.
            Params.putString("gW", "");
            Params.putString("gX", "");
            Params.commit();
            SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
            editPref.clear();
            editPref.commit();
            CobraOBDServiceApplication.getInstance().getComponent().reset();
            Intent i = new Intent(getActivity(), StartupActivity.class);
            // new task with the previous task cleared
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else if (requestCode == 1500 && resultCode != Activity.RESULT_OK) {
            dismissDialogs();
            System.out.println("Request code 1500");
        } else if (requestCode != 2000) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            System.out.println("Request Code 2000 OK");
            proceedToNextScreen();
        } else {
            System.out.println("Request Code 2000 KO");
            getActivity().finish();
        }
    }

    @Override
    public void handleMessage(Message msg) {
    }

    /**
     * Handles every keypad key. For example, "123" followed by "4" gives "1234", and the check
     * runs at once. Further digits are ignored while four are present.
     */
    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        // Shows the input again after a wrong entry hid it.
        this.passcodeInput.setVisibility(View.VISIBLE);
        if ("DEL".equals(tag)) {
            Editable text = this.passcodeInput.getText();
            if (text.length() > 0) {
                text.delete(text.length() - 1, text.length());
                // Removing the last digit brings back the hint.
                if (text.length() == 0) {
                    this.hintView.setVisibility(View.VISIBLE);
                }
            }
        } else if ("OK".equals(tag)) {
            if (this.passcodeInput.length() == 4) {
                checkPasscodeEntry();
            }
        } else {
            // Typing a digit hides the hint and any retry or mismatch message.
            this.hintView.setVisibility(View.GONE);
            this.retriesView.setVisibility(View.GONE);
            if (this.passcodeInput.getText().toString().length() < 4) {
                this.passcodeInput.append(tag);
                if (this.passcodeInput.length() == 4) {
                    checkPasscodeEntry();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any partial entry each time onResume() runs.
        this.enteredPasscode = "";
        this.passcodeInput.setText("");
    }
}

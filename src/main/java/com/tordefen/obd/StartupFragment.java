/*
 * Drives the startup screen from a Play services check through login, terms, passcode choice and
 * pairing. Each resume checks that Play services are available, stores server addresses in Params
 * and restores saved credentials, logging in automatically when both are saved and otherwise
 * revealing the login panel. Message 300 on the handler takes the login result: success may be
 * checked against a minimum app version, then checkTermsAndProceed and acceptTerms lead to the
 * passcode panel, PasscodeFragment or the pairing check, and a paired device reaches MainActivity
 * via message 100 and a delayed runnable. Dialog and activity answers return to onActivityResult
 * by request code, and PasswordRecoveryTask replies arrive as message 400.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.communication.server.ServerCommHandler;
import com.tordefen.obdserverlibrary.params.Params;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupFragment extends BaseDialogFragment {

    TextView versionText;
    TextView termsText;

    TextView usernameField;
    TextView passwordField;
    ImageButton loginButton;
    Button setPasscodeButton;
    Button ignorePasscodeButton;

    View loginPanel;
    View passcodePanel;

    View termsFrame;
    Button acceptTermsButton;
    Button declineButton;

    CheckBox showPasswordCheckBox;

    private String appVersionName;
    /**
     * True until the login panel has been revealed once; only that first reveal uses the slide-in
     * animation.
     */
    private boolean firstLoginPrompt = true;

    /**
     * Loaded from the passcode_mode preference in checkTermsAndProceed and read again by
     * acceptTerms: null shows the passcode question panel, "1" opens PasscodeFragment, any other
     * value goes to the pairing check.
     */
    private String passcodeMode = null;
    private boolean loginRequested = false;

    /**
     * Runs when request code 200 returns OK; a blank or whitespace-only username shows a prompt
     * instead of starting PasswordRecoveryTask.
     */
    private void startPasswordRecovery() {
        String username = usernameField.getText().toString();
        if (username.trim().isEmpty()) {
            showMessageDialog(getString(R.string.alert), getString(R.string.provide_user), 0, null);
        } else {
            new PasswordRecoveryTask(this).execute(new String[]{username});
        }
    }

    /**
     * Opens the pairing screen when no device is paired, otherwise continues to the main screen.
     */
    public void checkPairingState() {
        ObdApplication app = ObdApplication.getInstance();
        if (!app.getComponent().isPaired()) {
            Intent intent = new Intent(getActivity(), PairingActivity.class);
            startActivity(intent);
            // Finishing the startup activity means back from pairing does not return to startup.
            getActivity().finish();
        } else {
            // Message 100 arrives after 500 ms and posts StartMainActivityRunnable 500 ms later,
            // so the main screen opens about one second after this call.
            handler.sendEmptyMessageDelayed(100, 500L);
        }
    }

    /**
     * Fades out the login panel if it is showing and slides in the passcode question panel;
     * LoginPanelAnimationListener hides the login panel when its fade ends.
     */
    public void showLoginPanel() {
        Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in);
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        fadeOut.setAnimationListener(new LoginPanelAnimationListener(this));

        if (loginPanel.getVisibility() == View.VISIBLE) {
            loginPanel.startAnimation(fadeOut);
        }

        passcodePanel.setVisibility(View.VISIBLE);
        passcodePanel.startAnimation(slide);
    }

    /**
     * Opens PasscodeFragment like showPasscodeFragment, but with argument "step" set to 1.
     */
    public void showPasscodeFragmentWithStep() {
        PasscodeFragment fragment = new PasscodeFragment();
        Bundle args = new Bundle();
        args.putInt("step", 1);
        fragment.setArguments(args);

        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        passcodePanel.startAnimation(fadeOut);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The replace is not added to the back stack, so back does not restore the startup screen.
        transaction.replace(R.id.startup_fragment, fragment, "passcode_fragment");
        transaction.commit();
    }

    public void showPasscodeFragment() {
        PasscodeFragment fragment = new PasscodeFragment();

        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        passcodePanel.startAnimation(fadeOut);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.startup_fragment, fragment, "passcode_fragment");
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_startup, container, false);
        getResources().getConfiguration();

        versionText = (TextView) layoutView.findViewById(R.id.txtAppVersion);
        termsText = (TextView) layoutView.findViewById(R.id.txtTerms);

        try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersionName = pi.versionName;
            // Shown as "V " plus the version name, e.g. "V 2.4.12"; appVersionName is also used by
            // the minimum-version check in handleMessage.
            versionText.setText("V " + appVersionName);
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        usernameField = (TextView) layoutView.findViewById(R.id.txtUsername);
        passwordField = (TextView) layoutView.findViewById(R.id.txtPassword);
        loginButton = (ImageButton) layoutView.findViewById(R.id.btLogin);

        loginPanel = layoutView.findViewById(R.id.loginPanel);
        passcodePanel = layoutView.findViewById(R.id.askPasscodePanel);

        termsFrame = layoutView.findViewById(R.id.frameTerms);
        acceptTermsButton = (Button) layoutView.findViewById(R.id.btAcceptTerms);
        declineButton = (Button) layoutView.findViewById(R.id.btDecline);

        showPasswordCheckBox = (CheckBox) layoutView.findViewById(R.id.chkShowPassword);
        showPasswordCheckBox.setOnCheckedChangeListener(new PasswordVisibilityListener(this));

        ignorePasscodeButton = (Button) layoutView.findViewById(R.id.btIgnorePasscode);
        setPasscodeButton = (Button) layoutView.findViewById(R.id.btSetPasscode);

        setPasscodeButton.setOnClickListener(new SetPasscodeClickListener(this));
        ignorePasscodeButton.setOnClickListener(new ClearPasscodeClickListener(this));
        acceptTermsButton.setOnClickListener(new AcceptTermsClickListener(this));
        declineButton.setOnClickListener(new LogoutClickListener(this));
        loginButton.setOnClickListener(new SubmitCredentialsClickListener(this));

        Button forgotPasswordButton = (Button) layoutView.findViewById(R.id.btForgotPassword);
        forgotPasswordButton.setOnClickListener(new ForgotPasswordClickListener(this));

        return layoutView;
    }

    /**
     * After login completed, the state of terms and rules need to be checked
     */
    public void checkTermsAndProceed() {
        // Does nothing unless the fragment is resumed and attached, since it changes views and
        // reads preferences.
        if (isResumed() && getActivity() != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // In this code only acceptTerms stores true under terms_accepted2.
            boolean termsAndRulesAccepted = pref.getBoolean("terms_accepted2", false);
            passcodeMode = pref.getString("passcode_mode", null);

            if (!termsAndRulesAccepted) {
                ServerCommHandler serverCommHandler = CobraOBDServiceApplication.getInstance().getController().getServerClient();

                if (serverCommHandler.customerInfo != null) {
                    try {
                        // Reads customerInfo.vehicles.vehicle[0].serviceProvider; a missing level
                        // yields null, and the resulting exception is caught below, leaving the
                        // default terms text.
                        JSONArray vehicles = serverCommHandler.customerInfo.optJSONObject("vehicles").optJSONArray("vehicle");
                        JSONObject firstVehicle = vehicles.optJSONObject(0);
                        String serviceProvider = firstVehicle.optString("serviceProvider");
                        AppLogger.info("Startup", "Service Provider:" + serviceProvider);

                        // Only service provider SK97, in any letter case, gets the alternative
                        // terms text.
                        if ("SK97".equalsIgnoreCase(serviceProvider)) {
                            termsText.setText(R.string.terms_sk97);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The terms frame takes the login panel's place until acceptTerms hides it.
                loginPanel.setVisibility(View.INVISIBLE);
                termsFrame.setVisibility(View.VISIBLE);
            } else {
                // Terms already accepted: the same three-way choice on passcodeMode as
                // acceptTerms.
                if (passcodeMode == null) {
                    showLoginPanel();
                } else if ("1".equals(passcodeMode)) {
                    showPasscodeFragment();
                } else {
                    checkPairingState();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("Startup", "onActivityResult(" + requestCode + "," + resultCode + ")");
        // Request codes handled here: 300 upgrade prompt, 200 password recovery, 1 pairing start,
        // 1000 pairing result, 10 missing-credentials warning, 100 credentials in extras; any
        // other code goes to the base class.
        if (requestCode == 300) {
            // upgrade app
            if (resultCode == Activity.RESULT_OK) {
                // Accepting opens the app's store page and closes startup; any other result goes
                // on to the pairing check with the current version.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.tordefen.obd"));
                startActivity(intent);
                getActivity().finish();
            } else {
                checkPairingState();
            }
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            AppLogger.debug("Startup", "start forgot pwd");
            startPasswordRecovery();
        } else if (requestCode == 1) {
            // Any result code for request 1 opens PairingActivity through message 200.
            handler.sendEmptyMessage(200);
        } else if (requestCode == 1000) {
            AppLogger.debug("Startup", "PAIRING RESULT:" + resultCode);
            // Only a successful pairing continues to the main screen via message 100; otherwise
            // startup stays as it is.
            if (resultCode == Activity.RESULT_OK) {
                AppLogger.debug("Startup", "Selected device:" + data.getStringExtra("selectedDongle"));
                handler.sendEmptyMessage(100);
            }
        } else if (requestCode == 10) {
            dismissDialogs();
            // -1 is Activity.RESULT_OK: OK shows the login panel again without automatic login,
            // while any other result goes to the pairing check.
            if (resultCode != -1) {
                checkPairingState();
            } else {
                restoreCredentials(true);
            }
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            String username = data.getStringExtra("username");
            String password = data.getStringExtra("password");
            // Both values must be non-empty; otherwise a warning with request code 10 is shown,
            // and its result is handled by the branch above.
            if (username.length() != 0 && password.length() != 0) {
                login(username, password);
            } else {
                showMessageDialog(getApp().getString(R.string.warning), getApp().getString(R.string.ask_user_password),
                        10, null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100:
                // Skipped once the fragment is detached, because the runnable needs the activity.
                if (getActivity() != null) {
                    // open the main screen after 0.5 sec
                    handler.postDelayed(new StartMainActivityRunnable(this), 500L);
                }
                break;

            case 200:
                Intent intent1 = new Intent(getActivity(), PairingActivity.class);
                // The pairing result returns to onActivityResult with request code 1000.
                startActivityForResult(intent1, 1000);
                break;

            case 300:
                // A login result arriving while the fragment is not resumed is dropped, and
                // dialogs are left as they are.
                if (isResumed()) {
                    AppLogger.debug("Startup", "Login completed:" + msg.obj);
                    dismissDialogs();

                    Object result = msg.obj;
                    if (result != null && result.toString().startsWith("OK")) {
                        AppLogger.debug("Startup", "Login Succesful!");
                        // a minimum app version may follow the result, compare it with this version

                        String resultStr = result.toString();
                        // A '#' after the first character marks a version part, read from index 3
                        // on, so "OK#2.5" yields "2.5".
                        int idx = resultStr.indexOf('#');
                        if (idx > 0) {
                            resultStr = resultStr.substring(3);
                            String recommendedVersion = resultStr;

                            String[] rec = recommendedVersion.split("\\.");
                            // Versions become major*10000 + minor*100 + patch, so "2.5" gives
                            // 20500 and "2.4.12" gives 20412; the received version needs at least
                            // two parts.
                            int recInt = Integer.parseInt(rec[0], 10) * 10000 + Integer.parseInt(rec[1], 10) * 100;
                            if (rec.length > 2) {
                                recInt += Integer.parseInt(rec[2], 10);
                            }

                            String[] av = appVersionName.split("\\.");
                            int avInt = Integer.parseInt(av[0], 10) * 10000 + Integer.parseInt(av[1], 10) * 100;
                            // The app version needs at least three numeric parts here.
                            avInt += Integer.parseInt(av[2], 10);

                            AppLogger.debug("Startup", "Min version: " + recInt + ", current Val:" + avInt);
                            // An older app (20412 < 20500) shows an upgrade prompt with request
                            // code 300 and stops; terms are skipped, and a declined prompt goes to
                            // the pairing check.
                            if (avInt < recInt) {
                                showConfirmDialog(getApp().getString(R.string.app_outdated),
                                        getApp().getString(R.string.new_version_available), getApp().getString(R.string.upgrade), getApp().getString(R.string.no_thanks),
                                        300, null);

                                return;
                            }
                        }

                        // terms and rules
                        checkTermsAndProceed();

                    } else {
                        // on a timeout, continue if a password is stored
                        if (result != null && result.toString().toLowerCase().indexOf("timeout") > 0) {
                            String password = Params.getString("gX");
                            if (password != null && password.length() > 0) {
                                checkTermsAndProceed();
                                return;
                            }
                        }

                        dismissDialogs();
                        // All other failures, including a null result, are shown through
                        // LoginFailureRunnable after 500 ms.
                        handler.postDelayed(new LoginFailureRunnable(this, result), 500L);
                    }
                }
                break;

            case 400:
                // Posted by PasswordRecoveryTask with the server's JSON reply; a "customer" object
                // means success, and its message is shown.
                JSONObject json = (JSONObject) msg.obj;
                if (json.has("customer")) {
                    json = json.optJSONObject("customer");
                    String message = json.optString("message");

                    showMessageDialog(getApp().getString(R.string.operation_competed), message, 0, null);
                } else {
                    json = json.optJSONObject("errorList");
                    // The error list may hold one error object or an array of them; only the first
                    // array entry is used.
                    Object error = json == null ? null : json.opt("error");

                    JSONObject errorObj = null;
                    if (error instanceof JSONArray) {
                        errorObj = ((JSONArray) error).optJSONObject(0);
                    } else if (error instanceof JSONObject) {
                        errorObj = (JSONObject) error;
                    }

                    if (errorObj != null) {
                        String message = errorObj.optString("message");
                        showMessageDialog(getApp().getString(R.string.error), message, 0, null);
                    } else {
                        // When neither form is found, a generic invalid-response error is shown.
                        showMessageDialog(getApp().getString(R.string.error), getApp().getString(R.string.unable_to_recover_password_invalid_server_response), 0, null);
                    }
                }

                break;
        }
    }

    /**
     * Shows a wait dialog and runs LoginTask with both values, giving it this fragment's handler;
     * handleMessage case 300 processes a login result.
     */
    public void login(String username, String password) {
        showWaitDialog(0, null);
        new LoginTask(handler).execute(new String[]{username, password});
    }

    /**
     * Restores existing user credentials
     *
     * @param userTriggered when true, the login panel is shown instead of logging in automatically
     */
    public void restoreCredentials(boolean userTriggered) {
        // gW and gX are the Params keys for the saved username and password.
        String username = Params.getString("gW");
        String password = Params.getString("gX");

        // The username is filled in only when both values are saved.
        if (username != null && username.length() > 0 && (password != null && password.length() > 0)) {
            usernameField.setText(username);
        }

        boolean valid = false;
        // Automatic login needs both values non-empty and a call that is not user-triggered.
        if (!userTriggered) {
            if (username != null && password != null && username.length() != 0 && password.length() != 0) {
                valid = true;
            }
        }

        if (valid) {
            login(username, password);
        } else {
            if (firstLoginPrompt) {
                Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in);
                loginPanel.setVisibility(View.VISIBLE);
                loginPanel.startAnimation(slide);

                firstLoginPrompt = false;
            } else {
                // Later reveals skip the slide-in animation.
                loginPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    public void acceptTerms() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean("terms_accepted2", true);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later checkTermsAndProceed already sees true.
        editor.apply();

        termsFrame.setVisibility(View.GONE);

        // The same three-way choice on passcodeMode that checkTermsAndProceed uses after login.
        if (passcodeMode == null) {
            showLoginPanel();
        } else if ("1".equals(passcodeMode)) {
            showPasscodeFragment();
        }else{
            checkPairingState();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // 0 means Play services are available; any other code shows the Play services error dialog
        // with request code 888 and skips login until a later resume.
        int result = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (result != 0) {
            com.google.android.gms.common.GooglePlayServicesUtil.showErrorDialogFragment(result, getActivity(), 888);
        } else {
            // Server addresses are written to Params and committed on every resume, before
            // restoreCredentials runs.
            Params.putString("gV", "https://webservices.vendor.example/rest-services/");
            Params.putString("gT", "http://gprs.vendor.example/GPRS2/In");
            Params.putString("gY", "https://api.partner.example/smi-225/");
            Params.commit();

            // false allows automatic login when both credentials are saved.
            restoreCredentials(false);
        }
    }
}

/*
 * Builds and shows the dialog for a failed login result. An exception result supplies the dialog
 * text from its message or error key, and any other value is shown through String.valueOf and also
 * clears the stored gX parameter. The error key "error.application.version.not.valid" takes
 * priority and shows the outdated-app message with code 300. Otherwise, if the component reports
 * local data, the user gets a retry-or-continue-without-login confirmation; if it does not, they
 * get a plain login-failed message, both with code 10.
 */
package com.tordefen.obd;

import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.params.Params;

class LoginFailureRunnable implements Runnable {

    final StartupFragment fragment;
    private final Object result;

    LoginFailureRunnable(StartupFragment fragment, Object loginResult) {
        this.fragment = fragment;
        result = loginResult;
    }

    @Override
    public void run() {
        boolean local = ObdApplication.getInstance().getComponent().hasLocalData();
        String msg = String.valueOf(result);
        String errorKey = "";

        if(result instanceof Exception) {
            AppLogger.debug("Startup", "Error:" + result);
            if (result instanceof ObdException) {
                msg = ((ObdException) result).getMessage();
                errorKey = ((ObdException) result).getErrorKey();
                // An ObdException with an empty or null message falls back to its error key; if
                // that is null too, the null check below supplies the generic text.
                if (msg == null || msg.length() == 0) {
                    msg = ((ObdException) result).getErrorKey();
                }
            } else {
                msg = ((Exception) result).getMessage();
            }
            if (msg == null) {
                msg = "Server communication error";
            }
        } else {
            // A non-exception result keeps its String.valueOf text (a null result shows as
            // "null"), and errorKey stays "", so it can never match the outdated-version key.
            Params.putString("gX","");
            Params.commit();
        }


        if("error.application.version.not.valid".equals(errorKey)) {
            fragment.showMessageDialog(fragment.getApp().getString(R.string.app_outdated)
            , fragment.getApp().getString(R.string.app_version_is_outdated)
            , 300, null);
        } else if(local) {
            fragment.showConfirmDialog(fragment.getApp().getString(R.string.login_failed)
                , msg
                , fragment.getApp().getString(R.string.retry)
                , fragment.getApp().getString(R.string.continue_without_login)
                , 10, null);
        } else {
            fragment.showMessageDialog(fragment.getApp().getString(R.string.login_failed)
            , msg, 10, null);
        }
    }
}

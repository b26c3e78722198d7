/*
 * Click handler that asks the startup fragment to open its passcode screen through
 * showPasscodeFragmentWithStep().
 */
package com.tordefen.obd;

import android.view.View;

class SetPasscodeClickListener implements View.OnClickListener {
    final StartupFragment fragment;

    SetPasscodeClickListener(StartupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showPasscodeFragmentWithStep();
    }
}

/*
 * Click handler that clears the stored passcode mode in the default shared preferences, then has
 * the startup fragment re-check its pairing state.
 */
package com.tordefen.obd;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class ClearPasscodeClickListener implements View.OnClickListener {
    final StartupFragment fragment;

    ClearPasscodeClickListener(StartupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("passcode_mode", "");

        // commit() writes synchronously, so the change is stored before checkPairingState() runs.
        ed.commit();
        fragment.checkPairingState();
    }
}

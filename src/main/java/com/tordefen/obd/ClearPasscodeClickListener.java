package com.tordefen.obd;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class ClearPasscodeClickListener implements View.OnClickListener {
    final StartupFragment activity;

    ClearPasscodeClickListener(StartupFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getActivity());
        SharedPreferences.Editor ed = sp.edit();
        // An empty passcode mode is stored. commit() writes synchronously, so the pairing check
        // below sees it.
        ed.putString("passcode_mode", "");

        ed.commit();
        activity.checkPairingState();
    }
}

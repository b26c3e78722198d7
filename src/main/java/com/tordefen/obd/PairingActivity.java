package com.tordefen.obd;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

/**
 * Pairs a dongle. A caller that waits for the result gets the paired dongle as "selectedDongle".
 */
public class PairingActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // On re-creation the manager restores the fragment itself, and adding it again would stack
        // a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PairingFragment()).commit();
        }
    }

    @Override
    public void finish() {
        String paired = PreferenceManager.getDefaultSharedPreferences(this).getString("defaultDongle", null);
        // With no dongle paired no result is set, so the caller gets RESULT_CANCELED unless one
        // was set earlier.
        if (paired != null) {
            setResult(RESULT_OK, new Intent().putExtra("selectedDongle", paired));
        }
        super.finish();
    }
}

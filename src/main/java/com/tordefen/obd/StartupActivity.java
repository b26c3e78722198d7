package com.tordefen.obd;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher: log in, terms, passcode, then on to the pairing or the main screen.
 */
public class StartupActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        // On re-creation the manager restores the fragment itself, and adding it again would stack
        // a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.startup_fragment, new StartupFragment()).commit();
        }
    }
}

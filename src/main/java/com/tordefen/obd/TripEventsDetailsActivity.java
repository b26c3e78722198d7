package com.tordefen.obd;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The trip events stored on the phone.
 */
public class TripEventsDetailsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // On re-creation the manager restores the fragment itself, and adding it again would stack
        // a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new TripEventsDetailsFragment()).commit();
        }
    }
}

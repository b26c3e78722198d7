/*
 * Shows a screen asking the user to turn on location. The layout hosts ActivateGpsFragment, and
 * the two click methods either open the system location settings or just close the screen.
 */
package com.tordefen.obdlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.tordefen.obdlibrary.log.AppLogger;

public class ActivateGPSActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug("ActivateGPSActivity","ActivateGPSActivity created!");
        setContentView(R.layout.activity_activate_gps);
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores the one already added, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ActivateGpsFragment())
                    .commit();
        }
    }

    public void enableGPS(View view) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
        // The activity finishes at once, so coming back from settings does not show this prompt
        // again.
        finish();
    }

    public void close(View view) {
        finish();
    }
}

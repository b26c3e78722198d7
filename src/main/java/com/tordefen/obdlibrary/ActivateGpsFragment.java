/*
 * Supplies the GPS prompt's content view from a layout and keeps the same fragment instance across
 * configuration changes.
 */
package com.tordefen.obdlibrary;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


public class ActivateGpsFragment extends Fragment {

    public ActivateGpsFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_activate_gps, container, false);
        return rootView;
    }
}

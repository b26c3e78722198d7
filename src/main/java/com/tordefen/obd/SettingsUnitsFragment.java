/*
 * Shows and edits three display settings kept in the default shared preferences: distance units,
 * date format and time format. Each row shows its stored value or a default, and a tap opens a
 * list picker whose target is this fragment, with request code 888 for distance, 999 for date or
 * 777 for time. The picker calls onActivityResult directly; the choice is saved and shown in its
 * row, and for date and time the static format field in AppUtils is set to null.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tordefen.obd.util.AppUtils;

public class SettingsUnitsFragment extends BaseDialogFragment {

    /**
     * Value rows, kept so onActivityResult can show a new choice without reloading the layout.
     */
    TextView distanceText;
    TextView dateFormatText;
    TextView timeFormatText;

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_settings_units, container, false);

        ((ImageButton) layoutView.findViewById(R.id.btBack)).setOnClickListener(new SettingsBackListener(this));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Defaults when nothing is stored are km/h, dd/MM/yyyy and 24h, each one of its picker's
        // options.
        String distanceUnits = prefs.getString("distance_units", "km/h");

        distanceText = (TextView) layoutView.findViewById(R.id.txtDistance);
        distanceText.setText(distanceUnits);
        distanceText.setClickable(true);
        distanceText.setOnClickListener(new DistanceClickListener(this));


        String dateFormat = prefs.getString("date_format", "dd/MM/yyyy");
        dateFormatText = (TextView) layoutView.findViewById(R.id.txtDateFormat);
        dateFormatText.setText(dateFormat);
        dateFormatText.setClickable(true);
        dateFormatText.setOnClickListener(new DateFormatClickListener(this));

        String timeFormat = prefs.getString("time_format", "24h");
        timeFormatText = (TextView) layoutView.findViewById(R.id.txtTimeFormat);
        timeFormatText.setText(timeFormat);
        timeFormatText.setClickable(true);
        timeFormatText.setOnClickListener(new TimeFormatClickListener(this));

        return layoutView;
    }

    void showDistanceDialog() {
        DistanceDialogFragment dialogFrag = new DistanceDialogFragment();
        // The picker sends its answer straight to this fragment, so the request code alone selects
        // the branch in onActivityResult.
        dialogFrag.setTargetFragment(this, 888);
        dialogFrag.show(getFragmentManager(), "distance_dialog");
    }

    final void showDateFormatDialog() {
        DateFormatDialogFragment dialogFrag = new DateFormatDialogFragment();
        dialogFrag.setTargetFragment(this, 999);
        dialogFrag.show(getFragmentManager(), "dateformat_dialog");
    }

    final void showTimeFormatDialog() {
        TimeFormatDialogFragment dialogFrag = new TimeFormatDialogFragment();
        dialogFrag.setTargetFragment(this, 777);
        dialogFrag.show(getFragmentManager(), "dateformat_dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch needs RESULT_OK and a "units" extra, which the picker listeners always
        // supply; the value is written to preferences and shown in its row.
        if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("distance_units", data.getExtras().getString("units"));
            distanceText.setText(data.getExtras().getString("units"));
            // commit() writes synchronously; the keys distance_units, date_format and time_format
            // are the same ones onCreateView reads.
            ed.commit();
        }

        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("date_format", data.getExtras().getString("units"));
            dateFormatText.setText(data.getExtras().getString("units"));
            AppUtils.userDateFormat = null;

            ed.commit();
        }

        if (requestCode == 777 && resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("time_format", data.getExtras().getString("units"));
            timeFormatText.setText(data.getExtras().getString("units"));

            AppUtils.userTimeFormat = null;

            ed.commit();
        }

        // Other request codes reach only the base class; the three branches above also pass
        // through to it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        // Both static formats are nulled again whenever the screen stops, not only after a change.
        AppUtils.userDateFormat = null;
        AppUtils.userTimeFormat = null;

        super.onStop();
    }
}

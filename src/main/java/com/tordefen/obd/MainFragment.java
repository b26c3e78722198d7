/*
 * Keeps the drive screen's views in step with the dongle service. onCreateView binds the views and
 * units, and onResume calls refreshDisplay to reread the units and clear the readouts when
 * disconnected. onStart and onStop register and release the broadcast receivers and the
 * component's interactive mode. updateTripStats turns the latest trip event into average speed,
 * distance, duration and max speed text, using distanceScale and distanceUnit from the
 * "distance_units" preference. The SOS button toggles a sliding panel through showSosPanel and
 * hideSosPanel, and sosActive gates further touches.
 */
package com.tordefen.obd;

import android.bluetooth.BluetoothAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.obd.util.AppUtils;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.TripEvent;
import com.tordefen.obdserverlibrary.params.Params;

import java.util.List;

/**
 * Drive screen showing speed, mileage, current trip stats, and the crash, firmware and SOS panels.
 * Dongle broadcasts are received only between onStart() and onStop().
 */
public class MainFragment extends BaseDialogFragment {
    CircleView speedView;
    TextView speedText;
    TextView mileageText;
    private TextView tripAvgSpeedView;
    private TextView tripDistanceView;
    private TextView tripDurationView;
    private TextView tripMaxSpeedView;
    ImageView connStateIcon;
    ImageView engineStateIcon;
    View sosPanel;
    Button sosButton;
    View crashPanel;
    View firmwareUpgradePanel;
    TextView firmwareMessageView;
    TextView firmwareDetailView;
    ProgressBar firmwareProgressBar;
    Button closeFirmwarePanelButton;
    private FirmwareEventReceiver firmwareUpgradeReceiver;

    /**
     * Running maximum raised by updateTripStats; kept in raw units and divided by distanceScale
     * only for display.
     */
    int maxSpeed;

    /**
     * Divisor for raw distances and speeds: 1.0 for kilometres, 1.61 for miles. Set from the unit
     * preference in onCreateView and refreshDisplay.
     */
    float distanceScale = 1.0f;
    String distanceUnit = "Km";
    String speedUnit = "Km/h";
    private EventReceiver dongleStateReceiver = null;
    /**
     * updateTripStats shows figures only for the trip whose id equals this value. It starts at 0.
     */
    int currentTripId = 0;

    /**
     * While true, SosTouchListener ignores touches, so a new slide can't start over one in
     * progress. showSosPanel and hideSosPanel both set it.
     */
    boolean sosActive = false;

    /**
     * A dongle is paired, so a lost connection is shown as such.
     */
    boolean isDongleReady() {
        return getApp().getComponent().isPaired();
    }

    /**
     * Fills the four trip views from a trip event, or from the newest stored one when trip is
     * null. The figures are shown only when the dongle reports state 32; otherwise placeholders
     * are shown.
     */
    void updateTripStats(TripEvent trip, int maxSpd) {
        // With no trip given, the first entry from getTripEvents(0, 1) is used, if any.
        if (trip == null) {
            List<TripEvent> trips = getApp().getComponent().getTripEvents(0, 1);
            if (trips != null && trips.size() > 0) {
                trip = (TripEvent) trips.get(0);
            }
        }
        Dongle dongle = getApp().getComponent().getDongle();
        // Dashes are shown unless the trip matches currentTripId and the dongle state is 32.
        if (trip == null || trip.getTripId() != this.currentTripId || dongle == null || dongle.getState() != 32) {
            this.tripAvgSpeedView.setText("---");
            this.tripDistanceView.setText("---");
            this.tripDurationView.setText("--:--");
            this.tripMaxSpeedView.setText("---");
            return;
        }
        AppLogger.debug("MainFragment", "trip dist:" + trip.getAccDistance() + ", acc time:" + trip.getAccTime());
        // Raw distance is in tenths plus one. For example, accDistance 99 gives 10.0 km, and
        // accTime 599 gives 600 s, so the average is 3600 * 10 / 600 = 60.
        float dist = (((float) (trip.getAccDistance() + 1)) / 10.0f) / this.distanceScale;
        int accTime = trip.getAccTime() + 1;
        float avgSpeed = 0.0f;
        float maxTripSpeed = (float) this.maxSpeed;
        // With zero accumulated time, the average stays 0 and the max shows the stored maxSpeed
        // without unit scaling.
        if (trip.getAccTime() > 0) {
            avgSpeed = 3600.0f * (dist / ((float) accTime));
            this.maxSpeed = Math.max(trip.getMaxSpeed(), this.maxSpeed);
            maxTripSpeed = ((float) this.maxSpeed) / this.distanceScale;
        }
        this.tripAvgSpeedView.setText(String.format("%.0f", avgSpeed));
        this.tripMaxSpeedView.setText(String.format("%.0f", maxTripSpeed));
        this.tripDistanceView.setText(String.format("%.0f %s", dist, this.distanceUnit));
        this.tripDurationView.setText(formatDuration(accTime));
    }

    /**
     * Whole hours and leftover minutes; seconds are dropped. For example, 3725 gives hour 1, min
     * (3725 - 3600) / 60 = 2, shown as "01:02".
     */
    private String formatDuration(int seconds) {
        int hour = seconds / 3600;
        int min = (seconds - (hour * 3600)) / 60;
        return String.format("%02d:%02d", hour, min);
    }

    /**
     * Turns on interactive mode, resumes controller updates and registers both receivers, but only
     * while the application's serviceKilled flag is false.
     */
    public void registerReceivers() {
        CobraOBDServiceApplication app = (CobraOBDServiceApplication) getActivity().getApplication();
        if (!app.serviceKilled) {
            app.getComponent().enableInteractive();
            AppLogger.debug("MainFragment", "onStart() - enabled interactive");
            app.getController().resumeUpdates();
            // Each receiver is created and registered once; the null check prevents a second
            // registration of the same receiver if this runs again before unregisterReceivers.
            if (this.dongleStateReceiver == null) {
                this.dongleStateReceiver = new EventReceiver(this);
                IntentFilter f = new IntentFilter("com.tordefen.obdlibrary.ACTION_DONGLE_STATE_CHANGED");
                f.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_POLL_EXECUTED");
                f.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_STARTED");
                f.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_UPDATED");
                f.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_ENDED");
                f.addAction("com.tordefen.obdlibrary.ACTION_CRASH_EVENT");
                f.addAction("com.tordefen.obdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT");
                getActivity().registerReceiver(this.dongleStateReceiver, f);
            }
            // The firmware receiver listens to a single action and is kept apart from the dongle
            // receiver, so each can be released on its own.
            if (this.firmwareUpgradeReceiver == null) {
                this.firmwareUpgradeReceiver = new FirmwareEventReceiver(this);
                getActivity().registerReceiver(this.firmwareUpgradeReceiver, new IntentFilter("com.tordefen.obdlibrary.FIRMWARE_UPGRADE_EVENT"));
            }
        }
    }

    /**
     * Rereads the unit preference, clears the speed and state readouts when the dongle is not in
     * state 32, and redraws the trip stats. It also sets the crash panel's visibility from the
     * component, hides the firmware panel and prompts to enable Bluetooth if it is off.
     */
    public void refreshDisplay() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // Any value starting with "km", in any case, selects metric units; every other value
        // selects miles and mph.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("distance_units", "km/h").toLowerCase().startsWith("km")) {
            this.distanceScale = 1.0f;
            this.distanceUnit = "Km";
            this.speedUnit = "Km/h";
        } else {
            this.distanceScale = 1.61f;
            this.distanceUnit = "Miles";
            this.speedUnit = "mph";
        }
        CobraOBDServiceApplication app = (CobraOBDServiceApplication) getActivity().getApplication();
        Dongle dongle = app.getComponent().getDongle();
        // Only the disconnected case is handled here; when the state is 32 the icons and speed are
        // left as they are.
        if (dongle == null || dongle.getState() != 32) {
            this.connStateIcon.setEnabled(false);
            this.engineStateIcon.setEnabled(false);
            this.speedText.setText(R.string.unknown);
            this.speedView.setCurrentValue(0);
        }
        // Passing null makes updateTripStats fetch the newest trip itself.
        updateTripStats(null, this.maxSpeed);
        this.crashPanel.setVisibility(app.getComponent().hasCrashEvent() ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the panel's layout space, unlike the GONE set by the close button.
        this.firmwareUpgradePanel.setVisibility(View.INVISIBLE);
        if (!bta.isEnabled()) {
            // Request 111. Accepting leads to the Bluetooth enable request in onActivityResult.
            showConfirmDialog("Alert", "Please enable Bluetooth device to use this app", "Enable", "Ignore", 111, null);
        }
    }

    /**
     * Undoes registerReceivers. Interactive mode is disabled only while the service is not killed,
     * but the receivers are released either way.
     */
    public void unregisterReceivers() {
        CobraOBDServiceApplication app = CobraOBDServiceApplication.getInstance();
        if (!app.serviceKilled) {
            app.getComponent().disableInteractive();
            AppLogger.debug("MainFragment", "onStop() - disabled interactive");
        }
        // getActivity() can be null once the fragment is detached, so unregistering is skipped
        // then and the reference is kept.
        if (this.dongleStateReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(this.dongleStateReceiver);
            this.dongleStateReceiver = null;
        }
        if (this.firmwareUpgradeReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(this.firmwareUpgradeReceiver);
            this.firmwareUpgradeReceiver = null;
        }
        // Clears the flag on every call, so the next registerReceivers goes ahead.
        app.serviceKilled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Fields already default to km, so only the non-metric case needs setting here.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("distance_units", "km/h").toLowerCase().startsWith("km")) {
            this.distanceScale = 1.61f;
            this.distanceUnit = "Miles";
            this.speedUnit = "mph";
        }
        this.crashPanel = rootView.findViewById(R.id.crashPanel);
        this.firmwareUpgradePanel = rootView.findViewById(R.id.firmwareUpgradePanel);
        this.firmwareMessageView = (TextView) rootView.findViewById(R.id.txtFirmwareUpgradeMessage);
        this.firmwareDetailView = (TextView) rootView.findViewById(R.id.txtFirmwareDetailMessage);
        this.firmwareProgressBar = (ProgressBar) rootView.findViewById(R.id.firmwareProgressBar);
        this.firmwareProgressBar.getProgressDrawable().setColorFilter(-65536, PorterDuff.Mode.SRC_IN);
        this.closeFirmwarePanelButton = (Button) rootView.findViewById(R.id.btCloseFirmwarePanel);
        // The close button hides the panel with GONE through HidePanelClickListener.
        this.closeFirmwarePanelButton.setOnClickListener(new HidePanelClickListener(this));
        this.tripAvgSpeedView = (TextView) rootView.findViewById(R.id.txtCurrentTripAVGSpeed);
        this.tripDistanceView = (TextView) rootView.findViewById(R.id.txtCurrentTripDistance);
        this.tripDurationView = (TextView) rootView.findViewById(R.id.txtCurrentTripDuration);
        this.tripMaxSpeedView = (TextView) rootView.findViewById(R.id.txtCurrentTripMaxSpeed);
        this.speedText = (TextView) rootView.findViewById(R.id.txtSpeed);
        this.mileageText = (TextView) rootView.findViewById(R.id.txtMileage);
        this.connStateIcon = (ImageView) rootView.findViewById(R.id.ivConnstate);
        this.engineStateIcon = (ImageView) rootView.findViewById(R.id.ivEngineState);
        this.connStateIcon.setEnabled(false);
        this.engineStateIcon.setEnabled(false);
        this.speedView = (CircleView) rootView.findViewById(R.id.speedView);
        this.speedView.setLineColor(getResources().getColor(R.color.cobra_red));
        // 20 dp converted to pixels. For example, at density 2.0 the line is 40 px.
        this.speedView.setLineWidth((int) (20.0f * getActivity().getApplicationContext().getResources().getDisplayMetrics().density));
        // Parameter "AU" holds mileage in tenths. For example, 12345 shows "1234.5 Km", or 1234.5
        // / 1.61, shown as "766.8 Miles". A value of 0 or less shows the unknown text.
        int val = Params.getInt("AU");
        if (val > 0) {
            this.mileageText.setText(String.format("%.1f %s", (((float) val) / 10.0f) / this.distanceScale, this.distanceUnit));
        } else {
            this.mileageText.setText(R.string.unknown);
        }
        this.sosPanel = rootView.findViewById(R.id.panelSOS);
        this.sosButton = (Button) rootView.findViewById(R.id.btSOS);
        this.sosButton.setOnTouchListener(new SosTouchListener(this));
        rootView.setOnTouchListener(new DismissOnTouchListener(this));
        return rootView;

    }

    /**
     * Slides the SOS button up by 112 dp while the panel slides in from 112 dp below to its own
     * place, both over 300 ms. With fillAfter false, neither view keeps the animated offset
     * afterwards.
     */
    public void showSosPanel() {
        TranslateAnimation anim1 = new TranslateAnimation(0.0f, 0.0f, 0.0f, AppUtils.dpToPx(-112));
        anim1.setDuration(300);
        anim1.setInterpolator(new DecelerateInterpolator());
        anim1.setFillEnabled(true);
        anim1.setFillBefore(true);
        anim1.setFillAfter(false);
        anim1.setAnimationListener(new PanelSlideEndListener(this));
        TranslateAnimation anim2 = new TranslateAnimation(0.0f, 0.0f, AppUtils.dpToPx(112), 0.0f);
        anim2.setDuration(300);
        anim2.setInterpolator(new DecelerateInterpolator());
        anim2.setFillEnabled(true);
        anim2.setFillBefore(true);
        anim2.setFillAfter(false);
        // Set before the animations start, so a touch during the slide does not start another
        // toggle.
        this.sosActive = true;
        this.sosPanel.setVisibility(View.VISIBLE);
        this.sosPanel.startAnimation(anim2);
        this.sosButton.startAnimation(anim1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("MainFragment", "on fragment activityResult: " + requestCode + ", result:" + resultCode);
        // Request 111 comes from the Bluetooth confirm dialog in refreshDisplay. Accepting it asks
        // the system to enable Bluetooth under request 222, and every other result goes to the
        // base class.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 222);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handleMessage(Message msg) {
    }

    /**
     * Moves both the SOS button and the panel down by 112 dp over 300 ms. The listeners attached
     * to each animation react when it ends.
     */
    public void hideSosPanel() {
        TranslateAnimation anim1 = new TranslateAnimation(0.0f, 0.0f, 0.0f, AppUtils.dpToPx(112));
        anim1.setDuration(300);
        anim1.setFillEnabled(true);
        anim1.setFillBefore(true);
        anim1.setFillAfter(false);
        anim1.setInterpolator(new DecelerateInterpolator());
        anim1.setAnimationListener(new PanelSlideOutListener(this));
        TranslateAnimation anim2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, AppUtils.dpToPx(112));
        anim2.setDuration(300);
        anim2.setFillEnabled(false);
        anim2.setFillBefore(false);
        anim2.setFillAfter(false);
        anim2.setInterpolator(new DecelerateInterpolator());
        anim2.setAnimationListener(new HideOnEndListener(this));
        this.sosActive = true;
        this.sosPanel.startAnimation(anim2);
        this.sosButton.startAnimation(anim1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterReceivers in onStop().
        registerReceivers();
        CobraOBDServiceApplication.getInstance().getTracker().send(
                new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(getString(R.string.APP_INFO)).setAction(getString(R.string.ACTION_REALTIME_OPENED)).setLabel("Drive Monitor").build());
    }

    /**
     * Mirrors onStart: releases the receivers and interactive mode, then records the close event.
     */
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceivers();
        CobraOBDServiceApplication.getInstance().getTracker().send(
                new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(getString(R.string.APP_INFO)).setAction(getString(R.string.ACTION_REALTIME_CLOSED)).setLabel("Drive Monitor").build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A changed unit preference takes effect the next time onResume() runs.
        refreshDisplay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check avoids a second unregister when onStop() has already released the receiver.
        if (this.dongleStateReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(this.dongleStateReceiver);
            this.dongleStateReceiver = null;
        }
    }
}

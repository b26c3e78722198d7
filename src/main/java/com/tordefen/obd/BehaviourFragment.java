/*
 * Shows a vehicle's driving summary: three distance bars, the share of distance outside the no-GPS
 * total, an overall score and three KPI gauges. onCreateView finds the views, fills the plate and
 * last-update labels and picks km or miles from the distance_units preference. onShow and a swipe
 * refresh open a wait dialog and start a TripCheckTask; handleMessage rebinds on 777. bindData
 * reads the first vehicle in the server client's customerInfo and fills every panel, dividing
 * distances by the distanceFactor and distanceUnit that onCreateView set earlier. It hides the
 * score and KPI containers when their data is absent or the provider is SK97.
 */
package com.tordefen.obd;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.obd.util.AppUtils;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.params.Params;

import org.json.JSONArray;
import org.json.JSONObject;

public class BehaviourFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener {

    View scoreContainer;
    View pointsContainer;
    Button reloadButton;
    View msgPanel;
    SwipeRefreshLayout refreshLayout;
    TextView lastUpdateView;
    private PolarView polarView;
    private PaintStyle[] bars;
    private TextView percentText;
    private CircleView scoreView;
    private TextView scoreDescText;
    private TextView scoreValueText;
    private TextView kpi1NameText;
    private TextView kpi1ValueText;
    private ImageView kpi1Progress;
    private TextView kpi2NameText;
    private TextView kpi2ValueText;
    private ImageView kpi2Progress;
    TextView messageText;
    private TextView kpi3NameText;
    private TextView kpi3ValueText;
    private ImageView kpi3Progress;
    private View kpiPanels;
    /**
     * Divisor from km to the shown unit: 1 for km, or 1.61 once onCreateView selects miles.
     */
    private float distanceFactor = 1f;
    /**
     * Appended straight after the number in each bar label, so it carries its own leading space.
     */
    private String distanceUnit = " Km";

    /**
     * forced goes to the task unchanged. Hiding msgPanel first keeps an old message from showing
     * while loading; bindData shows it again if no vehicle is found.
     */
    void loadData(boolean forced) {
        msgPanel.setVisibility(View.GONE);
        // The server client's password is stored under "ga" and committed before the task is
        // started.
        Params.putString("ga", getApp().getController().getServerClient().getPassword());
        Params.commit();
        showWaitDialog(0, null);
        new TripCheckTask(handler, forced).execute(new String[]{null});
    }

    /**
     * With no vehicle found, the KPI panels are hidden and the message panel is shown instead.
     */
    private void bindData() {
        boolean sk97vehicle = false;
        JSONObject vi = getApp().getController().getServerClient().customerInfo;
        JSONObject vehicle = null;
        if (vi != null) {
            try {
                // vehicle may arrive as a single object or as an array; for an array only the
                // first entry is used.
                Object objvehs = vi.optJSONObject("vehicles").opt("vehicle");
                if (objvehs != null) {
                    if (objvehs instanceof JSONObject) {
                        vehicle = (JSONObject) objvehs;
                    } else if (objvehs instanceof JSONArray) {
                        vehicle = ((JSONArray) objvehs).optJSONObject(0);
                    }
                }
                // The provider is matched case-insensitively; for an SK97 vehicle the score and
                // KPI sections are hidden further down.
                sk97vehicle = "SK97".equalsIgnoreCase(vehicle.optString("serviceProvider", null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(vehicle != null) {
            kpiPanels.setVisibility(View.VISIBLE);
            msgPanel.setVisibility(View.GONE);
            String lastUp = vehicle.optString("lastUpdate");

            // lastUpdate is parsed with the pattern yyyy-MM-dd and then formatted for display.
            String uiLastUp = AppUtils.formatDateTime(getActivity(), AppUtils.parseDate(lastUp, "yyyy-MM-dd"), false);
            lastUpdateView.setText(getString(R.string.last_update, uiLastUp));

            float forecast = (float) vehicle.optDouble("forecastedKm", 0);
            // A forecast under 1 km draws a 3000 placeholder bar, while the label still prints the
            // real forecast.
            float forecastBar = forecast;
            if (forecastBar < 1)
                forecastBar = 3000;
            // declaredKm falls back to 10000 when the field is absent.
            float declared = (float) vehicle.optDouble("declaredKm", 10000);
            // scale of the bars: the declared distance, or the forecast when none is declared
            float scale = declared;
            if (scale < 1)
                scale = forecast;

            // bars are drawn at least a quarter of the scale long
            if (forecastBar < (scale / 4)) {
                forecastBar = scale / 4;
            }

            // Same quarter floor for the driven bar: with declared 10000, driven 1200 is drawn at
            // 2500 while its label still reads 1200.
            float driven = (float) vehicle.optDouble("totDistanceKm", 0);
            float drivenBar = driven;
            if (drivenBar < (scale / 4)) {
                drivenBar = scale / 4;
            }
            // Used only for the percentage below.
            float nogps = (float) vehicle.optDouble("totDistanceKmNoGps", 0);

            AppLogger.debug("BehaviourFragment", String.format("declaredKm: %f, driven: %f, forecasted: %f", declared, driven, forecast));

            // All three bars get scale * 4 / 3 as their third argument. With declared 10000 that
            // is 13333.3, so the declared value sits at three quarters of it. With forecast 0 and
            // driven 1200, the bar values are 2500, 3000 and 10000.
            bars = new PaintStyle[3];
            // Labels divide km by distanceFactor and truncate to int: 2000 km in miles mode gives
            // 1242.2, printed as 1242 Miles.
            bars[0] = new PaintStyle(Color.YELLOW, AppUtils.dpToPx(20), scale * 4 / 3, drivenBar, AppUtils.dpToPx(16), Color.GRAY, getString(R.string.driven) + ((int) (driven / distanceFactor)) + distanceUnit);
            bars[1] = new PaintStyle(0xFFFF9900, AppUtils.dpToPx(20), (scale * 4) / 3, forecastBar, AppUtils.dpToPx(16), Color.WHITE, getString(R.string.estimated) + ((int) (forecast / distanceFactor)) + distanceUnit);
            bars[2] = new PaintStyle(0xFF999999, AppUtils.dpToPx(20), (scale * 4) / 3, declared, AppUtils.dpToPx(16), Color.WHITE, getString(R.string.declared) + ((int) (declared / distanceFactor)) + distanceUnit);

            polarView.setBars(bars);

            int perc = 0;
            if (driven > 0) {
                // Integer share of distance outside totDistanceKmNoGps: driven 200 and nogps 50
                // give 75. With nothing driven it stays 0, which also avoids a division by zero.
                perc = (int) ((driven - nogps) * 100.0 / driven);
            }
            percentText.setText(perc + " %");

            // The score panel is filled only when qpTotal exists and the provider is not SK97.
            // Missing fields default to max 1000, score 0 and description ---.
            JSONObject qpTotal = vehicle.optJSONObject("qpTotal");
            if (qpTotal != null && !sk97vehicle) {
                int maxScore = qpTotal.optInt("maxScore", 1000);
                int score = qpTotal.optInt("score", 0);
                String scoreDesc = qpTotal.optString("scoreDesc", "---");

                scoreView.setMaxValue(maxScore);
                scoreView.setLineColor(Color.RED);
                scoreView.setLineWidth(AppUtils.dpToPx(16));
                scoreView.setCurrentValueImmediate(score);

                scoreDescText.setText(scoreDesc);
                scoreValueText.setText(score + "/" + maxScore);
            } else {
                scoreContainer.setVisibility(View.GONE);
            }

            JSONArray kpis = null;
            JSONObject aux = vehicle.optJSONObject("kpis");
            if (aux != null) {
                // If kpis.kpi is missing or not an array, kpis stays null and the points container
                // is hidden.
                kpis = aux.optJSONArray("kpi");
            }

            // Exactly the first three KPI entries are read. A missing entry reads as an empty
            // one, shown as 0/0 without a name.
            if (kpis != null && !sk97vehicle) {
                aux = kpis.optJSONObject(0) != null ? kpis.optJSONObject(0) : new JSONObject();
                int k1Score = aux.optInt("score");
                int k1Max = aux.optInt("maxScore");
                String k1Name = aux.optString("name");
                aux = kpis.optJSONObject(1) != null ? kpis.optJSONObject(1) : new JSONObject();
                int k2Score = aux.optInt("score");
                int k2Max = aux.optInt("maxScore");
                String k2Name = aux.optString("name");
                aux = kpis.optJSONObject(2) != null ? kpis.optJSONObject(2) : new JSONObject();
                int k3Score = aux.optInt("score");
                int k3Max = aux.optInt("maxScore");
                String k3Name = aux.optString("name");

                kpi1NameText.setText(k1Name);
                kpi2NameText.setText(k2Name);
                kpi3NameText.setText(k3Name);
                kpi1ValueText.setText(k1Score + "/" + k1Max);
                kpi2ValueText.setText(k2Score + "/" + k2Max);
                kpi3ValueText.setText(k3Score + "/" + k3Max);

                // Integer math: score 50 of max 99 gives 200 - 10000 / 100 = 100. The + 1 keeps
                // the divisor at least 1, so an empty 0/0 entry yields 200.
                int k1pad = 200 - ((k1Score * 200) / (k1Max + 1));
                int k2pad = 200 - ((k2Score * 200) / (k2Max + 1));
                int k3pad = 200 - ((k3Score * 200) / (k3Max + 1));

                // The computed value is applied as right padding, converted from dp to pixels.
                kpi1Progress.setPadding(0, 0, AppUtils.dpToPx(k1pad), 0);
                kpi2Progress.setPadding(0, 0, AppUtils.dpToPx(k2pad), 0);
                kpi3Progress.setPadding(0, 0, AppUtils.dpToPx(k3pad), 0);
            } else {
                pointsContainer.setVisibility(View.GONE);
            }
        } else {
            // No vehicle: only the message panel is shown.
            kpiPanels.setVisibility(View.GONE);
            msgPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.kpi_fragment, container, false);
        msgPanel = fragmentView.findViewById(R.id.msgPanel);
        reloadButton = (Button) fragmentView.findViewById(R.id.btReloadTrips);
        reloadButton.setOnClickListener(new ReloadBehaviourClickListener(this));
        messageText = (TextView) fragmentView.findViewById(R.id.txtMsg);
        refreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        lastUpdateView = (TextView) fragmentView.findViewById(R.id.lbLastUpdate);

        polarView = (PolarView) fragmentView.findViewById(R.id.polarView);
        percentText = (TextView) fragmentView.findViewById(R.id.txtPerc);
        scoreView = (CircleView) fragmentView.findViewById(R.id.scoreView);
        scoreDescText = (TextView) fragmentView.findViewById(R.id.txtScore);
        scoreValueText = (TextView) fragmentView.findViewById(R.id.txtScoreValue);
        kpi1NameText = (TextView) fragmentView.findViewById(R.id.lbKpi1);
        kpi1ValueText = (TextView) fragmentView.findViewById(R.id.txtKpi1);
        kpi1Progress = (ImageView) fragmentView.findViewById(R.id.kpiProgress1);
        kpi2NameText = (TextView) fragmentView.findViewById(R.id.lbKpi2);
        kpi2ValueText = (TextView) fragmentView.findViewById(R.id.txtKpi2);
        kpi2Progress = (ImageView) fragmentView.findViewById(R.id.kpiProgress2);
        kpi3NameText = (TextView) fragmentView.findViewById(R.id.lbKpi3);
        kpi3ValueText = (TextView) fragmentView.findViewById(R.id.txtKpi3);
        kpi3Progress = (ImageView) fragmentView.findViewById(R.id.kpiProgress3);

        kpiPanels = fragmentView.findViewById(R.id.kpiPanels);

        scoreContainer = fragmentView.findViewById(R.id.scoreContainer);
        pointsContainer = fragmentView.findViewById(R.id.pointsContainer);

        ImageButton ib = (ImageButton) fragmentView.findViewById(R.id.btInfoPolar);
        ib.setOnClickListener(new PolarInfoClickListener(this));

        ib = (ImageButton) fragmentView.findViewById(R.id.btInfoScore);
        ib.setOnClickListener(new ScoreInfoClickListener(this));

        // Everything below runs in one try. Any failure, for example a null first contract or
        // asset, stops the remaining steps and shows the message panel.
        try {
            String assetDesc = "---";
            if (getApp().getController().getServerClient().contracts != null) {
                // The plate number is taken from the first contract's asset; it stays --- when
                // contracts is null.
                assetDesc = getApp().getController().getServerClient().contracts.optJSONObject(0).optJSONObject("asset").optString("plateNumber");
            }
            try { // the layout may lack the plate view
                TextView txt = (TextView) fragmentView.findViewById(R.id.lbCode);
                txt.setText(assetDesc);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Repeats the vehicle lookup from bindData, so the last-update label is filled before
            // any load. It stays --- without a vehicle.
            String uiLastUp = "---";
            JSONObject vi = getApp().getController().getServerClient().customerInfo;
            if (vi != null) {
                Object objvehs = vi.optJSONObject("vehicles").opt("vehicle");
                JSONObject vehicle = null;
                if (objvehs != null) {
                    if (objvehs instanceof JSONObject) {
                        vehicle = (JSONObject) objvehs;
                    } else if (objvehs instanceof JSONArray) {
                        vehicle = ((JSONArray) objvehs).optJSONObject(0);
                    }
                }
                if (vehicle != null) {
                    String lastUp = vehicle.optString("lastUpdate");
                    uiLastUp = AppUtils.formatDateTime(getActivity(), AppUtils.parseDate(lastUp, "yyyy-MM-dd"), false);
                }
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // The value is lowercased, and anything not starting with km switches to miles: "Mph"
            // becomes "mph" and selects miles, while a missing value uses km/h.
            String uiSpeedUnit = prefs.getString("distance_units", "km/h").toLowerCase();
            if (!uiSpeedUnit.startsWith("km")) {
                distanceFactor = 1.61f;
                distanceUnit = " Miles";
            }

            lastUpdateView.setText(getString(R.string.last_update, uiLastUp));

        } catch (Exception e) {
            e.printStackTrace();
            msgPanel.setVisibility(View.VISIBLE);
        }

        return fragmentView;
    }

    @Override
    public void onRefresh() {
        showWaitDialog(0, null);
        new TripCheckTask(handler, true).execute();
    }

    @Override
    public void handleMessage(Message msg) {
        // 777 ends the refresh animation and rebinds the data; 888 ends it and closes the wait dialog.
        switch (msg.what) {
            case 777:
                refreshLayout.setRefreshing(false);
                bindData();
                dismissDialogs();
                break;
            case 888:
                refreshLayout.setRefreshing(false);
                dismissDialogs();
                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends an analytics event when the fragment resumes, paired with the closing event in
        // onPause; both carry the label Drive Monitor.
        CobraOBDServiceApplication.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(getString(R.string.APP_INFO))
                .setAction(getString(R.string.ACTION_KPI_OPENED)).setLabel("Drive Monitor").build());

    }

    @Override
    public void onPause() {
        super.onPause();
        CobraOBDServiceApplication.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(getString(R.string.APP_INFO))
                .setAction(getString(R.string.ACTION_KPI_CLOSED)).setLabel("Drive Monitor").build());
    }

    @Override
    public void onShow() {
        super.onShow();
        // Showing the page loads without forcing.
        loadData(false);
    }

}

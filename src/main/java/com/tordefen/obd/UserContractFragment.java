/*
 * Screen that shows the user's contract and vehicle details and offers logout. Each resume starts
 * a ContractLoadTask without force, and each swipe refresh starts one with force. The task writes
 * contract and calls bindContract to fill the views. The logout button opens a confirm dialog with
 * request code 100, and its OK result in onActivityResult clears stored settings and posts
 * LogoutRedirect one second later.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tordefen.obd.util.AppUtils;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.params.Params;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class UserContractFragment extends BaseDialogFragment implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * The loading view, last-update label and swipe container are package-visible, and
	 * ContractLoadTask updates them directly.
	 */
	View loadingView;
	TextView lastUpdateLabel;
	private View contractDataPanel;

	private View rootView;

	/**
	 * Set by ContractLoadTask from the first entry of the response's "contract" array;
	 * bindContract requires it to be non-null.
	 */
	JSONObject contract;

	SwipeRefreshLayout swipeContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_user_contract, container,
				false);

		contractDataPanel = rootView.findViewById(R.id.contractDataPanel);

		loadingView = rootView.findViewById(R.id.loading);

		swipeContainer = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(this);

		// Configure the refreshing colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		lastUpdateLabel = (TextView) rootView.findViewById(R.id.lbLastUpdate);

		Button logoutBtn = (Button) rootView.findViewById(R.id.btLogout);

		logoutBtn.setOnClickListener(new ContractLogoutClickListener(this));

		return rootView;
	}

	/**
	 * Fills the panel from contract, and missing string keys show as empty text. contract must
	 * carry an "asset" object, since its fields are read without a null check.
	 */
	public void bindContract() {
		contractDataPanel.setVisibility(View.VISIBLE);
		JSONObject asset = contract.optJSONObject("asset");

		((TextView) rootView.findViewById(R.id.txtContractNumber))
				.setText(contract.optString("contractNumber"));

		((TextView) rootView.findViewById(R.id.txtContractType))
				.setText(contract.optString("contractType"));
		((TextView) rootView.findViewById(R.id.txtLastName))
				.setText(contract.optString("customerLastName"));

		((TextView) rootView.findViewById(R.id.txtFirstName))
				.setText(contract.optString("customerFirstName"));

		// Dates show as day/month/four-digit year in the device's default time zone, and a date
		// that parseIsoDate cannot read shows "---".
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date sDate = AppUtils.parseIsoDate(contract
				.optString("activationDate"));
		if (sDate == null) {
			((TextView) rootView.findViewById(R.id.txtActivationDate))
					.setText("---");

		} else {
			((TextView) rootView.findViewById(R.id.txtActivationDate))
					.setText(sdf.format(sDate));
		}

		Date eDate = AppUtils.parseIsoDate(contract
				.optString("expirationDate"));

		if (eDate == null) {
			((TextView) rootView.findViewById(R.id.txtExpirationDate))
					.setText("---");

		} else {
			((TextView) rootView.findViewById(R.id.txtExpirationDate))
					.setText(sdf.format(eDate));
		}

		((TextView) rootView.findViewById(R.id.txtMaker)).setText(asset
				.optString("maker"));

		((TextView) rootView.findViewById(R.id.txtModel)).setText(asset
				.optString("model"));

		((TextView) rootView.findViewById(R.id.txtPlateNumber)).setText(asset
				.optString("plateNumber"));

		((TextView) rootView.findViewById(R.id.txtColor)).setText(asset
				.optString("color"));

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the logout confirmation (code 100 with RESULT_OK) is handled here; everything else
		// goes to the base fragment.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {

			Params.putString("gW", "");
			Params.putString("gX", "");
			Params.commit();
			// All default shared preferences are cleared and written synchronously with commit,
			// before the redirect runs.
			SharedPreferences defaultSharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity()
							.getApplicationContext());
			SharedPreferences.Editor ed = defaultSharedPrefs
					.edit();
			ed.clear();
			ed.commit();

			CobraOBDServiceApplication.getInstance().getComponent().reset();
			CobraOBDServiceApplication.getInstance().serviceKilled = true;
			// A Handler made here runs LogoutRedirect on this thread's looper after 1000 ms, once
			// the controller state has been reset.
			Handler h = new Handler();
			h.postDelayed(new LogoutRedirect(this), 1000);

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void handleMessage(Message message) {

	}

	@Override
	public void onResume() {

		super.onResume();
		// Each resume reloads without force; the task touches the views only if the fragment is
		// still resumed when it finishes.
		new ContractLoadTask(this, false).execute();

	}

	@Override
	public void onRefresh() {
		AppLogger.debug("UserContractFragment", "Refresh contract data");
		new ContractLoadTask(this, true).execute();

	}
}

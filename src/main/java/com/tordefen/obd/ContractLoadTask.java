/*
 * Loads the user's contract off the main thread and fills UserContractFragment with it.
 * onPreExecute shows the loading view, and doInBackground asks the server client for contracts.
 * onPostExecute acts only while the fragment is resumed: it hides the loading indicators and
 * either binds the first contract and last-update time or shows an error dialog.
 */
package com.tordefen.obd;

import android.os.AsyncTask;
import android.view.View;

import com.tordefen.obd.util.AppUtils;
import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.log.AppLogger;

import java.util.Date;

import org.json.JSONObject;

public class ContractLoadTask extends AsyncTask<Void, Void, JSONObject> {

	private UserContractFragment fragment;
	private boolean force;
	private Exception error;

	public ContractLoadTask(UserContractFragment fragment, boolean force) {
		this.fragment = fragment;
		this.force = force;
	}

	@Override
	protected void onPreExecute() {
		fragment.loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject result;
		try {
			AppLogger.debug("UserContractfragment",
					"Loading contract data,  force=" + force);
			// Example: force is true and the client holds no contracts yet. The session is checked
			// and a non-forced fetch is tried, and the forced fetch below runs only if that
			// returns null. With force false, this block is skipped.
			if (force
					&& fragment.getApp().getController().getServerClient().contracts == null) {
				AppLogger.debug("UserContractfragment",
						"Loading contract data,  force=" + force);
				fragment.getApp().getController().getServerClient().checkSession();
				result = fragment.getApp().getController().getServerClient().getContracts(false);
				if (result != null) {
					return result;
				}
			}
			
			result = fragment.getApp().getController().getServerClient().getContracts(force);
		} catch (ObdException e) {

			e.printStackTrace();
			// Only ObdException is kept for the error dialog; a null result with no stored error
			// gets the generic message.
			this.error = e;
			result = null;

		}

		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// Nothing on screen is touched unless isResumed() is true.
		if (this.fragment != null && fragment.isResumed()) {
			fragment.loadingView.setVisibility(View.GONE);
			fragment.swipeContainer.setRefreshing(false);
			if (result != null) {

				// The response needs a "contract" array whose first entry is an object, since
				// bindContract reads it.
				fragment.contract = result.optJSONArray("contract")
						.optJSONObject(0);

				fragment.bindContract();

				// A missing or zero timestamp leaves the last-update label unchanged.
				long l = result.optLong("lastUpdatedTimestamp", 0L);

				if (l > 0L) {
					Date lastv = new Date(l);

					fragment.lastUpdateLabel.setText(fragment.getString(
							R.string.last_update,
							AppUtils.formatDateTime(fragment.getActivity(), lastv, true)));
				}

			} else {
				if (this.error != null && this.error instanceof ObdException) {
					fragment.showMessageDialog(fragment.getString(R.string.error),
							this.error.getMessage(), 0, null);

				} else {
					fragment.showMessageDialog(
							fragment.getString(R.string.error),
							TimeUtils
									.getStringResource("unexpected.error"),
							0, null);
				}
			}
		}

	}

}

/*
 * Loads one page of trip summaries from the server on a background thread and shows them in a
 * TripFragment. onPreExecute shows the loading bar unless silent and sets loadingMore;
 * doInBackground passes the page argument to loadTrips, which resolves the device id if needed and
 * fetches the summary; onPostExecute hands the JSON to showTrips. showTrips parses and filters the
 * trips, then appends them to the fragment's adapter or creates one, or shows an error or empty
 * message. The error field carries a background failure over to showTrips.
 */
package com.tordefen.obd;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.tordefen.obd.util.AppUtils;
import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.Trip;
import com.tordefen.obdserverlibrary.ServerApplication;
import com.tordefen.obdserverlibrary.ServerController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripLoadTask extends AsyncTask {
	TripFragment fragment;
	String deviceId;
	/**
	 * Page requested by the last loadTrips call; may be null.
	 */
	private Integer page;
	Exception error=null;
	private boolean silent=false;
	private boolean forceReload=false;
	public TripLoadTask() {
		super();
	}
	public TripLoadTask(TripFragment frag, String deviceId) {
		this.fragment=frag;
		this.deviceId=deviceId;
	}
	public TripLoadTask(TripFragment frag, String deviceId, boolean silent, boolean forceReload) {
		this.fragment=frag;
		this.deviceId=deviceId;
		this.silent=silent;
		this.forceReload=forceReload;
	}
	public TripFragment getFragment() {
		return fragment;
	}
	/**
	 * At least one argument must be passed; its first value is the page, possibly null. With no
	 * device id, contracts are fetched and the first contract's deviceId is used and kept for
	 * later calls. A null page with forceReload drops the fragment's adapter so showTrips builds a
	 * new one. Failures are stored in error and give a null result.
	 */
	protected JSONObject loadTrips(Integer... pages) {
		error=null;
		JSONObject result=null;
		ServerController controller=ServerApplication.getAppInterface().getController();
		page=pages[0];
		try {
			if (deviceId==null) {
				controller.getServerClient().getContracts(false);
				deviceId=ServerApplication.getAppInterface().getController().getServerClient().contracts.optJSONObject(0).optString("deviceId");
			}
			result=controller.getServerClient().getTripsSummary(deviceId, pages[0],forceReload);
			if (forceReload && page==null) {
				fragment.tripAdapter=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			error=e;
			result=null;
		}
		return result;
	}
	
	/**
	 * Runs on the UI thread and clears the loading state before anything else, even when the
	 * result is then discarded.
	 */
	protected void showTrips(JSONObject result) {
		fragment.loadingMore=false;
		fragment.loadingBar.setVisibility(View.GONE);
		fragment.swipeRefresh.setRefreshing(false);
		ArrayList tripList=null;
		if (result!=null) {
			JSONArray rta=result.optJSONArray("trip");
			tripList=new ArrayList();
			if (rta!=null && rta.length()>0) {
				int l=rta.length();
				for (int t=0;t<l;t++) {
					JSONObject trip=(JSONObject)rta.optJSONObject(t);
					Trip tripObject=new Trip();
					// averageSpeed is integer-divided by 10, e.g. 657 gives 65; missing
					// coordinates become 0, which the adapter treats as unknown.
					tripObject.setAvgSpeed(trip.optInt("averageSpeed")/10);
					tripObject.setEndLatitude(trip.optDouble("stopLatitude",0));
					tripObject.setEndLongitude(trip.optDouble("stopLongitude",0));
					tripObject.setEndTime(AppUtils.parseIsoDate(trip.optString("stopDate")));
					tripObject.setMaxSpeed(trip.optInt("topSpeed",0));
					tripObject.setStartLatitude(trip.optDouble("startLatitude",0));
					tripObject.setStartLongitude(trip.optDouble("startLongitude",0));
					tripObject.setStartTime(AppUtils.parseIsoDate(trip.optString("startDate")));
					tripObject.setTotalDistance(trip.optInt("distance"));
					tripObject.setTotalTime(trip.optInt("runningTime"));
					tripObject.setTripId(trip.optInt("tripId"));
					tripList.add(tripObject);
				}
			}
		}
		// A failed load or a fragment that is no longer resumed takes this branch; with no
		// fragment or activity, nothing more is shown.
		if (result==null || tripList==null || getFragment()==null || !getFragment().isResumed() || getFragment().getActivity()==null) {
			if (fragment==null || fragment.getActivity()==null || !fragment.isResumed())
				return;
			// Without an adapter the message panel explains the failure; an ObdException whose
			// message contains "found" after its first character, e.g. "No trips found", shows the
			// no-trip-data text, otherwise its own message.
			if (fragment.tripAdapter==null) {
				fragment.messageText.setText(R.string.server_connection_error);
				if (error!=null && error instanceof ObdException) {
					ObdException e=(ObdException)error;
					if (e.getMessage()!=null && e.getMessage().length()>0) {
						if (e.getMessage().indexOf("found") > 0) {
							fragment.messageText.setText(R.string.no_trip_data_found);
						} else {
							fragment.messageText.setText(e.getMessage());
						}
					}	
				}
				fragment.messagePanel.setVisibility(View.VISIBLE);
			} else {
				fragment.tripList.setVisibility(View.VISIBLE);
				fragment.tripAdapter.addTrips(null);
				fragment.tripAdapter.notifyDataSetChanged();
				if (error!=null && error instanceof ObdException) {
					ObdException e=(ObdException)error;
					int code=e.getErrorCode();
					if (code!=400 && code!=404) {
						fragment.showMessageDialog(fragment.getString(R.string.error), e.getMessage(), 0, null);
					}
				} else {
					fragment.showMessageDialog(fragment.getString(R.string.error), TimeUtils.getStringResource("unexpected.error"), 0, null);
				}
			}
		} else {
			AppLogger.debug("TripFragment","found "+tripList.size()+" trips");
			if (tripList.size()>0) {
				Date now=TimeUtils.getServerDate();
				ArrayList tripList2=new ArrayList();
				for (Trip trip:(ArrayList<Trip>)tripList) {
					// lastTripIndex ends as the id of the page's last trip, including trips that
					// are skipped below.
					fragment.lastTripIndex=trip.getTripId();
					if (trip.getTotalTime()<60) {
						//skip trips shorter than one minute
						continue;
					}
					// Trips with no start time or starting after the server's current date are
					// dropped.
					if (trip.getStartTime()==null || trip.getStartTime().after(now)) {
						AppLogger.debug("TripFragment","skip trip "+trip.getTripId()+" because start time is in the future");
						continue;
					}
					//the end time may be at most 24 hours after the start time
					GregorianCalendar nowPlus1=new GregorianCalendar();
					nowPlus1.setTime(trip.getStartTime());
					nowPlus1.add(Calendar.HOUR_OF_DAY,24);
					// E.g. a trip starting at 10:00 and ending at 11:00 the next day, or ending
					// before it starts, is dropped.
					if (trip.getEndTime()==null || trip.getEndTime().after(nowPlus1.getTime()) 
							|| trip.getEndTime().before(trip.getStartTime())) {
						AppLogger.debug("TripFragment","skip trip "+trip.getTripId()+" because end time is in the future");
						continue;
					}
					tripList2.add(trip);
				}
				// The page is appended only while the list still shows an adapter; otherwise a new
				// adapter replaces it. If every trip was filtered out, addTrips receives an empty
				// list and ends paging.
				if (fragment.tripAdapter!=null && fragment.tripList.getAdapter()!=null) {
					fragment.tripAdapter.addTrips(tripList2);
				} else {
					fragment.tripAdapter=new TripListAdapter(getFragment(),tripList2);
					fragment.tripList.setAdapter(fragment.tripAdapter);
				}
				fragment.tripList.setVisibility(View.VISIBLE);
				Date serverDate=TimeUtils.getServerDate();
				// The server's lastUpdatedTimestamp in milliseconds is preferred over the server
				// date when present and positive.
				long syncMillis=result.optLong("lastUpdatedTimestamp",0);
				if (syncMillis>0)
					serverDate=new Date(syncMillis);
				fragment.lastUpdateLabel.setText(fragment.getString(R.string.last_update, AppUtils.formatDateTime(fragment.getActivity(),serverDate,true)));
			} else {
				// An empty page with no adapter shows the no-data message and a toast; with an
				// adapter it only ends paging.
				if (fragment.tripAdapter==null) {
					fragment.messageText.setText(R.string.no_trip_data_found);
					fragment.messagePanel.setVisibility(View.VISIBLE);
					Toast.makeText(fragment.getActivity(), R.string.no_trip_data_found, Toast.LENGTH_SHORT).show();	
				} else {
					AppLogger.debug("TripFragment","No more trips to load");
					fragment.tripList.setVisibility(View.VISIBLE);
					fragment.tripAdapter.addTrips(null);
					fragment.tripAdapter.notifyDataSetChanged();
				}
			}
		} 
	}
	@Override
	protected Object doInBackground(Object... arg0) {
		// The raw task gets its arguments as an Object[], so they are copied into an Integer[].
		return loadTrips(java.util.Arrays.copyOf(arg0, arg0.length, Integer[].class));
	}
	@Override
	protected void onPostExecute(Object result) {
		showTrips((JSONObject)result);
	}
	@Override
	protected void onPreExecute() {
		if (!silent) {
			fragment.loadingBar.setVisibility(View.VISIBLE);
			fragment.tripList.setVisibility(View.GONE);
			fragment.messagePanel.setVisibility(View.GONE);;
		}
		// loadingMore is set even for silent loads; showTrips clears it.
		fragment.loadingMore=true;
	}

}

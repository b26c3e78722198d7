/*
 * Backs a list of trips with one row per trip plus, while more trips may exist, a trailing
 * load-more row whose binding asks the fragment to update. Each trip row shows times, speeds,
 * distance and duration scaled to the chosen unit, and start and end addresses, queuing missing
 * ones before starting a GeocodeThread. Per-position MarkerInfo entries in expandedStates track
 * whether a row's map is expanded; toggleExpanded flips that state and getView runs the expand or
 * collapse animation once, starting a MapImageThread to fetch the map image when none is cached.
 * Background threads report back by posting to handler.
 */
package com.tordefen.obd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.obd.util.AppUtils;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.Trip;
import com.tordefen.obdlibrary.trip.TripEvent;
import com.tordefen.obdserverlibrary.ServerController;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TripListAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Trips shown in rows; null only with the no-argument constructor, in which case getCount is
	 * 0.
	 */
	private List trips;
	Context context;
	private LayoutInflater inflater;
	private float density;
	/**
	 * Maps a row position (boxed Integer) to its MarkerInfo; positions with no entry are treated
	 * as collapsed with no map.
	 */
	private HashMap expandedStates=new HashMap();
	Geocoder geocoder;
	private SimpleDateFormat dateFormat=new SimpleDateFormat("EEE d MMMM yyyy, HH:mm");
	private SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");
	/**
	 * Created on the thread that builds the adapter, so posted runnables run on that thread's
	 * looper.
	 */
	Handler handler=new Handler();
	/**
	 * Divisor applied to speeds and distances: 1 for kilometres, 1.61 when miles are chosen.
	 */
	private float unitScale=1;
	private String distanceUnit="Km";
	private BaseDialogFragment fragment;
	private GeocodeThread geocodeThread;
	/**
	 * While true, getCount adds a load-more row; addTrips clears it on an empty page and nothing
	 * in this class sets it back.
	 */
	private boolean hasMoreTrips=true;

	public TripListAdapter(BaseDialogFragment fragment, List data) {
		super();
		this.trips=data;
		this.fragment=fragment;
		this.context=fragment.getActivity().getApplicationContext();
		density=context.getApplicationContext().getResources().getDisplayMetrics().density;
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		geocoder=new Geocoder(context);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Any unit not starting with "km" after lowercasing selects miles; e.g. "MPH" becomes
		// "mph" and sets the scale to 1.61.
		String distanceUnit=settings.getString("distance_units", "km/h");
		distanceUnit=distanceUnit.toLowerCase();
		if (!distanceUnit.startsWith("km")) {
			unitScale=1.61f;
			this.distanceUnit="Miles";
		}
	}
	
	/**
	 * Geocoding requests keyed as "S" or "E" plus the row position, each added once by getView
	 * before a GeocodeThread is started.
	 */
	Vector<String> pendingLabels=new Vector<String>();
	
	/**
	 * Called from MapImageThread since it does network I/O: fetches the trip's GPS events for the
	 * first contract's device, stores them in the trip, and requests a static map image with start
	 * and end markers and an encoded path. Any exception yields the error icon instead; a response
	 * body that cannot be decoded gives null.
	 */
	Bitmap buildMapBitmap(Trip trip) {
		Bitmap image=null;
		try {
			ServerController controller=CobraOBDServiceApplication.getInstance().getController();
			//create path
			String deviceId=controller.getServerClient().contracts.optJSONObject(0).optString("deviceId");
			List events=controller.getServerClient().getTripLocations(deviceId, trip.getTripId());
			trip.setEvents(events);
			StringBuilder request=new StringBuilder(
					"http://maps.googleapis.com/maps/api/staticmap?size=640x400&sensor=true&key=YOUR_API_KEY");
			// A zero latitude means the point is missing, so its marker is left out; %7c is the
			// URL-encoded '|' separator.
			if (trip.getStartLatitude()!=0)
				request.append("&markers=color:green%7clabel:S%7c").append(trip.getStartLatitude()).append(",").append(trip.getStartLongitude());
			if (trip.getEndLatitude()!=0)
				request.append("&markers=color:red%7clabel:E%7c").append(trip.getEndLatitude()).append(",").append(trip.getEndLongitude());
			// The path joins the start point, every event whose latitude and longitude are not
			// both zero, and the end point, in that order.
			if (trip.getEvents()!=null && trip.getEvents().size()>0) {
	    		ArrayList polyPoints=new ArrayList();
	    		if (trip.getStartLatitude()!=0)
	    			polyPoints.add(new LatLng(trip.getStartLatitude(),trip.getStartLongitude()));
	    		for (TripEvent event:(List<TripEvent>)trip.getEvents()) {
	    			if (event.getGpsLatitude()==0 && event.getGpsLongitude()==0)
	    				continue;
	    			polyPoints.add(new LatLng(event.getGpsLatitude(),event.getGpsLongitude()));
	    		}
	    		if (trip.getEndLatitude()!=0) 
	    			polyPoints.add(new LatLng(trip.getEndLatitude(),trip.getEndLongitude()));
	    		String encodedPath=AppUtils.encodePolyline(polyPoints);
	    		request.append("&path=color:0x6666CC88%7cweight:5%7cenc:").append(encodedPath);
			}		
			// The key parameter value is masked before logging.
			AppLogger.debug("TripListAdapter","request map from:"+request.toString().replaceAll("key=[^&]*","key=***"));
			com.github.kevinsawicki.http.HttpRequest req=com.github.kevinsawicki.http.HttpRequest.get((CharSequence)request.toString());
			byte[] data=req.bytes();
			image=BitmapFactory.decodeByteArray(data, 0, data.length);
			AppLogger.debug("TripListAdapter","map returned:"+image);
		} catch (Exception e) {
			e.printStackTrace();
			// Failures show the error icon in place of the map.
			image=BitmapFactory.decodeResource(context.getApplicationContext().getResources(),R.drawable.error_icon);
		}
		return image;
	}
	
    /**
     * Converts 200 density-independent pixels to pixels (e.g. 400 at density 2) and starts from
     * height 0 and VISIBLE so the animation grows the map from nothing over 500 ms.
     */
    private void expandView(final View view) {
    	final int targetHeight=(int)(200*density);
    	view.getLayoutParams().height=0;
    	view.setVisibility(View.VISIBLE);
    	Animation a=new ExpandAnimation(this,view,targetHeight);
        a.setDuration(500);
        view.startAnimation(a);
    }

    /**
     * Animates from the map's current measured height down to hidden over 500 ms.
     */
    private void collapseView(final View view) {
    	final int initialHeight=view.getMeasuredHeight();
    	Animation a=new CollapseAnimation(this,view, initialHeight);
    	a.setDuration(500);
        view.startAnimation(a);
    }
	
	/**
	 * Flips the row's expanded state, creating its MarkerInfo on first use, and sets visible so
	 * the next getView animates once; the redraw is posted rather than run immediately.
	 */
	public void toggleExpanded(int position) {
		MarkerInfo extra=(MarkerInfo)expandedStates.get(position);
		if (extra==null) {
			extra=new MarkerInfo();
			expandedStates.put(position, extra);
		}
		extra.selected=!extra.selected;
		extra.visible=true;
		AppLogger.debug("TripListAdapter","toggled expanded to->"+extra.selected);
		handler.post(new AdapterRefreshRunnable(this));
	}
	
	/**
	 * A null or empty list marks the end of data, removing the load-more row without notifying;
	 * otherwise trips not already present by equals are appended and rows redrawn.
	 */
	public void addTrips(List list) {
		if (list==null || list.size()==0) {
			this.hasMoreTrips=false;
			return;
		}
		for (Object item:list) {
			Trip trip=(Trip)item;
			if (!trips.contains(trip)) {
				trips.add(trip);
			}
		}
		this.notifyDataSetChanged();	
	}
	public boolean isExpanded(int position) {
		MarkerInfo extra=(MarkerInfo)expandedStates.get(position);
		if (extra==null)
			return false;
		return extra.selected;
	}

	/**
	 * Leaves trips, context and inflater null, so getCount reports no rows.
	 */
	public TripListAdapter() {
		super();
	}

	@Override
	public int getCount() {
		if (trips!=null) {
			// E.g. 5 trips with more to load gives 6 rows, the last being the load-more row.
			return (hasMoreTrips?1:0)+trips.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the trip list, such as the load-more row, give null.
		if (trips!=null && position<trips.size() && position>=0) {
			return trips.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is a trip row and type 1 the load-more row, so a recycled view is only handed
		// back to a row of its own type.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (position>=trips.size() && hasMoreTrips) {
			return 1;
		}
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parentView) {
		// Every time the load-more row is bound, the fragment is asked through Refreshable to
		// update.
		if (getItemViewType(position)==1) {
			if (view==null) {
				view=inflater.inflate(R.layout.loadmore_cell, null);
			}
			((Refreshable)fragment).onUpdate();
			return view;
		}
		TripCellHolder holder=null;
		// New rows cache their child views in a TripCellHolder tag and recycled rows reuse it, so
		// the share listener and unit label are set once per inflated view.
		if (view==null) {
			view=inflater.inflate(R.layout.trip_cell_layout, null);
			holder=new TripCellHolder();
			holder.date=(TextView)view.findViewById(R.id.txtDate);
			holder.location=(TextView)view.findViewById(R.id.txtLoc);
			holder.dateDetail=(TextView)view.findViewById(R.id.txtDateD);
			holder.locationDetail=(TextView)view.findViewById(R.id.txtLocD);
			holder.avgSpeed=(TextView)view.findViewById(R.id.txtAvgSpeed);
			holder.map=(ImageView)view.findViewById(R.id.map);
			holder.distance=(TextView)view.findViewById(R.id.txtDist);
			holder.topSpeed=(TextView)view.findViewById(R.id.txtTopSpeed);
			holder.duration=(TextView)view.findViewById(R.id.txtDuration);
			holder.departIcon=(View)view.findViewById(R.id.ivDepart);
			holder.shareButton=(ListImageButton)view.findViewById(R.id.btShareTrip);
			holder.shareButton.setOnClickListener(this);
			((TextView)view.findViewById(R.id.txtDistanceUnits)).setText(distanceUnit);
			view.setTag(holder);
		} else {
			holder=(TripCellHolder)view.getTag();
		}
		Trip entry=(Trip)getItem(position);
		// A formatting failure is printed and leaves the remaining fields as they were, which on a
		// recycled row may be earlier values.
		try {
			if (entry.getEndTime()!=null) {
				holder.date.setText(dateFormat.format(entry.getEndTime()));
			}
			if (entry.getStartTime()!=null) {
				holder.dateDetail.setText(dateFormat.format(entry.getStartTime()));
			}
			holder.avgSpeed.setText(String.format("%d", (int)(entry.getAvgSpeed()/unitScale)));
			// Distance is divided by 10 and then by the unit scale; e.g. 123 gives 12.3 in km or
			// 7.6 in miles.
			holder.distance.setText(String.format("%.1f",(entry.getTotalDistance()/10f)/unitScale));
			holder.topSpeed.setText(String.format("%d",(int)(entry.getMaxSpeed()/unitScale)));
			Date duration=new Date(entry.getTotalTime()*1000L);
			holder.duration.setText(AppUtils.formatDuration((long)entry.getTotalTime()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.position=position;
		// The share button carries its row position as its tag.
		holder.shareButton.setTag(position);
		//only the last cell shows the departure row
		if (position==getCount()-1) {
			holder.locationDetail.setVisibility(View.VISIBLE);
			holder.departIcon.setVisibility(View.VISIBLE);
		} else {
			holder.locationDetail.setVisibility(View.GONE);
			holder.departIcon.setVisibility(View.GONE);
		}
		// A stored address is shown directly; otherwise, with non-zero coordinates, a request key
		// is queued once and a GeocodeThread started if none is running, while the row shows the
		// unknown-position text.
		if (entry.getStartAddress()!=null && entry.getStartAddress().length()!=0) {
			holder.locationDetail.setText(entry.getStartAddress());
		} else if (entry.getStartLatitude()!=0 && entry.getStartLongitude()!=0) {
			String request="S"+position;
			if (!pendingLabels.contains(request)) {
				pendingLabels.add(request);
				if (geocodeThread==null || geocodeThread.isFinished()) {
					geocodeThread=new GeocodeThread(this);
					geocodeThread.start();
				}
			}
			holder.locationDetail.setText(context.getString(R.string.unknown_position));
		} else {
			holder.locationDetail.setText(context.getString(R.string.unknown_position));
		}
		// Same lookup for the end address, keyed with "E".
		if (entry.getEndAddress()!=null && entry.getEndAddress().length()!=0) {
			holder.location.setText(entry.getEndAddress());
		} else if (entry.getEndLatitude()!=0 && entry.getEndLongitude()!=0) {
			String request="E"+position;
			if (!pendingLabels.contains(request)) {
				pendingLabels.add(request);
				if (geocodeThread==null || geocodeThread.isFinished()) {
					geocodeThread=new GeocodeThread(this);
					geocodeThread.start();
				}
			}
			holder.location.setText(context.getString(R.string.unknown_position));
		} else {
			holder.location.setText(context.getString(R.string.unknown_position));
		}

		// visible marks a toggle not yet animated: it is cleared here so the expand or collapse
		// runs once, and later binds just show or hide the map according to selected.
		MarkerInfo extra=(MarkerInfo)expandedStates.get(position);
		if (extra==null) {
			holder.map.setImageBitmap(null);
			holder.map.setVisibility(View.GONE);
		} else {
			if (extra.bitmap!=null)
				holder.map.setImageBitmap(extra.bitmap);
			if (extra.visible) {
				extra.highlighted=true;
				extra.visible=false;
				if (extra.selected) {
					if (extra.bitmap!=null)
						holder.map.setImageBitmap(extra.bitmap);
					else {
							// The thread stores the bitmap in extra and posts a redraw, which then
							// takes the non-animating branch and shows it.
							new MapImageThread(this,entry,extra).start();
					}
					expandView(holder.map);
				} else {
					collapseView(holder.map);
				}
			} else {
				if (extra.selected) {
					holder.map.setVisibility(View.VISIBLE);
				} else {
					holder.map.setImageBitmap(null);
					holder.map.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// Shows the same info dialog for any share button, ignoring which row was tapped.
		fragment.showMessageDialog(fragment.getString(R.string.info), fragment.getString(R.string.trip_info), 0, null);
	}

}

/*
 * Background thread that fills in trip start and end addresses for a TripListAdapter. It drains
 * the adapter's pendingLabels list and uses a cached address for an entry when one is stored under
 * its key. Otherwise it asks the adapter's geocoder, joins the address lines and caches the
 * result. Once the list is empty, it posts one AdapterRefreshTask to the adapter's handler and
 * marks itself finished.
 */
package com.tordefen.obd;

import android.location.Address;

import com.tordefen.obd.util.AppUtils;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.Trip;

import java.util.List;

/**
 * Reverse geocode thread.
 * 
 */
class GeocodeThread extends Thread {
    private boolean running = false;
    private boolean finished = false;
    TripListAdapter adapter;
    /**
     * Construct a new thread to reverse-geocode the adapter's pending
     * locations.
     *
     * @param adapter
     *            the trip list adapter
     */
    public GeocodeThread(TripListAdapter adapter) {
        super();
        this.adapter = adapter;
        // Lowest priority keeps geocoding from competing with other threads.
        setPriority(Thread.MIN_PRIORITY);
    }

    
    /**
     * True once run has drained the queue and posted the refresh; false before and during a run.
     */
    public boolean isFinished() {
		return finished;
	}

	/** Geocode each of the pending labels. */
    @Override
    public void run() {
        running = true;
        
        this.finished = false;

        while (adapter.pendingLabels.size() > 0) {
        	
            // Each entry is a type letter followed by an adapter position. For example, "S3" is
            // the start of the item at position 3, and any letter other than "S" means the end
            // address.
            String dataSet = adapter.pendingLabels.remove(0);
            String type = dataSet.substring(0, 1);
            Integer i = Integer.valueOf(dataSet.substring(1));
            
            Trip trip = (Trip)adapter.getItem(i.intValue());
            int tripId = trip.getTripId();
            String latDate;
            try {
            	
            	// The key joins the type letter and the trip id, so the start and end of one trip
            	// are cached apart; for example, trip 42 gives "S42" for its start.
            	String cacheKey = type + Long.valueOf(tripId);
            	
            	 if(AppUtils.fileExists(adapter.context, cacheKey, true)){
            		 
            		 latDate = (String)AppUtils.loadObject(adapter.context, cacheKey,  true);
            		 
            		 if("S".equals(type)){
            			 trip.setStartAddress(latDate);
            		 }else{
            			 trip.setEndAddress(latDate);
            		 }
             				 
            		 continue;
            	 }
            	
            	List<Address> addrs = null;
            	if("S".equals(type)){
            		addrs = adapter.geocoder.getFromLocation(trip.getStartLatitude(), trip.getStartLongitude(), 1);
            	}else{
            		addrs = adapter.geocoder.getFromLocation(trip.getEndLatitude(), trip.getEndLongitude(), 1);
            	}

                // When no address is found, the trip is left unchanged and nothing is cached.
                if (addrs == null || addrs.isEmpty()){

                	continue;
                }
                latDate = "";
                Address address = addrs.get(0);

                // Non-empty lines are each joined with a leading ", ", and the first two
                // characters are then dropped; lines "A" and "B" give ", A, B" and then "A, B".
                for(int ln = 0; ln <= address.getMaxAddressLineIndex(); ln++){
                	String addrLine = address.getAddressLine(ln);
                	if(addrLine != null && addrLine.length() > 0){
                		latDate += ", " + addrLine;
                	}
                }
               
                if(latDate.length() > 0){
                	latDate = latDate.substring(2);
                	
                	if("S".equals(type)){
                		trip.setStartAddress(latDate);
           		 	}else{
           		 		trip.setEndAddress(latDate);
           		 	}
                	AppUtils.saveObject(adapter.context, type+Long.valueOf(tripId), true, latDate);
                }
                
            } catch (Throwable th) {
            	th.printStackTrace();
            	AppLogger.error("TripListAdapter", "Error geocoding address:"+ th.toString());
            	// Any failure, including one from the geocoder, stores the unknown-position text
            	// for this trip without caching it, and the loop moves on.
            	if("S".equals(type)){
            		 trip.setStartAddress(adapter.context.getString(R.string.unknown_position));
       		 	}else{
       		 		trip.setEndAddress(adapter.context.getString(R.string.unknown_position));
       		 	}
                // Catch everything so the thread does not stop
            }
        }

        adapter.handler.post(new AdapterRefreshTask(this));
        
        running = false;
        
        this.finished = true;
    }
}

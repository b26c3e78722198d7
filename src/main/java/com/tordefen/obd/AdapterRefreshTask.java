/*
 * Runnable that GeocodeThread posts once its loop ends; it tells that thread's adapter that its
 * trip data changed.
 */
package com.tordefen.obd;

class AdapterRefreshTask implements Runnable {
    final GeocodeThread thread;

    AdapterRefreshTask(GeocodeThread geocodeThread) {
        this.thread = geocodeThread;
    }

    @Override
    public void run() {
       
            thread.adapter.notifyDataSetChanged();
        
    }
}

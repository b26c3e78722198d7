/*
 * List adapter that shows one row per event of a single Trip and fills the trip_event_layout views
 * from each TripEvent's fields. Count, item lookup and row binding all read trip.getEvents()
 * afresh, so the rows follow whatever list the Trip currently holds. Rows are recycled through
 * convertView and are inflated only when none is supplied.
 */
package com.tordefen.obd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordefen.obdlibrary.trip.Trip;
import com.tordefen.obdlibrary.trip.TripEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TripDetailsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private Trip trip;

    /**
     * Uses the default locale and time zone; SimpleDateFormat is not thread-safe, so this instance
     * must stay on the thread that calls getView().
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Leaves trip and inflater unset; an adapter built this way needs both before getCount() or
     * getView() can run.
     */
    public TripDetailsAdapter(){

    }
    public TripDetailsAdapter(Context context,Trip trip){
        this.context = context;
        this.trip = trip;
        this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        // A null event list counts as zero rows; getItem() has no such check and relies on the
        // list asking only for positions below this count.
        return trip.getEvents()!=null ? trip.getEvents().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return trip.getEvents().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent means the layout params on the row's root element are
            // not applied.
            convertView = inflater.inflate(R.layout.trip_event_layout, null);
        }
        // The timestamp goes through new Date(long), so it is read as epoch milliseconds; distance
        // is accDistance/10 with one decimal (157 becomes "15.7 km"), and %.1f and %.5f use the
        // default locale, so the separator may be a comma.
        TripEvent event = (TripEvent) getItem(position);

        ((TextView)convertView.findViewById(R.id.txtEvtType)).setText(event.getEventType());
        ((TextView)convertView.findViewById(R.id.txtRecIndex)).setText("" + event.getRecordIndex());
        ((TextView)convertView.findViewById(R.id.txtEvtDate)).setText(dateFormat.format(new Date(event.getTripTimestamp())));
        ((TextView)convertView.findViewById(R.id.txtEvtDist)).setText(String.format("%.1f km", ((float)event.getAccDistance()/10.0)));
        ((TextView)convertView.findViewById(R.id.txtEvtTime)).setText((event.getAccTime()/8) + " sec"); // raw value is in eighths of a second
        ((TextView)convertView.findViewById(R.id.txtEvtMaxSpeed)).setText(event.getMaxSpeed() + " km/h");
        ((TextView)convertView.findViewById(R.id.txtEvtSpeedDelta)).setText(event.getMaxSpeedDelta() + " km/h");
        ((TextView)convertView.findViewById(R.id.txtEvtIdleTime)).setText((event.getIdleTime()/8) + " sec"); // raw value is in eighths of a second
        ((TextView)convertView.findViewById(R.id.txtEvtGpsPos)).setText(String.format("%.5f,  %.5f", event.getGpsLatitude(),event.getGpsLongitude()));
        ((TextView)convertView.findViewById(R.id.txtEvtGpsAcc)).setText(""+ event.getGpsAccuracy());
        ((TextView)convertView.findViewById(R.id.txtEvtGpsSpeed)).setText(event.getGpsSpeed() + " km/h");
        ((TextView)convertView.findViewById(R.id.txtEvtGpsHeading)).setText(event.getGpsHeading() + "\u00B0");
        ((TextView)convertView.findViewById(R.id.txtEvtGpsAlt)).setText(event.getGpsAltitude() + " m");
        ((TextView)convertView.findViewById(R.id.txtEvtGpsSatCount)).setText(""+event.getGpsSatCount());



        return convertView;
    }
}

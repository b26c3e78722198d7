/*
 * List adapter over a replaceable list of TripEvent objects, with one trip_event_layout2 row per
 * event and the event's trip id prefixed to its type. setEvents() swaps the list without notifying
 * the view. The caller must then call notifyDataSetChanged(), as
 * TripEventsDetailsFragment.reloadEvents() does.
 */
package com.tordefen.obd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordefen.obdlibrary.trip.TripEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TripEventsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Raw List whose elements getView() casts to TripEvent; an element of any other type throws
     * ClassCastException when its row is drawn.
     */
    private List events;

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance must stay on the thread that
     * calls getView(); it uses the default locale and time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Leaves context, events and inflater null; getCount() tolerates that, but getView() needs the
     * inflater whenever no row is recycled.
     */
    public TripEventsAdapter(){

    }
    public TripEventsAdapter(Context context,List events){
        this.context = context;
        this.events = events;
        this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setEvents(List events){
        this.events = events;
    }

    @Override
    public int getCount() {
        // A null list means zero rows, which is how TripEventsDetailsFragment starts the adapter
        // before its first reload.
        return events!=null ? events.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // No bounds or null check, so this is valid only for positions below getCount().
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Number formats follow the default locale, so a distance may show as "12,3 km"; the type cell
     * reads tripId, a hyphen, then eventType.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent means the row root's layout params are ignored.
            convertView = inflater.inflate(R.layout.trip_event_layout2, null);
        }
        // Times are stored in eighths of a second and shown in seconds. Distance is divided by 10,
        // so 123 shows as 12.3 km.
        TripEvent event = (TripEvent) getItem(position);

        ((TextView)convertView.findViewById(R.id.txtEvtType)).setText(event.getTripId()+"-"+event.getEventType());
        ((TextView)convertView.findViewById(R.id.txtRecIndex)).setText("" + event.getRecordIndex());
        ((TextView)convertView.findViewById(R.id.txtEvtDate)).setText(dateFormat.format(new Date(event.getTripTimestamp())));
        ((TextView)convertView.findViewById(R.id.txtEvtDist)).setText(String.format("%.1f km", ((float)event.getAccDistance()/10.0)));
        ((TextView)convertView.findViewById(R.id.txtEvtTime)).setText((event.getAccTime()/8) + " sec");
        ((TextView)convertView.findViewById(R.id.txtEvtMaxSpeed)).setText(event.getMaxSpeed() + " km/h");
        ((TextView)convertView.findViewById(R.id.txtEvtSpeedDelta)).setText(event.getMaxSpeedDelta() + " km/h");
        ((TextView)convertView.findViewById(R.id.txtEvtIdleTime)).setText((event.getIdleTime()/8) + " sec");
        ((TextView)convertView.findViewById(R.id.txtEvtGpsPos)).setText(String.format("%.5f,  %.5f", event.getGpsLatitude(),event.getGpsLongitude()));
        ((TextView)convertView.findViewById(R.id.txtEvtGpsAcc)).setText(""+ event.getGpsAccuracy());
        ((TextView)convertView.findViewById(R.id.txtEvtGpsSpeed)).setText(event.getGpsSpeed() + " km/h");
        ((TextView)convertView.findViewById(R.id.txtEvtGpsHeading)).setText(event.getGpsHeading() + "\u00B0");
        ((TextView)convertView.findViewById(R.id.txtEvtGpsAlt)).setText(event.getGpsAltitude() + " m");
        ((TextView)convertView.findViewById(R.id.txtEvtGpsSatCount)).setText(""+event.getGpsSatCount());



        return convertView;
    }
}

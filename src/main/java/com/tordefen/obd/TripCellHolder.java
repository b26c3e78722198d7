package com.tordefen.obd;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one trip cell, kept in the cell's tag.
 */
class TripCellHolder {
    /**
     * Found again through the tag, so the views are not looked up on each bind. position must
     * follow the row the cell is bound to.
     */
    TextView date;
    TextView location;
    TextView dateDetail;
    TextView locationDetail;
    TextView avgSpeed;
    TextView distance;
    TextView topSpeed;
    TextView duration;
    ImageView map;
    View departIcon;
    ListImageButton shareButton;
    int position;
}

/*
 * Stand-in for the phone's location service under Robolectric. Robolectric refuses the GpsStatus
 * listener API on SDK 35 whatever the app targets; the phone accepts it from an app that targets
 * SDK 22, as this one does. Here it is accepted, and the listeners are kept.
 */
package com.tordefen.standin;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Implements(LocationManager.class)
public class ShadowStandInLocationManager extends ShadowLocationManager {

    /**
     * These listeners are never called, unlike a phone's GPS status events.
     */
    private final Set<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArraySet<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return gpsStatusListeners.add(listener) || true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }
}

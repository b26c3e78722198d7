/*
 * Stand-in for the phone's geocoder, a service that these machines lack (Robolectric's answers
 * with nothing). getFromLocation answers with the nearest of the named places listed under
 * "places" in the stand-in data (tracking-server.json beside this file), when it lies within
 * 5 km of the point; farther from every place, with none.
 */
package com.tordefen.standin;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowStandInGeocoder {

    private static final String DATA = "stubs/host/java/com/tordefen/standin/tracking-server.json";
    private static final double RANGE_KM = 5;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        try {
            JSONArray places = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)).getJSONArray("places");
            JSONObject nearest = null;
            double nearestKm = RANGE_KM;
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                double km = distanceKm(latitude, longitude, place.getDouble("latitude"), place.getDouble("longitude"));
                if (km <= nearestKm) {
                    nearest = place;
                    nearestKm = km;
                }
            }
            // At most one address is given here, whatever maxResults allows; a phone's geocoder
            // may give several.
            if (nearest != null && maxResults > 0) {
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, nearest.getString("name"));
                address.setLocality(nearest.getString("name"));
                address.setLatitude(nearest.getDouble("latitude"));
                address.setLongitude(nearest.getDouble("longitude"));
                found.add(address);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return found;
    }

    /** The great-circle distance between two points, in km. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}

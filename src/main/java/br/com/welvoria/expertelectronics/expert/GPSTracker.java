/*
 * Tracks the phone's position as a LocationListener. The constructor registers this listener with
 * each enabled provider, onLocationChanged stores the newest fix in latitude and longitude, and
 * the getters read those fields back. A last known location seeds the coordinates, so a caller can
 * read a value before any update arrives. stopUsingGPS unregisters the listener.
 */
package br.com.welvoria.expertelectronics.expert;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Where the phone is, from the GPS or the network provider. It starts listening when built and
 * keeps the last position it was given until stopUsingGPS. Without the location permission or an
 * enabled provider it cannot get a location, and the coordinates stay 0.
 */
public class GPSTracker implements LocationListener {

    /**
     * Updates come at most once a minute (60000 ms), and only after a move of at least 10 metres.
     */
    private static final long MIN_TIME_BW_UPDATES = 60000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final LocationManager locationManager;
    private boolean canGetLocation = false;
    private double latitude;
    private double longitude;

    @SuppressWarnings("MissingPermission")
    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GPS is tried before network, so when both are enabled the listener is registered with
        // both, and a GPS last fix seeds the coordinates first.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                Location last = locationManager.getLastKnownLocation(provider);
                // Both coordinates still being 0 means nothing has seeded them yet, so a network
                // last fix never replaces a GPS one already taken in this loop.
                if (last != null && latitude == 0 && longitude == 0) {
                    onLocationChanged(last);
                }
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

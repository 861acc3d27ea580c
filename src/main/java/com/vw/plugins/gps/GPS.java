/*
 * Tracks the device position reported by the network location provider. init must run before start
 * or stop, because it fetches the LocationManager and builds the listener that both of them use.
 * While registered, the listener copies each update's latitude and longitude into fields. The
 * getters read those fields, which stay 0.0 until the first update arrives.
 */
package com.vw.plugins.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import androidx.annotation.RequiresPermission;

import com.vw.plugins.Plugin;

public class GPS extends Plugin {

    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Written only by the listener and read by the getters; the two values are stored separately,
     * so a read between the two assignments can pair a new latitude with an old longitude.
     */
    private double latitude;
    private double longitude;

    public GPS(Activity context) {
        super(context);
    }

    @Override
    public void init() {
        super.init();

        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            // Unused
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            // Unused
            public void onProviderEnabled(String provider) {
            }

            // Unused
            public void onProviderDisabled(String provider) {
            }
        };
    }

    /**
     * minTime (milliseconds) and minDistance (metres) are the minimum spacing between updates as
     * defined by requestLocationUpdates; only the network provider is asked, not satellite GPS.
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void start(long minTime, float minDistance) {
        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void stop() {
        // Removes the same listener instance start registered; the last latitude and longitude
        // stay readable afterwards.
        locationManager.removeUpdates(locationListener);
    }
}

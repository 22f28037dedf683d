/*
 * Background service that, once fine location permission is held, subscribes to GPS updates and
 * writes each fix's latitude and longitude as strings into the User_Data preferences, where other
 * code reads the latest position. Without the permission it stops itself at once; onDestroy
 * unsubscribes when a subscription was made.
 */
package com.prirovio.profittill.Utils;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/** Keeps the latest GPS fix in User_Data ("latitude", "longitude"). */
public class GPSService extends Service implements LocationListener {
    LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requesting updates without this permission would throw a SecurityException, and
        // START_NOT_STICKY keeps the system from restarting a service that can do nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A minimum time and distance of zero ask for every fix the provider produces.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // String.valueOf turns 12.5 into "12.5", the form MainActivityTest reads back; commit
        // writes synchronously.
        getSharedPreferences("User_Data", MODE_PRIVATE).edit()
                .putString("latitude", String.valueOf(location.getLatitude()))
                .putString("longitude", String.valueOf(location.getLongitude()))
                .commit();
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

    @Override
    public void onDestroy() {
        // Null when onStartCommand stopped at the permission check or never ran.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

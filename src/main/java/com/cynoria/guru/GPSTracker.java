package com.cynoria.guru;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Used as a plain object built from an Activity, which permission requests need. With the no-arg
 * constructor, context stays null, so getCurrentLocation fails inside its try if it reaches the
 * system service lookup.
 */
public class GPSTracker extends Service implements LocationListener {

    private Context context;


    // flag for GPS status
    boolean gpsEnabled = false;

    // flag for network status
    boolean networkEnabled = false;

    // flag for whether any location provider is available
    boolean locationAvailable = false;

    // location
    Location location; // location
    double latitude; // latitude
    double longitude; // longitude

    private Activity activity;

    protected LocationManager locationManager;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 50; // 50 meters

    // The minimum time between updates in milliseconds - 10 minutes
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 10;

    public GPSTracker() {
        this.context = null;
        this.location = null;
    }

    public GPSTracker(Activity mainactivity) {
        this.activity = mainactivity;
        // The base context serves the location service lookup; the settings dialog needs the activity.
        this.context = mainactivity.getBaseContext();
        getCurrentLocation();
    }

    public Location getLocation () {
        return (this.location);
    }

    public Location getCurrentLocation() {
        try {

            // These defaults are what getLatitude and getLongitude return until a fix is stored.
            // Set default location from flavour (if set)
            latitude = flavour.getDefaultLatitude();
            longitude = flavour.getDefaultLongitude();

            locationManager = (LocationManager) context
                    .getSystemService(LOCATION_SERVICE);

            // getting GPS status
            if (locationManager != null) {
                gpsEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
            }

            // getting network status
            if (locationManager != null) {
                networkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }

            //	Not enabled GPS and network:
            if (!gpsEnabled && !networkEnabled) {
                // no network provider is enabled
                Log.d("Location"," no location provider");
            } else {
                // Set as soon as either provider is enabled, even if no fix is found or permission
                // is refused.
                this.locationAvailable = true;
                // First get location from GPS provider
                if (gpsEnabled) {
                    // A location already held by this instance skips the GPS branch entirely.
                    if (this.location == null) {
                        if (locationManager != null) {

                            // Without fine-location permission, the request (code 1) is made
                            // unless a rationale should be shown. Either way the last-known lookup
                            // below still runs; an exception from it lands in the catch.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {

                                // Should we show an explanation?
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(this.activity,
                                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                                    // No explanation needed, we can request the permission.
                                    ActivityCompat.requestPermissions(this.activity,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                            MainActivity.GPS_LOCATION);
                                }
                            } else  {
                                // Deliveries go to onLocationChanged, which is empty, so location
                                // only changes through getLastKnownLocation.
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                        MIN_TIME_BW_UPDATES,
                                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                                Log.d("GPS", "GPS Enabled");
                            }

                            if (locationManager != null) {
                                this.location = locationManager
                                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location != null) {
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                    // Returning on a GPS fix means the network provider is never
                                    // registered or queried.
                                    return this.location;
                                } // if the location is found
                            }  // if location manager has a location
                        } // if location manager exists
                    }  // if location is not captured
                }

                // Now get location from network
                if (networkEnabled) {
                    if (locationManager != null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                        // Overwrites any earlier location, possibly with null.
                        this.location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            return this.location;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Failures are only printed; the caller gets whatever location holds, possibly null.
            e.printStackTrace();
        }
        return this.location;
    }

    /**
     * Does nothing; location updates stay registered.
     * */
    public void stopUsingGPS() {
    }

    /**
     * Function to get latitude
     * */
    public double getLatitude() {
        // A stored fix takes precedence over the flavour default.
        if (location != null) {
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Function to check whether the access to any type of location (if any)
     * */
    public boolean canGetLocation() {
        // Reports an enabled provider, not that a fix exists.
        return this.locationAvailable;
    }


    /**
     * Function to show settings alert dialog On pressing the Settings button it
     * will launch Settings Options
     * */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        // Setting Dialog Title
        alertDialog.setTitle("GPS is settings");

        // Setting Dialog Message
        alertDialog
                .setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(intent);
                    }
                });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Updates arrive here and are dropped, so registered updates never change location.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported.
        return null;
    }

}

package com.zensatia.ads.sdk.common;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Keeps one process-wide last location, shared through a static field under s_lock, and fills it
 * from the network or GPS providers.
 */
public class LocationTracker extends Service implements LocationListener {

    private static final String TAG = LocationTracker.class.getSimpleName();
    private final Context m_context;

    // flag for whether any location provider is available
    boolean m_canGetLocation = false;

    // flag for network status
    boolean m_isNetworkEnabled = false;

    // flag for GPS status
    boolean m_isGPSEnabled = false;

    /**
     * Guards s_location, which is written from listener callbacks and read from any thread.
     */
    private static Object s_lock = new Object();
    private static Location s_location = null;

    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * 60,000 ms, so updates arrive at most once a minute, and only after the device moves 10 m.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;

    protected LocationManager locationManager;

    public LocationTracker(Context context) {
        // Holds the application context so that a short-lived caller context is not kept alive.
        m_context = context.getApplicationContext();
        update(true); // initial location fetch
    }

    private boolean checkLocationAccessStatus() {

        // On API 23 and up the permission is checked at run time; below that it is granted at
        // install.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission( m_context, Manifest.permission.ACCESS_FINE_LOCATION )
                != PackageManager.PERMISSION_GRANTED  ) {

            // location permission not granted
            return false;
        }

        // getting GPS status
        m_isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        m_isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (m_isGPSEnabled || m_isNetworkEnabled) {
            // get location success
            m_canGetLocation = true;
        } else {
            // can't get location
            // GPS or Network is not enabled
            m_canGetLocation = false;
        }

        return m_canGetLocation;
    }

    // shared location
    public static Location getSharedLocation() {

        synchronized (s_lock) {
            return s_location;
        }
    }

    /**
     * Builds a debug string of the bundle's keys and values; any failure while reading it is
     * swallowed, returning what was built so far.
     */
    public static String printBundle(Bundle bundle) {

        StringBuilder sb = new StringBuilder();

        try {
            sb.append("extras = " + bundle);
            sb.append("\n");

            if (bundle != null) {
                sb.append("++ bundle key count = " + bundle.keySet().size());
                sb.append("\n");

                for (String key : bundle.keySet()) {
                    sb.append("key=" + key + " : " + bundle.get(key) + ",");
                }
                sb.append("\n");
            }
        } catch (Exception e) {

        }

        return sb.toString();
    }

    // locations with a zero latitude or longitude are ignored
    static void setSharedLocation(Location location) {

        if(location == null) {
            return;
        }

        if(location.getLatitude() == 0 || location.getLongitude() == 0) {
            return;
        }

        synchronized (s_lock) {
            s_location = location;
        }
    }

    /**
     * check if the GPS or network provider is enabled
     * @return
     */
    public boolean canGetLocation() {
        return m_canGetLocation;
    }

    /**
     * Returns 0 when no location has been stored yet, which matches the value setSharedLocation
     * rejects.
     */
    public double getLatitude(){
        Location location = getSharedLocation();
        if(location == null) {
            return 0;
        }

        // return latitude
        return location.getLatitude();
    }

    /**
     * Function to get the user's current location
     *
     * @return
     */
    public Location getLocation() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission( m_context, Manifest.permission.ACCESS_FINE_LOCATION )
                        != PackageManager.PERMISSION_GRANTED  ) {

            // location permission not granted

            // do not update location
            return null;
        }

        Location location = null;
        try {
            // Must be assigned before checkLocationAccessStatus, which dereferences it.
            locationManager = (LocationManager) m_context
                    .getSystemService(LOCATION_SERVICE);

            // try to check the GPS status
            if(checkLocationAccessStatus() == false) {
                // return shared location as the last known location if it exist
                return getSharedLocation();
            }

            // The network provider is tried first; GPS is used only when the network gives no last
            // known location.
            if (m_isNetworkEnabled) {

                // Registering for updates is needed so that onLocationChanged can fill in the
                // shared location later when no last known location exists yet.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                Log.d("Network", "Network");

                if (locationManager != null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (location != null) {
                        setSharedLocation(location);
                    }
                }
            }

            // if GPS Enabled get lat/long using GPS Services
            if (location == null && m_isGPSEnabled) {

                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                Log.d("GPS Enabled", "GPS Enabled");

                if (locationManager != null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if (location != null) {
                        setSharedLocation(location);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the shared value rather than the local one, so a rejected zero fix still yields
        // the previous location.
        return getSharedLocation();
    }

    public double getLongitude(){
        Location location = getSharedLocation();
        if(location == null) {
            return 0;
        }

        // return longitude
        return location.getLongitude();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null)
        {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            Log.d(TAG, "onLocationChanged is - \nLat: " + lat + "\nLong: "+ lng
                    + " provider:" + location.getProvider()
                    + " mock:" + location.isFromMockProvider());

            setSharedLocation(location);

            // Stops listening after the first usable callback; the next update() call registers
            // again.
            stopUsingGPS();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "onProviderDisabled " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "onProviderEnabled " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged " + provider + " : " + status + ":" + printBundle(extras));
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission( m_context, Manifest.permission.ACCESS_FINE_LOCATION )
                        != PackageManager.PERMISSION_GRANTED  ) {

            // location permission not granted

            // do not update location
            return;
        }

        if(locationManager != null){
            // Does nothing if getLocation was never reached, because locationManager is then still
            // null.
            locationManager.removeUpdates(LocationTracker.this);
        }
    }


    /**
     * update location
     * @param forceUpdate if true the location is requested even if one was retrieved before
     */
    public void update(boolean forceUpdate) {
        // try to update only if the location was not retrieved before
        if(forceUpdate || getSharedLocation() == null) {
            getLocation();
        }
    }
}

/*
 * Stand-in for Google Play services' LocationClient (removed from Play services, not served); see
 * README.md. connect() reports onConnected on the main thread unless disconnect() comes first, and
 * getLastLocation() hands on to Android's LocationManager: the newest last known location of its
 * enabled providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
    private final Context mContext;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mConnected = new Runnable() {
        @Override
        public void run() {
            mCallbacks.onConnected(null);
        }
    };

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public void connect() {
        mHandler.post(mConnected);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnected);
    }

    public Location getLastLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}

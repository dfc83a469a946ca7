// Stand-in for yayandroid LocationManager: an AppCompatActivity that gets the location for
// its subclass (getLocation() -> onLocationChanged / onLocationFailed), see LocationManager.
package com.yayandroid.locationmanager.base;

import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;
import com.yayandroid.locationmanager.listener.LocationListener;

public abstract class LocationBaseActivity extends AppCompatActivity implements LocationListener {
    private LocationManager locationManager;

    public abstract LocationConfiguration getLocationConfiguration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = new LocationManager(this, getLocationConfiguration(), this, new LocationManager.Delivery() {
            @Override
            public boolean canDeliver() {
                return !isFinishing() && !isDestroyed();
            }
        });
    }

    protected void getLocation() {
        if (locationManager == null) {
            throw new IllegalStateException("locationManager is null. Make sure you call super.onCreate before attempting to getLocation");
        }
        locationManager.get();
    }

    @Override
    protected void onDestroy() {
        if (locationManager != null) locationManager.cancel();
        super.onDestroy();
    }

    @Override
    public abstract void onLocationChanged(Location location);

    @Override
    public abstract void onLocationFailed(int type);
}

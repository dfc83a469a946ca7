// Stand-in for yayandroid LocationManager: an androidx Fragment that gets the location for its
// subclass (getLocation() -> onLocationChanged / onLocationFailed), see LocationManager. A
// result that arrives after the fragment left its activity is dropped.
package com.yayandroid.locationmanager.base;

import android.content.Context;
import android.location.Location;

import androidx.fragment.app.Fragment;

import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;
import com.yayandroid.locationmanager.listener.LocationListener;

public abstract class LocationBaseFragment extends Fragment implements LocationListener {
    private LocationManager locationManager;

    public abstract LocationConfiguration getLocationConfiguration();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (locationManager == null) {
            locationManager = new LocationManager(context.getApplicationContext(), getLocationConfiguration(), this,
                    new LocationManager.Delivery() {
                        @Override
                        public boolean canDeliver() {
                            return isAdded() && !isDetached();
                        }
                    });
        }
    }

    protected void getLocation() {
        if (locationManager == null) {
            throw new IllegalStateException("locationManager is null. Make sure the fragment is attached before attempting to getLocation");
        }
        locationManager.get();
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) locationManager.cancel();
        super.onDestroy();
    }

    @Override
    public abstract void onLocationChanged(Location location);

    @Override
    public abstract void onLocationFailed(int type);
}

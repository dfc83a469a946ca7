/*
 * Shows coupon-offering restaurants as clustered pins on a Google Map and lets the user open a
 * shop's detail screen from a pin, a cluster list or the bottom detail panel. The first onResume
 * requests the map asynchronously and asks for the device location; onMapReady wires the
 * ClusterManager and places the camera. Each camera move or idle calls searchIfNeeded, which
 * fetches shops around the map center once the view has drifted far enough, and feeds new results,
 * deduplicated by object id, into the cluster manager. Tapping a pin swaps its clustered marker
 * for a highlighted standalone marker, tracked in mCurrentSelectItem and mCurrentSelectMarker;
 * closing the panel or picking another pin puts it back into the clusters.
 */
package jp.belletro.ramendays.coupon;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.yayandroid.locationmanager.base.LocationBaseActivity;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.restaurant.RestaurantActivity;
import jp.belletro.ramendays.search.RestaurantDetailView;
import jp.belletro.ramendays.search.RestaurantItem;
import jp.belletro.ramendays.search.RestaurantRenderer;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.LocationUtil;
import jp.belletro.ramendays.utils.UIHelper;

public class CouponMapActivity
        extends LocationBaseActivity
        implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener,
        ClusterManager.OnClusterClickListener<RestaurantItem>,
        ClusterManager.OnClusterItemClickListener<RestaurantItem>,
        ClusterManager.OnClusterInfoWindowClickListener<RestaurantItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<RestaurantItem> {

    /**
     * Null until onMapReady runs, so searchIfNeeded and onLocationChanged check it before touching
     * the map.
     */
    private GoogleMap mMap;
    private ClusterManager<RestaurantItem> mClusterManager;
    private RestaurantRenderer mRenderer;
    /**
     * A location fix that arrived before the map was ready; onMapReady uses it once for the first
     * camera position and then clears it.
     */
    private LatLng moveToLatLngOnMapReady;
    /**
     * Map center of the last search, used as the reference point for the drift threshold; null
     * before the first search, so the first camera event always searches.
     */
    private LatLng mLastUpdatePlace;
    /**
     * Object ids of every shop already added to the cluster manager, so overlapping searches never
     * add the same shop twice.
     */
    private HashSet<String> mLoadedObjectIds = new HashSet<>();
    ArrayList<Restaurant> mLoadedRestaurants = new ArrayList<Restaurant>();

    private ProgressBar mProgressBar;
    private RestaurantDetailView mRestaurantDetail;
    private Switch mSwitchOnlySmartpass;
    /**
     * The selected item has been removed from the cluster manager and is drawn instead by
     * mCurrentSelectMarker; both are restored or cleared together.
     */
    private RestaurantItem mCurrentSelectItem;
    private Restaurant mCurrentSelectRestaurant;
    private Marker mCurrentSelectMarker;
    private boolean isShowingSearchResults;
	/**
	 * Guards the one-time map request and location request in onResume, so returning to this
	 * screen does not rebuild the map.
	 */
	private boolean isStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_map);

        mProgressBar = findViewById(R.id.progressBar);
        mRestaurantDetail = findViewById(R.id.restaurant_detail);
        // Tapping the panel body opens the detail screen for the shop last chosen on the map.
        mRestaurantDetail.setOnDetailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentSelectRestaurant != null) {
                    onSelectRestaurant(mCurrentSelectRestaurant);
                }
            }
        });
        // Closing the panel undoes the selection: the highlighted marker is removed and a new
        // RestaurantItem for the same shop is added back, then cluster() redraws so the pin
        // rejoins its cluster.
        mRestaurantDetail.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRestaurantDetail.closeRestaurantDetail();
                if (mCurrentSelectItem != null) {
                    if (mCurrentSelectMarker != null) {
                        mCurrentSelectMarker.remove();
                    }
                    RestaurantItem newItem = new RestaurantItem(mCurrentSelectItem.getRestaurant());
                    mClusterManager.addItem(newItem);
                }
                mCurrentSelectItem = null;
                mCurrentSelectMarker = null;
                mClusterManager.cluster();
            }
        });

        mSwitchOnlySmartpass = findViewById(R.id.switch_only_smartpass);
        // The filter switch in the shared layout is hidden on this screen.
        mSwitchOnlySmartpass.setVisibility(View.GONE);

        // When coarse location is already granted, the location request starts right away instead
        // of waiting for onResume.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but the dialog itself appears only once because of the flags it
        // checks.
        showCouponGeofenceDialogIfNeeded();
		if (!isStarted){
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
            getLocation();
			isStarted = true;
        }

        // The extra is removed after logging so later resumes with the same intent do not record
        // the notification launch again.
        Boolean pushed = getIntent().getBooleanExtra("FromNotification", false);
        if (pushed) {
            AnalyticsHelper.recordEvent("launch_from_coupon_notification", null);
            getIntent().removeExtra("FromNotification");
        }

        AnalyticsHelper.recordScreen(this, "マップでクーポンをさがす");
    }


    @Override
    public void onBackPressed() {
        // While the search-results flag is set, back only clears it and stays on this screen;
        // otherwise the activity handles back normally.
        if (isShowingSearchResults) {
            if (isShowingSearchResults) {
                isShowingSearchResults = false;
            }
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setTitle(R.string.coupon);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getMenuInflater().inflate(R.menu.menu_coupon_map, menu);
        // The feature entry is taken out of the inflated menu, so only the other entries appear in
        // the toolbar.
        menu.removeItem(R.id.feature);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case breaks and then falls through to the superclass call, whose result is returned
        // for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.feature:
                startActivity(new Intent(this, CouponActivity.class));
                break;
            case R.id.new_coupon:
                startActivity(new Intent(this, NewCouponsActivity.class));
                break;
            case R.id.coupon_help:
                UIHelper.showWebView("https://app.example/coupon/about?android=true", this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mClusterManager = new ClusterManager<>(this, mMap);
        mRenderer = new RestaurantRenderer(this, mMap, mClusterManager);
        mClusterManager.setRenderer(mRenderer);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        // Marker clicks, info windows and info-window clicks are routed through the ClusterManager
        // so it can dispatch them to the cluster and item listeners set above.
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setIndoorEnabled(false);

        // A location that arrived early wins; otherwise the camera starts at a fixed fallback
        // point, both at zoom 16.
        if (moveToLatLngOnMapReady != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(moveToLatLngOnMapReady, 16f));
            moveToLatLngOnMapReady = null;
        } else {
            // Default location
			LatLng defaultLatLng = new LatLng(35.681298, 139.7662469);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 16f));
		}
	}

    @Override
    public void onCameraMove() {
        // While the progress bar is visible a search is still running, so moves are ignored until
        // it ends.
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        searchIfNeeded();
    }

    @Override
    public void onCameraIdle() {
        // The map's idle listener is this activity, so the ClusterManager has to be told here to
        // recompute clusters for the new view.
        mClusterManager.onCameraIdle();
        searchIfNeeded();
    }

    @Override
    public boolean onClusterClick(Cluster<RestaurantItem> cluster) {
        // Zoom in
        float currentZoom = mMap.getCameraPosition().zoom;
        // Below zoom 21 a cluster tap zooms one level in on the cluster, e.g. 15 becomes 16; at 21
        // or above a list of its shops is shown instead.
        if (currentZoom < 21f) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), currentZoom + 1f));
            return true;
        }

        // At maximum zoom, list the clustered shops instead.
        final List<Restaurant> restaurants = new ArrayList<>();
        List<String> names = new ArrayList<String>();
        // Both lists are filled in the same order, so the dialog's index i picks the matching
        // restaurant.
        for (RestaurantItem item : cluster.getItems()) {
            restaurants.add(item.getRestaurant());
            names.add(item.getRestaurant().getName());
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.shops)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(CouponMapActivity.this, RestaurantActivity.class);
                        intent.putExtra("restaurant", restaurants.get(i));
                        startActivity(intent);
                    }
                })
                .create();

        ListView view = dialog.getListView();
        view.setDivider(new ColorDrawable(getResources().getColor(R.color.divider)));
        view.setDividerHeight(1);

        dialog.show();

        return true;
    }

    @Override
    public boolean onClusterItemClick(RestaurantItem item) {
        mCurrentSelectRestaurant = item.getRestaurant();
        mRestaurantDetail.showRestaurantDetail(item.getRestaurant());

        LatLng newRestaurantLatLng = item.getPosition();
        // Removes any rendered cluster marker within 5 metres of the tapped item so the plain pin
        // does not show under the highlighted one.
        for (Marker marker : mClusterManager.getMarkerCollection().getMarkers()) {
            LatLng markerLatLng = marker.getPosition();
            float[] results = new float[1];
            Location.distanceBetween(newRestaurantLatLng.latitude, newRestaurantLatLng.longitude, markerLatLng.latitude, markerLatLng.longitude, results);

            // Remove old marker
            if (results[0] < 5) {
                marker.remove();
            }
        }

        mClusterManager.removeItem(item);
        // The highlighted icon depends on whether the shop is open.
        BitmapDescriptor bitmap = item.getRestaurant().getIsOpen() ? BitmapDescriptorFactory.fromResource(R.drawable.icon_mappin_selected) : BitmapDescriptorFactory.fromResource(R.drawable.icon_mappin_closed_selected);
        Marker marker = mMap.addMarker(
                new MarkerOptions()
                        .position(item.getPosition())
                        .icon(bitmap));

        // A high z-index keeps the highlighted pin above the clustered markers.
        marker.setZIndex(99);
        // Any earlier selection is restored to the clusters before the new one is recorded.
        if (mCurrentSelectItem != null) {
            if (mCurrentSelectMarker != null) {
                mCurrentSelectMarker.remove();
            }
            RestaurantItem newItem = new RestaurantItem(mCurrentSelectItem.getRestaurant());
            mClusterManager.addItem(newItem);
        }

        mCurrentSelectItem = item;
        mCurrentSelectMarker = marker;
        mClusterManager.cluster();
        // Returning false lets the map apply its default marker-click handling after this
        // selection logic.
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<RestaurantItem> cluster) {

    }

    @Override
    public void onClusterItemInfoWindowClick(RestaurantItem item) {
        Intent intent = new Intent(this, RestaurantActivity.class);
        intent.putExtra("restaurant", item.getRestaurant());
        startActivity(intent);
    }

    @Override
    public LocationConfiguration getLocationConfiguration() {
        return LocationUtil.defaultLocationConfiguration(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // With the map ready the camera jumps to the fix at zoom 16 and the my-location layer is
        // enabled if permission is held; otherwise the fix is kept for onMapReady.
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 16f));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        } else {
            moveToLatLngOnMapReady = currentLocation;
        }
    }

    @Override
    public void onLocationFailed(int type) {
        // The failure type is turned into a readable message and shown in an error dialog.
        String message = LocationUtil.locationFailedMessage(type, getResources());
        UIHelper.showErrorDialog(message, this);
    }

    /**
     * Search restaurants if needed.
     * Do search if distance between current center position and last update position is larger than 1/3 visible region.
     */
    private void searchIfNeeded() {
        if (mMap == null) {
            return; // Not ready yet
        }

        VisibleRegion region = mMap.getProjection().getVisibleRegion();
        LatLng center = region.latLngBounds.getCenter();
        if (mLastUpdatePlace != null) {
            // The threshold is 0.33 of the distance between the visible region's corners: with a
            // 3000 m diagonal it is 990 m, so a center 1200 m from the last search triggers a new
            // one while 800 m does not. A null distance skips the search.
            Float distanceWeight = LocationUtil.distanceBetween(region.latLngBounds.northeast, region.latLngBounds.southwest);
            if (distanceWeight == null) {
                return;
            }
            distanceWeight *= 0.33f;

            Float distance = LocationUtil.distanceBetween(mLastUpdatePlace, center);
            if (distance == null || distance <= distanceWeight) {
                return;
            }
        }
        // The reference point is updated before the request is sent, so further camera events
        // measure from this center.
        mLastUpdatePlace = center;
        searchCouponShops(center);
    }

    private void searchCouponShops(LatLng center) {
        // A null center falls back to the camera target; searchIfNeeded always passes the visible
        // region's center.
        if (center == null) {
            center = mMap.getCameraPosition().target;
        }
        Location location = new Location("");
        location.setLatitude(center.latitude);
        location.setLongitude(center.longitude);

        // The visible progress bar also makes onCameraMove skip further searches until a callback
        // hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        Restaurant.searchCouponRestaurants(location, 100, false, new Restaurant.RestaurantsLoadCallback() {
            @Override
            public void onSuccess(ArrayList<Restaurant> restaurants) {
                // Results that arrive after the activity is finishing or destroyed are dropped so
                // no views or dialogs are touched.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mProgressBar.setVisibility(View.INVISIBLE);
                for (Restaurant restaurant : restaurants) {
                    // Shops already loaded or without a location are skipped; the rest are
                    // recorded in both collections and added as cluster items.
                    if (mLoadedObjectIds.contains(restaurant.getObjectId())) {
                        // Already loaded
                        continue;
                    }
                    if (restaurant.getLocation() == null) {
                        // No location
                        continue;
                    }
                    mLoadedRestaurants.add(restaurant);
                    mLoadedObjectIds.add(restaurant.getObjectId());

                    mClusterManager.addItem(new RestaurantItem(restaurant));
                }

                // Clustering runs once after the whole batch instead of after each added item.
                mClusterManager.cluster();
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mProgressBar.setVisibility(View.INVISIBLE);
                UIHelper.showErrorDialog(e.getLocalizedMessage(), CouponMapActivity.this);
            }
        });
    }

    private void onSelectRestaurant(Restaurant restaurant) {
        Intent intent = new Intent(this, RestaurantActivity.class);
        intent.putExtra("restaurant", restaurant);
        // The extra tells the detail screen it was opened from the coupon map panel.
        intent.putExtra("fromCouponMap", true);
        startActivity(intent);
    }

    private void showCouponGeofenceDialogIfNeeded() {
        // The dialog appears only when it has never been shown and coupon notifications are not
        // already on; each button turns geofencing off or on.
        if (!RamenDays.getInstance().hasDisplayedCouponGeofenceDialog() &&
                !RamenDays.getInstance().isTurnOnCouponNotification) {
            new AlertDialog.Builder(CouponMapActivity.this)
                    .setTitle(getString(R.string.notify_coupon_title))
                    .setMessage(getString(R.string.notify_coupon))
                    .setNegativeButton(R.string.not_accept,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    RamenDays.getInstance().turnOffGeofencing(CouponMapActivity.this);
                                }
                            })
                    .setPositiveButton(R.string.accept,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                    RamenDays.getInstance().turnOnGeofencing(CouponMapActivity.this);
                                }
                            }).show();
            // The shown flag is set right after show(), not in the buttons, so dismissing the
            // dialog any other way still stops it from appearing again.
            RamenDays.getInstance().setHasDisplayedCouponGeofenceDialog(true);
        }
    }

}

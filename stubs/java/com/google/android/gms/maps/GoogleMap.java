// Stand-in for the Google Maps SDK: the map object handed out by SupportMapFragment. There are
// no tiles here; it keeps its markers, camera position, UI settings and listeners. moveCamera
// sets the camera at once and then (on the main thread, as after a frame) calls the camera move
// and idle listeners. The plain map view draws the markers, and a tap on it goes to the marker
// click listener (default: show the info window and centre the marker), the info window click
// listener or the map click listener; a drag pans the camera.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GoogleMap {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;


    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Marker.Host markerHost = new MarkerHost();
    private PlainMapView view;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int markerCount;
    private Marker infoWindowMarker;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;

    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    void attachView(PlainMapView view) {
        this.view = view;
        invalidate();
    }

    Context getContext() {
        return view != null ? view.getContext() : context;
    }

    float density() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    int viewportWidth() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : getContext().getResources().getDisplayMetrics().widthPixels;
    }

    int viewportHeight() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : getContext().getResources().getDisplayMetrics().heightPixels;
    }

    // ---- markers

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position is required in MarkerOptions.");
        }
        Marker marker = new Marker(markerHost, "m" + (markerCount++), options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public void clear() {
        for (Marker m : new ArrayList<>(markers)) {
            m.remove();
        }
    }

    /** Stand-in only: the markers now on the map, bottom to top. */
    public List<Marker> getMarkers() {
        List<Marker> sorted = new ArrayList<>(markers);
        Collections.sort(sorted, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return sorted;
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        invalidate();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
                if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
            }
        });
    }

    public Projection getProjection() {
        return new Projection(camera.target, camera.zoom, viewportWidth(), viewportHeight(), density());
    }

    // ---- settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            Context c = getContext();
            boolean fine = c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarse = c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!fine && !coarse) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
        }
        myLocationEnabled = enabled;
        invalidate();
    }

    // ---- listeners

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        invalidate();
    }

    // ---- interaction from the plain map view

    /** A tap at view pixel (x, y). */
    void onTap(float x, float y) {
        if (infoWindowMarker != null && view != null && view.infoWindowContains(x, y)) {
            if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            return;
        }
        Marker hit = markerAt(x, y);
        if (hit != null) {
            boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(hit);
            if (!consumed && !hit.isRemoved()) {
                hit.showInfoWindow();
                // The default moves the camera at once, where the library animates it to the
                // marker.
                moveCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            }
            return;
        }
        if (infoWindowMarker != null) {
            infoWindowMarker = null;
            invalidate();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** A drag by (dx, dy) view pixels pans the camera. */
    void onDrag(float dx, float dy) {
        Projection p = getProjection();
        LatLng target = p.fromScreenLocation(new Point(Math.round(viewportWidth() / 2f - dx), Math.round(viewportHeight() / 2f - dy)));
        moveCamera(CameraUpdateFactory.newLatLng(target));
    }

    private Marker markerAt(float x, float y) {
        // A marker is hit within a fixed square whatever its icon, where the library tests the
        // icon's bounds. With density 2, radius is 48 px. With anchorV 1, cy is pt.y - 48 + 24, so
        // the 96 px box is centred 24 px above the marker's anchor pixel.
        float radius = 24 * density();
        Projection p = getProjection();
        List<Marker> sorted = getMarkers();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            Marker m = sorted.get(i);
            if (!m.isVisible()) continue;
            Point pt = p.toScreenLocation(m.getPosition());
            float cy = pt.y - radius * m.getAnchorV() + radius / 2f;
            if (Math.abs(pt.x - x) <= radius && Math.abs(cy - y) <= radius) {
                return m;
            }
        }
        return null;
    }

    private void invalidate() {
        if (view != null) view.postInvalidate();
    }

    private final class MarkerHost implements Marker.Host {
        @Override
        public void onMarkerChanged(Marker marker) {
            invalidate();
        }

        @Override
        public void onMarkerRemoved(Marker marker) {
            markers.remove(marker);
            if (infoWindowMarker == marker) infoWindowMarker = null;
            invalidate();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            infoWindowMarker = marker;
            invalidate();
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
                invalidate();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    }
}

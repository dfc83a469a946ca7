// Stand-in for android-maps-utils clustering: keeps the items, groups those that lie within
// 100dp of each other at the current zoom (a plain distance-based pass), and has its renderer
// put the groups on the GoogleMap stand-in as markers (one per cluster of 4 or more, else one
// per item). Marker and info-window clicks go through its MarkerManager to the listeners.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    private static final int MAX_DISTANCE_DP = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final Context context;
    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<>();
    private ClusterRenderer<T> renderer;
    private float previousZoom = -1f;

    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterInfoWindowClickListener<T> onClusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> onClusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this(context, map, new MarkerManager(map));
    }

    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        this.context = context;
        this.map = map;
        this.markerManager = markerManager;
        this.clusterMarkers = markerManager.newCollection();
        this.markers = markerManager.newCollection();
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
        this.renderer.onAdd();
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer.setOnClusterClickListener(null);
        this.renderer.setOnClusterItemClickListener(null);
        this.renderer.setOnClusterInfoWindowClickListener(null);
        this.renderer.setOnClusterItemInfoWindowClickListener(null);
        this.renderer.onRemove();
        clusterMarkers.clear();
        markers.clear();
        this.renderer = renderer;
        this.renderer.onAdd();
        this.renderer.setOnClusterClickListener(onClusterClickListener);
        this.renderer.setOnClusterInfoWindowClickListener(onClusterInfoWindowClickListener);
        this.renderer.setOnClusterItemClickListener(onClusterItemClickListener);
        this.renderer.setOnClusterItemInfoWindowClickListener(onClusterItemInfoWindowClickListener);
        cluster();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
        renderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        onClusterInfoWindowClickListener = listener;
        renderer.setOnClusterInfoWindowClickListener(listener);
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
        renderer.setOnClusterItemClickListener(listener);
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        onClusterItemInfoWindowClickListener = listener;
        renderer.setOnClusterItemInfoWindowClickListener(listener);
    }

    public boolean addItem(T item) {
        // Items are kept in a list, so the same item can be added twice here and then shows twice.
        // The library keeps items in a set and ignores a duplicate.
        return items.add(item);
    }

    public boolean removeItem(T item) {
        return items.remove(item);
    }

    /** Stand-in only: the items now managed. */
    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    /** Groups the items for the current zoom and hands the groups to the renderer. */
    public void cluster() {
        float zoom = map.getCameraPosition().zoom;
        previousZoom = zoom;
        // The clusters are grouped and rendered on the calling thread before cluster() returns.
        // The library groups them on a background task and renders them later.
        renderer.onClustersChanged(computeClusters((int) zoom));
    }

    private Set<StaticCluster<T>> computeClusters(int zoom) {
        double worldPx = 256.0 * context.getResources().getDisplayMetrics().density * Math.pow(2.0, zoom);
        double half = MAX_DISTANCE_DP * context.getResources().getDisplayMetrics().density / worldPx / 2.0;
        int n = items.size();
        double[][] points = new double[n][];
        for (int i = 0; i < n; i++) {
            points[i] = normalized(items.get(i).getPosition().latitude, items.get(i).getPosition().longitude);
        }
        boolean[] taken = new boolean[n];
        Set<StaticCluster<T>> result = new LinkedHashSet<>();
        for (int i = 0; i < n; i++) {
            if (taken[i]) continue;
            T first = items.get(i);
            StaticCluster<T> cluster = new StaticCluster<>(first.getPosition());
            for (int j = i; j < n; j++) {
                // An item within range of several earlier candidates stays with the first one that
                // claims it. The library's distance-based algorithm moves such an item to the
                // nearest candidate.
                if (!taken[j] && Math.abs(points[j][0] - points[i][0]) <= half
                        && Math.abs(points[j][1] - points[i][1]) <= half) {
                    taken[j] = true;
                    cluster.add(items.get(j));
                }
            }
            result.add(cluster);
        }
        return result;
    }

    private static double[] normalized(double lat, double lng) {
        double siny = Math.min(Math.max(Math.sin(Math.toRadians(lat)), -0.9999), 0.9999);
        return new double[]{(lng + 180.0) / 360.0, 0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI)};
    }

    @Override
    public void onCameraIdle() {
        if (renderer instanceof GoogleMap.OnCameraIdleListener) {
            ((GoogleMap.OnCameraIdleListener) renderer).onCameraIdle();
        }
        // Re-cluster only when the zoom level changed, as panning keeps the same groups.
        if ((int) map.getCameraPosition().zoom != (int) previousZoom) {
            // Only the whole part of the zoom is compared here, so a move from 10.2 to 10.7 keeps
            // the old markers. The library re-clusters on any change of zoom.
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markerManager.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        markerManager.onInfoWindowClick(marker);
    }
}

// Stand-in for android-maps-utils clustering: the default renderer. On each change it removes
// the markers it made before and adds one marker per cluster that should be shown as a cluster
// (a round icon with the size bucket as text) or one marker per item otherwise, calling the
// onBefore...Rendered / on...Rendered hooks that subclasses override. Clicks on its markers go
// to the cluster / cluster-item listeners. Rendering is immediate (no animation).
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};

    private final GoogleMap map;
    private final Context context;
    private final ClusterManager<T> clusterManager;
    private final float density;
    private final SparseArray<BitmapDescriptor> icons = new SparseArray<>();
    private int minClusterSize = 4;

    private final Map<Marker, T> markerToItem = new HashMap<>();
    /**
     * These maps are filled but never read in this stub. The library reads them through public
     * getMarker, getCluster and getClusterItem lookups.
     */
    private final Map<T, Marker> itemToMarker = new HashMap<>();
    private final Map<Marker, Cluster<T>> markerToCluster = new HashMap<>();
    private final Map<Cluster<T>, Marker> clusterToMarker = new HashMap<>();

    private ClusterManager.OnClusterClickListener<T> clickListener;
    private ClusterManager.OnClusterInfoWindowClickListener<T> infoWindowClickListener;
    private ClusterManager.OnClusterItemClickListener<T> itemClickListener;
    private ClusterManager.OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        this.context = context;
        this.clusterManager = clusterManager;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onAdd() {
        clusterManager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                T item = markerToItem.get(marker);
                return itemClickListener != null && item != null && itemClickListener.onClusterItemClick(item);
            }
        });
        clusterManager.getMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                T item = markerToItem.get(marker);
                if (itemInfoWindowClickListener != null && item != null) {
                    itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
                }
            }
        });
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Cluster<T> cluster = markerToCluster.get(marker);
                return clickListener != null && cluster != null && clickListener.onClusterClick(cluster);
            }
        });
        clusterManager.getClusterMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Cluster<T> cluster = markerToCluster.get(marker);
                if (infoWindowClickListener != null && cluster != null) {
                    infoWindowClickListener.onClusterInfoWindowClick(cluster);
                }
            }
        });
    }

    @Override
    public void onRemove() {
        clusterManager.getMarkerCollection().setOnMarkerClickListener(null);
        clusterManager.getMarkerCollection().setOnInfoWindowClickListener(null);
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(null);
        clusterManager.getClusterMarkerCollection().setOnInfoWindowClickListener(null);
        removeAllMarkers();
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Every marker is removed and made anew on each change, so a Marker passed to an earlier
        // on...Rendered hook is gone afterwards. The library keeps and reuses the markers of
        // clusters and items that did not change.
        removeAllMarkers();
        MarkerManager.Collection itemMarkers = clusterManager.getMarkerCollection();
        MarkerManager.Collection clusterMarkers = clusterManager.getClusterMarkerCollection();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = clusterMarkers.addMarker(options);
                markerToCluster.put(marker, cluster);
                clusterToMarker.put(cluster, marker);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    if (item.getTitle() != null) options.title(item.getTitle());
                    // An item with only a snippet keeps it as the snippet here. The library sets
                    // that snippet as the marker's title instead.
                    if (item.getSnippet() != null) options.snippet(item.getSnippet());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = itemMarkers.addMarker(options);
                    markerToItem.put(marker, item);
                    itemToMarker.put(item, marker);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    private void removeAllMarkers() {
        for (Marker marker : markerToItem.keySet()) {
            clusterManager.getMarkerCollection().remove(marker);
            marker.remove();
        }
        for (Marker marker : markerToCluster.keySet()) {
            clusterManager.getClusterMarkerCollection().remove(marker);
            marker.remove();
        }
        markerToItem.clear();
        itemToMarker.clear();
        markerToCluster.clear();
        clusterToMarker.clear();
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= minClusterSize;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(getDescriptorForCluster(cluster)).anchor(0.5f, 0.5f);
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    protected BitmapDescriptor getDescriptorForCluster(Cluster<T> cluster) {
        int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = icons.get(bucket);
        if (descriptor == null) {
            int size = Math.round(40 * density);
            // The icon is painted straight onto a 40dp canvas here. The library builds it with its
            // IconGenerator and a styled text view, so size and look differ.
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(getColor(bucket));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3 * density, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(getClusterText(bucket), size / 2f, size / 2f + 5 * density, paint);
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            icons.put(bucket, descriptor);
        }
        return descriptor;
    }

    protected int getColor(int clusterSize) {
        float hueRange = 220f;
        float sizeRange = 300f;
        float size = Math.min(clusterSize, sizeRange);
        float hue = (sizeRange - size) * (sizeRange - size) / (sizeRange * sizeRange) * hueRange;
        return Color.HSVToColor(new float[]{hue, 1f, .6f});
    }

    protected int getBucket(Cluster<T> cluster) {
        int size = cluster.getSize();
        if (size < BUCKETS[0]) {
            return size;
        }
        for (int i = 0; i < BUCKETS.length - 1; i++) {
            if (size < BUCKETS[i + 1]) {
                return BUCKETS[i];
            }
        }
        return BUCKETS[BUCKETS.length - 1];
    }

    protected String getClusterText(int bucket) {
        return bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+";
    }

    /**
     * The flag is ignored, because rendering is never animated here. The library animates markers
     * between clusterings while animation is on, which is its default.
     */
    public void setAnimation(boolean animate) {
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clickListener = listener;
    }

    @Override
    public void setOnClusterInfoWindowClickListener(ClusterManager.OnClusterInfoWindowClickListener<T> listener) {
        infoWindowClickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    @Override
    public void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }
}

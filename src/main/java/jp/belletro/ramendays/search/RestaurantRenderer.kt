/*
 * Chooses each single shop's pin icon before the shop is drawn on the clustered map.
 */
package jp.belletro.ramendays.search

import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import jp.belletro.ramendays.R

/**
 * Draws a single shop as a pin whose colour tells whether the shop is open now.
 */
class RestaurantRenderer(context: Context, map: GoogleMap, clusterManager: ClusterManager<RestaurantItem>)
    : DefaultClusterRenderer<RestaurantItem>(context, map, clusterManager) {

    override fun onBeforeClusterItemRendered(item: RestaurantItem, markerOptions: MarkerOptions) {
        // getIsOpen() selects the open pin, otherwise the closed one. The icon is set on the
        // options before the marker exists.
        val icon = if (item.restaurant.getIsOpen()) R.drawable.icon_mappin else R.drawable.icon_mappin_closed
        markerOptions.icon(BitmapDescriptorFactory.fromResource(icon))
    }
}

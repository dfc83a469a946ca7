package jp.belletro.ramendays.search

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

import jp.belletro.ramendays.restaurant.Restaurant

/**
 * A shop on the clustered map, placed at the shop's location (callers add only shops that have one).
 */
class RestaurantItem(val restaurant: Restaurant) : ClusterItem {

    private val position: LatLng = LatLng(restaurant.location.latitude, restaurant.location.longitude)

    override fun getPosition(): LatLng = position

    override fun getTitle(): String? = restaurant.name

    override fun getSnippet(): String? = null
}

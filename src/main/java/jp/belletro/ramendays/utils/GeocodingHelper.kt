package jp.belletro.ramendays.utils

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.os.Looper
import jp.belletro.ramendays.R
import java.util.Locale

/**
 * Reverse geocoding with the platform Geocoder. The lookup runs on a worker thread and the
 * callback arrives on the main thread.
 */
object GeocodingHelper {

    interface ReverseGeocodingCallback {
        /** prefectureIndex indexes R.array.prefs_array (0 when the prefecture is unknown). */
        fun onSuccess(prefectureIndex: Int, address: String)
        fun onFailure(e: Throwable)
    }

    /**
     * @param withPrefecture true puts the prefecture name at the head of the address; with false
     * the address starts below the prefecture and the caller adds it from prefectureIndex.
     */
    fun getAddress(context: Context, location: Location, withPrefecture: Boolean, callback: ReverseGeocodingCallback) {
        val appContext = context.applicationContext
        val handler = Handler(Looper.getMainLooper())
        Thread {
            try {
                @Suppress("DEPRECATION")
                val addresses = Geocoder(appContext, Locale.JAPAN).getFromLocation(location.latitude, location.longitude, 1)
                val address = addresses?.firstOrNull() ?: throw IllegalStateException("No address found")
                val prefecture = address.adminArea ?: ""
                val index = appContext.resources.getStringArray(R.array.prefs_array).indexOf(prefecture).coerceAtLeast(0)
                val rest = listOfNotNull(address.locality, address.subLocality, address.thoroughfare).joinToString("")
                val text = if (withPrefecture) prefecture + rest else rest
                handler.post { callback.onSuccess(index, text) }
            } catch (e: Throwable) {
                handler.post { callback.onFailure(e) }
            }
        }.start()
    }
}

/*
 * Holds at most one marker and the last picked position in selectedLocation, which the map
 * callbacks and endEditing share. The map arrives asynchronously. The initial marker and the tap
 * handling are set up only inside that callback, so map is non-null wherever moveMarker runs. Taps
 * replace the marker without moving the camera; only the initial position centres the view.
 */
package jp.belletro.ramendays.restaurant.registration

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import jp.belletro.ramendays.R

/**
 * Lets the user pick a restaurant's position on a map. It starts at the "defaultLocation" extra;
 * a tap on the map moves the marker there, and the done item returns the marker's position as
 * "resultLocation" with RESULT_OK.
 */
class RestaurantMapEditingActivity : AppCompatActivity() {

    companion object {
        const val INTENT_EXTRA_DEFAULT_LOCATION = "defaultLocation"
        const val INTENT_EXTRA_RESULT_LOCATION = "resultLocation"
    }

    private var map: GoogleMap? = null
    private var marker: Marker? = null
    /**
     * Null until a default is passed or the map is tapped. This is the value endEditing returns.
     */
    private var selectedLocation: Location? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restaurant_map_editing)

        selectedLocation = intent.getParcelableExtra(INTENT_EXTRA_DEFAULT_LOCATION)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.inflateMenu(R.menu.menu_done)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.done -> {
                    endEditing()
                    true
                }
                else -> false
            }
        }

        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync {
            map = it
            it.isIndoorEnabled = false
            it.uiSettings.isMapToolbarEnabled = false
            selectedLocation?.let { location -> moveMarker(location, true) }
            it.setOnMapClickListener { latLng ->
                val location = Location("")
                location.latitude = latLng.latitude
                location.longitude = latLng.longitude
                selectedLocation = location
                moveMarker(location, false)
            }
        }
    }

    private fun moveMarker(location: Location, moveCamera: Boolean) {
        // The previous marker is removed first, so at most one pin shows.
        marker?.remove()
        val latLng = LatLng(location.latitude, location.longitude)
        marker = map?.addMarker(MarkerOptions().position(latLng))
        // The camera follows only when asked, which happens for the initial position.
        if (moveCamera) {
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f))
        }
    }

    /**
     * Returns the picked position; without any position the screen just closes.
     */
    private fun endEditing() {
        // Without a position no result is set, so the caller receives RESULT_CANCELED.
        selectedLocation?.let {
            val data = Intent()
            data.putExtra(INTENT_EXTRA_RESULT_LOCATION, it)
            setResult(Activity.RESULT_OK, data)
        }
        finish()
    }
}

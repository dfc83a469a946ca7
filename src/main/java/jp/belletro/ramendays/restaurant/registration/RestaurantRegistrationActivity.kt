/*
 * Collects the form fields and keeps the chosen position in location, showing it on an embedded
 * map. Tapping the map or its marker opens RestaurantMapEditingActivity, whose OK answer replaces
 * location and redraws the marker. Registering takes two steps kept apart by candidatesShownFor.
 * The first tap for a name searches listed shops and fills candidates for CandidatesAdapter; a
 * second tap with the same name sends the registration. Both a chosen candidate and a newly
 * registered shop leave through finishWith.
 */
package jp.belletro.ramendays.restaurant.registration

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.platform.ComposeView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import fr.ganfra.materialspinner.MaterialSpinner
import jp.belletro.ramendays.R
import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.utils.AnalyticsHelper
import jp.belletro.ramendays.utils.UIHelper

/**
 * Registers a shop that isn't listed: name, prefecture, address, building and its place on the
 * map. It starts from the "name" and "location" extras. Before registering, listed shops with a
 * like name within 5 km are shown; choosing one returns it instead. The result is RESULT_OK with
 * the Serializable extra "restaurant".
 */
class RestaurantRegistrationActivity : AppCompatActivity() {

    companion object {
        const val INTENT_EXTRA_NAME = "name"
        const val INTENT_EXTRA_LOCATION = "location"
        const val INTENT_EXTRA_RESULT_RESTAURANT = "restaurant"
        /**
         * Request code that onActivityResult matches to the map editor's answer.
         */
        private const val REQUEST_MAP_LOCATION = 1000
        /**
         * Radius in metres for candidates: a shop 4,800 m away is kept, one 5,200 m away is
         * dropped.
         */
        private const val NEAR_DISTANCE_METERS = 5000f
    }

    private lateinit var nameEditText: EditText
    private lateinit var prefSpinner: MaterialSpinner
    private lateinit var addressEditText: EditText
    private lateinit var buildingEditText: EditText
    /**
     * Starts from the caller's extra and is replaced only by an OK answer from the map editor.
     */
    private var location: Location? = null
    private var map: GoogleMap? = null
    private var marker: Marker? = null
    private val candidates = ArrayList<Restaurant>()
    /**
     * Name for which candidates were last searched. A different trimmed name in the field makes
     * the next tap search again.
     */
    private var candidatesShownFor: String? = null
    private val adapter = CandidatesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restaurant_registration)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        nameEditText = findViewById(R.id.nameEditText)
        nameEditText.setText(intent.getStringExtra(INTENT_EXTRA_NAME))
        prefSpinner = findViewById(R.id.prefs_spinner)
        // With the spinner's hint at position 0, a position is the prefs_array index.
        val prefsArray = resources.getStringArray(R.array.prefs_array).toMutableList()
        prefsArray.removeAt(0)
        val prefsSpinnerAdapter = ArrayAdapter(this, R.layout.spinner_item, prefsArray)
        prefsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        prefSpinner.adapter = prefsSpinnerAdapter
        addressEditText = findViewById(R.id.addressEditText)
        buildingEditText = findViewById(R.id.buildingEditText)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        location = intent.getParcelableExtra(INTENT_EXTRA_LOCATION)
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync {
            map = it
            it.isIndoorEnabled = false
            it.uiSettings.isMapToolbarEnabled = false
            // Without a starting location the map shows no marker until the editor returns one.
            location?.let { l -> moveCamera(l) }
            it.setOnMarkerClickListener {
                goToEditMap()
                // Returning true consumes the marker tap, so the map's default marker handling
                // does not run.
                true
            }
            it.setOnMapClickListener { goToEditMap() }
        }

        findViewById<View>(R.id.button_register).setOnClickListener { register() }
        AnalyticsHelper.recordScreen(this, "店舗登録")
    }

    private fun moveCamera(location: Location) {
        marker?.remove()
        val latLng = LatLng(location.latitude, location.longitude)
        marker = map?.addMarker(MarkerOptions().position(latLng))
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f))
    }

    private fun goToEditMap() {
        val intent = Intent(this, RestaurantMapEditingActivity::class.java)
        // The editor starts from the current position, which may be null.
        intent.putExtra(RestaurantMapEditingActivity.INTENT_EXTRA_DEFAULT_LOCATION, location)
        startActivityForResult(intent, REQUEST_MAP_LOCATION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or empty answer keeps the current location and marker.
        if (requestCode == REQUEST_MAP_LOCATION && resultCode == Activity.RESULT_OK && data != null) {
            location = data.getParcelableExtra(RestaurantMapEditingActivity.INTENT_EXTRA_RESULT_LOCATION)
            location?.let { moveCamera(it) }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Checks the fields; the first time for a name, listed shops with a like name near the place are
     * shown instead of registering, and a second tap registers.
     */
    private fun register() {
        val name = nameEditText.text.toString().trim()
        val address = addressEditText.text.toString().trim()
        // A local copy lets the null check below smart-cast for the branches after it.
        val location = location
        // Checks run in order and only the first failing one reports: an empty name, then an empty
        // address, then a missing position.
        when {
            name.isEmpty() -> nameEditText.error = getString(R.string.input_restaurant_name)
            address.isEmpty() -> addressEditText.error = getString(R.string.input_restaurant_address)
            location == null -> UIHelper.showErrorDialog(getString(R.string.restaurant_map_editing_guide), this)
            // Tapping twice with the same name reaches sendRegistration; a new name searches
            // first.
            candidatesShownFor != name -> showCandidates(name, location)
            else -> sendRegistration(name, address, location)
        }
    }

    private fun showCandidates(name: String, location: Location) {
        Restaurant.searchRestaurants(name, 0, location, object : Restaurant.RestaurantsLoadCallback {
            override fun onSuccess(restaurants: ArrayList<Restaurant>?) {
                // A result that arrives after the screen has closed is ignored.
                if (isFinishing || isDestroyed) return
                candidates.clear()
                // Shops without a location, or farther than the radius from the chosen position,
                // are left out.
                restaurants?.filter { it.location != null && it.location.distanceTo(location) <= NEAR_DISTANCE_METERS }
                    ?.let { candidates.addAll(it) }
                adapter.notifyDataSetChanged()
                // This is set even when nothing is found, because registration then starts at
                // once.
                candidatesShownFor = name
                if (candidates.isEmpty()) {
                    // The address is read again from the field here.
                    sendRegistration(name, addressEditText.text.toString().trim(), location)
                } else {
                    findViewById<View>(R.id.textView_candidates).visibility = View.VISIBLE
                }
            }

            override fun onFailure(error: Exception) {
                if (!isFinishing && !isDestroyed) UIHelper.showErrorDialog(error.localizedMessage, this@RestaurantRegistrationActivity)
            }
        })
    }

    private fun sendRegistration(name: String, address: String, location: Location) {
        val progressDialog = UIHelper.showProgressDialog(getString(R.string.sending), this)
        // The prefecture is passed as the spinner position.
        Restaurant.register(name, prefSpinner.selectedItemPosition, address, location, buildingEditText.text.toString().trim(),
            object : Restaurant.RestaurantLoadCallback {
                override fun onSuccess(restaurant: Restaurant) {
                    if (isFinishing || isDestroyed) return
                    progressDialog.dismiss()
                    finishWith(restaurant)
                }

                override fun onFailure(error: Exception) {
                    if (isFinishing || isDestroyed) return
                    progressDialog.dismiss()
                    UIHelper.showErrorDialog(error.localizedMessage, this@RestaurantRegistrationActivity)
                }
            })
    }

    private fun finishWith(restaurant: Restaurant) {
        // Used both for a new shop and for a picked candidate, so the caller gets the same extra
        // either way.
        setResult(Activity.RESULT_OK, Intent().putExtra(INTENT_EXTRA_RESULT_RESTAURANT, restaurant))
        finish()
    }

    /**
     * Rows of listed shops (RestaurantSearchListItem): a tap takes the shop, the trailing button
     * shows it with editing disabled.
     */
    private inner class CandidatesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Each row is a bare ComposeView whose content is set when the row is bound.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(ComposeView(parent.context)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Rows read candidates directly; showCandidates calls notifyDataSetChanged after each
            // refill.
            val restaurant = candidates[position]
            (holder.itemView as ComposeView).setContent {
                RestaurantSearchListItem(restaurant, disableEditing = true, onSelect = { finishWith(restaurant) })
            }
        }

        override fun getItemCount() = candidates.size
    }
}

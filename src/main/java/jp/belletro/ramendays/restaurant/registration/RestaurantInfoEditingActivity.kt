/*
 * Lets a user propose corrections to an existing restaurant passed in through the intent, then
 * posts only the fields that differ from the original. onCreate fills the form from the
 * Restaurant. The map and the opening-hours field launch editor activities, and onActivityResult
 * stores what they return in newRestaurantLocation, openingHourFrames and openingHourDesc. When
 * the send menu item is tapped, endEditing compares every field against the original and builds an
 * EditProposalData. It then either reports that nothing changed or hands the proposal to
 * sendRestaurantEditPropose, which blocks with a progress dialog until the server callback
 * arrives.
 */
package jp.belletro.ramendays.restaurant.registration

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import fr.ganfra.materialspinner.MaterialSpinner
import jp.belletro.ramendays.R
import jp.belletro.ramendays.restaurant.HourFrame
import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.utils.UIHelper

class RestaurantInfoEditingActivity : AppCompatActivity() {

    companion object {
        const val INTENT_EXTRA_RESTAURANT = "restaurant"
        /**
         * Request codes let onActivityResult tell the map editor's result apart from the
         * opening-hours editor's result.
         */
        private const val REQUEST_MAP_LOCATION = 1000
        private const val REQUEST_OPENING_HOUR = 1001
    }

    /**
     * Null when the intent carries no Restaurant extra; the form then stays empty and the send
     * item does nothing.
     */
    private var restaurant: Restaurant? = null

    private lateinit var nameEditText: EditText

    private lateinit var addressEditText: EditText
    private lateinit var prefSpinner: MaterialSpinner
    /**
     * Stays null until the map editor returns OK; any non-null value is sent as a location change,
     * even if its coordinates match the original.
     */
    private var newRestaurantLocation: Location? = null

    private lateinit var openingHourEditText: EditText
    /**
     * Working copy of the opening hours, seeded from the restaurant and replaced by each editor
     * result; endEditing compares it with the restaurant's frames.
     */
    private var openingHourFrames: ArrayList<HourFrame>? = null
    private var openingHourDesc: String? = null

    private lateinit var phoneEditText: EditText
    private lateinit var parkingEditText: EditText

    private lateinit var websiteEditText: EditText
    private lateinit var blogEditText: EditText
    private lateinit var facebookEditText: EditText
    private lateinit var twitterEditText: EditText
    private lateinit var lineEditText: EditText

    /**
     * Assigned only inside the getMapAsync callback, so it is null until the map is ready;
     * moveCamera uses safe calls and does nothing before then.
     */
    private var map: GoogleMap? = null
    private var marker: Marker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restaurant_info_editing)

        nameEditText = findViewById(R.id.nameEditText)

        prefSpinner = findViewById(R.id.prefs_spinner)
        val prefsArray = resources.getStringArray(R.array.prefs_array).toMutableList()
        // Dropping the first array entry shifts every later entry down by one, so spinner position
        // 0 shows the array's second string; prefectureInt is used against these shifted
        // positions.
        prefsArray.removeAt(0)
        val prefsSpinnerAdapter = ArrayAdapter(this, R.layout.spinner_item, prefsArray)
        prefsSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        prefSpinner.adapter = prefsSpinnerAdapter
        addressEditText = findViewById(R.id.addressEditText)

        openingHourEditText = findViewById(R.id.openingHourEditText)

        phoneEditText = findViewById(R.id.phoneEditText)
        parkingEditText = findViewById(R.id.parkingEditText)
        websiteEditText = findViewById(R.id.websiteEditText)
        blogEditText = findViewById(R.id.blogEditText)
        facebookEditText = findViewById(R.id.facebookEditText)
        twitterEditText = findViewById(R.id.twitterEditText)
        lineEditText = findViewById(R.id.lineEditText)


        // The safe cast yields null both when the extra is missing and when it is not a
        // Restaurant.
        restaurant = intent.getSerializableExtra(INTENT_EXTRA_RESTAURANT) as? Restaurant

        restaurant?.let { restaurant ->

            nameEditText.setText(restaurant.name)

            // prefectureInt is used directly as an adapter position, so it must lie within the
            // shortened list.
            prefSpinner.setSelection(restaurant.prefectureInt)

            addressEditText.setText(restaurant.addressWithoutPrefecture)
            // The map is wired up only when the restaurant has a location; without one the map has
            // no click handlers and the location cannot be edited here.
            restaurant.location?.let { location -> prepareMap(location) }

            openingHourEditText.setText(restaurant.getOpeningHourString(resources))
            openingHourFrames = restaurant.openingHourFrames
            openingHourDesc = restaurant.openingHourDesc
            // The lambda reads the fields at click time, so reopening the editor starts from the
            // latest returned hours rather than the originals.
            openingHourEditText.setOnClickListener {
                goToEditOpeningHour(openingHourFrames, openingHourDesc)
            }

            phoneEditText.setText(restaurant.phone)

            parkingEditText.setText(restaurant.parking)

            websiteEditText.setText(restaurant.web)
            blogEditText.setText(restaurant.blog)
            facebookEditText.setText(restaurant.facebook)
            twitterEditText.setText(restaurant.twitter)
            lineEditText.setText(restaurant.line)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.inflateMenu(R.menu.menu_send)
        toolbar.setOnMenuItemClickListener { item ->
            when {
                // Returning false for other items, or while restaurant is null, leaves the click
                // unhandled; this is also what keeps the !! in endEditing from being reached with
                // null.
                item.itemId == R.id.send && restaurant != null -> {
                    endEditing()
                    true
                }
                else -> false
            }
        }

        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                // The send item is enabled or disabled only on text changes, so an empty name
                // blocks sending once it has been typed.
                findViewById<View>(R.id.send).isEnabled = text != ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun prepareMap(location: Location) {
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync {
            map = it
            moveCamera(location)
            it.isIndoorEnabled = false
            it.uiSettings.isMapToolbarEnabled = false

            it.setOnMarkerClickListener {
                // Opens the editor at the most recently picked point, falling back to the original
                // location; returning true stops the default marker behaviour.
                goToEditMap(newRestaurantLocation ?: location)
                true
            }
            it.setOnMapClickListener {
                goToEditMap(newRestaurantLocation ?: location)
            }
        }
    }

    private fun moveCamera(location: Location) {
        // Removing the previous marker first keeps a single marker on the map after repeated
        // picks.
        marker?.remove()
        val latLng = LatLng(location.latitude, location.longitude)
        marker = map?.addMarker(MarkerOptions().position(latLng))
        // Centers on the point at zoom level 18.
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f))
    }

    private fun goToEditMap(defaultLocation: Location) {
        val intent = Intent(this, RestaurantMapEditingActivity::class.java)
        intent.putExtra("defaultLocation", defaultLocation)
        startActivityForResult(intent, REQUEST_MAP_LOCATION)
    }

    private fun goToEditOpeningHour(frames: ArrayList<HourFrame>?, desc: String?) {
        val intent = Intent(this, OpeningHourEditingActivity::class.java)
        intent.putExtra("defaultOpeningHourFrames", frames)
        intent.putExtra("defaultOpeningHourDesc", desc)
        // The editor's answer arrives in onActivityResult under REQUEST_OPENING_HOUR.
        startActivityForResult(intent, REQUEST_OPENING_HOUR)
    }

    private fun endEditing() {
        val restaurant = restaurant!!

        val oldName = restaurant.name
        // Null originals become "" so that an empty field matches a missing value; for example, a
        // null phone and an empty phone box count as unchanged.
        val oldAddress = restaurant.addressWithoutPrefecture ?: ""
        val oldPhone = restaurant.phone ?: ""
        val oldOpeningHourDesc = restaurant.openingHourDesc ?: ""
        val oldParking = restaurant.parking ?: ""
        val oldWeb = restaurant.web ?: ""
        val oldBlog = restaurant.blog ?: ""
        val oldTwitter = restaurant.twitter ?: ""
        val oldFacebook = restaurant.facebook ?: ""
        val oldLine = restaurant.line ?: ""

        val newName = nameEditText.text.toString()
        val newAddress = addressEditText.text.toString()
        val newPhone = phoneEditText.text.toString()
        // The description comes from the opening-hours editor result, not from an EditText.
        val newOpeningHourDesc = openingHourDesc ?: ""
        val newParking = parkingEditText.text.toString()
        val newWeb = websiteEditText.text.toString()
        val newBlog = blogEditText.text.toString()
        val newTwitter = twitterEditText.text.toString()
        val newFacebook = facebookEditText.text.toString()
        val newLine = lineEditText.text.toString()

        // Only changed fields are set on the proposal; isContentIdentical records whether any
        // field was set.
        val editProposalData = Restaurant.EditProposalData()
        var isContentIdentical = true

        if (oldName != newName) {
            editProposalData.name = newName
            isContentIdentical = false
        }

        // Compares the restaurant's value with the shifted spinner position, the same mapping used
        // when the spinner was filled.
        if (restaurant.prefectureInt != prefSpinner.selectedItemPosition) {
            editProposalData.prefecture = prefSpinner.selectedItemPosition
            isContentIdentical = false
        }

        if (oldAddress != newAddress) {
            editProposalData.address = newAddress
            isContentIdentical = false
        }

        // A picked location always counts as a change, with no comparison against the original
        // coordinates.
        newRestaurantLocation?.let {
            editProposalData.latitude = it.latitude
            editProposalData.longitude = it.longitude
            isContentIdentical = false
        }

        if (oldPhone != newPhone) {
            editProposalData.phone = newPhone
            isContentIdentical = false
        }

        // Missing frames count as empty; frames are compared regardless of order
        when {
            (restaurant.openingHourFrames?.size ?: 0) != (openingHourFrames?.size ?: 0) -> {
                // Different counts, with null treated as 0, already prove a change, so the
                // per-frame comparison is skipped.
                editProposalData.openingHourFrames = openingHourFrames
                isContentIdentical = false
            }
            (restaurant.openingHourFrames?.map { it.getUniqueString() }?.sorted() ?: emptyList()) != (openingHourFrames?.map { it.getUniqueString() }?.sorted() ?: emptyList<String>()) -> {
                // With equal counts, the frames are reduced to sorted unique strings; [A, B]
                // against [B, A] therefore compares equal and records no change.
                editProposalData.openingHourFrames = openingHourFrames
                isContentIdentical = false
            }
        }
        if (oldOpeningHourDesc != newOpeningHourDesc) {
            // Stores the raw field rather than the ""-normalized value used in the comparison.
            editProposalData.openingHourDescription = openingHourDesc
            isContentIdentical = false
        }

        if (oldParking != newParking) {
            editProposalData.parking = newParking
            isContentIdentical = false
        }

        if (oldWeb != newWeb) {
            editProposalData.web = newWeb
            isContentIdentical = false
        }
        if (oldBlog != newBlog) {
            editProposalData.blog = newBlog
            isContentIdentical = false
        }
        if (oldTwitter != newTwitter) {
            editProposalData.twitter = newTwitter
            isContentIdentical = false
        }
        if (oldFacebook != newFacebook) {
            editProposalData.facebook = newFacebook
            isContentIdentical = false
        }
        if (oldLine != newLine) {
            editProposalData.line = newLine
            isContentIdentical = false
        }

        // The activity stays open after this dialog, so the user can keep editing.
        if (isContentIdentical) {
            val alertDialog = AlertDialog.Builder(this).setMessage(R.string.content_has_not_been_changed)
            alertDialog.setPositiveButton(R.string.ok, null).show()
        } else {
            sendRestaurantEditPropose(editProposalData)
        }
    }

    private fun sendRestaurantEditPropose(editProposalData: Restaurant.EditProposalData) {

        // The dialog is dismissed in both callbacks, but only while the activity is still alive.
        val progressDialog = UIHelper.showProgressDialog(getString(R.string.sending), this)

        Restaurant.postRestaurantEditPropose(restaurant!!, editProposalData, object : Restaurant.RestaurantEditCallback {
            override fun onSuccess() {
                // The callback can arrive after the user has left, so the dialog and views are
                // touched only if the activity is neither finishing nor destroyed.
                if (!isFinishing && !isDestroyed) {
                    progressDialog.dismiss()
                    finish()
                    // The application context is used because the activity has just been finished.
                    Toast.makeText(applicationContext, R.string.thank_you_for_your_report, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(error: Exception) {
                if (!isFinishing && !isDestroyed) {
                    progressDialog.dismiss()
                    // On failure the activity stays open with its edits intact, so the user can
                    // send again.
                    UIHelper.showErrorDialog(error.localizedMessage, this@RestaurantInfoEditingActivity)
                }
            }
        })
    }

    private fun updateOpeningHourText(frames: ArrayList<HourFrame>?, desc: String?) {
        // Renders from the working copy instead of the restaurant, so the field shows unsent
        // edits.
        val openingHourText = Restaurant.getOpeningHourString(frames, desc, resources)
        openingHourEditText.setText(openingHourText)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_MAP_LOCATION ->
                when {
                    // A cancelled result or missing data leaves the earlier pick in place.
                    resultCode == Activity.RESULT_OK && data != null -> {
                        // If the extra is absent, this resets the pick to null, so the camera is
                        // not moved and no location change is sent.
                        newRestaurantLocation = data.getParcelableExtra<Location>("resultLocation")
                        newRestaurantLocation?.let { moveCamera(it) }
                    }
                }
            REQUEST_OPENING_HOUR ->
                when {
                    resultCode == Activity.RESULT_OK && data != null -> {
                        // A missing extra gives null frames, which endEditing treats as an empty
                        // list.
                        openingHourFrames = data.getSerializableExtra("resultOpeningHourFrames") as ArrayList<HourFrame>?
                        openingHourDesc = data.getStringExtra("resultOpeningHourDesc")
                        updateOpeningHourText(openingHourFrames, openingHourDesc)
                    }
                }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}

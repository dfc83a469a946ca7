/*
 * Runs the photo-choosing step before a post is composed. It swaps a gallery fragment or a camera
 * fragment into one container, and can also open the system document picker followed by a square
 * crop. Every successful path starts PostComposeActivity with the current user's id, the image Uri
 * and, when known, an eaten date and a location. Date and location found before the final step are
 * held in fields that are saved and restored, so they survive recreation while the picker or crop
 * screen is in front. The fragments report back through the three listener interfaces.
 */
package jp.belletro.ramendays.post

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.yalantis.ucrop.UCrop
import it.sephiroth.android.library.exif2.ExifInterface
import java.io.File
import java.util.Date
import jp.belletro.ramendays.R
import jp.belletro.ramendays.RamenDays
import jp.belletro.ramendays.post.camera.CameraFragment
import jp.belletro.ramendays.post.camera.CameraPreviewFragment
import jp.belletro.ramendays.post.imagepicker.ImageGalleryFragment
import jp.belletro.ramendays.user.User
import jp.belletro.ramendays.utils.ImageHelper

class PhotoPickerActivity : AppCompatActivity(),
        ImageGalleryFragment.OnSelectImageListener,
        CameraFragment.OnCaptureImageListener,
        CameraPreviewFragment.OnConfirmListener {

    /**
     * Capture or EXIF date and location waiting to be attached to the compose intent; null means
     * unknown.
     */
    private var mPhotoDateTime: Date? = null
    private var mPhotoLocation: Location? = null
    private var mCameraImageUri: Uri? = null
    /**
     * Destination file of the crop; set just before the crop screen starts.
     */
    private var mCropDestUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_picker)

        // A fragment is chosen only on first creation; after recreation the fragment manager
        // restores the existing one, so only the fields are reloaded. The camera is shown only
        // when the device has one and the stored preference asks for it, and false keeps that
        // preference unchanged.
        if (savedInstanceState == null) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                    RamenDays.getInstance().getPreferredUsingCamera()) {
                showCamera(false)
            } else {
                showGallery(false)
            }
        } else {
            mPhotoDateTime = savedInstanceState.getSerializable(INSTANCE_STATE_PHOTO_DATE_TIME) as Date?
            mPhotoLocation = savedInstanceState.getParcelable(INSTANCE_STATE_PHOTO_LOCATION)
            mCameraImageUri = savedInstanceState.getParcelable(INSTANCE_STATE_CAMERA_IMAGE_URI)
            mCropDestUri = savedInstanceState.getParcelable(INSTANCE_STATE_CROP_DEST_URI)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        mPhotoDateTime = null
        mPhotoLocation = null
        mCameraImageUri = null
        mCropDestUri = null
    }

    /**
     * Saving these fields lets a crop result that arrives after recreation still carry the picked
     * file's date and location.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSerializable(INSTANCE_STATE_PHOTO_DATE_TIME, mPhotoDateTime)
        outState.putParcelable(INSTANCE_STATE_PHOTO_LOCATION, mPhotoLocation)
        outState.putParcelable(INSTANCE_STATE_CAMERA_IMAGE_URI, mCameraImageUri)
        outState.putParcelable(INSTANCE_STATE_CROP_DEST_URI, mCropDestUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_PICK_IMAGEFILE -> {
                // A cancelled pick or a result without data is ignored, so the current fragment
                // stays on screen.
                if (resultCode == RESULT_OK && data != null) {
                    val uri = data.data
                    // EXIF is read from the picked file before cropping, so date and location come
                    // from the original image.
                    val exif = ImageHelper.getExifInterface(this, uri)
                    mPhotoDateTime = ImageHelper.getDateTime(exif)
                    mPhotoLocation = ImageHelper.getLocation(exif)

                    // The fixed name in the app's private files directory means each crop
                    // overwrites the previous one.
                    mCropDestUri = Uri.fromFile(File(filesDir, "tempcrop.jpg"))

                    val options = UCrop.Options()
                    // The source bitmap is decoded at most 3000 pixels per side, and the output is
                    // JPEG at quality 70.
                    options.setMaxBitmapSize(3000)
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
                    options.setCompressionQuality(70)
                    options.setToolbarColor(resources.getColor(R.color.colorPrimary))
                    options.setStatusBarColor(resources.getColor(R.color.colorPrimaryDark))

                    // The crop is fixed to 1:1 and scaled to at most 640 by 640; its result
                    // returns here under REQUEST_CROP_PHOTO.
                    UCrop.of(uri!!, mCropDestUri!!)
                            .withAspectRatio(1f, 1f)
                            .withMaxResultSize(640, 640)
                            .withOptions(options)
                            .start(this, REQUEST_CROP_PHOTO)
                }
            }
            REQUEST_CROP_PHOTO -> {
                if (resultCode == RESULT_OK) {
                    val imageUri = UCrop.getOutput(data!!)

                    val intent = Intent(this@PhotoPickerActivity, PostComposeActivity::class.java)
                    val user = User.getCurrentUser()
                    intent.putExtra("userId", user?.objectId)
                    intent.putExtra("imageUri", imageUri)
                    // Date and location extras are added only when known, so the compose screen
                    // sees them as absent otherwise.
                    mPhotoDateTime?.let { it ->
                        intent.putExtra("eatenDate", it)
                    }
                    mPhotoLocation?.let { it ->
                        intent.putExtra("location", it)
                    }
                    startActivity(intent)
                }
            }
        }

    }

    /**
     * preference is true only when the user switches views explicitly, which stores the choice for
     * the next opening. replace adds nothing to the back stack, so Back leaves the activity.
     */
    private fun showGallery(preference: Boolean) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ImageGalleryFragment())
                .commit()

        if (preference) {
            RamenDays.getInstance().setPreferredUsingCamera(false)
        }
    }

    private fun showCamera(preference: Boolean) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, CameraFragment.newInstance(false, false))
                .commit()

        if (preference) {
            RamenDays.getInstance().setPreferredUsingCamera(true)
        }
    }

    /**
     * The gallery fragment hands over the Uri and EXIF directly; this path has no crop and does
     * not touch the saved fields.
     */
    override fun onSelectImage(imageUri: Uri, exifInterface: ExifInterface?) {
        val intent = Intent(this, PostComposeActivity::class.java)
        val user = User.getCurrentUser()
        intent.putExtra("userId", user?.objectId)
        intent.putExtra("imageUri", imageUri)

        if (exifInterface != null) {
            val dateTime = ImageHelper.getDateTime(exifInterface)
            if (dateTime != null) {
                intent.putExtra("eatenDate", dateTime)
            }
            val location = ImageHelper.getLocation(exifInterface)
            if (location != null) {
                intent.putExtra("location", location)
            }
        }
        startActivity(intent)
    }

    override fun onSelectUseCamera() {
        showCamera(true)
    }

    override fun onSelectImageGallery() {
        showGallery(true)
    }

    /**
     * From API 33 the media-images permission applies, otherwise the external-storage read
     * permission; only the first entry is checked.
     */
    override fun onSelectGalleryIntent() {
        val PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (ActivityCompat.checkSelfPermission(
                        applicationContext,
                        PERMISSIONS.first()
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            // When the permission is missing, this call only requests it and does not open the
            // picker.
            requestPermissions(
                    PERMISSIONS,
                    0
            )
        } else {
            // The document picker is limited to openable content of any image type.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            startActivityForResult(intent, REQUEST_PICK_IMAGEFILE)
        }
    }

    /**
     * Date and location are kept for onConfirm; the preview goes on the back stack so Back returns
     * to the live camera.
     */
    override fun onCaptureImage(imageUri: Uri, date: Date, location: Location?) {
        mPhotoDateTime = date
        mPhotoLocation = location

        val newFragment = CameraPreviewFragment.newInstance(imageUri)

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, newFragment)
                .addToBackStack(null)
                .commit()
    }

    /**
     * camera marks the photo as freshly captured, and unlike the other paths an eaten date is
     * always sent.
     */
    override fun onConfirm(imageUri: Uri) {
        val intent = Intent(this, PostComposeActivity::class.java)
        val user = User.getCurrentUser()
        intent.putExtra("userId", user?.objectId)
        intent.putExtra("imageUri", imageUri)
        intent.putExtra("camera", true)
        // Fall back to the current time when the capture date is unknown
        if (mPhotoDateTime == null) {
            mPhotoDateTime = Date()
        }
        intent.putExtra("eatenDate", mPhotoDateTime)
        mPhotoLocation?.let { it ->
            intent.putExtra("location", it)
        }
        startActivity(intent)
    }

    companion object {
        /**
         * The two request codes tell the pick result from the crop result in onActivityResult.
         */
        private const val REQUEST_PICK_IMAGEFILE = 1010
        private const val REQUEST_CROP_PHOTO = 1011

        private const val INSTANCE_STATE_PHOTO_DATE_TIME = "mPhotoDateTime"
        private const val INSTANCE_STATE_PHOTO_LOCATION = "mPhotoLocation"
        private const val INSTANCE_STATE_CAMERA_IMAGE_URI = "mCameraImageUri"
        private const val INSTANCE_STATE_CROP_DEST_URI = "mCropDestUri"
    }
}

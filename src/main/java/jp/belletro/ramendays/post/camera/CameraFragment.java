/*
 * Runs the android.hardware.Camera API inside a fragment whose host activity must implement
 * OnCaptureImageListener. The camera opens in onResume, or when permission is granted while
 * resumed, and is released in onPause. The preview needs both an open mCamera and a live surface,
 * so startPreview is called from both openCamera and surfaceCreated, and whichever comes second
 * starts it. A shutter press takes a JPEG, writes it to one fixed file in the app's files
 * directory, and passes its file Uri, the current time and the newest last-known location to the
 * host.
 */
package jp.belletro.ramendays.post.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * An in-app camera: a live preview and a shutter. The taken JPEG is written to the app's files
 * and handed to the host's OnCaptureImageListener with the time and, unless turned off, the last
 * known location. The host may offer a switch to the image gallery.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
    /**
     * Read with requireArguments, so the fragment must be created through newInstance or those
     * reads throw.
     */
    private static final String ARG_HIDES_GALLERY_BUTTON = "hidesGalleryButton";
    private static final String ARG_WITHOUT_LOCATION = "withoutLocation";
    private static final int REQUEST_CAMERA_PERMISSION = 1021;

    public interface OnCaptureImageListener {
        void onCaptureImage(Uri imageUri, Date date, Location location);
        void onSelectImageGallery();
    }

    private OnCaptureImageListener mListener;
    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Set and cleared by the surface callbacks. startPreview waits for it because
     * setPreviewDisplay needs a live surface.
     */
    private boolean mSurfaceReady = false;

    /**
     * @param hidesGalleryButton true hides the switch to the image gallery.
     * @param withoutLocation    true leaves the location of the taken photo unknown.
     */
    public static Fragment newInstance(boolean hidesGalleryButton, boolean withoutLocation) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_HIDES_GALLERY_BUTTON, hidesGalleryButton);
        args.putBoolean(ARG_WITHOUT_LOCATION, withoutLocation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // OnCaptureImageListener.
        mListener = (OnCaptureImageListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a picture or gallery callback arriving after detach does not reach the
        // old host. Both call sites check for null.
        mListener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        SurfaceView surfaceView = view.findViewById(R.id.surfaceView_camera);
        mSurfaceHolder = surfaceView.getHolder();
        mSurfaceHolder.addCallback(this);

        view.findViewById(R.id.button_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        View galleryButton = view.findViewById(R.id.button_gallery);
        galleryButton.setVisibility(requireArguments().getBoolean(ARG_HIDES_GALLERY_BUTTON) ? View.GONE : View.VISIBLE);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSelectImageGallery();
                }
            }
        });
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked once per new screen; onResume opens the camera once it is granted.
        if (savedInstanceState == null && !hasCameraPermission()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without permission nothing is opened here. A grant that arrives later is handled in
        // onRequestPermissionsResult.
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The grant can arrive after onResume already ran without permission. isResumed keeps a
        // paused fragment from opening a camera that no later onPause would release.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && isResumed()) {
            openCamera();
        }
    }

    private void openCamera() {
        // Guards against opening twice, for example when onResume and the permission result both
        // call this.
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            UIHelper.showErrorDialog(e.getLocalizedMessage(), requireActivity());
            return;
        }
        // Camera.open returns null on a device without a back-facing camera. The shutter then does
        // nothing.
        if (mCamera == null) {
            return;
        }
        // Portrait screen: the preview and the saved JPEG are turned upright.
        mCamera.setDisplayOrientation(90);
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setRotation(90);
        mCamera.setParameters(parameters);
        startPreview();
    }

    private void startPreview() {
        // In a normal start this is reached twice, once from openCamera and once from
        // surfaceCreated. The first of the two returns here.
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            UIHelper.showErrorDialog(e.getLocalizedMessage(), requireActivity());
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The preview is stopped before release. Nulling mCamera lets the next onResume open
            // it again and makes takePicture ignore taps meanwhile.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void takePicture() {
        if (mCamera == null) {
            // Taps are ignored while no camera is open, such as before permission or after a
            // failed open.
            return;
        }
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The picture callback can arrive after the fragment was removed. requireContext
                // would throw then, so the shot is dropped.
                if (!isAdded()) {
                    return;
                }
                // Each shot overwrites the previous one, as the crop output does.
                File file = new File(requireContext().getFilesDir(), "tempcamera.jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    UIHelper.showErrorDialog(e.getLocalizedMessage(), requireActivity());
                    return;
                }
                if (mListener != null) {
                    // The Date is taken when the file has been written, not when the shutter was
                    // pressed.
                    mListener.onCaptureImage(Uri.fromFile(file), new Date(), getLastLocation());
                }
            }
        });
    }

    private Location getLastLocation() {
        // newInstance(..., true) makes every shot carry a null location.
        if (requireArguments().getBoolean(ARG_WITHOUT_LOCATION)) {
            return null;
        }
        Context context = requireContext();
        // Either fine or coarse permission is enough. Only when both are denied is the location
        // null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Keeps the fix with the largest getTime across the enabled providers. For example, a GPS
        // fix at 1000 ms and a network fix at 1500 ms give the network fix. The result is null
        // when no provider has a fix.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        return location;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Covers the case where the camera opened before the surface existed.
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The camera is not stopped here; onPause releases it. Once the surface returns,
        // surfaceCreated restarts the preview.
        mSurfaceReady = false;
    }
}

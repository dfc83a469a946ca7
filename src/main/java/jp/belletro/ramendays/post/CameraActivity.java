package jp.belletro.ramendays.post;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.post.camera.CameraFragment;
import jp.belletro.ramendays.post.camera.CameraPreviewFragment;

/**
 * Takes one photo and returns it: RESULT_OK with the photo's Uri as the result's data. Used for
 * group icons and group posts, so it offers no gallery and records no location.
 */
public class CameraActivity extends AppCompatActivity
        implements CameraFragment.OnCaptureImageListener, CameraPreviewFragment.OnConfirmListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, CameraFragment.newInstance(true, true))
                    .commit();
        }
    }

    @Override
    public void onCaptureImage(Uri imageUri, Date date, Location location) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, CameraPreviewFragment.newInstance(imageUri))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSelectImageGallery() {
        // The gallery button is hidden here.
    }

    @Override
    public void onConfirm(Uri imageUri) {
        setResult(RESULT_OK, new Intent().setData(imageUri));
        finish();
    }
}

/*
 * Composes a new post for a group, or edits an existing one passed in as a serialized extra,
 * gathering text, an optional photo and an optional restaurant on one screen. The photo comes from
 * CameraActivity or the system document picker. Each is behind a runtime permission check that
 * reruns the launch once permission is granted, and the photo arrives in onActivityResult as a URI
 * that showPickedImage decodes into a bitmap. The restaurant comes back from
 * RestaurantSelectionActivity. sendPost validates the input, then updates the edited post or
 * creates a new one through GroupPost, and on success returns the saved post as the activity
 * result before finishing. Only the picked image URI and restaurant survive recreation; the bitmap
 * is rebuilt from the URI.
 */
package jp.belletro.ramendays.group;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.Serializable;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.post.CameraActivity;
import jp.belletro.ramendays.post.RestaurantSelectionActivity;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.ImageHelper;
import jp.belletro.ramendays.utils.UIHelper;

public class PostToGroupActivity extends AppCompatActivity {

    /**
     * Bundle keys for the two picks kept across recreation; the decoded bitmap itself is not
     * saved, only its source URI.
     */
    private static final String INSTANCE_STATE_PICKED_IMAGE_URI = "mPickedImageUri";
    private static final String INSTANCE_STATE_PICKED_RESTAURANT = "mPickedRestaurant";

    /**
     * Intent extra keys read in onCreate; INTENT_EXTRA_EDITING_POST is also the key under which
     * sendPost returns the saved post to the caller.
     */
    public static final String INTENT_EXTRA_GROUP = "group";
    public static final String INTENT_EXTRA_EDITING_POST = "editingPost";

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGEFILE = 1010;
    private static final int REQUEST_CAMERA = 1012;
    private static final int REQUEST_RESTAURANT = 1020;

    /**
     * Request codes for requestPermissions, told apart in onRequestPermissionsResult.
     */
    private static final int RESULT_CAMERA_PERMISSION = 1021;
    private static final int RESULT_PICK_IMAGE_PERMISSION = 1023;

    private Group mGroup;
    /**
     * Non-null only in edit mode; it switches the title, hides photo picking and routes sendPost
     * to updatePost.
     */
    private GroupPost mEditingPost;
    private Uri mPickedImageUri;
    /**
     * Decoded and resized form of mPickedImageUri, set only by showPickedImage; this bitmap, not
     * the URI, is what a new post passes to GroupPost.post.
     */
    private Bitmap mPickedImage;
    private Restaurant mPickedRestaurant;
    private TextView mLocationTextView;
    private ImageView mLocationImageView;
    private EditText mEditText;
    private ImageButton mPhotoButton;
    private ImageButton mLocationButton;
    private View mPhotoView;
    private ImageView mPhotoImageView;
    private View mLocationView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_to_group);

        mGroup = (Group) getIntent().getSerializableExtra(INTENT_EXTRA_GROUP);
        mEditingPost = (GroupPost) getIntent().getSerializableExtra(INTENT_EXTRA_EDITING_POST);
        mEditText = findViewById(R.id.editText_compose_group);
        mPhotoButton = findViewById(R.id.button_photo);
        mLocationButton = findViewById(R.id.button_location);
        mPhotoView = findViewById(R.id.layout_group_post_image);
        mPhotoImageView = findViewById(R.id.imageView_group_post);
        mLocationView = findViewById(R.id.layout_group_post_location);
        mLocationImageView = findViewById(R.id.imageView_group_post_location);
        mLocationTextView = findViewById(R.id.textView_group_post_location);
        UIHelper.setupImageLoaderIfNeeded(this);

        mPhotoButton.setVisibility(View.VISIBLE);
        mPhotoView.setVisibility(View.GONE);

        // On recreation the URI is decoded again, so mPickedImage is ready before the edit-mode
        // and display checks below.
        if (savedInstanceState != null) {
            mPickedImageUri = savedInstanceState.getParcelable(INSTANCE_STATE_PICKED_IMAGE_URI);
            mPickedRestaurant = (Restaurant) savedInstanceState.getSerializable(INSTANCE_STATE_PICKED_RESTAURANT);
            showPickedImage();
        }
        if (mEditingPost == null) {
            setTitle(R.string.post_to_group);
        } else {
            setTitle(R.string.edit);
            // In edit mode the photo cannot be changed: the add button is hidden and, further
            // down, no photo click listeners are set.
            mPhotoButton.setVisibility(View.GONE);
            findViewById(R.id.delete_photo).setVisibility(View.INVISIBLE);
            // The existing post's remote image is shown only when no local bitmap was restored,
            // loaded at 320 by 320.
            if (mPickedImage == null && !TextUtils.isEmpty(mEditingPost.getImageUri())) {
                mPhotoButton.setVisibility(View.GONE);
                mPhotoView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(mEditingPost.getImageUri(), mPhotoImageView, new ImageSize(320, 320));
            }
            // The post's text and restaurant are copied in only on first creation. After
            // recreation the restored restaurant pick is kept, even if the user cleared or changed
            // it, and the text is left to the EditText's own restored state.
            if (savedInstanceState == null) {
                mEditText.setText(mEditingPost.getText());
                if (mEditingPost.getRestaurant() != null) {
                    mPickedRestaurant = mEditingPost.getRestaurant();
                }
            }
        }
        // Covers a bitmap restored from saved state; showPickedImage already set the same views,
        // so this sets them again.
        if (mPickedImage != null) {
            mPhotoButton.setVisibility(View.GONE);
            mPhotoView.setVisibility(View.VISIBLE);
            mPhotoImageView.setImageBitmap(mPickedImage);
        }
        // Only one of the location button and the location card is visible, chosen by whether a
        // restaurant is picked.
        if (mPickedRestaurant != null) {
            mLocationButton.setVisibility(View.GONE);
            mLocationView.setVisibility(View.VISIBLE);
            mLocationTextView.setText((mPickedRestaurant.getName()));
            String imageUri = mPickedRestaurant.getImageUri();
            if (!TextUtils.isEmpty(imageUri)) {
                ImageLoader.getInstance().displayImage(imageUri, mLocationImageView, new ImageSize(320, 320));
            }
        } else {
            mLocationButton.setVisibility(View.VISIBLE);
            mLocationView.setVisibility(View.GONE);
        }

        // Photo picking and photo removal are wired only for new posts.
        if (mEditingPost == null) {
            mPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    String[] items = { getString(R.string.take_photo), getString(R.string.choose_photo) };
                    new AlertDialog.Builder(PostToGroupActivity.this)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index into items: 0 is the take-photo entry, 1
                                    // the choose-photo entry.
                                    switch (which) {
                                        case 0:
                                            showCamera();
                                            break;
                                        case 1:
                                            showPhotoLibrary();
                                            break;
                                    }
                                }
                            })
                            .show();
                }
            });

            mPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new AlertDialog.Builder(PostToGroupActivity.this)
                            .setTitle(R.string.confirm_delete_photo)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Clearing both the URI and the bitmap keeps a later
                                    // recreation from bringing the removed photo back and keeps
                                    // sendPost from passing it on.
                                    mPhotoButton.setVisibility(View.VISIBLE);
                                    mPhotoView.setVisibility(View.GONE);
                                    mPhotoImageView.setImageBitmap(null);
                                    mPickedImage = null;
                                    mPickedImageUri = null;
                                }
                            })
                            .show();
                }
            });
        }

        mLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(PostToGroupActivity.this, RestaurantSelectionActivity.class);
                // Passes the groupPostMode flag to the selection screen; the chosen restaurant
                // comes back under REQUEST_RESTAURANT.
                intent.putExtra("groupPostMode", true);
                startActivityForResult(intent, REQUEST_RESTAURANT);
            }
        });

        mLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new AlertDialog.Builder(PostToGroupActivity.this)
                        .setTitle(R.string.confirm_delete_shop)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mLocationButton.setVisibility(View.VISIBLE);
                                mLocationView.setVisibility(View.GONE);
                                mLocationTextView.setText("");
                                mLocationImageView.setImageBitmap(null);
                                // With the field cleared, sendPost passes null for the restaurant.
                                mPickedRestaurant = null;
                            }
                        })
                        .show();
            }
        });

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.recordScreen(this, "グループへの投稿");
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compose, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.sendPost:
                sendPost();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press asks for confirmation, including the Up button routed here from
        // onOptionsItemSelected; only OK calls the superclass and leaves, discarding the draft.
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_cancel)
                .setNegativeButton(R.string.continue_editing, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PostToGroupActivity.super.onBackPressed();
                    }
                })
                .show();
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(INSTANCE_STATE_PICKED_IMAGE_URI, mPickedImageUri);
        outState.putSerializable(INSTANCE_STATE_PICKED_RESTAURANT, mPickedRestaurant);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Camera and library results both yield a URI in the result's data; the restaurant case
        // updates its views directly and leaves imageUri null.
        Uri imageUri = null;
        switch(requestCode) {
            case REQUEST_CAMERA:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    imageUri = intent.getData();
                }
                break;
            case REQUEST_PICK_IMAGEFILE:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    imageUri = intent.getData();
                }
                break;
            case REQUEST_RESTAURANT:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    Serializable serializable = intent.getSerializableExtra("restaurant");
                    // A missing or non-Restaurant extra is ignored, leaving any earlier pick in
                    // place.
                    if (serializable != null && serializable instanceof Restaurant) {
                        mPickedRestaurant = (Restaurant) serializable;
                        mLocationButton.setVisibility(View.GONE);
                        mLocationView.setVisibility(View.VISIBLE);
                        mLocationTextView.setText((mPickedRestaurant.getName()));
                        String restaurantImageUri = mPickedRestaurant.getImageUri();
                        if (!TextUtils.isEmpty(restaurantImageUri)) {
                            ImageLoader.getInstance().displayImage(restaurantImageUri, mLocationImageView, new ImageSize(320, 320));
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
        // A cancelled or empty result leaves the previous photo in place; a new URI replaces it.
        if (imageUri != null) {
            mPickedImageUri = imageUri;
            showPickedImage();
        }
    }

    /**
     * Decodes mPickedImageUri through ImageHelper, resizes it with bounds of 1200 by 1200, and
     * shows it in place of the add-photo button. It returns without changes when there is no URI
     * or the decode yields null, so a failed decode after onActivityResult leaves the new URI
     * stored but mPickedImage as it was.
     */
    private void showPickedImage() {
        if (mPickedImageUri == null) {
            return;
        }
        Bitmap bm = ImageHelper.createBitmapFromUri(this, mPickedImageUri);
        if (bm == null) {
            return;
        }
        bm = ImageHelper.resizeBitmap(bm, 1200, 1200);
        mPhotoButton.setVisibility(View.GONE);
        mPhotoView.setVisibility(View.VISIBLE);
        mPhotoImageView.setImageBitmap(bm);
        mPickedImage = bm;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case RESULT_CAMERA_PERMISSION:
                // Any denied permission, or a cancelled request with no results, ends here
                // silently, without opening the camera.
                if (grantResults.length == 0) {
                    return;
                }
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // Once every requested permission is granted, the camera launch is retried;
                // showCamera checks again and now proceeds.
                showCamera();
                break;
            case RESULT_PICK_IMAGE_PERMISSION:
                // The library request always asks for a single permission, so exactly one granted
                // result reruns the picker; anything else does nothing.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showPhotoLibrary();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Checks input, shows a progress dialog, then saves; the dialog stays up until one of the
     * callbacks dismisses it.
     */
    private void sendPost() {
        String text = mEditText.getText().toString();
        // Empty text is refused only when there is no image: for a new post that means no picked
        // bitmap, and for an edited post no stored image URI. For example, a new post with empty
        // text and a picked photo goes through, while an edited text-only post whose text was
        // cleared is stopped here.
        if (text.isEmpty() && (mEditingPost == null && mPickedImage == null || mEditingPost != null && TextUtils.isEmpty(mEditingPost.getImageUri()))) {
            mEditText.setError(getString(R.string.error_field_required));
            mEditText.requestFocus();
            return;
        }
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.saving), this);
        GroupPost.FetchCallback callback = new GroupPost.FetchCallback() {
            @Override
            public void onSuccess(final GroupPost post) {
                // The save can finish after the screen is gone, so in that case no dialog or
                // result is touched.
                if (PostToGroupActivity.this.isFinishing() || PostToGroupActivity.this.isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                final Intent data = new Intent();
                // The saved post returns under the same key the caller used to pass it in, so
                // SingleGroupPostActivity reads it back with INTENT_EXTRA_EDITING_POST.
                data.putExtra(INTENT_EXTRA_EDITING_POST, post);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFailure(final Exception e) {
                if (PostToGroupActivity.this.isFinishing() || PostToGroupActivity.this.isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                UIHelper.showErrorDialog(e.getLocalizedMessage(), PostToGroupActivity.this);
            }
        };
        // Editing sends only text and restaurant, as the photo cannot change in edit mode; a new
        // post also carries the group and the bitmap.
        if (mEditingPost != null) {
            mEditingPost.updatePost(text, mPickedRestaurant, callback);
        } else {
            GroupPost.post(mGroup, text, mPickedImage, mPickedRestaurant, callback);
        }
    }

    private void showCamera() {
        // Without camera permission this only requests it; onRequestPermissionsResult calls back
        // here once it is granted.
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, RESULT_CAMERA_PERMISSION);
            return;
        }
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void showPhotoLibrary() {
        String[] permissions;
        // From API level TIRAMISU on, READ_MEDIA_IMAGES is requested in place of
        // READ_EXTERNAL_STORAGE; either way the array holds one permission, which
        // onRequestPermissionsResult relies on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{android.Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permissions, RESULT_PICK_IMAGE_PERMISSION);
            return;
        }
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to openable image
        // documents; the chosen URI returns under REQUEST_PICK_IMAGEFILE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGEFILE);
    }
}

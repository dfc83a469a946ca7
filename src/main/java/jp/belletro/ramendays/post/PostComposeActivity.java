package jp.belletro.ramendays.post;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.utils.ImageHelper;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * Records a bowl: photo, shop (or private / named place), eaten date, menu, price, rating and
 * comments. New posts come from PhotoPickerActivity with "imageUri" (and optionally "eatenDate",
 * "location"); ScrollPostDetailActivity passes "editingPost" to edit an existing post, whose photo
 * stays as it is. Both pass "userId".
 */
public class PostComposeActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    private static final int REQUEST_RESTAURANT = 1020;

    private static final String STATE_PLACE_TYPE = "mPlaceType";
    private static final String STATE_PRIVATE_PLACE = "mPrivatePlace";
    private static final String STATE_PLACE_NAME = "mPlaceName";
    private static final String STATE_RESTAURANT = "mRestaurant";
    private static final String STATE_EATEN_DATE = "mEatenDate";
    private static final String STATE_EATEN_DATE_EDITED = "mEatenDateEdited";
    private static final String STATE_NOT_UPLOADED_IMAGE_URL = "mNotUploadedImageUrl";

    private String mUserId;
    private Post mEditingPost;
    private Bitmap mImage;
    private Location mLocation;
    private Date mEatenDate;
    private boolean mEatenDateEdited = false;
    /** An image already uploaded by a send whose post save failed; a retry reuses it. */
    private String mNotUploadedImageUrl;

    /** One of Post.RESTAURANT_SOURCE_TYPE_*. */
    private int mPlaceType = Post.RESTAURANT_SOURCE_TYPE_PRIVATE;
    /** One of Post.PLACE_*, for RESTAURANT_SOURCE_TYPE_PRIVATE. */
    private int mPrivatePlace = Post.PLACE_NONE;
    /** The typed place name, for RESTAURANT_SOURCE_TYPE_MANUAL. */
    private String mPlaceName;
    /** The chosen shop, for RESTAURANT_SOURCE_TYPE_RESTAURANT. */
    private Restaurant mRestaurant;

    private Button mPlaceButton;
    private Button mEatenDateButton;
    private EditText mMenuEditText;
    private EditText mPriceEditText;
    private RatingBar mRatingBar;
    private EditText mCommentEditText;
    private EditText mPrivateCommentEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_compose);
        UIHelper.setupImageLoaderIfNeeded(this);

        Intent intent = getIntent();
        mUserId = intent.getStringExtra("userId");
        mEditingPost = (Post) intent.getSerializableExtra("editingPost");
        mLocation = intent.getParcelableExtra("location");

        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(mEditingPost == null ? R.string.new_post : R.string.edit_post);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.menu_post_compose);
        toolbar.setOnMenuItemClickListener(this);

        ImageView photoImageView = findViewById(R.id.imageView_photo);
        mPlaceButton = findViewById(R.id.button_place);
        mEatenDateButton = findViewById(R.id.button_eaten_date);
        mMenuEditText = findViewById(R.id.editText_menu);
        mPriceEditText = findViewById(R.id.editText_price);
        mRatingBar = findViewById(R.id.ratingBar_rating);
        mCommentEditText = findViewById(R.id.editText_comment);
        mPrivateCommentEditText = findViewById(R.id.editText_private_comment);

        if (mEditingPost != null) {
            if (mEditingPost.getImageUrl() != null) {
                ImageLoader.getInstance().displayImage(mEditingPost.getImageUrl(), photoImageView);
            }
            mEatenDate = mEditingPost.getEatenDate();
            mEatenDateEdited = mEditingPost.getEatenDateEdited();
            if (savedInstanceState == null) {
                mMenuEditText.setText(mEditingPost.getMenuName());
                if (mEditingPost.getPrice() > 0) {
                    mPriceEditText.setText(String.valueOf(mEditingPost.getPrice()));
                }
                mRatingBar.setRating(mEditingPost.getRating());
                mCommentEditText.setText(mEditingPost.getComment());
                mPrivateCommentEditText.setText(mEditingPost.getPrivateComment());
                setPlaceFromPost(mEditingPost);
            }
        } else {
            Uri imageUri = intent.getParcelableExtra("imageUri");
            if (imageUri != null) {
                Bitmap bitmap = ImageHelper.createBitmapFromUri(this, imageUri);
                if (bitmap != null) {
                    mImage = ImageHelper.resizeBitmap(bitmap, 640, 640);
                    photoImageView.setImageBitmap(mImage);
                }
            }
            mEatenDate = (Date) intent.getSerializableExtra("eatenDate");
        }
        if (mEatenDate == null) {
            mEatenDate = new Date();
        }

        if (savedInstanceState != null) {
            mPlaceType = savedInstanceState.getInt(STATE_PLACE_TYPE);
            mPrivatePlace = savedInstanceState.getInt(STATE_PRIVATE_PLACE);
            mPlaceName = savedInstanceState.getString(STATE_PLACE_NAME);
            mRestaurant = (Restaurant) savedInstanceState.getSerializable(STATE_RESTAURANT);
            mEatenDate = (Date) savedInstanceState.getSerializable(STATE_EATEN_DATE);
            mEatenDateEdited = savedInstanceState.getBoolean(STATE_EATEN_DATE_EDITED);
            mNotUploadedImageUrl = savedInstanceState.getString(STATE_NOT_UPLOADED_IMAGE_URL);
        }

        mPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selection = new Intent(PostComposeActivity.this, RestaurantSelectionActivity.class);
                selection.putExtra(RestaurantSelectionActivity.INTENT_EXTRA_LOCATION, mLocation);
                startActivityForResult(selection, REQUEST_RESTAURANT);
            }
        });
        mEatenDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickEatenDate();
            }
        });
        showPlace();
        showEatenDate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PLACE_TYPE, mPlaceType);
        outState.putInt(STATE_PRIVATE_PLACE, mPrivatePlace);
        outState.putString(STATE_PLACE_NAME, mPlaceName);
        outState.putSerializable(STATE_RESTAURANT, mRestaurant);
        outState.putSerializable(STATE_EATEN_DATE, mEatenDate);
        outState.putBoolean(STATE_EATEN_DATE_EDITED, mEatenDateEdited);
        outState.putString(STATE_NOT_UPLOADED_IMAGE_URL, mNotUploadedImageUrl);
    }

    /**
     * A linked shop stays linked; a place named with one of the localized private-place words is
     * that private place; any other name is a typed place.
     */
    private void setPlaceFromPost(Post post) {
        if (post.getRestaurant() != null) {
            mPlaceType = Post.RESTAURANT_SOURCE_TYPE_RESTAURANT;
            mRestaurant = post.getRestaurant();
            return;
        }
        String name = post.getRestaurantName();
        int[] places = {Post.PLACE_NONE, Post.PLACE_HOME, Post.PLACE_OFFICE, Post.PLACE_SCHOOL};
        for (int place : places) {
            if (getPrivatePlaceName(place).equals(name)) {
                mPlaceType = Post.RESTAURANT_SOURCE_TYPE_PRIVATE;
                mPrivatePlace = place;
                return;
            }
        }
        if (TextUtils.isEmpty(name)) {
            mPlaceType = Post.RESTAURANT_SOURCE_TYPE_PRIVATE;
            mPrivatePlace = Post.PLACE_NONE;
        } else {
            mPlaceType = Post.RESTAURANT_SOURCE_TYPE_MANUAL;
            mPlaceName = name;
        }
    }

    private String getPrivatePlaceName(int place) {
        switch (place) {
            case Post.PLACE_HOME:
                return getString(R.string.home);
            case Post.PLACE_OFFICE:
                return getString(R.string.office);
            case Post.PLACE_SCHOOL:
                return getString(R.string.school);
            default:
                return getString(R.string.none);
        }
    }

    private void showPlace() {
        switch (mPlaceType) {
            case Post.RESTAURANT_SOURCE_TYPE_RESTAURANT:
                mPlaceButton.setText(mRestaurant.getName());
                break;
            case Post.RESTAURANT_SOURCE_TYPE_MANUAL:
                mPlaceButton.setText(mPlaceName);
                break;
            default:
                mPlaceButton.setText(mPrivatePlace == Post.PLACE_NONE
                        ? getString(R.string.choose_restaurant) : getPrivatePlaceName(mPrivatePlace));
                break;
        }
    }

    private void showEatenDate() {
        mEatenDateButton.setText(DateFormat.format("yyyy/MM/dd kk:mm", mEatenDate));
    }

    private void pickEatenDate() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(mEatenDate);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                new TimePickerDialog(PostComposeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        mEatenDate = calendar.getTime();
                        mEatenDateEdited = true;
                        showEatenDate();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_RESTAURANT || resultCode != RESULT_OK || data == null) {
            return;
        }
        if (data.hasExtra(RestaurantSelectionActivity.INTENT_EXTRA_RESULT_RESTAURANT)) {
            mPlaceType = Post.RESTAURANT_SOURCE_TYPE_RESTAURANT;
            mRestaurant = (Restaurant) data.getSerializableExtra(RestaurantSelectionActivity.INTENT_EXTRA_RESULT_RESTAURANT);
        } else if (data.hasExtra(RestaurantSelectionActivity.INTENT_EXTRA_RESULT_PLACE_NAME)) {
            mPlaceType = Post.RESTAURANT_SOURCE_TYPE_MANUAL;
            mPlaceName = data.getStringExtra(RestaurantSelectionActivity.INTENT_EXTRA_RESULT_PLACE_NAME);
        } else {
            mPlaceType = Post.RESTAURANT_SOURCE_TYPE_PRIVATE;
            mPrivatePlace = data.getIntExtra(RestaurantSelectionActivity.INTENT_EXTRA_RESULT_PRIVATE_PLACE, Post.PLACE_NONE);
        }
        showPlace();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_send_post) {
            if (mEditingPost != null) {
                updatePost();
            } else {
                sendPost();
            }
            return true;
        }
        return false;
    }

    private void sendPost() {
        if (mUserId == null) {
            UIHelper.showErrorDialog(getString(R.string.not_logged_in), this);
            return;
        }
        if (mImage == null && mNotUploadedImageUrl == null) {
            UIHelper.showErrorDialog(getString(R.string.no_photo), this);
            return;
        }
        String menuName = mMenuEditText.getText().toString();
        String priceString = mPriceEditText.getText().toString();
        int price = 0;
        try {
            price = Integer.parseInt(priceString);
        } catch (NumberFormatException e) {
            // An empty or unreadable price is recorded as none.
        }
        String comment = mCommentEditText.getText().toString();
        String privateComment = mPrivateCommentEditText.getText().toString();
        int rating = (int) mRatingBar.getRating();

        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.posting), this);
        Post.PostSendCallback callback = new Post.PostSendCallback() {
            @Override
            public void onFailure(String imageUrl, Exception e) {
                mNotUploadedImageUrl = imageUrl;
                showFailure(dialog, e);
            }

            @Override
            public void onFailureImageUploading(Exception e) {
                showFailure(dialog, e);
            }

            @Override
            public void onSuccess(String postId, String imageUrl, String restaurantName) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                Toast.makeText(PostComposeActivity.this, R.string.posted, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        };
        switch (mPlaceType) {
            case Post.RESTAURANT_SOURCE_TYPE_RESTAURANT:
                Post.sendPostOfRestaurant(mImage, mNotUploadedImageUrl, mUserId, mRestaurant, menuName, price, comment,
                        privateComment, mEatenDate, mEatenDateEdited, rating, callback);
                break;
            case Post.RESTAURANT_SOURCE_TYPE_MANUAL:
                Post.sendPostOfCustomPlace(mImage, mNotUploadedImageUrl, mUserId, mPlaceName, mLocation, menuName, price,
                        comment, privateComment, mEatenDate, mEatenDateEdited, rating, callback);
                break;
            default:
                Post.sendPostOfPrivatePlace(this, mImage, mNotUploadedImageUrl, mUserId, mPrivatePlace, menuName, price,
                        comment, privateComment, mEatenDate, mEatenDateEdited, rating, callback);
                break;
        }
    }

    private void updatePost() {
        String priceString = mPriceEditText.getText().toString();
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.saving_post), this);
        // An empty price is passed as null, which Post.update records as 0.
        mEditingPost.update(mMenuEditText.getText().toString(), TextUtils.isEmpty(priceString) ? null : priceString,
                mCommentEditText.getText().toString(), mPrivateCommentEditText.getText().toString(),
                mEatenDate, mEatenDateEdited, (int) mRatingBar.getRating(),
                mPlaceType, mPrivatePlace, mPlaceName, mRestaurant, new Post.PostUpdateCallback() {
                    @Override
                    public void onSuccess() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dialog.dismiss();
                        Toast.makeText(PostComposeActivity.this, R.string.post_saved, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        showFailure(dialog, e);
                    }
                });
    }

    private void showFailure(ProgressDialog dialog, Exception e) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dialog.dismiss();
        UIHelper.showErrorDialog(e.getLocalizedMessage(), this);
    }
}

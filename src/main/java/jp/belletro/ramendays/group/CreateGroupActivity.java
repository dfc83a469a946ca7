/*
 * Lets the user create a group, or edit the group passed in as a serializable extra, by setting a
 * name, a description and a square icon. The icon comes from the in-app camera, or from the
 * document picker followed by a UCrop crop. Each source first asks for its runtime permission;
 * when it is granted, onRequestPermissionsResult calls the same show method again.
 * onActivityResult then turns the returned URI into a bitmap resized to 640, kept in mPickedImage
 * and mPickedImageUri. Saving checks the name and passes the values and bitmap to Group.create or
 * Group.update, then returns the edited group as the result or opens GroupActivity for a new one.
 */
package jp.belletro.ramendays.group;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.post.CameraActivity;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.ImageHelper;
import jp.belletro.ramendays.utils.UIHelper;

public class CreateGroupActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Key used both to receive the group to edit and to return the saved group in the result
     * intent.
     */
    public static final String INTENT_EXTRA_EDITING_GROUP = "editingGroup";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; their values differ
     * so that each branch of its switch is reached only by its own request.
     */
    private static final int REQUEST_PICK_IMAGEFILE = 1010;
    private static final int REQUEST_CROP_PHOTO = 1011;
    private static final int REQUEST_CAMERA = 1012;
    /**
     * Request codes for requestPermissions, matched in onRequestPermissionsResult.
     */
    private static final int RESULT_CAMERA_PERMISSION = 1021;
    private static final int RESULT_PICK_IMAGE_PERMISSION = 1023;

    private static final String INSTANCE_STATE_PICKED_IMAGE= "mPickedImage";

    private EditText mNameEditText;
    private EditText mDescriptionEditText;
    private ImageView mIconImageView;
    private Button mIconChangeButton;
    private Button mSaveButton;
    /**
     * Resized icon bitmap handed to Group on save; null means no new icon was picked, so create or
     * update receives null.
     */
    private Bitmap mPickedImage;
    /**
     * Source URI of mPickedImage, kept so the bitmap can be rebuilt after the activity is
     * recreated.
     */
    private Uri mPickedImageUri;
    /**
     * Null in create mode; in edit mode it holds the group being edited and is replaced by the
     * saved result.
     */
    private Group mEditingGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra yields null, which puts the screen in create mode.
        mEditingGroup = (Group) intent.getSerializableExtra(INTENT_EXTRA_EDITING_GROUP);

        setContentView(R.layout.activity_create_group);

        mIconImageView = findViewById(R.id.imageView_group);
        mIconChangeButton = findViewById(R.id.button_change_icon);
        mNameEditText = findViewById(R.id.editText_groupName);
        mDescriptionEditText = findViewById(R.id.editText_description);
        mSaveButton = findViewById(R.id.save_button);
        mIconImageView.setOnClickListener(this);
        mIconChangeButton.setOnClickListener(this);
        mSaveButton.setOnClickListener(this);

        UIHelper.setupImageLoaderIfNeeded(this);

        // The picked image is restored before the default or existing icon is chosen below, so a
        // pending pick takes priority over it after rotation. Only its URI is saved, and the
        // bitmap is made again from it as onActivityResult made it.
        if (savedInstanceState != null) {
            mPickedImageUri = savedInstanceState.getParcelable(INSTANCE_STATE_PICKED_IMAGE);
            Bitmap bitmap = mPickedImageUri == null ? null : ImageHelper.createBitmapFromUri(this, mPickedImageUri);
            mPickedImage = bitmap == null ? null : ImageHelper.resizeBitmap(bitmap, 640, 640);
            mIconImageView.setImageBitmap(mPickedImage);
        }

        if (mEditingGroup == null) {
            mSaveButton.setText(R.string.create);
            setTitle(R.string.create_group);

            // The remote icon is loaded only when no restored pick is already shown, so it cannot
            // overwrite the user's choice.
            if (mPickedImage == null) {
                ImageLoader.getInstance().displayImage("https://images.example/userimages/default.png", mIconImageView);
            }
        } else {
            mSaveButton.setText(R.string.save);
            setTitle(R.string.edit);

            if (mPickedImage == null) {
                ImageLoader.getInstance().displayImage(mEditingGroup.getImageUri(), mIconImageView);
            }

            // Fields are filled from the group only on first creation, so that text the user typed
            // and the views restored is not overwritten after rotation.
            if (savedInstanceState == null) {
                mNameEditText.setText(mEditingGroup.getName());
                mDescriptionEditText.setText(mEditingGroup.getDescription());
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is recorded each time the activity resumes, not only when it is first
        // created.
        AnalyticsHelper.recordScreen(this, "グループ作成画面");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The Up arrow goes through the same confirmation dialog as the Back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving always asks first; the negative button has no listener, so it only dismisses the
        // dialog and editing continues.
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_cancel)
                .setNegativeButton(R.string.continue_editing, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The qualified super call performs the normal back action; calling
                        // onBackPressed here would just open the dialog again.
                        CreateGroupActivity.super.onBackPressed();
                    }
                })
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The URI of the picked photo is saved, not its bitmap, which is too large for the saved
        // state. It is null until the user picks or takes a photo; null is saved and restored as
        // is.
        outState.putParcelable(INSTANCE_STATE_PICKED_IMAGE, mPickedImageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays null unless a crop or a camera shot succeeded; a picked file only starts cropping,
        // and its image arrives in a later call as REQUEST_CROP_PHOTO.
        Uri resultUri = null;
        switch (requestCode) {
            case REQUEST_PICK_IMAGEFILE:
                if (resultCode == RESULT_OK && data != null) {
                    // 画像ファイル選択の場合
                    // クロップ画面を表示
                    Uri uri = data.getData();
                    startCropping(uri);
                }
                break;
            case REQUEST_CROP_PHOTO:
                // UCrop.getOutput reads the crop's output URI, which is the tempcrop.jpg file
                // chosen in startCropping.
                if (resultCode == RESULT_OK) {
                    // クロップ画面からの戻りの場合
                    // ImageViewにセット
                    resultUri = UCrop.getOutput(data);
                }
                break;
            case REQUEST_CAMERA:
                if (resultCode == RESULT_OK && data != null) {
                    // カメラ画面からの戻りの場合
                    // ImageViewにセット
                    resultUri = data.getData();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

        // When the bitmap cannot be decoded, the previous pick and image stay as they were.
        if (resultUri != null) {
            //一度bitmapに変換
            Bitmap bitmap = ImageHelper.createBitmapFromUri(this, resultUri);
            if (bitmap != null) {
                // The 640 limit matches the maximum size given to the crop.
                Bitmap resizedBitmap = ImageHelper.resizeBitmap(bitmap, 640, 640);
                mIconImageView.setImageBitmap(resizedBitmap);
                mPickedImage = resizedBitmap;
                // Both fields are set together so the saved state always matches the image that is
                // shown.
                mPickedImageUri = resultUri;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RESULT_CAMERA_PERMISSION:
                // An empty result means the request was cancelled, which grants nothing.
                boolean allPermitted = grantResults.length > 0;
                // A single denied permission is enough to keep the camera closed.
                for (int ret : grantResults) {
                    if (ret != PackageManager.PERMISSION_GRANTED) {
                        allPermitted = false;
                        break;
                    }
                }
                if (allPermitted) {
                    // showCamera checks the permission again, finds it granted and starts the
                    // camera.
                    showCamera();
                }
                break;
            case RESULT_PICK_IMAGE_PERMISSION:
                // Exactly one result is expected because showPhotoLibrary asks for one permission;
                // on denial or cancel nothing happens, and the user can tap again.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showPhotoLibrary();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The icon itself and the change button open the same chooser.
        if (i == R.id.button_change_icon || i == R.id.imageView_group) {
            String[] items = new String[]{
                    getString(R.string.take_photo),
                    getString(R.string.choose_photo)
            };
            new AlertDialog.Builder(this)
                    .setTitle(R.string.choose_avatar_dialog_title)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into items: 0 takes a photo, 1 chooses one.
                            switch (which) {
                                case 0:
                                    //カメラ
                                    showCamera();
                                    break;
                                case 1: {
                                    //ファイル選択 アプリ内
                                    showPhotoLibrary();
                                    break;
                                }
                            }
                        }
                    })
                    .show();
        }
        else if (i == R.id.save_button) {
            attemptSave();
        }
    }

    /**
     * 保存実行
     */
    private void attemptSave() {
        // Reset errors.
        mNameEditText.setError(null);

        // Store values at the time of the save attempt.
        String name = mNameEditText.getText().toString();
        String description = mDescriptionEditText.getText().toString();

        // Check for a non-empty group name.
        if (name.isEmpty()) {
            mNameEditText.setError(getString(R.string.error_field_required));
            mNameEditText.requestFocus();
            return;
        }

        // 保存中ダイアログ表示
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.saving), this);
        // Runs when the Group operation ends; the isFinishing and isDestroyed checks keep it from
        // dismissing the dialog or touching the UI of an activity that is already closing.
        Group.GroupLoadCallback callback = new Group.GroupLoadCallback() {
            @Override
            public void onSuccess(Group result) {
                if (!isFinishing() && !isDestroyed()) {
                    dialog.dismiss();
                    if (mEditingGroup != null) {
                        Toast.makeText(CreateGroupActivity.this, R.string.changes_saved, Toast.LENGTH_SHORT).show();

                        // 編集場合は編集画面の値を更新
                        mEditingGroup = result;

                        Intent intent = new Intent();
                        intent.putExtra(INTENT_EXTRA_EDITING_GROUP, result);
                        setResult(RESULT_OK, intent);
                    } else {
                        // 無事保存できたのでグループ画面起動
                        Intent intent = new Intent(CreateGroupActivity.this, GroupActivity.class);
                        intent.putExtra("group", result);
                        startActivity(intent);
                    }
                    // Called in both branches; for a new group, GroupActivity is started first, so
                    // this screen leaves the back stack behind it.
                    finish();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (!isFinishing() && !isDestroyed()) {
                    dialog.dismiss();
                    UIHelper.showErrorDialog(e.getLocalizedMessage(), CreateGroupActivity.this);
                }
            }
        };

        // Both paths receive the same name, description and picked bitmap, which may be null.
        if (mEditingGroup != null) {
            // 編集保存
            mEditingGroup.update(name, description, mPickedImage, callback);
        } else {
            // 新規保存実行
            Group.create(name, description, mPickedImage, callback);
        }
    }

    /**
     * カメラ起動
     */
    private void showCamera() {

        // Any state other than granted is treated as denied.
        int hasCameraPermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ?
                        PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        if(hasCameraPermission == PackageManager.PERMISSION_DENIED) {
            String[] permissions = {Manifest.permission.CAMERA};
            // Returns without opening the camera; the grant arrives in onRequestPermissionsResult,
            // which calls showCamera again.
            requestPermissions(permissions, RESULT_CAMERA_PERMISSION);
            return;
        }

        // カメラを起動する
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * 画像ファイル選択開始
     */
    private void showPhotoLibrary() {
        String permission;
        // TIRAMISU is API 33, where image access uses READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // Android 13以上。READ_MEDIA_IMAGESパーミッションを要求
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            // Android 12以下。READ_EXTERNAL_STORAGEパーミッションを要求
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        String[] permissions = {permission};
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // After the grant, onRequestPermissionsResult calls this method again, which then
            // takes the else branch.
            requestPermissions(permissions, RESULT_PICK_IMAGE_PERMISSION);
        }
        else {
            //ギャラリーを開く。
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGEFILE);
        }
    }

    /**
     * クロップ開始
     * @param inputUri　クロップの対象となる画像URI
     */
    private void startCropping(Uri inputUri) {
        // A fixed file in the app's files directory, so each crop overwrites the last one; this
        // URI later becomes mPickedImageUri.
        Uri destinationUri = Uri.fromFile(new File(getFilesDir(), "tempcrop.jpg"));
        UCrop.Options options = new UCrop.Options();
        options.setMaxBitmapSize(3000);	// Max x and y dimensions of the source bitmap
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);	// CompressFormat.JPEG or CompressFormat.PNG
        options.setCompressionQuality(70);	// Compress quality makes sense only for JPEG and WEBP formats. Values 0 - 100.
        options.setToolbarColor(getResources().getColor(R.color.colorPrimary));
        options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        // The 1:1 ratio plus the 640 limit give a square of at most 640 by 640; for example, a
        // 1000 by 1000 selection comes back as 640 by 640.
        UCrop.of(inputUri, destinationUri)
                .withAspectRatio(1, 1)			// Aspect ratio if you want to crop source image. Float values must be not null and > 0
                .withMaxResultSize(640, 640)	// Indicates maximum width and height values in pixels
                .withOptions(options)
                .start(this, REQUEST_CROP_PHOTO);
    }

}

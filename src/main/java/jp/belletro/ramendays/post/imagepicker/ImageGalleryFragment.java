/*
 * Shows the device's photos in a grid of square cells, newest first, and passes each tap to the
 * host activity. onAttach takes the host as the listener, and onDetach clears it, so every click
 * handler checks it for null. onCreateView wires the camera and other-apps buttons and builds an
 * adapter over mImageUris. It then loads at once if read permission is held, or asks for it and
 * loads from onRequestPermissionsResult on a grant. loadImages refills mImageUris from MediaStore,
 * refreshes the adapter and shows the empty text when nothing was found.
 */
package jp.belletro.ramendays.post.imagepicker;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.utils.ImageHelper;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * The device's photos, newest first, read from MediaStore. A tapped photo goes to the host's
 * OnSelectImageListener with its EXIF; the host may also switch to the camera or to the system's
 * document picker.
 */
public class ImageGalleryFragment extends Fragment {
    /**
     * Request code for the read-permission request; onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private static final int REQUEST_READ_IMAGES_PERMISSION = 1023;
    /**
     * Both the cell height and the row layout depend on this count, so changing it changes the
     * cell size.
     */
    private static final int COLUMN_COUNT = 3;

    /**
     * Callbacks to the hosting activity. onAttach casts the context to this type, so a host that
     * does not implement it fails with a ClassCastException.
     */
    public interface OnSelectImageListener {
        void onSelectImage(Uri imageUri, it.sephiroth.android.library.exif2.ExifInterface exifInterface);
        void onSelectUseCamera();
        void onSelectGalleryIntent();
    }

    private OnSelectImageListener mListener;
    /**
     * Content Uris of the photos, in MediaStore order, newest first; the adapter reads it by
     * position. Only loadImages changes it.
     */
    private final ArrayList<Uri> mImageUris = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private View mEmptyView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is the host activity. The cast fails at attach time, not at the first tap.
        mListener = (OnSelectImageListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, the null checks in the click handlers drop taps instead of calling a
        // detached host.
        mListener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // ImageLoader must be configured before the adapter's binds call
        // ImageLoader.getInstance().displayImage.
        UIHelper.setupImageLoaderIfNeeded(requireContext());
        View view = inflater.inflate(R.layout.fragment_image_gallery, container, false);
        mEmptyView = view.findViewById(R.id.textView_empty);

        View cameraButton = view.findViewById(R.id.button_use_camera);
        // The camera button is hidden on devices without PackageManager.FEATURE_CAMERA; the
        // other-apps button is always shown.
        cameraButton.setVisibility(requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                ? View.VISIBLE : View.GONE);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSelectUseCamera();
                }
            }
        });
        view.findViewById(R.id.button_other_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSelectGalleryIntent();
                }
            }
        });

        // One options object shared by every cell: bitmaps are cached in memory and scaled exactly
        // to the view's size.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).build();
        mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_image, parent, false);
                // Square cells, COLUMN_COUNT to a row.
                int size = parent.getWidth() / COLUMN_COUNT;
                // Only the height is set here, by integer division, so the remainder is dropped: a
                // 1080 px parent gives 360 px cells, and a 1000 px parent gives 333.
                item.getLayoutParams().height = size;
                // ViewHolder is abstract, so an empty anonymous subclass is enough; the image view
                // is looked up on each bind.
                return new RecyclerView.ViewHolder(item) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The Uri is captured as final so the click handler opens the photo this cell
                // shows now.
                final Uri uri = mImageUris.get(position);
                ImageView imageView = holder.itemView.findViewById(R.id.imageView_gallery_image);
                ImageLoader.getInstance().displayImage(uri.toString(), imageView, options);
                // The listener is replaced on every bind, so a recycled cell never reports the Uri
                // it showed before.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // EXIF is read only when a photo is tapped, on the click's thread, and
                            // is handed over together with the Uri.
                            mListener.onSelectImage(uri, ImageHelper.getExifInterface(v.getContext(), uri));
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mImageUris.size();
            }
        };
        ((RecyclerView) view.findViewById(R.id.recyclerView)).setAdapter(mAdapter);

        // On Android 13 (TIRAMISU) and later, photos need READ_MEDIA_IMAGES; older versions need
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            // The Fragment's own request sends the result to this fragment's
            // onRequestPermissionsResult. Until then the grid stays empty.
            requestPermissions(new String[]{permission}, REQUEST_READ_IMAGES_PERMISSION);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults may be empty when the request is cancelled. getView() guards against a
        // result that arrives after the view is gone. On a denial nothing loads, and the empty
        // text keeps its layout default.
        if (requestCode == REQUEST_READ_IMAGES_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && getView() != null) {
            loadImages();
        }
    }

    private void loadImages() {
        // Clearing first lets repeated calls replace the list rather than append duplicates.
        mImageUris.clear();
        // Only _ID is read, because the Uri is built from it; DATE_ADDED DESC puts the newest
        // photo first.
        Cursor cursor = requireContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // The query can return null. Then the list stays empty and the empty text is shown.
        if (cursor != null) {
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            while (cursor.moveToNext()) {
                // Each row becomes EXTERNAL_CONTENT_URI with its id appended; for example, id 42
                // gives that base Uri followed by "/42".
                mImageUris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn)));
            }
            cursor.close();
        }
        // The whole list was replaced, so the adapter is refreshed as a whole. The empty text
        // follows the new size.
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(mImageUris.isEmpty() ? View.VISIBLE : View.GONE);
    }
}

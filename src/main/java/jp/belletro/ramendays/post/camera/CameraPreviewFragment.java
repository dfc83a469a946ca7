/*
 * Shows a captured image from the Uri given to newInstance and lets the user accept or retake it.
 * The host activity must implement OnConfirmListener. Accepting passes the same Uri back to the
 * host, and retaking pops the parent fragment manager's back stack.
 */
package jp.belletro.ramendays.post.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.utils.ImageHelper;

/**
 * Shows the photo just taken. "Use" hands it to the host's OnConfirmListener; "retake" goes back
 * to the camera on the back stack.
 */
public class CameraPreviewFragment extends Fragment {
    private static final String ARG_IMAGE_URI = "imageUri";

    public interface OnConfirmListener {
        void onConfirm(Uri imageUri);
    }

    private OnConfirmListener mListener;

    public static Fragment newInstance(Uri imageUri) {
        CameraPreviewFragment fragment = new CameraPreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_IMAGE_URI, imageUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement OnConfirmListener.
        mListener = (OnConfirmListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_preview, container, false);
        final Uri imageUri = requireArguments().getParcelable(ARG_IMAGE_URI);

        // Decoded again each time the view is created, on the main thread. A null bitmap leaves
        // the ImageView empty, but both buttons still work.
        Bitmap bitmap = ImageHelper.createBitmapFromUri(requireContext(), imageUri);
        if (bitmap != null) {
            ((ImageView) view.findViewById(R.id.imageView_preview)).setImageBitmap(bitmap);
        }
        view.findViewById(R.id.button_retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top entry of the parent fragment manager's back stack, so the screen
                // shown before that entry comes back.
                getParentFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.button_use_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null after detach, when a late tap does nothing.
                if (mListener != null) {
                    mListener.onConfirm(imageUri);
                }
            }
        });
        return view;
    }
}

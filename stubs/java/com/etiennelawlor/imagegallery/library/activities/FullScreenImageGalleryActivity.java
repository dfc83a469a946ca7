// Stand-in for the lawloretienne ImageGallery library: an Activity that pages through the image
// URLs given in the extra KEY_IMAGES, starting at KEY_POSITION, loading each with the loader set
// by setFullScreenImageLoader, and shows "n / total". Views are built in code.
package com.etiennelawlor.imagegallery.library.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.etiennelawlor.imagegallery.library.adapters.FullScreenImageGalleryAdapter;

import java.util.ArrayList;

/**
 * Reads the URL list and start page from the intent extras, builds a black full-screen pager with
 * a top-centred counter in code, and keeps the counter in step through a page-change listener.
 */
public class FullScreenImageGalleryActivity extends AppCompatActivity {
    public static final String KEY_IMAGES = "KEY_IMAGES";
    public static final String KEY_POSITION = "KEY_POSITION";

    /**
     * Read only in onCreate, so it must be set before the gallery opens.
     */
    private static FullScreenImageGalleryAdapter.FullScreenImageLoader fullScreenImageLoader;

    private ViewPager viewPager;
    private TextView counter;
    private ArrayList<String> images;

    public static void setFullScreenImageLoader(FullScreenImageGalleryAdapter.FullScreenImageLoader loader) {
        fullScreenImageLoader = loader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        images = extras != null ? extras.getStringArrayList(KEY_IMAGES) : null;
        if (images == null) images = new ArrayList<>();
        int position = extras != null ? extras.getInt(KEY_POSITION, 0) : 0;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        viewPager = new ViewPager(this);
        viewPager.setId(android.R.id.list);
        root.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        counter = new TextView(this);
        counter.setTextColor(Color.WHITE);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        counter.setPadding(pad, pad, pad, pad);
        root.addView(counter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);

        viewPager.setAdapter(new FullScreenImageGalleryAdapter(images, fullScreenImageLoader));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int p) {
                showCounter(p);
            }
        });
        if (position > 0 && position < images.size()) {
            viewPager.setCurrentItem(position, false);
        }
        showCounter(viewPager.getCurrentItem());
    }

    private void showCounter(int position) {
        counter.setText(images.isEmpty() ? "" : (position + 1) + " / " + images.size());
    }
}

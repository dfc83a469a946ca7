/*
 * Shows a single voice, received through the intent, in the shared VoicesRecyclerViewAdapter, with
 * a toolbar whose home button acts as back. When launched with showComments, it opens the comments
 * screen straight away on first creation. It handles adapter events much like
 * RestaurantVoiceFragment. Differences: a restaurant tap opens RestaurantActivity, and onLoadMore
 * does nothing because the adapter is given just one voice through setVoice.
 */
package jp.belletro.ramendays.restaurant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.etiennelawlor.imagegallery.library.adapters.FullScreenImageGalleryAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.post.ReactionsActivity;
import jp.belletro.ramendays.utils.UIHelper;

public class SingleVoiceActivity extends AppCompatActivity
        implements VoicesRecyclerViewAdapter.OnEventListener, FullScreenImageGalleryAdapter.FullScreenImageLoader {

    /**
     * Intent extra keys callers use to pass the Voice and the flag for opening comments
     * immediately.
     */
    public static final String INTENT_EXTRA_VOICE = "voice";
    public static final String INTENT_EXTRA_SHOW_COMMENTS = "showComments";

    private RecyclerView mRecyclerView;
    private VoicesRecyclerViewAdapter mAdapter;
    private Voice mVoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_voice);

        // Expects the caller to put a Serializable Voice under INTENT_EXTRA_VOICE.
        mVoice = (Voice) getIntent().getSerializableExtra(INTENT_EXTRA_VOICE);

        UIHelper.setupImageLoaderIfNeeded(this);

        // No restaurant ID is given; the single voice is set directly with setVoice and nothing is
        // fetched.
        mAdapter = new VoicesRecyclerViewAdapter(null);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setVoice(mVoice);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Checking savedInstanceState makes the comments screen open only on first creation, not
        // again after the activity is recreated, for example on rotation.
        if (savedInstanceState == null && getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_COMMENTS, false)) {
            Intent intent = new Intent(this, ReactionsActivity.class);
            intent.putExtra("post", mVoice);
            intent.putExtra("type", ReactionsActivity.TYPE_VOICE);
            intent.putExtra("mode", ReactionsActivity.MODE_COMMENTS);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached on each resume and removed in onStop. Reactions are reloaded
        // whenever the screen returns, for example after the comments screen closes.
        mAdapter.setOnEventListener(this);
        mAdapter.reloadReactions(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        mAdapter.setOnEventListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home button behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* VoicesRecyclerViewAdapter.OnEventListener */

    @Override
    public void onItemRestaurantClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice) {
        // Passes the voice's restaurant to RestaurantActivity under the key "restaurant".
        Intent intent = new Intent(this, RestaurantActivity.class);
        intent.putExtra("restaurant", voice.getRestaurant());
        startActivity(intent);
    }

    @Override
    public void onItemImageClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice, String imageUrl) {
        // Registers this activity as the gallery's loader before opening a one-image gallery at
        // position 0.
        FullScreenImageGalleryActivity.setFullScreenImageLoader(this);
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("KEY_IMAGES", new ArrayList<>(Arrays.asList(imageUrl)));
        bundle.putInt("KEY_POSITION", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onItemNicerarClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice) {
        // Opens the reactions screen for this voice in MODE_NICERARS. The comment handler below
        // differs only in using MODE_COMMENTS.
        Intent intent = new Intent(this, ReactionsActivity.class);
        intent.putExtra("post", voice);
        intent.putExtra("type", ReactionsActivity.TYPE_VOICE);
        intent.putExtra("mode", ReactionsActivity.MODE_NICERARS);
        startActivity(intent);
    }

    @Override
    public void onItemCommentClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice) {
        Intent intent = new Intent(this, ReactionsActivity.class);
        intent.putExtra("post", voice);
        intent.putExtra("type", ReactionsActivity.TYPE_VOICE);
        intent.putExtra("mode", ReactionsActivity.MODE_COMMENTS);
        startActivity(intent);
    }

    @Override
    public void onItemTweetClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice) {
        // Opens the tweet composer pre-filled with the voice's share text.
        new TweetComposer.Builder(this)
                .text(voice.getShareContentString())
                .show();
    }

    @Override
    public void onLinkClick(VoicesRecyclerViewAdapter adapter, String link) {
        UIHelper.showWebView(link, this);
    }

    @Override
    public void onPhoneNumberClick(VoicesRecyclerViewAdapter adapter, String phoneNumber) {
        // ACTION_DIAL only fills in the number; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onMailAddressClick(VoicesRecyclerViewAdapter adapter, String mailAddress) {
        String[] array = {mailAddress};
        // SENDTO with a bare mailto: URI limits the choice to mail apps. The address travels in
        // EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, array);
        startActivity(intent);
    }

    /**
     * Does nothing: this screen shows only the voice given to setVoice and loads no further pages.
     */
    @Override
    public void onLoadMore(VoicesRecyclerViewAdapter adapter, Date loggedAt) {
    }

    /**
     * Adapter errors are shown to the user in an error dialog.
     */
    @Override
    public void onError(VoicesRecyclerViewAdapter adapter, Exception e) {
        // show error dialog
        UIHelper.showErrorDialog(e.getLocalizedMessage(), this);
    }

    /* FullScreenImageGalleryAdapter.FullScreenImageLoader */

    @Override
    public void loadFullScreenImage(ImageView iv, String imageUrl, int width, LinearLayout bgLinearLayout) {
        // Called by the gallery. Width and background are not used; the full image is loaded into
        // the view.
        ImageLoader.getInstance().displayImage(imageUrl, iv);
    }
}

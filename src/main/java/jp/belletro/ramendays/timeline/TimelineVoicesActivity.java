/*
 * Lists voices in a pull-to-refresh view and routes each row event from VoicesRecyclerViewAdapter
 * to a screen, the tweet composer or a dialog. The first load and each pull call loadVoices with
 * null to replace the list, and onLoadMore passes the adapter's date to append older voices. The
 * activity is the adapter's listener only between onResume and onStop, so events raised while it
 * is stopped are not delivered here.
 */
package jp.belletro.ramendays.timeline;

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.etiennelawlor.imagegallery.library.adapters.FullScreenImageGalleryAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.post.ReactionsActivity;
import jp.belletro.ramendays.restaurant.RestaurantActivity;
import jp.belletro.ramendays.restaurant.Voice;
import jp.belletro.ramendays.restaurant.VoicesRecyclerViewAdapter;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * The voices of all restaurants, newest first, paged by date through onLoadMore.
 */
public class TimelineVoicesActivity extends AppCompatActivity
        implements VoicesRecyclerViewAdapter.OnEventListener, FullScreenImageGalleryAdapter.FullScreenImageLoader {

    private VoicesRecyclerViewAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_voices);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.voices);

        UIHelper.setupImageLoaderIfNeeded(this);

        // The listener is not set here but in onResume, which always follows onCreate before the
        // user can tap.
        mAdapter = new VoicesRecyclerViewAdapter(null);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(mAdapter);

        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVoices(null);
            }
        });

        // SwipeRefreshLayout shows its spinner by itself only for a pull, so the first load turns
        // it on by hand.
        mRefreshLayout.setRefreshing(true);
        loadVoices(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume and cleared in onStop, so it spans the visible period; the reactions
        // are reloaded each time the screen returns, for instance from ReactionsActivity.
        mAdapter.setOnEventListener(this);
        mAdapter.reloadReactions(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on, no adapter event reaches this activity until it resumes.
        mAdapter.setOnEventListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null date loads the newest page and replaces the list; a date loads the voices older than
     * it and appends them.
     */
    private void loadVoices(final Date fromDate) {
        Voice.loadTimeline(fromDate, null, new Voice.LoadCallback() {
            @Override
            public void onSuccess(ArrayList<Voice> voices) {
                // The load can finish after the screen has closed; views are left untouched in
                // that case.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mRefreshLayout.setRefreshing(false);
                // Example: onLoadMore hands over the last voice's date, so fromDate is non-null
                // and the older page is appended; a pull passes null and the list is replaced.
                if (fromDate != null) {
                    mAdapter.addVoices(voices);
                } else {
                    mAdapter.setVoices(voices);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mRefreshLayout.setRefreshing(false);
                // A failed load only stops the spinner and ends the adapter's loading state; no
                // dialog is opened on this path, while adapter errors go through onError.
                mAdapter.finishLoadingWithError();
            }
        });
    }

    /* VoicesRecyclerViewAdapter.OnEventListener */

    @Override
    public void onItemRestaurantClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice) {
        // A voice without a restaurant makes the tap do nothing.
        if (voice.getRestaurant() != null) {
            Intent intent = new Intent(this, RestaurantActivity.class);
            intent.putExtra("restaurant", voice.getRestaurant());
            startActivity(intent);
        }
    }

    @Override
    public void onItemImageClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice, String imageUrl) {
        // Must be set before the gallery starts, since the gallery fetches its images through
        // loadFullScreenImage below.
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
        Intent intent = new Intent(this, ReactionsActivity.class);
        intent.putExtra("post", voice);
        intent.putExtra("type", ReactionsActivity.TYPE_VOICE);
        // The same screen serves both reaction buttons; only the mode extra differs from the
        // comment tap.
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
        // Opens the tweet composer prefilled with the voice's share text; the user edits and sends
        // it there.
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
        // ACTION_DIAL only prefills the dialer; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onMailAddressClick(VoicesRecyclerViewAdapter adapter, String mailAddress) {
        String[] to = {mailAddress};
        // SENDTO with a bare mailto: offers only mail apps; the address goes in the EXTRA_EMAIL
        // array.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        startActivity(intent);
    }

    @Override
    public void onLoadMore(VoicesRecyclerViewAdapter adapter, Date loggedAt) {
        // loggedAt is the adapter's paging date; being non-null, it makes loadVoices append.
        loadVoices(loggedAt);
    }

    @Override
    public void onError(VoicesRecyclerViewAdapter adapter, Exception e) {
        UIHelper.showErrorDialog(e.getLocalizedMessage(), this);
    }

    /* FullScreenImageGalleryAdapter.FullScreenImageLoader */

    @Override
    public void loadFullScreenImage(ImageView iv, String imageUrl, int width, LinearLayout bgLinearLayout) {
        // Width and background layout are ignored; the shared ImageLoader set up in onCreate
        // fetches and shows the image.
        ImageLoader.getInstance().displayImage(imageUrl, iv);
    }
}

/*
 * Shows the group-post timeline in a pull-to-refresh list and turns each row event from
 * GroupRecyclerViewAdapter into a screen launch or a dialog. onCreate builds the adapter, makes
 * this activity its listener and starts the first load. A pull and the adapter's onLoadMore both
 * go through loadPosts, whose callback replaces the list for a null date and appends for a date.
 * The spinner is switched on by hand only for the first load, and either load outcome switches it
 * off. The listener stays set from onCreate to onDestroy.
 */
package jp.belletro.ramendays.timeline;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.group.GroupActivity;
import jp.belletro.ramendays.group.GroupPost;
import jp.belletro.ramendays.group.GroupRecyclerViewAdapter;
import jp.belletro.ramendays.group.SingleGroupPostActivity;
import jp.belletro.ramendays.post.ReactionsActivity;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.restaurant.RestaurantActivity;
import jp.belletro.ramendays.user.UserActivity;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * The mixed timeline of group posts: the posts of every group the current user belongs to, newest
 * first, each row with its group header. Older pages load through onLoadMore.
 */
public class TimelineGroupActivity extends AppCompatActivity
        implements GroupRecyclerViewAdapter.OnEventListener, FullScreenImageGalleryAdapter.FullScreenImageLoader {

    /**
     * What the group timeline shows. The server offers one timeline: the posts of the groups the
     * user belongs to.
     */
    public enum ViewMode {
        /**
         * The only constant, and nothing in this activity reads it.
         */
        JoinedGroups
    }

    /**
     * Created in onCreate and used by every load callback; it holds the shown posts and raises the
     * row events handled below.
     */
    private GroupRecyclerViewAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_group);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.group);

        UIHelper.setupImageLoaderIfNeeded(this);

        mAdapter = new GroupRecyclerViewAdapter(null);
        // Set before the first load so that onLoadMore and row taps reach this activity; it is
        // cleared again in onDestroy.
        mAdapter.setOnEventListener(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(mAdapter);

        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPosts(null);
            }
        });

        // SwipeRefreshLayout shows its spinner by itself only for a user pull, so the first,
        // programmatic load turns it on here.
        mRefreshLayout.setRefreshing(true);
        loadPosts(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so it also follows every return from the reactions, user or
        // single-post screens started below.
        mAdapter.reloadReactions(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the adapter's reference to this activity, so later adapter events no longer reach
        // a destroyed screen.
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
     * A null date loads the newest page and replaces the list; a date loads the posts older than
     * it and appends them.
     */
    private void loadPosts(final Date until) {
        GroupPost.loadTimeline(until, new GroupPost.LoadCallback() {
            @Override
            public void onSuccess(ArrayList<GroupPost> posts) {
                // The request can finish after the user has left; touching views or opening a
                // dialog is then skipped.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Stops the spinner for a pull and for a load more alike; after a load more it may
                // already be off.
                mRefreshLayout.setRefreshing(false);
                // Example: onLoadMore with the last row's date gives a non-null until, so the
                // older page is appended; a pull passes null, and the newest page replaces every
                // row.
                if (until != null) {
                    mAdapter.addPosts(posts);
                } else {
                    mAdapter.setPosts(posts);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mRefreshLayout.setRefreshing(false);
                // Lets the adapter end whatever loading state it keeps, so a failed page does not
                // leave it waiting.
                mAdapter.finishLoadingWithError();
                UIHelper.showErrorDialog(e.getLocalizedMessage(), TimelineGroupActivity.this);
            }
        });
    }

    /* GroupRecyclerViewAdapter.OnEventListener */

    @Override
    public void onLoadMore(GroupRecyclerViewAdapter adapter, Date lastDate) {
        // lastDate comes from the adapter; being non-null, it makes loadPosts append the older
        // page.
        loadPosts(lastDate);
    }

    @Override
    public void onItemUserClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("user", post.getUser());
        startActivity(intent);
    }

    @Override
    public void onItemImageClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post, String imageUri) {
        // The gallery takes its image loader through this static setter, so it must be set before
        // the gallery starts; the gallery then calls loadFullScreenImage below.
        FullScreenImageGalleryActivity.setFullScreenImageLoader(this);
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        Bundle bundle = new Bundle();
        // The gallery shows just the tapped image, as a one-item list opened at position 0.
        bundle.putStringArrayList("KEY_IMAGES", new ArrayList<>(Arrays.asList(imageUri)));
        bundle.putInt("KEY_POSITION", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onItemRestaurantClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post) {
        Restaurant restaurant = post.getRestaurant();
        // A post without a restaurant makes this tap do nothing.
        if (restaurant != null) {
            Intent intent = new Intent(this, RestaurantActivity.class);
            intent.putExtra("restaurant", restaurant);
            startActivity(intent);
        }
    }

    @Override
    public void onItemGroupClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post) {
        Intent intent = new Intent(this, GroupActivity.class);
        intent.putExtra("group", post.getGroup());
        startActivity(intent);
    }

    @Override
    public void onItemNicerarClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post) {
        Intent intent = new Intent(this, ReactionsActivity.class);
        intent.putExtra("post", post);
        intent.putExtra("type", ReactionsActivity.TYPE_GROUP_POST);
        // The same screen serves both reaction buttons; only this mode extra differs from the
        // comment tap.
        intent.putExtra("mode", ReactionsActivity.MODE_NICERARS);
        startActivity(intent);
    }

    @Override
    public void onItemCommentClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post) {
        Intent intent = new Intent(this, ReactionsActivity.class);
        intent.putExtra("post", post);
        intent.putExtra("type", ReactionsActivity.TYPE_GROUP_POST);
        intent.putExtra("mode", ReactionsActivity.MODE_COMMENTS);
        startActivity(intent);
    }

    /**
     * Editing and deleting are offered by the single-post screen.
     */
    @Override
    public void onItemOptionsClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post, View anchorView) {
        Intent intent = new Intent(this, SingleGroupPostActivity.class);
        // The post travels as an intent extra, so GroupPost must stay Serializable or Parcelable.
        intent.putExtra(SingleGroupPostActivity.INTENT_EXTRA_POST, post);
        startActivity(intent);
    }

    @Override
    public void onLinkClick(GroupRecyclerViewAdapter adapter, String link) {
        UIHelper.showWebView(link, this);
    }

    @Override
    public void onPhoneNumberClick(GroupRecyclerViewAdapter adapter, String phoneNumber) {
        // ACTION_DIAL only fills the number into the dialer; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onMailAddressClick(GroupRecyclerViewAdapter adapter, String mailAddress) {
        String[] to = {mailAddress};
        // SENDTO with a bare mailto: offers only mail apps; the address goes in the EXTRA_EMAIL
        // array.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        startActivity(intent);
    }

    @Override
    public void onError(GroupRecyclerViewAdapter adapter, Exception e) {
        // Adapter-side errors are shown the same way as failed timeline loads.
        UIHelper.showErrorDialog(e.getLocalizedMessage(), this);
    }

    /* FullScreenImageGalleryAdapter.FullScreenImageLoader */

    @Override
    public void loadFullScreenImage(ImageView iv, String imageUrl, int width, LinearLayout bgLinearLayout) {
        // Called by the gallery; the width and background layout are ignored, and the shared
        // ImageLoader set up in onCreate fetches and shows the image.
        ImageLoader.getInstance().displayImage(imageUrl, iv);
    }
}

/*
 * Shows one group post, passed in as a serialized extra, through a GroupRecyclerViewAdapter, and
 * handles that adapter's events by opening the matching screens. The activity registers itself as
 * the adapter's listener in onResume, where it also reloads reactions, and unregisters in onStop,
 * so events reach it only between those two calls. Editing goes through PostToGroupActivity, whose
 * result replaces the shown post. Deleting asks for confirmation, calls GroupPost.delete and
 * closes this screen. The activity also serves as the full-screen gallery's image loader.
 */
package jp.belletro.ramendays.group;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.etiennelawlor.imagegallery.library.adapters.FullScreenImageGalleryAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.post.ReactionsActivity;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.restaurant.RestaurantActivity;
import jp.belletro.ramendays.user.UserActivity;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.UIHelper;

public class SingleGroupPostActivity extends AppCompatActivity implements GroupRecyclerViewAdapter.OnEventListener, FullScreenImageGalleryAdapter.FullScreenImageLoader {

    /**
     * Request code for the edit screen; its result is read in onActivityResult.
     */
    private static final int REQUEST_EDIT_POST = 1023;

    public static final String INTENT_EXTRA_POST = "post";
    public static final String INTENT_EXTRA_SHOW_COMMENTS = "showComments";

    private GroupRecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * The single post shown, taken from INTENT_EXTRA_POST; later edits reach the adapter through
     * onPostUpdated, not this field.
     */
    private GroupPost mPost;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_group_post);
        mPost = (GroupPost) getIntent().getSerializableExtra(INTENT_EXTRA_POST);
        UIHelper.setupImageLoaderIfNeeded(this);

        mAdapter = new GroupRecyclerViewAdapter(null);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setPost(mPost);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // コメント画面を表示する
        if (savedInstanceState == null && getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_COMMENTS, false)) {
            Intent intent = new Intent(this, ReactionsActivity.class);
            intent.putExtra("post", mPost);
            intent.putExtra("type", ReactionsActivity.TYPE_GROUP_POST);
            intent.putExtra("mode", ReactionsActivity.MODE_COMMENTS);
            startActivity(intent);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.recordScreen(this, "グループ記事（単体）");
        // The listener is attached here and detached in onStop, and reactions are fetched again
        // each time the screen resumes, including on return from other screens.
        mAdapter.setOnEventListener(this);
        mAdapter.reloadReactions(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the listener stops adapter callbacks from reaching a stopped activity.
        mAdapter.setOnEventListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch(requestCode) {
            case REQUEST_EDIT_POST:
                // The edited post is read whenever data is present, without checking resultCode;
                // PostToGroupActivity attaches it only on a successful save, and a cancelled edit
                // comes back with no data.
                if (intent != null) {
                    GroupPost post = (GroupPost) intent.getSerializableExtra(PostToGroupActivity.INTENT_EXTRA_EDITING_POST);
                    if (post != null) {
                        mAdapter.onPostUpdated(post);
                    }
                    break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Shows a progress dialog and asks the post to delete itself. Success closes this screen,
     * since its only post is gone; failure keeps it open and shows the error, unless the activity
     * is already finishing.
     */
    private void deletePost(final GroupPost post, final int position) {
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.processing), this);
        post.delete(new GroupPost.NormalCallback() {
            @Override
            public void onSuccess() {
                dialog.dismiss();
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                if (SingleGroupPostActivity.this.isFinishing() || SingleGroupPostActivity.this.isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                UIHelper.showErrorDialog(e.getLocalizedMessage(), SingleGroupPostActivity.this);
            }
        });
    }

    @Override
    public void onItemUserClick(@NonNull GroupRecyclerViewAdapter adapter, int position, @NonNull GroupPost post) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("user", post.getUser());
        startActivity(intent);
    }

    @Override
    public void onItemGroupClick(@NonNull GroupRecyclerViewAdapter adapter, int position, @NonNull GroupPost post) {
        final Group group = post.getGroup();
        Intent intent = new Intent(this, GroupActivity.class);
        intent.putExtra("group", group);
        startActivity(intent);
    }

    @Override
    public void onItemRestaurantClick(@NonNull GroupRecyclerViewAdapter adapter, int position, @NonNull GroupPost post) {
        final Restaurant restaurant = post.getRestaurant();
        // For a post without a restaurant this click does nothing.
        if (restaurant != null) {
            Intent intent = new Intent(this, RestaurantActivity.class);
            intent.putExtra("restaurant", restaurant);
            startActivity(intent);
        }
    }

    @Override
    public void onItemImageClick(@NonNull GroupRecyclerViewAdapter adapter, int position, @NonNull GroupPost post, String imageUrl) {
        // The gallery takes its loader from a static setter, so this activity is registered before
        // launch and then receives loadFullScreenImage calls. The list holds only the tapped
        // image, shown at position 0.
        FullScreenImageGalleryActivity.setFullScreenImageLoader(this);
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("KEY_IMAGES", new ArrayList<>(Arrays.asList(imageUrl)));
        bundle.putInt("KEY_POSITION", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onItemNicerarClick(@NonNull GroupRecyclerViewAdapter adapter, final int position, @NonNull final GroupPost post) {
        Intent intent = new Intent(this, ReactionsActivity.class);
        intent.putExtra("post", post);
        intent.putExtra("type", ReactionsActivity.TYPE_GROUP_POST);
        intent.putExtra("mode", ReactionsActivity.MODE_NICERARS);
        startActivity(intent);
    }

    @Override
    public void onItemCommentClick(@NonNull GroupRecyclerViewAdapter adapter, final int position, @NonNull final GroupPost post) {
        Intent intent = new Intent(this, ReactionsActivity.class);
        intent.putExtra("post", post);
        intent.putExtra("type", ReactionsActivity.TYPE_GROUP_POST);
        intent.putExtra("mode", ReactionsActivity.MODE_COMMENTS);
        startActivity(intent);
    }

    @Override
    public void onItemOptionsClick(@NonNull GroupRecyclerViewAdapter adapter, final int position, @NonNull final GroupPost post, View v) {
        // Popup anchored to the tapped view. Edit opens PostToGroupActivity in edit mode for a
        // result; delete asks for confirmation before calling deletePost.
        final PopupMenu popup = new PopupMenu(v.getContext(), v);
        getMenuInflater().inflate(R.menu.menu_group_post_edit, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edit_group_post: {
                        final Intent intent = new Intent(SingleGroupPostActivity.this, PostToGroupActivity.class);
                        intent.putExtra(PostToGroupActivity.INTENT_EXTRA_EDITING_POST, post);
                        startActivityForResult(intent, REQUEST_EDIT_POST);
                        return true;
                    }
                    case R.id.delete_group_post: {
                        new AlertDialog.Builder(SingleGroupPostActivity.this)
                                .setTitle(R.string.confirm_delete_group_post)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        deletePost(post, position);
                                    }
                                })
                                .show();
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    @Override
    public void onLinkClick(@NonNull GroupRecyclerViewAdapter adapter, @NonNull String link) {
        UIHelper.showWebView(link, this);
    }

    @Override
    public void onPhoneNumberClick(@NonNull GroupRecyclerViewAdapter adapter, @NonNull String phoneNumber) {
        // ACTION_DIAL only fills the dialer with the number and places no call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onMailAddressClick(@NonNull GroupRecyclerViewAdapter adapter, @NonNull String mailAddress) {
        final String[] to = { mailAddress };
        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps, and the recipient
        // goes in EXTRA_EMAIL as a one-element array.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        startActivity(intent);
    }

    @Override
    public void onError(@NonNull GroupRecyclerViewAdapter adapter, @NonNull Exception exception) {
        UIHelper.showErrorDialog(exception.getLocalizedMessage(), this);
    }

    /**
     * Does nothing, so load-more requests from the adapter are ignored on this single-post screen.
     */
    @Override
    public void onLoadMore(GroupRecyclerViewAdapter adapter, @Nullable Date oldestCreatedAt) {

    }

    /**
     * Loads each gallery image into the gallery's view through the shared ImageLoader; the width
     * and background layout arguments are not consulted.
     */
    @Override
    public void loadFullScreenImage(ImageView imageView, String imageUrl, int bgLinearLayoutWidth, LinearLayout bgLinearLayout) {
        ImageLoader.getInstance().displayImage(imageUrl, imageView);
    }
}

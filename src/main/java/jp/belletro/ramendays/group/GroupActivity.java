/*
 * Shows one group passed in by intent and lets the user join or leave it, post to it, and act on
 * its posts. onCreate reads the Group extra, binds the header views, then starts loadMembership
 * and loadPosts(null); their callbacks arrive later and fill in the member count, the join state
 * and the adapter's rows. mJoined is the shared membership flag: updateJoinViews turns it into the
 * join button's label and the post button's visibility, and both changeMembership and the
 * checkJoined callback set it. Child screens for new posts, edited posts and group editing report
 * back through onActivityResult, which refreshes the list or the header. Row taps arrive through
 * the adapter's listener methods, and the activity is registered as that listener only from
 * onResume until onStop.
 */
package jp.belletro.ramendays.group;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.etiennelawlor.imagegallery.library.adapters.FullScreenImageGalleryAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.post.ReactionsActivity;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.restaurant.RestaurantActivity;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.user.UserActivity;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * A group's screen: its icon, name, description and member count above its posts, newest first.
 * Members can post and leave; others can join. The owner can edit the group.
 */
public class GroupActivity extends AppCompatActivity implements GroupRecyclerViewAdapter.OnEventListener, FullScreenImageGalleryAdapter.FullScreenImageLoader {

    /**
     * Intent extra key for the Group to show. onCreate casts this extra and dereferences it with
     * no null check, so every caller must supply it.
     */
    public static final String INTENT_EXTRA_GROUP = "group";

    /**
     * Request codes for the three child screens. onActivityResult dispatches on them, so they must
     * stay distinct from each other.
     */
    private static final int REQUEST_EDIT_POST = 1023;
    private static final int REQUEST_NEW_POST = 1024;
    private static final int REQUEST_EDIT_GROUP = 1025;

    /**
     * The group on screen. Every load, the options menu and the post button read it, and a
     * successful group edit replaces it.
     */
    private Group mGroup;
    private GroupRecyclerViewAdapter mAdapter;
    private ImageView mImageView;
    private TextView mNameTextView;
    private TextView mDescriptionTextView;
    private TextView mMemberCountTextView;
    private Button mJoinButton;
    private Button mPostButton;
    /**
     * Starts false, so the screen shows Join and hides the post button until checkJoined answers.
     * When no user is signed in, it stays false.
     */
    private boolean mJoined = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        // Must be present, because everything below dereferences mGroup.
        mGroup = (Group) getIntent().getSerializableExtra(INTENT_EXTRA_GROUP);
        // The image loader is configured before showGroup or the adapter asks it to display
        // anything.
        UIHelper.setupImageLoaderIfNeeded(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mImageView = findViewById(R.id.imageView_group);
        mNameTextView = findViewById(R.id.textView_groupName);
        mDescriptionTextView = findViewById(R.id.textView_description);
        mMemberCountTextView = findViewById(R.id.textView_memberCount);
        mJoinButton = findViewById(R.id.button_join);
        mPostButton = findViewById(R.id.button_post);

        mJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickJoin();
            }
        });
        // Opens the composer for this group. Its result comes back under REQUEST_NEW_POST.
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupActivity.this, PostToGroupActivity.class);
                intent.putExtra(PostToGroupActivity.INTENT_EXTRA_GROUP, mGroup);
                startActivityForResult(intent, REQUEST_NEW_POST);
            }
        });

        // The adapter is built for this group's id and attached before the loads start, so their
        // callbacks always find it.
        mAdapter = new GroupRecyclerViewAdapter(mGroup.getObjectId());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(mAdapter);

        // The header is drawn from the passed group and the join views start in the not-joined
        // state. The two asynchronous loads then correct the count, the membership and the list.
        showGroup();
        updateJoinViews();
        loadMembership();
        loadPosts(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen with the analytics helper each time it comes to the front.
        AnalyticsHelper.recordScreen(this, "グループ画面");
        // The listener is attached here and cleared in onStop, so row events and load-more
        // requests reach this activity only while it is visible. The adapter is asked to reload
        // reactions on every resume, including on return from a child screen.
        mAdapter.setOnEventListener(this);
        mAdapter.reloadReactions(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        mAdapter.setOnEventListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group, menu);
        User currentUser = User.getCurrentUser();
        User owner = mGroup.getOwner();
        // The edit item is shown only to the owner: a signed-in user and an owner must both exist,
        // and their object ids must match.
        menu.findItem(R.id.edit_group).setVisible(currentUser != null && owner != null
                && currentUser.getObjectId().equals(owner.getObjectId()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow acts like back.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.edit_group: {
                Intent intent = new Intent(this, CreateGroupActivity.class);
                intent.putExtra(CreateGroupActivity.INTENT_EXTRA_EDITING_GROUP, mGroup);
                startActivityForResult(intent, REQUEST_EDIT_GROUP);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // The returned post is applied whatever the result code. A return with no data or no
            // post is skipped by the null checks.
            case REQUEST_EDIT_POST:
                if (intent != null) {
                    GroupPost post = (GroupPost) intent.getSerializableExtra(PostToGroupActivity.INTENT_EXTRA_EDITING_POST);
                    if (post != null) {
                        mAdapter.onPostUpdated(post);
                    }
                }
                break;
            case REQUEST_NEW_POST:
                // The new post is the newest, so the list is loaded again from the top.
                if (resultCode == RESULT_OK) {
                    loadPosts(null);
                }
                break;
            // Only a successful edit that returns a group replaces mGroup and redraws the header.
            // The member count and the posts are not reloaded.
            case REQUEST_EDIT_GROUP:
                if (resultCode == RESULT_OK && intent != null) {
                    Group group = (Group) intent.getSerializableExtra(CreateGroupActivity.INTENT_EXTRA_EDITING_GROUP);
                    if (group != null) {
                        mGroup = group;
                        showGroup();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void showGroup() {
        // The group name is used as both the window title and the header text.
        setTitle(mGroup.getName());
        mNameTextView.setText(mGroup.getName());
        mDescriptionTextView.setText(mGroup.getDescription());
        // The old bitmap is cleared first, so an edited group without an image does not keep the
        // previous one. Images are requested at 160 by 160.
        mImageView.setImageBitmap(null);
        if (mGroup.getImageUri() != null) {
            ImageLoader.getInstance().displayImage(mGroup.getImageUri(), mImageView, new ImageSize(160, 160));
        }
    }

    private void updateJoinViews() {
        // One flag drives both views: members see Leave plus the post button, and non-members see
        // Join with the post button gone.
        mJoinButton.setText(mJoined ? R.string.leave_group : R.string.join_group);
        mPostButton.setVisibility(mJoined ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the member count, and whether the signed-in user is a member.
     */
    private void loadMembership() {
        // The member count is requested for everyone, signed in or not. A failure leaves the count
        // text unchanged.
        mGroup.loadMemberCount(new Group.CountCallback() {
            @Override
            public void onSuccess(int count) {
                // Callbacks can arrive after the activity has begun closing. This guard, repeated
                // in every callback below, keeps them from touching its views.
                if (isFinishing() || isDestroyed()) return;
                mMemberCountTextView.setText(getString(R.string.group_member_count, count));
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
        // The membership check needs a signed-in user. Without one it is skipped and mJoined stays
        // false.
        if (User.getCurrentUser() == null) {
            return;
        }
        mGroup.checkJoined(new Group.CheckCallback() {
            @Override
            public void onSuccess(boolean joined) {
                if (isFinishing() || isDestroyed()) return;
                // The server's answer overrides the local flag, including right after
                // changeMembership set it.
                mJoined = joined;
                updateJoinViews();
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    /**
     * A signed-out user gets an error dialog. For a member, leaving waits for confirmation, while
     * joining starts at once.
     */
    private void onClickJoin() {
        if (User.getCurrentUser() == null) {
            UIHelper.showErrorDialog(getString(R.string.not_logged_in), this);
            return;
        }
        if (mJoined) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_leave_group)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            changeMembership(false);
                        }
                    })
                    .show();
        } else {
            changeMembership(true);
        }
    }

    private void changeMembership(final boolean join) {
        // A progress dialog covers the request and is dismissed in either callback.
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.processing), this);
        Group.NormalCallback callback = new Group.NormalCallback() {
            @Override
            public void onSuccess() {
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                // On success the flag takes the requested state right away. loadMembership then
                // refreshes the count and rechecks membership from the server. On failure mJoined
                // keeps its old value.
                mJoined = join;
                updateJoinViews();
                loadMembership();
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                UIHelper.showErrorDialog(e.getLocalizedMessage(), GroupActivity.this);
            }
        };
        if (join) {
            mGroup.join(callback);
        } else {
            mGroup.leave(callback);
        }
    }

    /**
     * A null until loads the newest page and replaces the list; a date appends the next page.
     */
    private void loadPosts(final Date until) {
        GroupPost.load(mGroup.getObjectId(), until, new GroupPost.LoadCallback() {
            @Override
            public void onSuccess(ArrayList<GroupPost> posts) {
                if (isFinishing() || isDestroyed()) return;
                if (until == null) {
                    mAdapter.setPosts(posts);
                } else {
                    mAdapter.addPosts(posts);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                // The adapter is told that loading ended with an error before the dialog is shown.
                // This happens for both the first page and later pages.
                mAdapter.finishLoadingWithError();
                UIHelper.showErrorDialog(e.getLocalizedMessage(), GroupActivity.this);
            }
        });
    }

    /**
     * The row's position goes back to the adapter together with the post once the server confirms.
     * On failure the list is left as it was.
     */
    private void deletePost(final GroupPost post, final int position) {
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.processing), this);
        post.delete(new GroupPost.NormalCallback() {
            @Override
            public void onSuccess() {
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                mAdapter.onPostDeleted(post, position);
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                dialog.dismiss();
                UIHelper.showErrorDialog(e.getLocalizedMessage(), GroupActivity.this);
            }
        });
    }

    @Override
    public void onLoadMore(GroupRecyclerViewAdapter adapter, Date lastDate) {
        // The adapter supplies the date of its last post, which becomes until for the next page,
        // so loadPosts appends rather than replaces.
        loadPosts(lastDate);
    }

    @Override
    public void onItemUserClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post) {
        // Opens the author's profile, passing the user under the "user" key.
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("user", post.getUser());
        startActivity(intent);
    }

    @Override
    public void onItemImageClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post, String imageUri) {
        // The gallery gets its image loader through a static setter, so this activity registers
        // itself before starting the gallery, which then calls loadFullScreenImage. The list holds
        // only the tapped image, shown at position 0.
        FullScreenImageGalleryActivity.setFullScreenImageLoader(this);
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("KEY_IMAGES", new ArrayList<>(Arrays.asList(imageUri)));
        bundle.putInt("KEY_POSITION", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onItemRestaurantClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post) {
        // A post without a restaurant does nothing when tapped.
        Restaurant restaurant = post.getRestaurant();
        if (restaurant != null) {
            Intent intent = new Intent(this, RestaurantActivity.class);
            intent.putExtra("restaurant", restaurant);
            startActivity(intent);
        }
    }

    /**
     * Rows of this screen show no group, as they all belong to it.
     */
    @Override
    public void onItemGroupClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post) {
    }

    @Override
    public void onItemNicerarClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post) {
        // Taps on nicerars and on comments open the same reactions screen for a group post; they
        // differ only in the mode extra.
        Intent intent = new Intent(this, ReactionsActivity.class);
        intent.putExtra("post", post);
        intent.putExtra("type", ReactionsActivity.TYPE_GROUP_POST);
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

    @Override
    public void onItemOptionsClick(GroupRecyclerViewAdapter adapter, final int position, final GroupPost post, View anchorView) {
        // The popup offers edit and delete for the tapped post. The post and its position are
        // captured for the delete confirmation.
        PopupMenu popup = new PopupMenu(anchorView.getContext(), anchorView);
        getMenuInflater().inflate(R.menu.menu_group_post_edit, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edit_group_post: {
                        Intent intent = new Intent(GroupActivity.this, PostToGroupActivity.class);
                        intent.putExtra(PostToGroupActivity.INTENT_EXTRA_EDITING_POST, post);
                        // The edited post comes back under REQUEST_EDIT_POST and is handed to the
                        // adapter in onActivityResult.
                        startActivityForResult(intent, REQUEST_EDIT_POST);
                        return true;
                    }
                    case R.id.delete_group_post: {
                        // Deletion waits for OK. Cancel closes the dialog without any request.
                        new AlertDialog.Builder(GroupActivity.this)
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
    public void onLinkClick(GroupRecyclerViewAdapter adapter, String link) {
        UIHelper.showWebView(link, this);
    }

    @Override
    public void onPhoneNumberClick(GroupRecyclerViewAdapter adapter, String phoneNumber) {
        // ACTION_DIAL only fills in the dialer, and the user still places the call, so no call
        // permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onMailAddressClick(GroupRecyclerViewAdapter adapter, String mailAddress) {
        // SENDTO with a bare mailto: URI limits the choice to mail apps. The address goes in
        // EXTRA_EMAIL as a one-element array.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mailAddress });
        startActivity(intent);
    }

    @Override
    public void onError(GroupRecyclerViewAdapter adapter, Exception e) {
        // Failures raised inside the adapter are shown the same way as this activity's own errors.
        UIHelper.showErrorDialog(e.getLocalizedMessage(), this);
    }

    @Override
    public void loadFullScreenImage(ImageView imageView, String imageUrl, int width, LinearLayout bgLinearLayout) {
        // Called by the gallery for each image. The width and the background layout are ignored,
        // and the image is loaded without a target size.
        ImageLoader.getInstance().displayImage(imageUrl, imageView);
    }
}

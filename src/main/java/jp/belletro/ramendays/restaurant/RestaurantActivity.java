/*
 * Shows one restaurant and the actions on it. onCreate reads the extras and wires the buttons.
 * When the restaurant must first be fetched, it shows the partial data, loads the full record and
 * then runs onRestaurantLoaded; otherwise it runs that at once. onRestaurantLoaded starts separate
 * loads (followers, follow state, coupon, hour frames), whose callbacks return early once the
 * activity is finishing or destroyed, and reapplies the selected tab. The posts tab pages posts
 * into mPosts through PostsAdapter, and the menu and voice tabs put a fragment into one shared
 * container. Closed and duplicated reports share mReportCallback.
 */
package jp.belletro.ramendays.restaurant;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.coupon.Coupon;
import jp.belletro.ramendays.coupon.CouponMapActivity;
import jp.belletro.ramendays.post.Post;
import jp.belletro.ramendays.post.ScrollPostDetailActivity;
import jp.belletro.ramendays.restaurant.registration.RestaurantInfoEditingActivity;
import jp.belletro.ramendays.timeline.TimelinePostsRecyclerViewAdapter;
import jp.belletro.ramendays.user.FollowInfo;
import jp.belletro.ramendays.user.ToGo;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.utils.UIHelper;
import unnamed.RestaurantSelectionDialog;

/**
 * A restaurant's own screen: its image, name, followers and follow button, and four tabs: the
 * restaurant's info (with a link to propose an edit), the users' posts about it, and for joined
 * restaurants their menus and voices.
 *
 * Extras: "restaurant" (Restaurant) or "restaurantId" (String); "disableEditing" (boolean) hides
 * the edit proposal and the reports; "fromCouponMap" (boolean) hides the way back to the coupon map.
 */
public class RestaurantActivity extends AppCompatActivity implements RestaurantSelectionDialog.OnSelectListener {

    /**
     * Intent extra keys read in onCreate. The restaurant object wins over the id when both are
     * given.
     */
    public static final String INTENT_EXTRA_RESTAURANT = "restaurant";
    public static final String INTENT_EXTRA_RESTAURANT_ID = "restaurantId";
    public static final String INTENT_EXTRA_DISABLE_EDITING = "disableEditing";
    public static final String INTENT_EXTRA_FROM_COUPON_MAP = "fromCouponMap";

    /**
     * Tab indexes. selectTab switches the buttons, the layouts and the fragments by these values.
     */
    private static final int TAB_INFO = 0;
    private static final int TAB_POSTS = 1;
    private static final int TAB_MENU = 2;
    private static final int TAB_VOICE = 3;

    /**
     * Replaced by the fetched object once Restaurant.load succeeds. Every later load and the click
     * handlers read this field at the time they run.
     */
    private Restaurant mRestaurant;
    private boolean mDisableEditing;
    private boolean mFromCouponMap;
    /**
     * Kept so that onRestaurantLoaded can reapply a tab picked while the restaurant was still
     * loading.
     */
    private int mSelectedTab = TAB_INFO;

    private ImageView mImageView;
    private TextView mNameTextView;
    private TextView mFollowerCountTextView;
    private Button mFollowButton;
    private Button mToGoButton;
    private Button mCouponButton;
    private Button mInfoTabButton;
    private Button mPostsTabButton;
    private Button mMenuTabButton;
    private Button mVoiceTabButton;
    private View mInfoLayout;
    private RecyclerView mPostsRecyclerView;
    private View mTabContainer;

    /**
     * null means the follow state is not known yet; toggleFollow does nothing until it is set.
     */
    private Boolean mIsFollowing;
    /**
     * Loaded posts in display order. The last one is the reference for the next page.
     */
    private final ArrayList<Post> mPosts = new ArrayList<>();
    /**
     * Guards against a second request while one is in flight.
     */
    private boolean mIsLoadingPosts = false;
    /**
     * Set once a page comes back empty or null; no more pages are requested after that.
     */
    private boolean mHasNoMorePosts = false;
    /**
     * Makes the first posts load happen only on the first visit to the posts tab.
     */
    private boolean mHasStartedLoadingPosts = false;
    /**
     * Candidate picked in the duplicate dialog. It is cleared each time the dialog opens.
     */
    private Restaurant mDuplicatedRestaurant;
    /**
     * Created with the activity. Its binds read mPosts and may call loadPosts.
     */
    private final PostsAdapter mPostsAdapter = new PostsAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        UIHelper.setupImageLoaderIfNeeded(this);

        mDisableEditing = getIntent().getBooleanExtra(INTENT_EXTRA_DISABLE_EDITING, false);
        mFromCouponMap = getIntent().getBooleanExtra(INTENT_EXTRA_FROM_COUPON_MAP, false);
        // A restaurant without the object extra is built from the id alone. If that extra is
        // missing too, the id is null, and posts and coupons are then skipped.
        mRestaurant = (Restaurant) getIntent().getSerializableExtra(INTENT_EXTRA_RESTAURANT);
        if (mRestaurant == null) {
            mRestaurant = new Restaurant(getIntent().getStringExtra(INTENT_EXTRA_RESTAURANT_ID));
        }

        mImageView = findViewById(R.id.imageView_restaurant);
        mNameTextView = findViewById(R.id.textView_name);
        mFollowerCountTextView = findViewById(R.id.textView_followerCount);
        mFollowButton = findViewById(R.id.button_follow);
        mToGoButton = findViewById(R.id.button_togo);
        mCouponButton = findViewById(R.id.button_coupon);
        mInfoTabButton = findViewById(R.id.tab_info);
        mPostsTabButton = findViewById(R.id.tab_posts);
        mMenuTabButton = findViewById(R.id.tab_menu);
        mVoiceTabButton = findViewById(R.id.tab_voice);
        mInfoLayout = findViewById(R.id.layout_info);
        mTabContainer = findViewById(R.id.tabContainer);
        mPostsRecyclerView = findViewById(R.id.postsRecyclerView);
        // Three posts to a row.
        mPostsRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mPostsRecyclerView.setAdapter(mPostsAdapter);

        mInfoTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TAB_INFO);
            }
        });
        mPostsTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TAB_POSTS);
            }
        });
        mMenuTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TAB_MENU);
            }
        });
        mVoiceTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TAB_VOICE);
            }
        });
        mFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
            }
        });
        mToGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToGo();
            }
        });
        mCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coupon map is opened with no extras.
                startActivity(new Intent(RestaurantActivity.this, CouponMapActivity.class));
            }
        });
        findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RestaurantActivity.this, RestaurantInfoEditingActivity.class);
                // The editor gets whatever mRestaurant holds at click time, so after a fetch it is
                // the loaded restaurant.
                intent.putExtra(RestaurantInfoEditingActivity.INTENT_EXTRA_RESTAURANT, mRestaurant);
                startActivity(intent);
            }
        });

        findViewById(R.id.button_report_duplicated).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDuplicatedCandidates();
            }
        });
        findViewById(R.id.button_report_closed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(RestaurantActivity.this).setMessage(R.string.restaurant_report_closed_confirm)
                        .setPositiveButton(R.string.restaurant_report_closed, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The closed report is sent only after the confirm dialog's
                                // positive button.
                                Restaurant.postRestaurantClosedPropose(mRestaurant, mReportCallback);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
            }
        });

        // A restaurant known only by id (or not fully loaded) is fetched before it is shown.
        if (mRestaurant.shouldFetch()) {
            // Shows what is known so far. shouldFetch is still true, so the edit and report
            // buttons stay hidden and the menu and voice tabs are not offered.
            showRestaurant();
            Restaurant.load(mRestaurant.getObjectId(), new Restaurant.RestaurantLoadCallback() {
                @Override
                public void onSuccess(Restaurant restaurant) {
                    // The same guard appears in each async callback here, so no view work happens
                    // after the screen is finishing or destroyed.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // The whole object is replaced, not merged, so later reads see only the
                    // fetched data.
                    mRestaurant = restaurant;
                    onRestaurantLoaded();
                }

                @Override
                public void onFailure(Exception error) {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // After a failure, onRestaurantLoaded never runs: follow state, coupon, hour
                    // frames and tab selection stay unset.
                    UIHelper.showErrorDialog(error.getLocalizedMessage(), RestaurantActivity.this);
                }
            });
        } else {
            onRestaurantLoaded();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves as back, returning to whatever screen opened this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onRestaurantLoaded() {
        // Runs showRestaurant again so the visibility that depends on the loaded data (joined
        // tabs, edit and report buttons) is updated.
        showRestaurant();
        loadFollowerCount();
        loadFollowStatus();
        showToGo();
        loadCouponAvailability();
        // Joined restaurants keep their opening hours as separate frames.
        mRestaurant.loadHourFrames(new Restaurant.RestaurantLoadCallback() {
            @Override
            public void onSuccess(Restaurant restaurant) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // showInfo renders from mRestaurant, not from the restaurant passed here. A failed
                // load keeps the earlier text.
                showInfo();
            }

            @Override
            public void onFailure(Exception error) {
            }
        });
        // A menu or voice tab picked earlier falls back to info here when the loaded restaurant is
        // not joined.
        selectTab(mSelectedTab);
    }

    private boolean isJoined() {
        // Joined means fully loaded with its account enabled; while still fetching it is always
        // false.
        return !mRestaurant.shouldFetch() && mRestaurant.isAccountEnabled();
    }

    private void showRestaurant() {
        setTitle(mRestaurant.getName());
        mNameTextView.setText(mRestaurant.getName());
        String imageUri = mRestaurant.getImageUri();
        if (imageUri == null) {
            imageUri = Restaurant.DEFAULT_IMAGE_URL_STRING;
        }
        // A missing image falls back to the default URL, decoded at a 160 by 160 target size.
        ImageLoader.getInstance().displayImage(imageUri, mImageView, new ImageSize(160, 160));

        int joinedVisibility = isJoined() ? View.VISIBLE : View.GONE;
        mMenuTabButton.setVisibility(joinedVisibility);
        mVoiceTabButton.setVisibility(joinedVisibility);
        // The edit button is hidden when editing is disabled by the extra, or while the restaurant
        // still needs fetching.
        findViewById(R.id.button_edit).setVisibility(mDisableEditing || mRestaurant.shouldFetch() ? View.GONE : View.VISIBLE);
        // Both report buttons copy the edit button's visibility, so they must be set after it.
        findViewById(R.id.button_report_duplicated).setVisibility(findViewById(R.id.button_edit).getVisibility());
        findViewById(R.id.button_report_closed).setVisibility(findViewById(R.id.button_edit).getVisibility());
        showInfo();
    }

    private void showInfo() {
        // A format id of 0 shows the value as it is, with no label.
        setInfoText(R.id.textView_openStatus, 0, mRestaurant.getOpenStatus(getResources()));
        setInfoText(R.id.textView_address, R.string.restaurant_info_address, mRestaurant.getAddress(getResources()));
        setInfoText(R.id.textView_openingHour, R.string.restaurant_info_opening_hour, mRestaurant.getOpeningHourString(getResources()));
        setInfoText(R.id.textView_phone, R.string.restaurant_info_phone, mRestaurant.getPhone());
        setInfoText(R.id.textView_parking, R.string.restaurant_info_parking, mRestaurant.getParking());
        setInfoText(R.id.textView_web, R.string.restaurant_info_web, mRestaurant.getWeb());
        setInfoText(R.id.textView_blog, R.string.restaurant_info_blog, mRestaurant.getBlog());
        setInfoText(R.id.textView_twitter, R.string.restaurant_info_twitter, mRestaurant.getTwitter());
        setInfoText(R.id.textView_facebook, R.string.restaurant_info_facebook, mRestaurant.getFacebook());
        setInfoText(R.id.textView_line, R.string.restaurant_info_line, mRestaurant.getLine());
        setInfoText(R.id.textView_profile, 0, mRestaurant.getProfile());

        // The phone number is captured now. Each showInfo call replaces the listener, so the
        // latest number is used.
        final String phone = mRestaurant.getPhone();
        findViewById(R.id.textView_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        });
        setWebLink(R.id.textView_web, mRestaurant.getWeb());
        setWebLink(R.id.textView_blog, mRestaurant.getBlog());
    }

    /**
     * Shows value (inside the labelled format when formatResId is not 0), or hides the view when
     * value is empty.
     */
    private void setInfoText(int viewId, int formatResId, String value) {
        TextView textView = findViewById(viewId);
        if (TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setVisibility(View.VISIBLE);
        // With a format id, the value fills that string's placeholder; with 0, it is shown alone.
        textView.setText(formatResId != 0 ? getString(formatResId, value) : value);
    }

    private void setWebLink(int viewId, final String url) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showWebView(url, RestaurantActivity.this);
            }
        });
    }

    private void selectTab(int tab) {
        // Menus and voices exist only for joined restaurants.
        if ((tab == TAB_MENU || tab == TAB_VOICE) && !isJoined()) {
            // Falling back here means a stale mSelectedTab can never show an empty container for a
            // shop that is not joined.
            tab = TAB_INFO;
        }
        mSelectedTab = tab;
        mInfoTabButton.setSelected(tab == TAB_INFO);
        mPostsTabButton.setSelected(tab == TAB_POSTS);
        mMenuTabButton.setSelected(tab == TAB_MENU);
        mVoiceTabButton.setSelected(tab == TAB_VOICE);
        mInfoLayout.setVisibility(tab == TAB_INFO ? View.VISIBLE : View.GONE);
        mPostsRecyclerView.setVisibility(tab == TAB_POSTS ? View.VISIBLE : View.GONE);
        // Menu and voice share one container; the fragment inside decides which one is shown.
        mTabContainer.setVisibility(tab == TAB_MENU || tab == TAB_VOICE ? View.VISIBLE : View.GONE);

        // Only the first page is started here. Later pages are asked for by PostsAdapter when the
        // last cell binds. A null id never loads posts.
        if (tab == TAB_POSTS && !mHasStartedLoadingPosts && mRestaurant.getObjectId() != null) {
            mHasStartedLoadingPosts = true;
            loadPosts();
        } else if (tab == TAB_MENU) {
            // A new fragment is created on every selection, including a reselection from
            // onRestaurantLoaded, and replaces the one already there.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.tabContainer, RestaurantMenuFragment.newInstance(mRestaurant))
                    .commit();
        } else if (tab == TAB_VOICE) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.tabContainer, RestaurantVoiceFragment.newInstance(mRestaurant))
                    .commit();
        }
    }

    private void loadFollowerCount() {
        Restaurant.Follow.loadFollowerCount(mRestaurant, new FollowInfo.CountCallback() {
            @Override
            public void onSuccess(int count) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // On failure the count text is left as it was.
                mFollowerCountTextView.setText(getString(R.string.restaurant_follower_count, count));
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    /**
     * The follow button shows only for a signed-in user, once the current state is known.
     */
    private void loadFollowStatus() {
        // Hidden until the state is known, and never shown to someone who is not signed in.
        mFollowButton.setVisibility(View.GONE);
        if (User.getCurrentUser() == null) {
            return;
        }
        Restaurant.Follow.loadIsFollowingRestaurant(mRestaurant, new FollowInfo.FollowStatusCallback() {
            @Override
            public void onSuccess(boolean isFollowing) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                setFollowing(isFollowing);
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    private void setFollowing(boolean isFollowing) {
        mIsFollowing = isFollowing;
        mFollowButton.setVisibility(View.VISIBLE);
        // Enabled here because toggleFollow disables the button while a request is in flight.
        mFollowButton.setEnabled(true);
        mFollowButton.setSelected(isFollowing);
        mFollowButton.setText(isFollowing ? R.string.restaurant_following : R.string.restaurant_follow);
    }

    private void toggleFollow() {
        if (mIsFollowing == null) {
            return;
        }
        // The state at click time decides both the request and the result: success shows the
        // opposite state.
        final boolean wasFollowing = mIsFollowing;
        // Disabled to stop a second tap from sending a second request before this one returns.
        mFollowButton.setEnabled(false);
        FollowInfo.NormalCallback callback = new FollowInfo.NormalCallback() {
            @Override
            public void onSuccess() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                setFollowing(!wasFollowing);
                // The count is reloaded from the server rather than changed by one locally.
                loadFollowerCount();
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // On failure the follow state is unchanged, and the button is enabled again for a
                // retry.
                mFollowButton.setEnabled(true);
                UIHelper.showErrorDialog(e.getLocalizedMessage(), RestaurantActivity.this);
            }
        };
        if (wasFollowing) {
            Restaurant.Follow.unfollow(mRestaurant, callback);
        } else {
            Restaurant.Follow.follow(mRestaurant, callback);
        }
    }

    /** The "行きたい！" button shows whether the shop is on the to-go list kept on the device. */
    private void showToGo() {
        // The to-go list is kept by the application object and is keyed by the restaurant's object
        // id.
        boolean added = RamenDays.getInstance().isAddedToToGoList(mRestaurant.getObjectId());
        mToGoButton.setVisibility(View.VISIBLE);
        mToGoButton.setSelected(added);
        mToGoButton.setText(added ? R.string.restaurant_togo_added : R.string.restaurant_togo);
    }

    private void toggleToGo() {
        if (RamenDays.getInstance().isAddedToToGoList(mRestaurant.getObjectId())) {
            RamenDays.getInstance().removeFromToGo(mRestaurant.getObjectId());
        } else {
            RamenDays.getInstance().addToToGo(new ToGo(mRestaurant));
        }
        // Redrawn from the list after every change, so the button always matches what was stored.
        showToGo();
    }

    /**
     * The coupon button leads to the coupon map; it is shown only when the restaurant has a coupon
     * and the screen was not opened from that map.
     */
    private void loadCouponAvailability() {
        mCouponButton.setVisibility(View.GONE);
        // No coupon lookup is made when the screen came from the coupon map, or when there is no
        // id.
        if (mFromCouponMap || mRestaurant.getObjectId() == null) {
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(mRestaurant.getObjectId());
        Coupon.Companion.getCouponAvailabillitiesWithIds(ids, false, new Coupon.CouponAvailabillitiesLoadCallBack() {
            @Override
            public void onSuccess(HashMap<String, Boolean> availabilities) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // A missing key or false leaves the button hidden.
                Boolean available = availabilities.get(mRestaurant.getObjectId());
                mCouponButton.setVisibility(available != null && available ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    /**
     * Offers the shops with a like name (this one left out); the one tapped before 決定 is reported
     * as the same shop.
     */
    private void showDuplicatedCandidates() {
        Restaurant.searchRestaurants(mRestaurant.getName(), new Restaurant.RestaurantsLoadCallback() {
            @Override
            public void onSuccess(ArrayList<Restaurant> restaurants) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                ArrayList<Restaurant> others = new ArrayList<>();
                for (Restaurant restaurant : restaurants) {
                    // This shop is left out by object id, so only other shops can be chosen.
                    if (!restaurant.getObjectId().equals(mRestaurant.getObjectId())) {
                        others.add(restaurant);
                    }
                }
                // When the search finds only this shop, an error dialog is shown instead of the
                // picker.
                if (others.isEmpty()) {
                    UIHelper.showErrorDialog(getString(R.string.no_duplicated_restaurant_candidates), RestaurantActivity.this);
                    return;
                }
                // Cleared so that confirming without a tap sends nothing.
                mDuplicatedRestaurant = null;
                RestaurantSelectionDialog.Companion.createInstance(others).show(getSupportFragmentManager(), "duplicated");
            }

            @Override
            public void onFailure(Exception error) {
                if (!isFinishing() && !isDestroyed()) {
                    UIHelper.showErrorDialog(error.getLocalizedMessage(), RestaurantActivity.this);
                }
            }
        });
    }

    @Override
    public void onClickRestaurant(Restaurant restaurant) {
        // The last tapped shop wins; nothing is sent until the dialog calls onClickConfirm.
        mDuplicatedRestaurant = restaurant;
    }

    @Override
    public void onClickConfirm() {
        // Confirming with no shop picked sends no report.
        if (mDuplicatedRestaurant != null) {
            Restaurant.postRestaurantDuplicatedPropose(mRestaurant, mDuplicatedRestaurant, mReportCallback);
        }
    }

    /**
     * Shared by the closed and duplicated reports. The success toast uses the application context,
     * so it needs no lifecycle check.
     */
    private final Restaurant.RestaurantEditCallback mReportCallback = new Restaurant.RestaurantEditCallback() {
        @Override
        public void onSuccess() {
            Toast.makeText(getApplicationContext(), R.string.thank_you_for_your_report, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(Exception error) {
            if (!isFinishing() && !isDestroyed()) {
                UIHelper.showErrorDialog(error.getLocalizedMessage(), RestaurantActivity.this);
            }
        }
    };

    /**
     * Loads the next page of users' posts about this restaurant, after the last one shown.
     */
    private void loadPosts() {
        // A call during a load, or after the end was reached, is ignored. This makes repeated
        // binds of the last cell harmless.
        if (mIsLoadingPosts || mHasNoMorePosts) {
            return;
        }
        mIsLoadingPosts = true;
        // The last shown post is the paging reference; null asks for the first page.
        Post refPost = mPosts.isEmpty() ? null : mPosts.get(mPosts.size() - 1);
        Post.loadRestaurantPosts(mRestaurant.getObjectId(), refPost, new Post.PostsLoadCallback() {
            @Override
            public void onResult(ArrayList<Post> postList, Exception exception) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mIsLoadingPosts = false;
                // A null or empty page ends paging for good. That includes a failed request that
                // returns no list, so it is not retried.
                if (postList == null || postList.isEmpty()) {
                    mHasNoMorePosts = true;
                } else {
                    mPosts.addAll(postList);
                }
                // Refreshed in every case, including an empty page.
                mPostsAdapter.notifyDataSetChanged();
                if (exception != null) {
                    UIHelper.showErrorDialog(exception.getLocalizedMessage(), RestaurantActivity.this);
                }
            }
        });
    }

    private void openPost(int index) {
        // Every loaded post is wrapped so the detail screen can scroll through all of them,
        // starting at the tapped index.
        ArrayList<TimelinePostsRecyclerViewAdapter.Object> objects = new ArrayList<>();
        for (Post post : mPosts) {
            objects.add(new TimelinePostsRecyclerViewAdapter.Object(post));
        }
        startActivity(ScrollPostDetailActivity.createIntent(this, objects, index, false, false, false));
    }

    /**
     * A grid of post images; binding the last one asks for the next page.
     */
    private class PostsAdapter extends RecyclerView.Adapter<PostViewHolder> {
        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_restaurant_post, parent, false);
            return new PostViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final PostViewHolder holder, int position) {
            Post post = mPosts.get(position);
            // Cancels any pending load and clears the image, so a reused cell does not show the
            // previous post's picture while the new one loads.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
            holder.imageView.setImageBitmap(null);
            if (post.getImageUrl() != null) {
                ImageLoader.getInstance().displayImage(post.getImageUrl(), holder.imageView, new ImageSize(320, 320));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, because the bound position can change;
                    // NO_POSITION means the item is gone.
                    int index = holder.getAdapterPosition();
                    if (index != RecyclerView.NO_POSITION) {
                        openPost(index);
                    }
                }
            });
            // Binding the last cell asks for the next page; the guards in loadPosts stop duplicate
            // requests.
            if (position == mPosts.size() - 1) {
                loadPosts();
            }
        }

        @Override
        public int getItemCount() {
            return mPosts.size();
        }

        @Override
        public void onViewRecycled(PostViewHolder holder) {
            // Releases the image load and the click listener when a cell is recycled.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
            holder.imageView.setImageBitmap(null);
            holder.itemView.setOnClickListener(null);
            super.onViewRecycled(holder);
        }
    }

    /**
     * Holds the cell's image view so each bind needs no lookup.
     */
    private static class PostViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        PostViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
        }
    }
}

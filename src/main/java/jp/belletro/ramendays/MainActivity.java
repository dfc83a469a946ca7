/*
 * Hosts the two main tabs as fragments in one container, switched by showing and hiding rather
 * than replacing, with a floating post button and an options menu that opens the other screens.
 * selectTab is the single path that changes tabs: the tab listeners, onCreate and onResume all go
 * through it, and it keeps mSelectedTab, mUserPostsUserId, the fragments and the tab highlight in
 * step. changeTabVisible, changeFabVisible and setActivityResultWaitingFragment are public hooks
 * for other code, and onActivityResult and onRequestPermissionsResult pass results to the
 * registered fragment unless the result is the search screen's.
 */
package jp.belletro.ramendays;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.belletro.ramendays.core.Notification;
import jp.belletro.ramendays.coupon.CouponMapActivity;
import jp.belletro.ramendays.messages.StartMessagingActivity;
import jp.belletro.ramendays.notifications.NotificationsActivity;
import jp.belletro.ramendays.post.PhotoPickerActivity;
import jp.belletro.ramendays.ranking.PostsRankingsActivity;
import jp.belletro.ramendays.restaurant.RestaurantActivity;
import jp.belletro.ramendays.search.SearchActivity;
import jp.belletro.ramendays.settings.AboutAppActivity;
import jp.belletro.ramendays.settings.StartActivity;
import jp.belletro.ramendays.timeline.TimelineFragment;
import jp.belletro.ramendays.user.ToGoListActivity;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.user.UserPostsFragment;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * The main screen: a tab bar with the timeline (first tab) and the signed-in user's posts, a
 * floating post button, and an options menu leading to the other top-level screens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tab indices kept in mSelectedTab and in the saved state; the tags let selectTab find the
     * fragments the FragmentManager restores after the activity is recreated.
     */
    private static final int TAB_TIMELINE = 0;
    private static final int TAB_USER_POSTS = 1;
    private static final String TAG_TIMELINE = "timeline";
    private static final String TAG_USER_POSTS = "userPosts";
    private static final String STATE_SELECTED_TAB = "selectedTab";
    private static final String STATE_USER_POSTS_USER_ID = "userPostsUserId";
    /**
     * onActivityResult handles this request code itself and forwards every other code to the
     * waiting fragment.
     */
    private static final int REQUEST_SEARCH = 1030;

    private View mTabBar;
    private TextView mTimelineTab;
    private TextView mUserPostsTab;
    private View mFab;

    /**
     * Starts on the timeline; onCreate overwrites it from the saved state when the activity is
     * recreated.
     */
    private int mSelectedTab = TAB_TIMELINE;
    /** The objectId of the user whose posts the user tab shows. */
    private String mUserPostsUserId;
    /** A fragment waiting for activity and permission results (the location library's requests). */
    private Fragment mActivityResultWaitingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The timeline's adapter uses ImageLoader without initialising it.
        UIHelper.setupImageLoaderIfNeeded(this);

        mTabBar = findViewById(R.id.tabBar);
        mTimelineTab = findViewById(R.id.tabTimeline);
        mUserPostsTab = findViewById(R.id.tabUserPosts);
        mFab = findViewById(R.id.fab);

        mTimelineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the timeline tab while it is already selected scrolls the list to the
                // top instead of reselecting it.
                if (mSelectedTab == TAB_TIMELINE) {
                    Fragment timeline = getSupportFragmentManager().findFragmentByTag(TAG_TIMELINE);
                    if (timeline != null) {
                        ((TimelineFragment) timeline).scrollToTop();
                    }
                } else {
                    selectTab(TAB_TIMELINE);
                }
            }
        });
        mUserPostsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectTab itself sends a signed-out user to StartActivity, so no sign-in check
                // is needed here.
                selectTab(TAB_USER_POSTS);
            }
        });
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting needs an account, so a signed-out user is sent to the sign-in screen
                // instead of the photo picker.
                if (User.getCurrentUser() == null) {
                    startActivity(new Intent(MainActivity.this, StartActivity.class));
                } else {
                    startActivity(new Intent(MainActivity.this, PhotoPickerActivity.class));
                }
            }
        });

        // After recreation the fragments are already restored under their tags, so selectTab only
        // shows or hides them rather than adding duplicates.
        if (savedInstanceState != null) {
            mSelectedTab = savedInstanceState.getInt(STATE_SELECTED_TAB, TAB_TIMELINE);
            mUserPostsUserId = savedInstanceState.getString(STATE_USER_POSTS_USER_ID);
        }
        // A signed-out user always lands on the timeline even if the user tab was saved, since
        // asking selectTab for the user tab would open the sign-in screen at launch.
        selectTab(User.getCurrentUser() == null ? TAB_TIMELINE : mSelectedTab);
        Notification.load(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After signing in or out the user tab is rebuilt for the new user, or left.
        if (mSelectedTab == TAB_USER_POSTS) {
            selectTab(User.getCurrentUser() == null ? TAB_TIMELINE : TAB_USER_POSTS);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the user id lets selectTab tell, after recreation, whether the restored
        // user-posts fragment was built for the user now signed in.
        outState.putInt(STATE_SELECTED_TAB, mSelectedTab);
        outState.putString(STATE_USER_POSTS_USER_ID, mUserPostsUserId);
    }

    /**
     * Shows the requested tab's fragment and hides the other in one transaction, adding a fragment
     * the first time it is needed. Asking for the user tab while signed out only opens
     * StartActivity and returns, so mSelectedTab and the highlight keep their old values.
     */
    private void selectTab(int tab) {
        User user = User.getCurrentUser();
        if (tab == TAB_USER_POSTS && user == null) {
            startActivity(new Intent(this, StartActivity.class));
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment timeline = fm.findFragmentByTag(TAG_TIMELINE);
        Fragment userPosts = fm.findFragmentByTag(TAG_USER_POSTS);
        FragmentTransaction transaction = fm.beginTransaction();
        if (tab == TAB_TIMELINE) {
            if (timeline == null) {
                transaction.add(R.id.fragment_container, new TimelineFragment(), TAG_TIMELINE);
            } else {
                transaction.show(timeline);
            }
            if (userPosts != null) {
                transaction.hide(userPosts);
            }
        } else {
            // user is non-null here because the signed-out case returned earlier. If the signed-in
            // user changed since the fragment was built, it is dropped and rebuilt: saved id "A",
            // now signed in as "B", so the old fragment is removed, a new one added and
            // mUserPostsUserId becomes "B".
            if (userPosts != null && !user.getObjectId().equals(mUserPostsUserId)) {
                transaction.remove(userPosts);
                userPosts = null;
            }
            if (userPosts == null) {
                mUserPostsUserId = user.getObjectId();
                transaction.add(R.id.fragment_container,
                        UserPostsFragment.newInstance(user, UserPostsFragment.TYPE_DATE, true), TAG_USER_POSTS);
            } else {
                transaction.show(userPosts);
            }
            if (timeline != null) {
                transaction.hide(timeline);
            }
        }
        // commit() runs the transaction later on the main thread, so a fragment added here is not
        // found by its tag until the transaction has executed.
        transaction.commit();

        mSelectedTab = tab;
        mTimelineTab.setSelected(tab == TAB_TIMELINE);
        mUserPostsTab.setSelected(tab == TAB_USER_POSTS);
        // Every tab switch brings back the tab bar and the button, even if scrolling had hidden
        // them.
        mTabBar.setVisibility(View.VISIBLE);
        mFab.setVisibility(View.VISIBLE);
    }

    /** Scrolling down (dy > 0) hides the tab bar, scrolling up shows it again. */
    public void changeTabVisible(int dy) {
        // A dy of 0 leaves the tab bar as it is.
        if (dy > 0) {
            mTabBar.setVisibility(View.GONE);
        } else if (dy < 0) {
            mTabBar.setVisibility(View.VISIBLE);
        }
    }

    public void changeFabVisible(boolean visible) {
        mFab.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only one fragment is held; a later call replaces the earlier one, and the reference stays
     * until replaced.
     */
    public void setActivityResultWaitingFragment(Fragment fragment) {
        mActivityResultWaitingFragment = fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A shop picked in the search screen comes back as its "restaurant" extra and is opened.
        if (requestCode == REQUEST_SEARCH) {
            if (resultCode == RESULT_OK && data != null) {
                startActivity(new Intent(this, RestaurantActivity.class).putExtras(data));
            }
        } else if (mActivityResultWaitingFragment != null) {
            // Results are dropped when no fragment has been registered.
            mActivityResultWaitingFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results always go to the registered fragment, whatever the request code, once
        // the superclass has had them.
        if (mActivityResultWaitingFragment != null) {
            mActivityResultWaitingFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            startActivityForResult(new Intent(this, SearchActivity.class), REQUEST_SEARCH);
        } else if (id == R.id.action_coupons) {
            startActivity(new Intent(this, CouponMapActivity.class));
        } else if (id == R.id.action_togo_list) {
            startActivity(new Intent(this, ToGoListActivity.class));
        } else if (id == R.id.action_rankings) {
            startActivity(new Intent(this, PostsRankingsActivity.class));
        } else if (id == R.id.action_messages) {
            startActivity(new Intent(this, StartMessagingActivity.class));
        } else if (id == R.id.action_notifications) {
            startActivity(new Intent(this, NotificationsActivity.class));
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutAppActivity.class));
        } else if (id == R.id.action_sign_in) {
            startActivity(new Intent(this, StartActivity.class));
        } else {
            // Items not handled here go to the superclass, whose answer is returned; handled items
            // return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}

/*
 * Shows one user's posts in a five-column grid, either grouped by month and fetched page by page,
 * or grouped by shop in a single load. onCreateView reads the arguments, builds the adapter and
 * grid, starts the first load and registers a local broadcast receiver that removes, replaces or
 * reloads posts when they are deleted, edited or posted elsewhere. The adapter calls back into
 * onDisplayLoadMore to fetch the page after its last post, and into onItemClick to open the detail
 * pager. mIsLoadingNextPosts is shared by these paths so a second next-page request is skipped
 * while one is still running.
 */
package jp.belletro.ramendays.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.api.RestaurantPosts;
import jp.belletro.ramendays.post.Post;
import jp.belletro.ramendays.post.ScrollPostDetailActivity;
import jp.belletro.ramendays.timeline.TimelinePostsRecyclerViewAdapter;
import jp.belletro.ramendays.utils.UIHelper;

public class UserPostsFragment extends Fragment implements UserPostsAdapter.OnEventListener {

    /**
     * Passed to the adapter and to loadPosts: TYPE_SHOPS loads everything grouped by restaurant,
     * and any other value takes the paged month path.
     */
    public static final int TYPE_DATE = 1;
    public static final int TYPE_SHOPS = 2;

    private static final String ARG_USER = "user";
    private static final String ARG_APPLY_FOR_RANK = "applyForRanking";
    private static final String ARG_TYPE = "type";

    private User mUser;
    /**
     * Defaults used when the fragment has no arguments.
     */
    private boolean mApplyForRanking = true;
    private int mType = TYPE_DATE;

    private View mLoadingView;
    private TextView mLoadingTextView;
    private TextView mLoadingSubTextView;

    private UserPostsAdapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * True from the start of a next-page request until its callback runs.
     */
    private boolean mIsLoadingNextPosts = false;

    /**
     * Kept across view re-creation so the receiver of the previous view can be unregistered.
     */
    private BroadcastReceiver mPostUpdateReceiver;

    public UserPostsFragment() {
    }

    /**
     * Values go into the arguments Bundle so the framework can restore them when it re-creates the
     * fragment; putSerializable means User must be Serializable.
     */
    public static UserPostsFragment newInstance(User user, int type, boolean applyForRanking) {
        UserPostsFragment fragment = new UserPostsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER, user);
        args.putBoolean(ARG_APPLY_FOR_RANK, applyForRanking);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read again each time a view is created, so the fields match them after
        // re-creation.
        if (getArguments() != null) {
            mUser = (User) getArguments().getSerializable(ARG_USER);
            mApplyForRanking = getArguments().getBoolean(ARG_APPLY_FOR_RANK, true);
            mType = getArguments().getInt(ARG_TYPE, TYPE_DATE);
        }
        View view = inflater.inflate(R.layout.fragment_user_posts, container, false);

        mAdapter = new UserPostsAdapter(mType, mApplyForRanking);
        mAdapter.setOnEventListener(this);
        mRecyclerView = view.findViewById(R.id.recyclerView);


        // With five spans, rows of view type 0 return 5 and take the whole width, and every other
        // item returns 1, so five fit in a row.
        GridLayoutManager gridLayout = new GridLayoutManager(getActivity(), 5);
        gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 種別0の行は1行全体を使う
                if (mAdapter.getSectionItemViewType(position) != 0) {
                    return 1;
                } else {
                    return 5;
                }
            }
        });
        mRecyclerView.setLayoutManager(gridLayout);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only when hosted in MainActivity: scrolling down (dy > 0) hides its FAB and
                // scrolling up shows it; dy == 0 changes nothing.
                if (getActivity() instanceof MainActivity) {
                    if (dy != 0) {
                        if (dy > 0) {
                            ((MainActivity) getActivity()).changeFabVisible(false);
                        } else if (dy < 0) {
                            ((MainActivity) getActivity()).changeFabVisible(true);
                        }
                    }
                }
            }
        });

        mLoadingView = view.findViewById(R.id.loadingView);
        mLoadingTextView = view.findViewById(R.id.loadingTextView);
        mLoadingSubTextView = view.findViewById(R.id.loadingSubTextView);

        // UIL起動
        UIHelper.setupImageLoaderIfNeeded(getActivity());

        // First load is neither reload nor load-more, so in month mode it shows the adapter's
        // loading indicator and appends the first page.
        loadPosts(false, false);
        // A view made anew on the same fragment replaces the receiver of the earlier view.
        if (mPostUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPostUpdateReceiver);
        }
        mPostUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "jp.belletro.ramendays.post.deleted": {
                        String postId = intent.getStringExtra("jp.belletro.ramendays.post.editedPostId");
                        // A missing or empty id is ignored rather than matched against posts.
                        if (!TextUtils.isEmpty(postId)) {
                            mAdapter.removePost(postId);
                        }
                        break;
                    }
                    case "jp.belletro.ramendays.post.edited": {
                        Post post = (Post) intent.getSerializableExtra("jp.belletro.ramendays.post.editedPost");
                        if (post != null) {
                            mAdapter.replacePost(post);
                        }
                        break;
                    }
                    case "jp.belletro.ramendays.post.posted": {
                        // Reloads only when the shown user is the signed-in user; with reload true
                        // the old posts are cleared only once a successful result arrives.
                        String userId = mUser.getObjectId();
                        User currentUser = User.getCurrentUser();
                        if (!TextUtils.isEmpty(userId) && currentUser != null && userId.equals(currentUser.getObjectId())) {
                            // 自分の記録が投稿された場合は再読み込み
                            loadPosts(true, false);
                        }
                        break;
                    }
                }
            }
        };

        // The three actions match the cases handled in onReceive.
        IntentFilter filter = new IntentFilter("jp.belletro.ramendays.post.edited");
        filter.addAction("jp.belletro.ramendays.post.posted");
        filter.addAction("jp.belletro.ramendays.post.deleted");
        // Registered in onCreateView and unregistered when the next view replaces it or in
        // onDestroy, so one receiver is registered at a time.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPostUpdateReceiver, filter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver of the last view; the listener is then cleared so the adapter
        // no longer calls back into this fragment.
        if (mPostUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPostUpdateReceiver);
        }

        // アダプターをnullにする
        mAdapter.setOnEventListener(null);
        mRecyclerView.setAdapter(null);
        mAdapter = null;
    }

    /**
     * The grid manager extends LinearLayoutManager, so the cast holds; offset 0 puts the first
     * item at the top edge. Needs a created view, since mRecyclerView is set in onCreateView.
     */
    public void scrollToTop() {
        LinearLayoutManager mgr = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mgr.scrollToPositionWithOffset(0, 0);
    }

    //region Data load

    private void loadPosts(final boolean reload, final boolean loadMore) {
        // Without a user nothing is loaded and the list stays as it is.
        if (mUser == null) {
            return;
        }

        if (mType == TYPE_SHOPS) {
            // 店舗ごとの表示では追加読み込みしない
            if (loadMore) {
                return;
            }

            // The loading overlay is shown here; on success it is hidden, and on error it stays
            // visible with the error text in place of the loading text.
            mLoadingTextView.setText(R.string.loading);
            mLoadingSubTextView.setText(R.string.users_posts_shops_loading_description);
            mLoadingView.setVisibility(View.VISIBLE);

            Post.loadUserPosts(mUser.getObjectId(), new Post.PostLoadByRestaurantCallback() {
                @Override
                public void onResult(ArrayList<RestaurantPosts> postsOrderByRestaurant, Exception error) {
                    // The result is dropped if the fragment is detached or has no activity by the
                    // time it arrives.
                    if (isDetached() || getActivity() == null) {
                        return;
                    }

                    // Shop sections are applied whenever a list comes back, even if an error is
                    // also reported.
                    if (postsOrderByRestaurant != null) {
                        mAdapter.setPostsToShopSections(postsOrderByRestaurant);
                    }
                    if (error != null) {
                        mLoadingTextView.setText(R.string.error);
                        mLoadingSubTextView.setText(error.getLocalizedMessage());
                    } else {
                        mLoadingView.setVisibility(View.GONE);
                    }
                }
            });
        } else {

            // For load-more the adapter's last post is the cursor for the next page; null means
            // nothing is loaded yet, so no page is requested. The first load and reloads pass null
            // to get the first page.
            Post lastPost = null;
            if (loadMore) {
                lastPost = mAdapter.getLastPost();
                if (lastPost == null) {
                    return;
                }
                mIsLoadingNextPosts = true;
            } else {
                // Only first loads and reloads show the indicator; the callback hides it whether
                // the request succeeded or failed.
                mAdapter.setShowsLoadingIndicator(true);
            }

            Post.loadUserPosts(mUser.getObjectId(), lastPost, new Post.PostsLoadCallback() {
                @Override
                public void onResult(ArrayList<Post> posts, Exception error) {
                    if (isDetached() || getActivity() == null) {
                        return;
                    }

                    // Cleared before the error check, so after a failure the next
                    // onDisplayLoadMore can try again.
                    if (loadMore) {
                        mIsLoadingNextPosts = false;
                    }
                    if (error != null) {
                        UIHelper.showErrorDialog(error.getLocalizedMessage(), getActivity());
                    } else {
                        // Clearing right before adding, and only on success, replaces the list
                        // without an empty state between.
                        if (reload) {
                            mAdapter.clearAllPosts();
                        }
                        mAdapter.addPostsToMonthSections(posts);
                    }
                    mAdapter.setShowsLoadingIndicator(false);
                }
            });
        }
    }

    //endregion

    //region UserPostsAdapter.OnEventListener

    @Override
    public void onItemClick(UserPostsAdapter adapter, Post post) {
        // Every post is wrapped for the pager and the clicked one is found by objectId; if ids
        // repeat the last match wins, and if none matches nothing opens.
        ArrayList<Post> posts = adapter.getAllPosts();
        ArrayList<TimelinePostsRecyclerViewAdapter.Object> objectArrayList = new ArrayList<>();

        int index = -1;
        for (int i = 0; i < posts.size(); i++) {
            Post item = posts.get(i);
            objectArrayList.add(new TimelinePostsRecyclerViewAdapter.Object(item));
            if (item.getObjectId().equals(post.getObjectId())) {
                index = i;
            }
        }

        if (index == -1) {
            return;
        }

        Intent intent = ScrollPostDetailActivity.createIntent(getActivity(), objectArrayList, index, false, false, false);
        startActivity(intent);
    }

    @Override
    public void onDisplayLoadMore(UserPostsAdapter adapter) {
        // Ignores the request while a next-page load is running, so repeated display callbacks
        // start one request.
        if (!mIsLoadingNextPosts) {
            loadPosts(false, true);
        }
    }

    //endregion
}

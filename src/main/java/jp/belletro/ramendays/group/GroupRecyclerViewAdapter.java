/*
 * Feeds a RecyclerView with group posts: one row per post, plus a trailing loading row while more
 * posts may exist. Binding that loading row asks the listener for the posts older than the last
 * post's creation date. setPosts, addPosts, setPost and finishLoadingWithError each clear the
 * loading flag, so the next bind of the footer can ask again, and an empty page ends paging. Each
 * post row fetches its nicerar count, comment count and the current user's nicerar state on first
 * bind and caches them by post id in maps that reloadReactions empties. Nicerar toggles are sent
 * from here, and all other clicks go to an OnEventListener.
 */
package jp.belletro.ramendays.group;

import android.text.format.DateFormat;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.timeline.TimelineGroupActivity;
import jp.belletro.ramendays.user.User;

public class GroupRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_SPINNER = 1;
    /**
     * getItemViewType returns only VIEW_TYPE_POST or VIEW_TYPE_LOADING, so these two are the only
     * types onCreateViewHolder builds.
     */
    public static final int VIEW_TYPE_POST = 2;
    public static final int VIEW_TYPE_LOADING = 3;

    private final ArrayList<GroupPost> mPosts = new ArrayList<>();
    private OnEventListener mListener;
    private String mGroupId;
    /**
     * Set when the footer row asks for the next page and cleared by every method that delivers a
     * page or ends paging; while true, rebinding the footer sends no second request.
     */
    private boolean mIsLoadingNextPosts = false;
    /**
     * When true, getItemCount leaves out the footer row, so onLoadMore can no longer be triggered.
     */
    private boolean mHasNoMorePosts = false;

    /**
     * Post id to whether the current user has nicerared it; a missing key means the state is still
     * unknown, and handleNicerar then ignores taps.
     */
    private ArrayMap<String, Boolean> mNicerarDictionary = new ArrayMap<>();
    /**
     * Post id to cached nicerar count; a missing key makes the next bind fetch it and show "-"
     * until it arrives.
     */
    private ArrayMap<String, Integer> mNicerarCountDictionary = new ArrayMap<>();
    private ArrayMap<String, Integer> mCommentCountDictionary = new ArrayMap<>();
    /**
     * Ids of posts with a nicerar or removal request in flight; the button stays disabled for them
     * and repeated taps are dropped until the callback removes the id.
     */
    private HashSet<String> mNiceraringObjectIds = new HashSet<>();

    /**
     * Receives row clicks, paging requests and nicerar errors; every call site checks for a null
     * listener first, so events raised before one is set are simply lost.
     */
    public interface OnEventListener {
        void onLoadMore(GroupRecyclerViewAdapter adapter, Date lastDate);
        void onItemUserClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post);
        void onItemImageClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post, String imageUri);
        void onItemRestaurantClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post);
        void onItemGroupClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post);
        void onItemNicerarClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post);
        void onItemCommentClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post);
        void onItemOptionsClick(GroupRecyclerViewAdapter adapter, int position, GroupPost post, View anchorView);
        void onLinkClick(GroupRecyclerViewAdapter adapter, String link);
        void onPhoneNumberClick(GroupRecyclerViewAdapter adapter, String phoneNumber);
        void onMailAddressClick(GroupRecyclerViewAdapter adapter, String mailAddress);
        void onError(GroupRecyclerViewAdapter adapter, Exception e);
    }

    public void setOnEventListener(OnEventListener listener) {
        mListener = listener;
    }

    /**
     * A null groupId selects the timeline row layout in onCreateViewHolder; any other value
     * selects the single-group layout.
     */
    public GroupRecyclerViewAdapter(String groupId) {
        mGroupId = groupId;
    }

    /**
     * Returns the backing list itself, so changes a caller makes to it are not announced to the
     * RecyclerView until one of the notifying methods runs.
     */
    public ArrayList<GroupPost> getPosts() {
        return mPosts;
    }

    /**
     * Shows exactly one post and marks paging finished, so no footer row appears and onLoadMore is
     * never called for this list.
     */
    public void setPost(GroupPost post) {
        mPosts.clear();
        mPosts.add(post);
        mHasNoMorePosts = true;
        mIsLoadingNextPosts = false;
        notifyDataSetChanged();
    }

    /**
     * Replaces the first post with the same object id in place, keeping its position; if no id
     * matches, the list is unchanged but a full refresh is still sent.
     */
    public void onPostUpdated(GroupPost post) {
        for (int i = 0; i < mPosts.size(); i++) {
            GroupPost listPost = mPosts.get(i);
            if (post.getObjectId().equals(listPost.getObjectId())) {
                mPosts.remove(i);
                mPosts.add(i, post);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The position is used as a hint: it is trusted only when the post at that index has the same
     * id, because earlier removals may have shifted the list. Otherwise the first post with a
     * matching id is found and removed.
     */
    public void onPostDeleted(GroupPost post, int position) {
        if (position < mPosts.size() && post.getObjectId().equals(mPosts.get(position).getObjectId())) {
            mPosts.remove(position);
        } else {
            for (int i = 0; i < mPosts.size(); i++) {
                GroupPost searchPost = mPosts.get(i);
                if (post.getObjectId().equals(searchPost.getObjectId())) {
                    mPosts.remove(i);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the list with a fresh first page; addPosts sets the paging flags and sends the
     * refresh.
     */
    public void setPosts(ArrayList<GroupPost> posts) {
        mPosts.clear();
        addPosts(posts);
    }

    /**
     * Appends a page and ends paging only when the page is empty. For example, 20 posts followed
     * by a page of 20 gives 41 items: 40 posts and a footer. A following empty page leaves 40
     * items and no footer.
     */
    public void addPosts(ArrayList<GroupPost> posts) {
        mPosts.addAll(posts);
        mHasNoMorePosts = posts.size() == 0;
        mIsLoadingNextPosts = false;
        notifyDataSetChanged();
    }

    /**
     * Ends paging after a failed load so the footer row disappears rather than retrying each time
     * it is bound.
     */
    public void finishLoadingWithError() {
        mHasNoMorePosts = true;
        mIsLoadingNextPosts = false;
        notifyDataSetChanged();
    }

    /**
     * Empties every reaction cache so the next bind of each row fetches counts and state again;
     * pass false when a later call, such as setPosts, will notify anyway.
     */
    public void reloadReactions(boolean notify) {
        mNicerarDictionary.clear();
        mNicerarCountDictionary.clear();
        mCommentCountDictionary.clear();
        mNiceraringObjectIds.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Toggles the current user's nicerar on the tapped post. It does nothing when there is no
     * user, a request for this post is already in flight, or the post's state has not been loaded
     * yet. The button stays disabled until the server answers.
     */
    private void handleNicerar(final PostViewHolder holder) {
        // Read at tap time rather than captured at bind time, so the post matches the holder's
        // current row even after items above it were removed.
        final int position = holder.getAdapterPosition();
        final GroupPost post = mPosts.get(position);
        final User currentUser = User.getCurrentUser();
        if (post == null || currentUser == null) {
            return;
        }
        final String postId = post.getObjectId();
        if (mNiceraringObjectIds.contains(postId)) {
            return;
        }
        Boolean nicerared = mNicerarDictionary.get(postId);
        if (nicerared == null) {
            return;
        }
        holder.nicerarButton.setEnabled(false);
        // Marked before the request starts so a second tap arriving before the callback is
        // ignored, even if the row is rebound and re-enables the button.
        mNiceraringObjectIds.add(postId);
        if (!nicerared) {
            GroupPost.Nicerar.nicerar(postId, currentUser.getObjectId(), new GroupPost.Nicerar.NormalCallback() {
                @Override
                public void onSuccess() {
                    mNiceraringObjectIds.remove(postId);
                    mNicerarDictionary.put(postId, true);
                    // -1 means the count was never loaded: 3 cached becomes 4 and is stored and
                    // shown, while an unknown count becomes 0 and is neither stored nor shown, so
                    // the next bind still fetches the real figure.
                    int nicerarCount = -1;
                    if (mNicerarCountDictionary.containsKey(postId)) {
                        nicerarCount = mNicerarCountDictionary.get(postId);
                    }
                    nicerarCount += 1;
                    if (nicerarCount > 0) {
                        mNicerarCountDictionary.put(postId, nicerarCount);
                    }
                    // The holder may have been recycled for another post while the request ran;
                    // the view is touched only if it still shows the row that was tapped, while
                    // the caches are updated either way.
                    if (position == holder.currentPosition) {
                        holder.nicerarButton.setEnabled(true);
                        holder.nicerarButton.setSelected(true);
                        if (nicerarCount > 0) {
                            holder.nicerarCountTextView.setText(String.valueOf(nicerarCount));
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // The cached state is left as it was, so the row still shows the user's
                    // previous choice and can be tapped again.
                    mNiceraringObjectIds.remove(postId);
                    if (position == holder.currentPosition) {
                        holder.nicerarButton.setEnabled(true);
                    }
                    if (mListener != null) {
                        mListener.onError(GroupRecyclerViewAdapter.this, e);
                    }
                }
            });
        } else {
            GroupPost.Nicerar.removeNicerar(postId, new GroupPost.Nicerar.NormalCallback() {
                @Override
                public void onSuccess() {
                    mNiceraringObjectIds.remove(postId);
                    mNicerarDictionary.put(postId, false);
                    // Mirrors the nicerar branch: 4 cached becomes 3, an unknown count gives -2
                    // and is dropped, and a cached 0 gives -1, so the stored 0 stays in place.
                    int nicerarCount = -1;
                    if (mNicerarCountDictionary.containsKey(postId)) {
                        nicerarCount = mNicerarCountDictionary.get(postId);
                    }
                    nicerarCount -= 1;
                    if (nicerarCount >= 0) {
                        mNicerarCountDictionary.put(postId, nicerarCount);
                    }
                    if (position == holder.currentPosition) {
                        holder.nicerarButton.setEnabled(true);
                        holder.nicerarButton.setSelected(false);
                        if (nicerarCount >= 0) {
                            holder.nicerarCountTextView.setText(String.valueOf(nicerarCount));
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    mNiceraringObjectIds.remove(postId);
                    if (position == holder.currentPosition) {
                        holder.nicerarButton.setEnabled(true);
                    }
                    if (mListener != null) {
                        mListener.onError(GroupRecyclerViewAdapter.this, e);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_POST: {
                // The timeline layout is the one that can carry the group name and picture;
                // onBindViewHolder fills those only when the views exist in the inflated layout.
                int layoutResId = mGroupId == null ?
                        R.layout.item_group_post_timeline : R.layout.item_group_post;
                View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
                return new PostViewHolder(view);
            }

            case VIEW_TYPE_LOADING: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(view);
            }
        }
        // Reached only for VIEW_TYPE_SPINNER or unknown types, which getItemViewType never
        // produces.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case VIEW_TYPE_POST: {
                final PostViewHolder vh = (PostViewHolder) holder;
                final int adapterPostion = holder.getAdapterPosition();
                // Stamped on the holder so async callbacks started below can compare their
                // captured position with whatever the holder shows when they finish.
                vh.currentPosition = adapterPostion;
                final GroupPost post = mPosts.get(adapterPostion);
                // With external links disabled, plain text is set instead of the auto-linked text.
                if (RamenDays.getInstance().isExternalLinkEnabled()) {
                    vh.textView.setAutoLinkText(post.getText());
                } else {
                    vh.textView.setText(post.getText());
                }
                // A recycled holder may still be loading the previous post's picture; cancelling
                // and blanking it first keeps that picture from appearing on this row.
                ImageLoader.getInstance().cancelDisplayTask(vh.imageView);
                vh.imageView.setImageBitmap(null);
                final String imageUri = post.getImageUri();
                if (imageUri != null) {
                    vh.imageView.setVisibility(View.VISIBLE);
                    // Decoded to about 640 by 640 pixels rather than at full size; the user avatar
                    // and group picture below use 160 by 160.
                    ImageLoader.getInstance().displayImage(imageUri, vh.imageView, new ImageSize(640, 640));
                    vh.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                // Reports the position passed to onBindViewHolder, not
                                // adapterPostion as the other row listeners do.
                                mListener.onItemImageClick(GroupRecyclerViewAdapter.this, position, post, imageUri);
                            }
                        }
                    });
                } else {
                    vh.imageView.setVisibility(View.GONE);
                    vh.imageView.setOnClickListener(null);
                }
                final User user = post.getUser();
                vh.userNameTextView.setText(user.getUserName());
                vh.userImageView.setImageBitmap(null);
                ImageLoader.getInstance().displayImage(user.getImageUri(), vh.userImageView, new ImageSize(160, 160));
                // The default-instance calendar formats the creation time in the device's default
                // time zone.
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(post.getCreateDate());
                CharSequence dateString = DateFormat.format("yyyy/MM/dd kk:mm", calendar);
                vh.dateTextView.setText(dateString);
                vh.userLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onItemUserClick(GroupRecyclerViewAdapter.this, adapterPostion, post);
                        }
                    }
                });
                vh.nicerarLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onItemNicerarClick(GroupRecyclerViewAdapter.this, adapterPostion, post);
                        }
                    }
                });
                vh.commentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onItemCommentClick(GroupRecyclerViewAdapter.this, adapterPostion, post);
                        }
                    }
                });
                // The holder is passed instead of the position so handleNicerar reads the row's
                // position at tap time.
                vh.nicerarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleNicerar(vh);
                    }
                });
                vh.textView.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                    @Override
                    public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String autoLinkText) {
                        if (mListener == null) {
                            return;
                        }

                        // Only the three modes enabled in the PostViewHolder constructor can reach
                        // here; any other mode is ignored.
                        switch (autoLinkMode) {
                            case MODE_URL:
                                mListener.onLinkClick(GroupRecyclerViewAdapter.this, autoLinkText);
                                break;

                            case MODE_PHONE:
                                mListener.onPhoneNumberClick(GroupRecyclerViewAdapter.this, autoLinkText);
                                break;

                            case MODE_EMAIL:
                                mListener.onMailAddressClick(GroupRecyclerViewAdapter.this, autoLinkText);
                                break;
                        }
                    }
                });
                final Restaurant restaurant = post.getRestaurant();
                if (restaurant != null) {
                    vh.restaurantNameTextView.setText(restaurant.getName());
                    vh.restaurantLayout.setVisibility(View.VISIBLE);
                    vh.restaurantLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onItemRestaurantClick(GroupRecyclerViewAdapter.this, adapterPostion, post);
                            }
                        }
                    });
                } else {
                    // The click listener is left in place while hidden; a GONE view takes no taps,
                    // and onViewRecycled clears it.
                    vh.restaurantLayout.setVisibility(View.GONE);
                }
                // The single-group layout lacks these views, so this block runs only for rows
                // inflated from the timeline layout.
                if (vh.groupLayout != null && vh.groupNameTextView != null && vh.groupImageView != null) {
                    final Group group = post.getGroup();
                    vh.groupNameTextView.setText(group.getName());
                    String groupImageUri = group.getImageUri();
                    // Cleared first so a recycled row never shows the previous post's group picture.
                    ImageLoader.getInstance().cancelDisplayTask(vh.groupImageView);
                    vh.groupImageView.setImageBitmap(null);
                    if (groupImageUri != null) {
                        ImageLoader.getInstance().displayImage(groupImageUri, vh.groupImageView, new ImageSize(160, 160));
                    }
                    vh.groupLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.onItemGroupClick(GroupRecyclerViewAdapter.this, adapterPostion, post);
                            }
                        }
                    });
                }

                final String postId = post.getObjectId();
                // "-" is shown until the count is known. A failed fetch stores nothing, so the
                // dash stays and the next bind of this post tries again.
                vh.nicerarCountTextView.setText("-");
                if (mNicerarCountDictionary.containsKey(postId)) {
                    int nicerarCount = mNicerarCountDictionary.get(postId);
                    vh.nicerarCountTextView.setText(String.valueOf(nicerarCount));
                } else {
                    // Two binds of the same uncached post can each start a fetch; whichever
                    // finishes last writes the cache.
                    GroupPost.Nicerar.loadNicerarCount(postId, new GroupPost.CountCallback() {
                        @Override
                        public void onSuccess(int count) {
                            mNicerarCountDictionary.put(postId, count);
                            if (adapterPostion == vh.currentPosition) {
                                vh.nicerarCountTextView.setText(String.valueOf(count));
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
                }
                vh.commentCountTextView.setText("-");
                if (mCommentCountDictionary.containsKey(postId)) {
                    int commentCount = mCommentCountDictionary.get(postId);
                    vh.commentCountTextView.setText(String.valueOf(commentCount));
                } else {
                    GroupPost.Comment.loadCommentCount(postId, new GroupPost.CountCallback() {
                        @Override
                        public void onSuccess(int count) {
                            mCommentCountDictionary.put(postId, count);
                            if (adapterPostion == vh.currentPosition) {
                                vh.commentCountTextView.setText(String.valueOf(count));
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
                }

                // The button stays disabled until the user's state for this post is known, so
                // handleNicerar is not entered with an unknown state.
                vh.nicerarButton.setEnabled(false);
                vh.nicerarButton.setSelected(false);
                User currentUser = User.getCurrentUser();
                if (currentUser == null) {
                    // INVISIBLE rather than GONE keeps the button's space, so the row's layout
                    // does not shift between own and other users' posts.
                    vh.editButton.setVisibility(View.INVISIBLE);
                    vh.editButton.setOnClickListener(null);
                } else {
                    // The edit option is offered only on the current user's own posts.
                    if (user.getObjectId().equals(currentUser.getObjectId())) {
                        vh.editButton.setVisibility(View.VISIBLE);
                        vh.editButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mListener != null) {
                                    mListener.onItemOptionsClick(GroupRecyclerViewAdapter.this, position, post, v);
                                }
                            }
                        });
                    } else {
                        vh.editButton.setVisibility(View.INVISIBLE);
                        vh.editButton.setOnClickListener(null);
                    }
                    Boolean nicerared = mNicerarDictionary.get(postId);
                    if (nicerared != null) {
                        // A cached state still leaves the button disabled while a request for this
                        // post is in flight.
                        vh.nicerarButton.setEnabled(!mNiceraringObjectIds.contains(postId));
                        vh.nicerarButton.setSelected(nicerared);
                    } else {
                        // Fetched only when a user is signed in; a failure leaves the button
                        // disabled and caches nothing, so the next bind asks again.
                        GroupPost.Nicerar.checkNicerared(postId, new GroupPost.Nicerar.CheckCallback() {
                            @Override
                            public void onSuccess(boolean nicerared) {
                                mNicerarDictionary.put(postId, nicerared);
                                if (adapterPostion == vh.currentPosition) {
                                    vh.nicerarButton.setEnabled(!mNiceraringObjectIds.contains(postId));
                                    vh.nicerarButton.setSelected(nicerared);
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
                    }
                }
            }
            break;

            case VIEW_TYPE_LOADING: {
                // Fires when the footer scrolls into view. The flag blocks repeat requests until a
                // page or error arrives, and an empty list never pages. With no listener the flag
                // stays false, so a later bind can still request.
                if (!mIsLoadingNextPosts && mPosts.size() > 0) {
                    if (mListener != null) {
                        mIsLoadingNextPosts = true;
                        // The oldest loaded post's creation date is the cursor the listener uses
                        // to fetch the next page.
                        GroupPost lastPost = mPosts.get(mPosts.size() - 1);
                        Date lastDate = lastPost.getCreateDate();
                        mListener.onLoadMore(this, lastDate);
                    }
                }
            }
            break;
        }
    }

    @Override
    public int getItemCount() {
        int postsCount = mPosts.size();
        // Adds one slot for the footer while more posts may exist; for 10 posts that gives 11
        // items, and position 10 is the loading row.
        return mHasNoMorePosts ? postsCount : postsCount + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the posts is the footer, which getItemCount adds only while paging
        // continues.
        if (position < mPosts.size()) {
            return VIEW_TYPE_POST;
        }
        return VIEW_TYPE_LOADING;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels pending image loads so a late download does not land on the reused view, and
        // drops listeners that capture the old post and position.
        if (holder instanceof PostViewHolder) {
            final PostViewHolder vh = (PostViewHolder) holder;
            ImageLoader.getInstance().cancelDisplayTask(vh.imageView);
            ImageLoader.getInstance().cancelDisplayTask(vh.userImageView);
            if (vh.groupImageView != null) {
                ImageLoader.getInstance().cancelDisplayTask(vh.groupImageView);
            }
            vh.imageView.setImageBitmap(null);
            vh.userImageView.setImageBitmap(null);
            vh.imageView.setOnClickListener(null);
            vh.userLayout.setOnClickListener(null);
            vh.restaurantLayout.setOnClickListener(null);
            vh.nicerarLayout.setOnClickListener(null);
            vh.commentLayout.setOnClickListener(null);
            vh.nicerarButton.setOnClickListener(null);
            if (vh.groupLayout != null) {
                vh.groupLayout.setOnClickListener(null);
            }
        }
        super.onViewRecycled(holder);
    }

    /**
     * Holds one post row's views, plus the position last bound into it, so async callbacks can
     * tell whether the row still shows their post.
     */
    private final class PostViewHolder extends RecyclerView.ViewHolder {

        /**
         * -1 never equals a real adapter position, so callbacks for a holder that has never been
         * bound do not update it.
         */
        private int currentPosition = -1;
        private View userLayout;
        private ImageView userImageView;
        private TextView userNameTextView;
        private TextView dateTextView;
        private AutoLinkTextView textView;
        private ImageView imageView;
        private View restaurantLayout;
        private TextView restaurantNameTextView;
        private View groupLayout;
        private ImageView groupImageView;
        private TextView groupNameTextView;
        private View nicerarLayout;
        private TextView nicerarCountTextView;
        private View commentLayout;
        private TextView commentCountTextView;
        private ImageButton nicerarButton;
        private ImageButton editButton;

        PostViewHolder(View view) {
            super(view);
            userLayout = view.findViewById(R.id.layout_user);
            userImageView = view.findViewById(R.id.imageView_user);
            userNameTextView = view.findViewById(R.id.textView_userName);
            dateTextView = view.findViewById(R.id.textView_date);
            textView = view.findViewById(R.id.textView);
            imageView = view.findViewById(R.id.imageView);

            // These three lookups return null when the inflated layout has no group section; every
            // use checks for null first.
            groupLayout = view.findViewById(R.id.layout_group);
            groupImageView = view.findViewById(R.id.imageView_group);
            groupNameTextView = view.findViewById(R.id.textView_groupName);

            restaurantLayout = view.findViewById(R.id.layout_restaurant);
            restaurantNameTextView = view.findViewById(R.id.textView_restaurantName);
            nicerarLayout = view.findViewById(R.id.layout_nicerar);
            nicerarCountTextView = view.findViewById(R.id.textView_nicerarCount);
            commentLayout = view.findViewById(R.id.layout_comment);
            commentCountTextView = view.findViewById(R.id.textView_commentCount);
            nicerarButton = view.findViewById(R.id.imageButton_nicerar);
            editButton = view.findViewById(R.id.button_edit);

            // Link detection is set up once per holder, coloured with the accent colour, and kept
            // across every rebind.
            textView.addAutoLinkMode(AutoLinkMode.MODE_PHONE, AutoLinkMode.MODE_URL, AutoLinkMode.MODE_EMAIL);
            textView.setPhoneModeColor(ContextCompat.getColor(view.getContext(), R.color.colorAccent));
            textView.setUrlModeColor(ContextCompat.getColor(view.getContext(), R.color.colorAccent));
            textView.setEmailModeColor(ContextCompat.getColor(view.getContext(), R.color.colorAccent));
        }
    }

    /**
     * Carries no views to bind; binding it only triggers the next-page request in
     * onBindViewHolder.
     */
    private final class LoadingViewHolder extends RecyclerView.ViewHolder {

        LoadingViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Receives the timeline view mode the user selects.
     */
    public interface OnSpinnerListener {
        void onItemSelected(TimelineGroupActivity.ViewMode viewMode);
    }
}

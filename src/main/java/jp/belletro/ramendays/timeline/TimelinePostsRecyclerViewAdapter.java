/*
 * Backs the timeline list. It keeps one flat list of rows: single posts, collapsed groups of
 * consecutive posts by one user, native ads, rectangle banners and a trailing loading row. Each
 * row is bound to its own view holder. addPosts appends a page, folding the third and later
 * consecutive posts of one user into a group, and places ads and rectangles at slots computed from
 * the ad settings. Binding the loading row asks the listener for the next page, starting from the
 * last placed post's date, and that page comes back through addPosts. Taps, comment and Nicerar
 * buttons, coupon badges and errors go out through two listener interfaces, while Nicerar state
 * and coupon availability are cached by post or restaurant id across rebinds.
 */
package jp.belletro.ramendays.timeline;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.core.AdClient;
import jp.belletro.ramendays.post.Post;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.utils.GeocodingHelper;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * The adapter itself is the click listener for post, ad and group rows, which lets onClick expand
 * groups in place and forward the other rows.
 */
public class TimelinePostsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Each index is an adapter position, so every change to this list must be followed by a
     * matching notify call or RecyclerView will hold stale positions.
     */
    public ArrayList<Object> mObjects = new ArrayList<>();
    private OnEventListener mListener;
    private RecyclerView mRecyclerView;
    /**
     * Filled by putCouponAvailabilities and keyed by restaurant id. A missing key means
     * availability has not been loaded yet, which is different from a stored false.
     */
    private HashMap<String, Boolean> mCouponAvailabilities = new HashMap<>();
    /**
     * Read by addPosts for first slots, intervals, caps and rectangle unit ids. Replacing it
     * affects only batches added afterwards.
     */
    private AdClient.AdsDefiningData mAdsDefiningData = new AdClient.AdsDefiningData();
    /**
     * Holds adapter positions of ad rows that were bound before their ad had loaded.
     * onBindViewHolder adds each such position once.
     */
    public ArrayList<Integer> mHiddenAds = new ArrayList<>();
    /**
     * Size of the latest batch passed to addPosts, counted before any post is skipped; null after
     * clearPosts.
     */
    private Integer mLastLoadedCount;
    /**
     * Create date of the last placed post from the latest non-empty batch. It is the cursor passed
     * to onLoadMore and the date given to the next batch's first ad.
     */
    private Date mLastCreateDate;
    /**
     * Nicerar state keyed by post object id. A missing key means the state is unknown and still
     * has to be checked.
     */
    private ArrayMap<String,Boolean> mNicerarDictionary = new ArrayMap<>();

    /**
     * Row type codes, stored in Object.type and returned by getItemViewType.
     */
    public static final int VIEW_TYPE_POST = 1;
    public static final int VIEW_TYPE_HIDDEN_POSTS = 2;
    public static final int VIEW_TYPE_AD = 3;
    public static final int VIEW_TYPE_RECTANGLE = 4;
    public static final int VIEW_TYPE_LOADING = 5;
    /**
     * No holder is built for this type: onCreateViewHolder returns null for it, and bind and
     * recycle do nothing.
     */
    public static final int VIEW_TYPE_INLINE_ADAPTIVE_BANNER = 6;

    public AdClient.AdsDefiningData getAdsDefiningData() {
        return mAdsDefiningData;
    }

    public void setAdsDefiningData(AdClient.AdsDefiningData adsDefiningData) {
        mAdsDefiningData = adsDefiningData;
    }

    public ArrayList<Object> getObjects() {
        // The copy is shallow, so the returned rows are the same instances the adapter displays.
        return new ArrayList<>(mObjects);
    }

    public void setObjects(ArrayList<Object> objects) {
        // The given list is kept as is, not copied, so later changes made by the caller show up in
        // the adapter. addPosts derives its ad and rectangle slots from whatever rows the list
        // holds.
        mObjects = objects;
        notifyDataSetChanged();
    }

    public void addPosts(ArrayList<Post> posts) {
        // Recorded before any post is skipped, so a batch made only of posts with a null user id
        // still counts as non-empty at the end.
        mLastLoadedCount = posts.size();

        // Counts ad and rectangle rows already present. rectangleCount also picks the next
        // rectangle unit id and is checked against maxRectangleCount.
        int adCount = (int) mObjects.stream().filter(o -> o.type == VIEW_TYPE_AD).count();
        int rectangleCount = (int) mObjects.stream().filter(o -> o.type == VIEW_TYPE_RECTANGLE).count();
        int totalCount = mObjects.size();
        int nextAdLocation = 0;

        if (adCount > 0) {
            Integer lastAdLocation = null;

            // Scans backward for the most recent ad.
            for (int i = totalCount - 1; i >= 0; i--) {
                Object object = mObjects.get(i);
                if (object.type == VIEW_TYPE_AD) {
                    lastAdLocation = i;
                    break;
                }
            }

            if (lastAdLocation != null) {
                // The slot is an index in mObjects. For example, the last ad at index 4 with
                // adInterval 6 gives 10, so the next ad goes in when the list holds 10 rows.
                nextAdLocation = lastAdLocation + mAdsDefiningData.adInterval;
            }
        } else {
            // With no ad yet, the first ad goes in once the list size reaches firstLocation.
            nextAdLocation = mAdsDefiningData.firstLocation;
        }

        int nextRectangleLocation = 0;

        if (rectangleCount > 0) {
            Integer lastRectangleLocation = null;

            // Same backward scan as for ads.
            for (int i = totalCount - 1; i >= 0; i--) {
                Object object = mObjects.get(i);
                if (object.type == VIEW_TYPE_RECTANGLE) {
                    lastRectangleLocation = i;
                    break;
                }
            }

            if (lastRectangleLocation != null) {
                nextRectangleLocation = lastRectangleLocation + mAdsDefiningData.rectangleInterval;
            }
        } else {
            // With no rectangle yet, the first one goes in once the list size reaches
            // firstRectangleLocation.
            nextRectangleLocation = mAdsDefiningData.firstRectangleLocation;
        }

        // The user ids of the last two rows decide collapsing. A group row counts as two posts by
        // its last post's user, so another post by that user joins the group.
        String lastObjectUserId = null;
        String prevLastObjectUserId = null;

        // If the tail is any other row, for example a leftover loading row, both ids stay null and
        // the first new post cannot collapse.
        if (totalCount > 0) {
            Object lastObject = mObjects.get(totalCount - 1);
            if (lastObject.type == VIEW_TYPE_HIDDEN_POSTS) {
               lastObjectUserId = lastObject.posts.get(lastObject.posts.size() - 1).getUserId();
               prevLastObjectUserId = lastObjectUserId;
            } else if (lastObject.type == VIEW_TYPE_POST) {
               lastObjectUserId = lastObject.post.getUserId();
               if (totalCount > 1) {
                    Object prevLastObject = mObjects.get(totalCount - 2);
                    if (prevLastObject.type == VIEW_TYPE_POST) {
                        prevLastObjectUserId = prevLastObject.post.getUserId();
                    }
               }
            }
        }

        // Each ad is stamped with the date of the post just before it. The batch's first ad uses
        // the previous batch's last date, or the current time for the first batch.
        Date lastAdCreateDate = mLastCreateDate != null ? mLastCreateDate : new Date();

        for (int i = 0; i < posts.size(); i++) {
            Post post = posts.get(i);
            String userId = post.getUserId();

            // A post with a null user id is not added at all and does not move lastAdCreateDate.
            if (userId != null) {
                // Trace for posts A1, A2, A3, A4 by one user: A1 and A2 become separate rows; A3
                // sees two A rows, so A2 is swapped for the group [A2, A3]; A4 is then appended to
                // that group.
                if (lastObjectUserId != null && prevLastObjectUserId != null && lastObjectUserId.equals(prevLastObjectUserId) && lastObjectUserId.equals(userId)) {
                    // collapsing case: last 2 posts as well as this post have same user
                    Object lastObject = mObjects.get(mObjects.size() - 1);
                    if (lastObject.type == VIEW_TYPE_HIDDEN_POSTS) {
                        lastObject.posts.add(post);
                    } else if (lastObject.type == VIEW_TYPE_POST) {
                        // replace last post with hidden posts object
                        mObjects.remove(lastObject);
                        // The group keeps the earlier post first, and the binding code uses the
                        // first and last posts of the group for its preview images.
                        ArrayList<Post> innerPosts = new ArrayList<>();
                        innerPosts.add(lastObject.post);
                        innerPosts.add(post);

                        mObjects.add(new Object(innerPosts));
                    }
                } else {
                    // non-collapsing case
                    // insert rectangle
                    // At or past the slot: an ad put in just before the slot moves the rectangle
                    // one row down instead of skipping it.
                    if (mObjects.size() >= nextRectangleLocation && !mAdsDefiningData.androidRectangleUnitIds.isEmpty()) {
                        // A maxRectangleCount below 1 means there is no cap.
                        if (mAdsDefiningData.maxRectangleCount < 1 || rectangleCount < mAdsDefiningData.maxRectangleCount) {

                            String rectangleUnitId;
                            // Unit ids are used in order, and the last one is reused once they run
                            // out. With ids [r0, r1], the first rectangle gets r0 and the second
                            // and every later one get r1.
                            if (mAdsDefiningData.androidRectangleUnitIds.size() > rectangleCount) {
                                rectangleUnitId = mAdsDefiningData.androidRectangleUnitIds.get(rectangleCount);
                            } else {
                                int rectangleUrisLastIndex = mAdsDefiningData.androidRectangleUnitIds.size() - 1;
                                rectangleUnitId = mAdsDefiningData.androidRectangleUnitIds.get(rectangleUrisLastIndex);
                            }
                            mObjects.add(new Object(rectangleUnitId, VIEW_TYPE_RECTANGLE));
                            rectangleCount += 1;
                            // The next slot is counted from the planned slot, not from where the
                            // rectangle landed. With slot 5, interval 8 and placement at 6, the
                            // next slot is still 13.
                            nextRectangleLocation += mAdsDefiningData.rectangleInterval;
                        }
                    }

                    // insert ad
                    if (mObjects.size() == nextAdLocation) {
                        TimelineAd ad = new TimelineAd(lastAdCreateDate);
                        mObjects.add(new Object(ad));
                        nextAdLocation += mAdsDefiningData.adInterval;
                    }

                    mObjects.add(new Object(post));
                }

                // Only placed posts move this date, so the next ad is dated by the post directly
                // before it.
                lastAdCreateDate = post.getCreateDate();

                // Refreshes the tracked ids for the next post. After a post whose previous row is
                // an ad or rectangle, prev becomes null, so any ad or rectangle between posts
                // breaks a run and it starts over.
                if (mObjects.size() > 0) {
                    // update last object info
                    Object lastObject = mObjects.get(mObjects.size() - 1);

                    if (lastObject.type == VIEW_TYPE_HIDDEN_POSTS) {
                        lastObjectUserId = lastObject.posts.get(lastObject.posts.size() - 1).getUserId();
                        prevLastObjectUserId = lastObjectUserId;
                    } else if (lastObject.type == VIEW_TYPE_POST) {
                        lastObjectUserId = lastObject.post.getUserId();
                        if (mObjects.size() > 1) {
                            Object prevLastObject = mObjects.get(mObjects.size() - 2);
                            if (prevLastObject.type == VIEW_TYPE_POST) {
                                prevLastObjectUserId = prevLastObject.post.getUserId();
                            } else {
                                prevLastObjectUserId = null;
                            }
                        } else {
                            prevLastObjectUserId = null;
                        }
                    } else {
                        prevLastObjectUserId = lastObjectUserId;
                        lastObjectUserId = null;
                    }
                }
            }
        }

        // An empty batch appends no loading row and keeps the old cursor, which stops paging. A
        // leftover loading row from an earlier batch is not removed here; removeLastLoadingObject
        // handles that.
        if (mLastLoadedCount > 0) {
            mObjects.add(new Object(VIEW_TYPE_LOADING));
            mLastCreateDate = lastAdCreateDate;
        }

        notifyDataSetChanged();
    }

    /**
     * True once availability for this id has been put, whatever its value.
     */
    boolean hasLoadedCouponAvailability(String restaurantId) {
        return mCouponAvailabilities.containsKey(restaurantId);
    }

    void putCouponAvailabilities(Map<String, Boolean> couponAvailabilities) {
        // Merges into the cache; for a repeated restaurant id, the incoming value replaces the old
        // one.
        mCouponAvailabilities.putAll(couponAvailabilities);
    }

    public void reloadNicerar(boolean notifyChanged) {
        // Emptying the cache makes each post re-check its state on its next bind. Without a
        // notify, buttons already on screen keep their old state until they are rebound.
        mNicerarDictionary.clear();
        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }

    public void clearPosts(boolean notifyChanged) {
        // With the cursor null, the loading row requests nothing and the next batch's first ad is
        // dated now.
        mObjects.clear();
        mLastLoadedCount = null;
        mLastCreateDate = null;
        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }

    public void reloadFirstNotLoadedAd(LinearLayoutManager layoutManager) {
        // Returns early on an empty list.
        if (mObjects.size() == 0) {
            return;
        }

        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        // The first visible position is NO_POSITION (-1) when nothing is laid out, so there is
        // nothing to rebind.
        if (firstVisiblePosition < 0) {
            return;
        }

        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

        // Rebinds only the first ad in the visible range that still has no loaded ad. This runs
        // onBindViewHolder for it again.
        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            Object object = mObjects.get(i);
            TimelineAd ad = object.ad;
            if (ad != null && ad.getLoadedAd() == null) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void removeFirstNotLoadedAd() {
        // Searches the whole list, not just the visible range, and handles only the first ad with
        // no loaded ad.
        for (int i = 0; i < mObjects.size(); i++) {
            Object object = mObjects.get(i);
            TimelineAd ad = object.ad;
            if (ad != null && ad.getLoadedAd() == null) {
                // Handler() attaches to the calling thread's looper. The index is captured now and
                // removed by that index when the runnable runs.
                Handler handler = new Handler();
                // remove on a later pass of the message loop
                final int position = i;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mObjects.remove(position);
                        notifyItemRemoved(position);
                    }
                }, 0);
                break;
            }
        }
    }

    public void removeLastLoadingObject(boolean notifyChanged) {
        // Removes the row only if it is the loading row; otherwise nothing changes.
        if (mObjects.size() > 0) {
            Object lastObject = mObjects.get(mObjects.size() - 1);
            if (lastObject.type == VIEW_TYPE_LOADING) {
                mObjects.remove(mObjects.size() - 1);
                if (notifyChanged) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    public void replacePost(Post post) {
        // Matches by object id and handles only the first match. A top-level post gets a fresh row
        // object, while a post inside a group is swapped within the group's own list.
        for (int i = 0; i < mObjects.size(); i++) {
            Object object = mObjects.get(i);
            Post objectPost = object.post;
            ArrayList<Post> objectPosts = object.posts;

            if (objectPost != null && objectPost.getObjectId().equals(post.getObjectId())) {
                mObjects.set(i, new Object(post));
                notifyDataSetChanged();
                return;
            }
            if (objectPosts != null) {
                for (int j = 0; j < objectPosts.size(); j++) {
                    Post innerPost = objectPosts.get(j);
                    if (innerPost.getObjectId().equals(post.getObjectId())) {
                        objectPosts.set(j, post);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Removing a post from a group leaves the group row in place even when one post or none
     * remains. Binding copes with an empty group and shows a count of 0.
     */
    public void removePost(String postId) {
        for (int i = 0; i < mObjects.size(); i++) {
            Object object = mObjects.get(i);
            Post objectPost = object.post;
            ArrayList<Post> objectPosts = object.posts;

            if (objectPost != null && objectPost.getObjectId().equals(postId)) {
                mObjects.remove(i);
                notifyDataSetChanged();
                return;
            }
            if (objectPosts != null) {
                for (int j = 0; j < objectPosts.size(); j++) {
                    Post innerPost = objectPosts.get(j);
                    if (innerPost.getObjectId().equals(postId)) {
                        objectPosts.remove(j);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Looks only at top-level post rows, so a post folded into a group returns -1.
     */
    public int getPosition(String objectId) {
        for (int i = 0; i < mObjects.size(); i++) {
            Object object = mObjects.get(i);
            Post objectPost = object.post;

            if (objectPost != null && objectPost.getObjectId().equals(objectId)) {
                return i;
            }
        }
        return -1;
    }

    public void setOnEventListener(OnEventListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Needed by onClick and the button handlers to map a view to its adapter position. onClick
        // returns early while this is null after detaching.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_POST:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_timeline_post, parent, false);
                // Post and ad rows are made square, using the parent's width for both sides.
                int width = parent.getWidth();
                // make square
                view.setLayoutParams(new FrameLayout.LayoutParams(width, width));
                view.setOnClickListener(this);
                return new PostViewHolder(view);
            case VIEW_TYPE_AD:
                view = TimelineAd.inflateContentView(parent);
                int width2 = parent.getWidth();
                // make square
                view.setLayoutParams(new FrameLayout.LayoutParams(width2, width2));
                view.setOnClickListener(this);
                return new TimelineAd.ViewHolder(view);
            case VIEW_TYPE_HIDDEN_POSTS:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_timeline_hidden_posts, parent, false);
                view.setOnClickListener(this);
                return new HiddenPostsViewHolder(view);
            case VIEW_TYPE_LOADING:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_loading, parent, false);
                // Loading and rectangle rows get no click listener, so onClick never sees them.
                return new LoadingViewHolder(view);
            case VIEW_TYPE_RECTANGLE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_timeline_rectangle, parent, false);
                return new RectangleViewHolder(view);
            case VIEW_TYPE_INLINE_ADAPTIVE_BANNER:
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case VIEW_TYPE_POST:
                PostViewHolder postViewHolder = (PostViewHolder) holder;
                configurePostView(postViewHolder, position);
                break;
            case VIEW_TYPE_AD:
                TimelineAd.ViewHolder adHolder = (TimelineAd.ViewHolder) holder;
                TimelineAd ad = mObjects.get(position).ad;
                adHolder.configure(ad);
                // Each position is recorded at most once, however often the row is rebound.
                if (ad.mLoadedAd == null && !mHiddenAds.contains(position)) {
                    mHiddenAds.add(position);
                }
                // An impression is recorded on every bind, including rebinds of the same row.
                RamenDays.getInstance().getAdClient().recordNativeAdImpression(ad);
                break;
            case VIEW_TYPE_HIDDEN_POSTS:
                HiddenPostsViewHolder hiddenPostsViewHolder = (HiddenPostsViewHolder) holder;
                hiddenPostsViewHolder.cancelImageLoading(); // required because of item recycling
                hiddenPostsViewHolder.mImageView1.setImageBitmap(null);
                hiddenPostsViewHolder.mImageView2.setImageBitmap(null);
                ArrayList<Post> posts = mObjects.get(position).posts;
                int size = posts.size();
                // The preview shows the first and last posts' images, so a two-post group shows
                // both of its posts.
                if (size > 0 && posts.get(0).getImageUrl() != null) {
                    hiddenPostsViewHolder.loadImage(posts.get(0).getImageUrl(), 0);
                }
                if (size > 0 && posts.get(size - 1).getImageUrl() != null) {
                    hiddenPostsViewHolder.loadImage(posts.get(size - 1).getImageUrl(), 1);
                }
                hiddenPostsViewHolder.mTextView.setText(hiddenPostsViewHolder.mView.getContext().getString(R.string.shows_hidden_posts, posts.size()));
                break;
            case VIEW_TYPE_LOADING:
                // This row binds when scrolling reaches the end of the list, and each bind asks
                // for the page after mLastCreateDate. While the date is null, after clearPosts,
                // nothing is requested.
                if (mListener != null && mLastCreateDate != null) {
                    mListener.onLoadMore(this, mLastCreateDate);
                }
                break;
            case VIEW_TYPE_RECTANGLE:
                RectangleViewHolder rectangleViewHolder = (RectangleViewHolder) holder;
                // A new AdView is built on every bind and added to the frame; recycling empties
                // the frame again.
                AdView adView = new AdView(rectangleViewHolder.mView.getContext());
                Object object = mObjects.get(position);
                adView.setAdUnitId(object.rectangleUnitId);
                rectangleViewHolder.rectangleFrame.addView(adView);
                // Posted so the frame has been laid out and has a width. getAdSize still falls
                // back to the window width if the width is 0.
                rectangleViewHolder.rectangleFrame.post(() -> {
                    AdSize adSize = getAdSize(rectangleViewHolder.mView.getContext(), rectangleViewHolder.rectangleFrame);
                    adView.setAdSize(adSize);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                });
                break;
            case VIEW_TYPE_INLINE_ADAPTIVE_BANNER:
                break;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case VIEW_TYPE_POST:
                PostViewHolder postViewHolder = (PostViewHolder) holder;
                postViewHolder.cancelImageLoading(); // required because of item recycling
                // Clearing the bitmaps after cancelling means a reused holder does not briefly
                // show another row's images.
                postViewHolder.mImageView.setImageBitmap(null);
                postViewHolder.mUserImageView.setImageBitmap(null);
                break;
            case VIEW_TYPE_AD:
                TimelineAd.ViewHolder adHolder = (TimelineAd.ViewHolder) holder;
                adHolder.clearAd();
                break;
            case VIEW_TYPE_HIDDEN_POSTS:
                HiddenPostsViewHolder hiddenPostsViewHolder = (HiddenPostsViewHolder) holder;
                hiddenPostsViewHolder.cancelImageLoading(); // required because of item recycling
                hiddenPostsViewHolder.mImageView1.setImageBitmap(null);
                hiddenPostsViewHolder.mImageView2.setImageBitmap(null);
                break;
            case VIEW_TYPE_LOADING:
                break;
            case VIEW_TYPE_RECTANGLE:
                RectangleViewHolder rectangleViewHolder = (RectangleViewHolder) holder;
                // Drops the AdView added on bind so the frame does not collect several ads across
                // reuse.
                rectangleViewHolder.rectangleFrame.removeAllViews();
                break;
            case VIEW_TYPE_INLINE_ADAPTIVE_BANNER:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mObjects.get(position).type;
    }

    @Override
    public void onClick(View v) {
        if (mRecyclerView == null || mListener == null) {
            return;
        }

        // NO_POSITION (-1) while the view is mid-removal or the list is being redrawn: the tap is
        // ignored.
        final int position = mRecyclerView.getChildAdapterPosition(v);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // A group row expands in place: a group of three at position 5 becomes post rows at 5, 6
        // and 7, and rows after it shift down by two.
        Object object = mObjects.get(position);

        ArrayList<Post> posts = object.posts;
        if (posts != null) {
            mObjects.remove(position);
            notifyItemRemoved(position);

            ArrayList<Post> innerPosts = new ArrayList<>();
            ArrayList<Object> innerObjects = new ArrayList<>();

            for (Post post : posts) {
                innerPosts.add(post);
                innerObjects.add(new Object(post));
            }

            mObjects.addAll(position, innerObjects);
            notifyItemRangeInserted(position, innerObjects.size());
        } else {
            // Taps on post and ad rows go to the listener with their position and row object.
            mListener.onItemClick(this, position, object);
        }
    }

    /**
     * Holds the views of one post row. mCurrentPosition is set on each bind and checked by async
     * callbacks so late results do not land on a holder that now shows another row.
     */
    private class PostViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public OnClickCommentButtonListener mListener;

        private int mCurrentPosition = RecyclerView.NO_POSITION;
        private final String mViewId = UUID.randomUUID().toString();

        private ImageView mImageView;
        private ImageView mUserImageView;
        private TextView mDateTextView;
        private TextView mRestaurantTextView;
        private TextView mAddressTextView;
        private ImageButton mNicerarButton;
        private ImageButton mCommentButton;
        private View mCouponAvailableView;

        public PostViewHolder(View view) {
            super(view);
            mView = view;

            mImageView = view.findViewById(R.id.imageView);
            mUserImageView = view.findViewById(R.id.imageView_user);
            mDateTextView = view.findViewById(R.id.dateTextView);
            mRestaurantTextView = view.findViewById(R.id.textView_restaurant);
            mAddressTextView = view.findViewById(R.id.textView_address);
            mNicerarButton = view.findViewById(R.id.imageButton_nice);
            // Nicerar taps go through handleNicerar, which reads the row from the holder's current
            // adapter position.
            mNicerarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {handleNicerar(PostViewHolder.this);
                }
            });
            mCommentButton = view.findViewById(R.id.imageButton_comment);
            mCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleComment(PostViewHolder.this);
                }
            });
            mCouponAvailableView = view.findViewById(R.id.coupon_available_view);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        private void loadImage(String imageUrl) {
            ImageLoader.getInstance().displayImage(imageUrl, mImageView);
        }

        private void loadUserImage(String imageUri) {
            ImageLoader.getInstance().displayImage(imageUri, mUserImageView);
        }

        private void cancelImageLoading() {
            ImageLoader.getInstance().cancelDisplayTask(mImageView);
            ImageLoader.getInstance().cancelDisplayTask(mUserImageView);
        }
    }

    private class RectangleViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private FrameLayout rectangleFrame;

        public RectangleViewHolder(View view) {
            super(view);
            mView = view;
            rectangleFrame = view.findViewById(R.id.rectangleFrame);
        }
    }

    private class HiddenPostsViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private ImageView mImageView1;
        private ImageView mImageView2;
        private TextView mTextView;

        public HiddenPostsViewHolder(View view) {
            super(view);
            mView = view;

            mImageView1 = view.findViewById(R.id.imageView1);
            mImageView2 = view.findViewById(R.id.imageView2);
            mTextView = view.findViewById(R.id.textView);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        private void loadImage(String imageUri, int position) {
            // Index 0 selects the first image view; any other value selects the second.
            ImageView imageView = position == 0 ? mImageView1 : mImageView2;
            ImageLoader.getInstance().displayImage(imageUri, imageView);
        }

        private void cancelImageLoading() {
            ImageLoader.getInstance().cancelDisplayTask(mImageView1);
            ImageLoader.getInstance().cancelDisplayTask(mImageView2);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public LoadingViewHolder(View view) {
            super(view);
            mView = view;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Binds one post row. Image, address, Nicerar state and view counting are started here, and
     * async results are applied only if the holder is still bound to this position.
     */
    private void configurePostView(final PostViewHolder holder, final int position) {
        // Recorded before any async work starts, so the callbacks below can tell whether the
        // holder was rebound meanwhile.
        holder.mCurrentPosition = position;
        holder.cancelImageLoading(); // required because of item recycling
        holder.mImageView.setImageBitmap(null);
        holder.mUserImageView.setImageBitmap(null);

        Object object = mObjects.get(position);
        final Post post = object.post;

        String uri = post.getImageUrl();
        if (uri != null) {
            holder.loadImage(uri);
        }

        // The avatar is requested only when the post has a user object.
        if (post.getUser() != null) {
            uri = post.getUser().getImageUri();
            holder.loadUserImage(uri);
        }

        String date = dateString(post.getCreateDate());
        if (!date.isEmpty()) {
            date = holder.mView.getContext().getString(R.string.posted_on_date, date);
        }
        holder.mDateTextView.setText(date);
        holder.mRestaurantTextView.setText(post.getDisplayRestaurantName());

        // Signed-out users get neither button; the Nicerar button is hidden again below until its
        // state is known.
        final int visibility = User.getCurrentUser() == null ? View.INVISIBLE : View.VISIBLE;
        holder.mNicerarButton.setVisibility(visibility);
        holder.mCommentButton.setVisibility(visibility);

        // Cleared first, so a recycled holder does not show the previous row's address while
        // geocoding runs.
        holder.mAddressTextView.setText("");
        Location location = post.getLocation();
        if (location != null) {
            Context context = holder.mView.getContext();
            // A slow result is dropped when the holder has been rebound to another row meanwhile.
            GeocodingHelper.INSTANCE.getAddress(context, location, false, new GeocodingHelper.ReverseGeocodingCallback() {
                @Override
                public void onSuccess(int prefecturIndex, String address) {
                    if (position != holder.mCurrentPosition) {
                        return;
                    }
                    // The prefecture index picks a name from prefs_array, which is put in front of
                    // the rest of the address.
                    String prefecture = context.getResources().getStringArray(R.array.prefs_array)[prefecturIndex];
                    address = prefecture + address;
                    holder.mAddressTextView.setText(address);
                }

                @Override
                public void onFailure(Throwable e) {

                }
            });
        }

        final String restaurantId = post.getRestaurantId();
        // The badge shows only when availability is loaded and true. Otherwise it is hidden and
        // its listener removed, so a recycled view keeps no click for another restaurant.
        if (!TextUtils.isEmpty(restaurantId) && hasLoadedCouponAvailability(restaurantId) && mCouponAvailabilities.get(restaurantId)) {
            holder.mCouponAvailableView.setVisibility(View.VISIBLE);
            holder.mCouponAvailableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onCouponClick(TimelinePostsRecyclerViewAdapter.this, restaurantId);
                    }
                }
            });
        } else {
            holder.mCouponAvailableView.setVisibility(View.GONE);
            holder.mCouponAvailableView.setOnClickListener(null);
        }

        // ニセラー
        final String postObjectId = post.getObjectId();

        // make nicerar button disappear during loading
        holder.mNicerarButton.setVisibility(View.INVISIBLE);
        holder.mNicerarButton.setEnabled(false);
        holder.mNicerarButton.setSelected(false);

        if (User.getCurrentUser() == null) {
            return;
        }

        // A cached state is applied at once; otherwise the state is checked asynchronously.
        Boolean cachedNicerared = mNicerarDictionary.get(postObjectId);

        if (cachedNicerared != null) {
            holder.mNicerarButton.setVisibility(View.VISIBLE);
            holder.mNicerarButton.setEnabled(true);
            holder.mNicerarButton.setSelected(cachedNicerared);
        } else {
            final Post.Nicerar.CheckCallback callback = new Post.Nicerar.CheckCallback() {
                @Override
                public void onSuccess(boolean nicerared) {
                    // The result is cached even if the holder has moved on, so the next bind of
                    // this post skips the check.
                    mNicerarDictionary.put(postObjectId, nicerared);
                    if (position == holder.mCurrentPosition) {
                        holder.mNicerarButton.setVisibility(View.VISIBLE);
                        holder.mNicerarButton.setEnabled(true);
                        holder.mNicerarButton.setSelected(nicerared);
                    }
                }

                @Override
                public void onFailure(Exception e) {

                }
            };
            Post.Nicerar.checkNicerared(postObjectId, callback);
        }

        // Counted on every bind, but only for signed-in users, because the method returns earlier
        // when nobody is signed in.
        AdClient adClient = RamenDays.getInstance().getAdClient();
        adClient.countPostViewInTimeline(post.getObjectId());
    }

    /**
     * Converts the frame width to dp for the adaptive size. For example, 1080 px at density 2.625
     * gives 411 dp, requested with 250 dp as the maximum height.
     */
    private AdSize getAdSize(Context context, FrameLayout frameLayout) {

        float density = context.getResources().getDisplayMetrics().density;

        float adWidthPixels = frameLayout.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = UIHelper.getWindowWidth(context);
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getInlineAdaptiveBannerAdSize(adWidth, 250);
    }

    /**
     * Toggles Nicerar for the tapped post, sending the opposite of the cached state and flipping
     * the cache only when the request succeeds.
     */
    private void handleNicerar(PostViewHolder holder) {
        int position = mRecyclerView.getChildAdapterPosition(holder.mView);
        // A row being removed or redrawn has no position; the tap is ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Object object = mObjects.get(position);
        final Post post = object.post;
        User currentUser = User.getCurrentUser();

        if (post == null || currentUser == null) {
            return;
        }

        Boolean nicerared = mNicerarDictionary.get(post.getObjectId());
        // The tap is ignored while the state is unknown, which also covers the time before the
        // first check returns.
        if (nicerared == null) {
            return;
        }

        // Disabled until the callback runs, so repeated taps cannot send overlapping requests.
        holder.mNicerarButton.setEnabled(false);
        final String postObjectId = post.getObjectId();

        final boolean wasNicerared = nicerared;

        final Post.Nicerar.NormalCallback callback = new Post.Nicerar.NormalCallback() {
            @Override
            public void onSuccess() {
                mNicerarDictionary.put(postObjectId, !wasNicerared);
                if (position == holder.mCurrentPosition) {
                    holder.mNicerarButton.setEnabled(true);
                    holder.mNicerarButton.setSelected(!wasNicerared);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (position == holder.mCurrentPosition) {
                    holder.mNicerarButton.setEnabled(true);
                }
                if (mListener != null) {
                    mListener.onError(TimelinePostsRecyclerViewAdapter.this, e);
                }
            }
        };

        Post.Nicerar.nicerar(!wasNicerared, postObjectId, callback);
    }

    /**
     * Forwards a comment tap to mCommentListener when the row holds a post and a user is signed
     * in.
     */
    private void handleComment(PostViewHolder holder) {
        int position = mRecyclerView.getChildAdapterPosition(holder.mView);
        Object object = mObjects.get(position);
        final Post post = object.post;
        User currentUser = User.getCurrentUser();

        if (post == null || currentUser == null) {
            return;
        }

        if (mCommentListener != null) {
            mCommentListener.onClickComment(post);
        }
    }

    /**
     * Separate from OnEventListener and set through setOnCommentButtonClickListener.
     */
    public OnClickCommentButtonListener mCommentListener;

    interface OnClickCommentButtonListener {
        void onClickComment(Post post);
    }

    public void setOnCommentButtonClickListener(OnClickCommentButtonListener l) {
        mCommentListener = l;
    }

    /**
     * Receives page requests with the last loaded date, errors from Nicerar requests, taps on post
     * and ad rows, and coupon badge taps.
     */
    public interface OnEventListener {
        void onLoadMore(TimelinePostsRecyclerViewAdapter adapter, Date preLoadedDate);
        void onError(TimelinePostsRecyclerViewAdapter adapter, Exception exception);
        void onItemClick(TimelinePostsRecyclerViewAdapter adapter, int position, Object object);
        void onCouponClick(TimelinePostsRecyclerViewAdapter adapter, String restaurantId);
    }

    /**
     * One timeline row. type is fixed at construction and only the field matching it is set,
     * leaving the others null. The name shadows java.lang.Object inside the adapter, which is why
     * getInnerObject spells out the full name.
     */
    public static class Object implements Serializable {
        public final int type;
        public Post post;
        public ArrayList<Post> posts;
        public TimelineAd ad;
        public String rectangleUnitId;
        public String inlineAdaptiveBannerUnitId;

        private Object(int type) {
            this.type = type;
        }

        public Object(Post post) {
            this.post = post;
            this.type = VIEW_TYPE_POST;
        }

        private Object(ArrayList<Post> posts) {
            this.posts = posts;
            this.type = VIEW_TYPE_HIDDEN_POSTS;
        }

        private Object(TimelineAd ad) {
            this.ad = ad;
            this.type = VIEW_TYPE_AD;
        }

        /**
         * Any viewType other than VIEW_TYPE_RECTANGLE makes an inline adaptive banner row.
         */
        public Object(String adUnitId, int viewType) {
            if (viewType == VIEW_TYPE_RECTANGLE) {
                this.rectangleUnitId = adUnitId;
                this.type = VIEW_TYPE_RECTANGLE;
            } else {
                this.inlineAdaptiveBannerUnitId = adUnitId;
                this.type = VIEW_TYPE_INLINE_ADAPTIVE_BANNER;
            }
        }

        /**
         * Returns the payload for the row's type; a loading row returns null.
         */
        public java.lang.Object getInnerObject() {
            switch (type) {
                case VIEW_TYPE_POST:
                    return post;
                case VIEW_TYPE_HIDDEN_POSTS:
                    return posts;
                case VIEW_TYPE_AD:
                    return ad;
                case VIEW_TYPE_RECTANGLE:
                    return rectangleUnitId;
                case VIEW_TYPE_INLINE_ADAPTIVE_BANNER:
                    return inlineAdaptiveBannerUnitId;
                default:
                    return null;
            }
        }
    }

    /**
     * Dates more than a day old show as yyyy/MM/dd, and exactly one day still counts as recent.
     * Newer ones show as relative time in whole seconds or larger units; a post from three hours
     * ago reads like "3 hours ago" in an English locale.
     */
    private String dateString(Date date) {
        long timeInMillis = date.getTime();
        long currentTimeInMills = System.currentTimeMillis();
        if (currentTimeInMills - timeInMillis > DateUtils.DAY_IN_MILLIS) {
            // date string (yyyy/MM/dd〜)
            Calendar c = GregorianCalendar.getInstance();
            c.setTime(date);
            return (String) DateFormat.format("yyyy/MM/dd", c);
        } else {
            // relative time (〜ago)
            return (String) DateUtils.getRelativeTimeSpanString(timeInMillis, currentTimeInMills, DateUtils.SECOND_IN_MILLIS);
        }
    }
}

/*
 * Shows a list of timeline rows as swipeable detail pages, with inline adaptive banner pages mixed
 * in and an anchored banner at the bottom. The caller builds the Intent with createIntent, which
 * parks the rows in the app singleton under a random key; onCreate takes them back out, keeps only
 * post and ad rows, and shifts the start index to match. With more than one page,
 * addInlineAdaptiveBannerObjects inserts banner rows around the start page, and then configure
 * wires the ViewPager, toolbar and edit receiver. mPostObjects is the single list that the
 * adapter, the menu handlers and the receiver all index by ViewPager position, so every insertion
 * or replacement must keep positions in step with the adapter.
 */
package jp.belletro.ramendays.post;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.UUID;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.core.AdClient;
import jp.belletro.ramendays.timeline.TimelinePostsRecyclerViewAdapter;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.ImageHelper;
import jp.belletro.ramendays.utils.UIHelper;

public class ScrollPostDetailActivity extends AppCompatActivity
        implements ViewPager.OnPageChangeListener, Toolbar.OnMenuItemClickListener {
    public static final String INTENT_EXTRA_DEFAULT_INDEX = "index";

    public static final String INTENT_EXTRA_FROM_TIMELINE = "isFromTimeline";

    public static final String INTENT_EXTRA_SHOW_REACTIONS = "showReactions";

    public static final String INTENT_EXTRA_SHOW_COMMENTS = "showComments";
    /**
     * Result extra key; onBackPressed sets it to the object id of the post on or nearest the last
     * shown page.
     */
    public static final String INTENT_EXTRA_RESULT_POST_ID = "resultPostId";
    /**
     * Extra key whose value is the random key under which createIntent stored the rows in the
     * RamenDays singleton.
     */
    private static final String INTENT_EXTRA_POSTS_KEY = "postsKey";

    /**
     * ViewPagerに表示されないためTimelineにあるPostObjectsから標準投稿のみを残し、{@link #mDeletedIndexes} に削除した投稿リストにおけるindexを記録。
     */
    private ArrayList<Integer> mDeletedIndexes = new ArrayList<>();
    /**
     * Page rows in ViewPager order, after filtering and after inline banner rows are inserted;
     * position N in the pager is always element N here.
     */
    private ArrayList<TimelinePostsRecyclerViewAdapter.Object> mPostObjects = new ArrayList<>();

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    private Toolbar mToolbar;
    private BroadcastReceiver mPostUpdateReceiver;
    /**
     * Read from the launch Intent in onCreate; when true, the start page and each later selected
     * post page are counted as detail views by the AdClient.
     */
    private boolean isFromTimeline = false;

    /**
     * Starts as an empty default and is replaced with AdClient data only when there is more than
     * one page, so a single-page screen never gets inline banners.
     */
    private AdClient.AdsDefiningData mAdsDefiningData = new AdClient.AdsDefiningData();

    /**
     * The rows go through the singleton under a fresh UUID, so the list itself is never put in the
     * Intent; only the key, start index and three flags travel as extras.
     */
    public static Intent createIntent(Context context,
                                      ArrayList<TimelinePostsRecyclerViewAdapter.Object> postObjects, int selectedIndex,
                                      boolean showReactions, boolean showComments, boolean isFromTimeline) {
        String postsKey = UUID.randomUUID().toString();
        RamenDays.getInstance().setPostsForScrollPostDetailActivity(postsKey, postObjects);
        Intent intent = new Intent(context, ScrollPostDetailActivity.class);
        intent.putExtra(INTENT_EXTRA_POSTS_KEY, postsKey);
        intent.putExtra(INTENT_EXTRA_DEFAULT_INDEX, selectedIndex);
        intent.putExtra(INTENT_EXTRA_SHOW_REACTIONS, showReactions);
        intent.putExtra(INTENT_EXTRA_SHOW_COMMENTS, showComments);
        intent.putExtra(INTENT_EXTRA_FROM_TIMELINE, isFromTimeline);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scroll_post_detail);
        // A missing key or a key with no stored rows leaves postObjects empty, which gives a pager
        // with zero pages rather than an exception.
        String postsKey = getIntent().getStringExtra(INTENT_EXTRA_POSTS_KEY);
        ArrayList<TimelinePostsRecyclerViewAdapter.Object> postObjects = new ArrayList<>();
        if (postsKey != null) {
            ArrayList<TimelinePostsRecyclerViewAdapter.Object> objects =
                    RamenDays.getInstance().getPostsForScrollPostDetailActivity(postsKey);
            if (objects != null) {
                postObjects = objects;
            }
        }
        int defaultIndex = getIntent().getIntExtra(INTENT_EXTRA_DEFAULT_INDEX, 0);
        isFromTimeline = getIntent().getBooleanExtra(INTENT_EXTRA_FROM_TIMELINE, false);

        // Postオブジェクトのみ選択
        int i = 0;
        for (TimelinePostsRecyclerViewAdapter.Object postObject : postObjects) {
            // Only post and ad rows become pages.
            if (postObject.type != TimelinePostsRecyclerViewAdapter.VIEW_TYPE_POST && postObject.type != TimelinePostsRecyclerViewAdapter.VIEW_TYPE_AD) {
                // Loading rows are dropped without being recorded, so the start-index shift below
                // only accounts for the other dropped types.
                if (postObject.type != TimelinePostsRecyclerViewAdapter.VIEW_TYPE_LOADING) {
                    mDeletedIndexes.add(i);
                }
            } else {
                mPostObjects.add(postObject);
            }
            i++;
        }

        // Each dropped row before the selected one moves it one step left; e.g. rows [header,
        // post, post, other, post] with defaultIndex 4 record {0, 3}, both below 4, so the start
        // page is 2, the last post in [post, post, post].
        int startIndexForPageView = defaultIndex;
        for (int deletedIndex : mDeletedIndexes) {
            if (defaultIndex > deletedIndex) {
                startIndexForPageView--;
            }
        }

        mToolbar = findViewById(R.id.tool_bar);
        mViewPager = findViewById(R.id.page_container);

        // Inline banners need at least two pages; otherwise configure runs straight away with the
        // shifted index.
        if (1 < mPostObjects.size()) {
            mAdsDefiningData = AdClient.getAdsDefiningData(this);
            addInlineAdaptiveBannerObjects(savedInstanceState, startIndexForPageView);
        } else {
            configure(savedInstanceState, startIndexForPageView);
        }

        FrameLayout bannerFrame = findViewById(R.id.bannerFrame);
        final AdView adView = new AdView(this);
        bannerFrame.addView(adView);
        // The banner size depends on the frame's measured width, so loading waits for the first
        // layout pass; the listener removes itself so the ad is loaded only once.
        bannerFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                loadBanner(bannerFrame.getContext(), bannerFrame, adView);

                bannerFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.recordScreen(this, "記録詳細");
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();

        // The current page may be an ad, so getLastPost falls back to a nearby post page to pick
        // the id returned to the caller.
        Post lastPost = getLastPost(mViewPager.getCurrentItem());
        if (lastPost != null) {
            intent.putExtra(INTENT_EXTRA_RESULT_POST_ID, lastPost.getObjectId());
        }

        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    /**
     * Returns the post at startIndex, or else the nearest post: searching forward when startIndex
     * is 0 and backward otherwise; null when the index is out of range or no row holds a post.
     */
    private Post getLastPost(int startIndex) {
        if (startIndex < 0 || startIndex >= mPostObjects.size()) {
            return null;
        }

        Post post = mPostObjects.get(startIndex).post;
        if (post != null) {
            return post;
        }

        if (startIndex == 0) {
            for (int i = 1; i < mPostObjects.size(); i++) {
                post = mPostObjects.get(i).post;
                if (post != null) {
                    return post;
                }
            }
        } else {
            for (int i = startIndex - 1; i >= 0; i--) {
                post = mPostObjects.get(i).post;
                if (post != null) {
                    return post;
                }
            }
        }

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is only created inside configure, so it may still be null here if the
        // activity is destroyed before that ran.
        RamenDays.getInstance().getAdClient().recordPostViewIfNeeded();
        if (mPostUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPostUpdateReceiver);
        }
    }


    /**
     * Inserts inline banner rows in pairs around the start page, one before and one after, each
     * round farther out, and then configures the pager with the start index adjusted for rows
     * inserted before it. Nothing is inserted when the first location is below 1 or there are no
     * unit ids.
     */
    private void addInlineAdaptiveBannerObjects(final Bundle savedInstanceState, int defaultIndex) {
        int index = defaultIndex;

        if (1 <= mAdsDefiningData.firstInlineAdaptiveBannerLocation &&
                !mAdsDefiningData.androidInlineAdaptiveBannerUnitIds.isEmpty()) {
            // Round i uses the i-th unit id, reusing the last id once the list runs out; the same
            // row object is put in both positions of a round.
            for (int i = 0; ; i++) {
                String inlineAdaptiveBannerUnitId;
                if (mAdsDefiningData.androidInlineAdaptiveBannerUnitIds.size() > i) {
                    inlineAdaptiveBannerUnitId = mAdsDefiningData.androidInlineAdaptiveBannerUnitIds.get(i);
                } else {
                    int lastIndex = mAdsDefiningData.androidInlineAdaptiveBannerUnitIds.size() - 1;
                    inlineAdaptiveBannerUnitId =
                            mAdsDefiningData.androidInlineAdaptiveBannerUnitIds.get(lastIndex);
                }

                // インライン型広告にするための目印
                TimelinePostsRecyclerViewAdapter.Object inlineAdObject =
                        new TimelinePostsRecyclerViewAdapter.Object(inlineAdaptiveBannerUnitId, TimelinePostsRecyclerViewAdapter.VIEW_TYPE_INLINE_ADAPTIVE_BANNER);
                boolean addedPrevious = false;

                boolean addedLater = false;
                if (0 == i) {
                    // firstInlineAdaptiveBannerLocation件以上の投稿が「前」にあって、かつまだ広告を指定回数入れていなければ

                    int positionPrevious = index - mAdsDefiningData.firstInlineAdaptiveBannerLocation + 1;
                    if (positionPrevious >= 0 && positionPrevious <= mPostObjects.size()) {
                        mPostObjects.add(positionPrevious, inlineAdObject);
                        // Inserting before the start page pushes it one to the right, so index
                        // must follow it before positionLater is computed from it.
                        index++;
                        addedPrevious = true;
                    }

                    int positionLater = index + mAdsDefiningData.firstInlineAdaptiveBannerLocation;
                    // The upper bound is inclusive because List.add accepts size as a position,
                    // which appends the row at the end.
                    if (positionLater >= 0 && positionLater <= mPostObjects.size()) {
                        mPostObjects.add(positionLater, inlineAdObject);
                        addedLater = true;
                    }
                } else {
                    // With an interval below 2 no rows go in for rounds after the first, so the
                    // no-insert check below ends the loop at round 1.
                    if (2 > mAdsDefiningData.inlineAdaptiveBannerInterval) {
                        // このケースではインライン型広告にはならないため配置しない
                    } else {
                        // inlineAdaptiveBannerInterval件以上投稿が「前」
                        // かつ今まで入れたインライン型広告数×inlineAdaptiveBannerInterval件前に広告を入れていなければ

                        int positionPrevious =
                                index - (mAdsDefiningData.firstInlineAdaptiveBannerLocation +
                                        (mAdsDefiningData.inlineAdaptiveBannerInterval
                                                * i)) + 1;
                        if (positionPrevious >= 0 && positionPrevious <= mPostObjects.size()) {
                            mPostObjects.add(positionPrevious, inlineAdObject);
                            index++;
                            addedPrevious = true;
                        }

                        int positionLater =
                                index + mAdsDefiningData.firstInlineAdaptiveBannerLocation +
                                        (mAdsDefiningData.inlineAdaptiveBannerInterval
                                                * i);
                        if (positionLater >= 0 && positionLater <= mPostObjects.size()) {
                            mPostObjects.add(positionLater, inlineAdObject);
                            addedLater = true;
                        }
                    }
                }

                // A maximum of 1 or more caps the number of rounds at that value; a maximum below
                // 1 leaves only the no-insert check to end the loop.
                if (1 <= mAdsDefiningData.maxInlineAdaptiveBannerCount &&
                        i == (mAdsDefiningData.maxInlineAdaptiveBannerCount - 1)) {
                    break;
                }

                // Once both positions fall outside the list, every later round would too, since
                // offsets only grow with i.
                if (!addedPrevious && !addedLater) {
                    break;
                }
            }
        }
        // Receives the shifted index so the pager opens on the same post the caller selected.
        configure(savedInstanceState, index);
    }


    private void configure(Bundle savedInstanceState, int defaultIndex) {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mToolbar.setOnMenuItemClickListener(this);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        // For page 0 the menu is inflated here directly; for any other start page setCurrentItem
        // leads to onPageSelected, which inflates the menu for that page.
        if (0 == defaultIndex && !mPostObjects.isEmpty()) {
            Post post = mPostObjects.get(0).post;
            if (post != null) {
                inflateMenu(post);
            }
        } else {
            mViewPager.setCurrentItem(defaultIndex);
        }

        // Counts the start page as one detail view; this runs once per configure, and later pages
        // are counted in onPageSelected.
        if (isFromTimeline && mPostObjects.size() > 0 && defaultIndex < mPostObjects.size()) {
            TimelinePostsRecyclerViewAdapter.Object postObject = mPostObjects.get(defaultIndex);
            RamenDays.getInstance().getAdClient().countPostViewInDetail(postObject.post.getObjectId());
        }

        UIHelper.setupImageLoaderIfNeeded(this);
        // 感想一覧へ遷移
        if (null == savedInstanceState && 1 == mPostObjects.size()) {
            Post post = mPostObjects.get(0).post;
            if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_REACTIONS, false) && null != post) {
                Intent intent = new Intent(this, ReactionsActivity.class);
                intent.putExtra("post", post);
                intent.putExtra("type", ReactionsActivity.TYPE_POST);
                intent.putExtra("mode", ReactionsActivity.MODE_NICERARS);
                startActivity(intent);
            } else if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_COMMENTS, false) && null != post) {
                Intent intent = new Intent(this, ReactionsActivity.class);
                intent.putExtra("post", post);
                intent.putExtra("type", ReactionsActivity.TYPE_POST);
                intent.putExtra("mode", ReactionsActivity.MODE_COMMENTS);
                startActivity(intent);
            }
        }

        // Listens for local broadcasts about an edited post, finds the first page whose post has
        // that id, and swaps in a new row built from the edited post sent with the broadcast.
        mPostUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String editedPostObjectId = intent.getStringExtra("jp.belletro.ramendays.post.editedPostId");
                if (TextUtils.isEmpty(editedPostObjectId)) {
                    return;
                }
                Integer targetIndex = null;

                for (int i = 0; i < mPostObjects.size(); i++) {
                    Post post = mPostObjects.get(i).post;
                    if (post != null && post.getObjectId().equals(editedPostObjectId)) {
                        targetIndex = i;
                        break;
                    }
                }
                if (targetIndex == null) {
                    return;
                }

                Post editedPost = (Post) intent.getSerializableExtra("jp.belletro.ramendays.post.editedPost");
                if (null != editedPost) {
                    // ページの投稿差し替え
                    mPostObjects.set(targetIndex,
                            new TimelinePostsRecyclerViewAdapter.Object(editedPost));
                    // getItemPosition returns POSITION_NONE, so this makes the pager rebuild its
                    // fragments and show the edited post instead of the stale one.
                    mSectionsPagerAdapter.notifyDataSetChanged();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("jp.belletro.ramendays.post.edited");
        LocalBroadcastManager.getInstance(this).registerReceiver(mPostUpdateReceiver, intentFilter);
    }

    /**
     * 自分の投稿であれば自分の投稿用のメニューを表示する。
     *
     * @param post 呼出元の、選択されている（Pageから受けた）投稿。
     */
    private void inflateMenu(Post post) {
        // Toolbar.inflateMenu appends items, so callers that switch pages clear the menu first, as
        // onPageSelected does.
        String postUserId = post.getUserId();
        User currentUser = User.getCurrentUser();
        if (currentUser != null && currentUser.getObjectId().equals(postUserId)) {
            mToolbar.inflateMenu(R.menu.menu_my_post_detail);
        } else {
            mToolbar.inflateMenu(R.menu.menu_post_detail);
        }
    }

    /**
     * Called once from the layout listener, after the frame has a width.
     */
    private void loadBanner(Context context, FrameLayout bannerFrame, final AdView adView) {
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id_post_detail));
        adView.setAdSize(getAdSize(context, bannerFrame));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Converts the frame width from pixels to dp, using the window width when the frame has not
     * been measured yet; e.g. a 1080-pixel frame at density 3.0 gives a 360 dp banner.
     */
    private AdSize getAdSize(Context context, FrameLayout bannerFrame) {
        float density = context.getResources().getDisplayMetrics().density;
        int adWidthPixels = bannerFrame.getWidth();
        int adWidth;
        if (adWidthPixels == 0) {
            adWidth = (int) (UIHelper.getWindowWidth(context) / density);
        } else {
            adWidth = (int) (adWidthPixels / density);
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }


    /**
     * Returns true for handled items; the delete branch returns true only when a current post
     * exists and otherwise falls through to false, like unknown items.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_edit) {
            Post post = getCurrentPost();
            if (post != null) {
                editPost(post);
            }
            return true;
        } else if (itemId == R.id.action_copy) {
            Post post = getCurrentPost();
            if (post != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                String shareContent = post.getShareContentString(false);
                // The share string is used both as the clip label and as the copied text.
                ClipData clip = ClipData.newPlainText(shareContent, shareContent);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (itemId == R.id.action_other_apps) {
            // Sharing needs the post image as a local file first, so loadImage fetches it and
            // starts the share chooser when it arrives.
            loadImage(menuItem.getItemId());
            return true;
        } else if (itemId == R.id.action_delete) {
            final Post post = getCurrentPost();
            if (post != null) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.confirm_delete_post)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deletePost(post);
                            }
                        })
                        .show();
                return true;
            }
        } else if (itemId == R.id.action_report_post) {
            Post post = getCurrentPost();
            if (post != null) {
                String[] addresses = new String[]{getString(R.string.info_email)};
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto URI limits the chooser to mail apps; the
                // subject embeds the post id so the report identifies the post.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, addresses);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_email_title, post.getObjectId()));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.report_email_body));
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The menu is cleared first because inflateMenu appends; ad pages have no post, so they
        // are left with an empty toolbar menu.
        mToolbar.getMenu().clear();
        if (mPostObjects.size() > 0 && position < mPostObjects.size()) {
            Post post = mPostObjects.get(position).post;
            if (post != null) {
                inflateMenu(post);

                // from Timeline
                if (isFromTimeline) {
                    RamenDays.getInstance().getAdClient().countPostViewInDetail(post.getObjectId());
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns null when the pager position is out of range or the page is an ad or banner row, so
     * each menu action checks for null first.
     */
    Post getCurrentPost() {
        int currentPage = mViewPager.getCurrentItem();
        if (currentPage < 0 || currentPage >= mPostObjects.size()) {
            return null;
        }
        return mPostObjects.get(currentPage).post;
    }

    /**
     * Takes the post when called, so the image shared belongs to the page that was current when
     * the item was tapped, even if the user swipes during the load.
     */
    private void loadImage(final int menuItemId) {
        final Post post = getCurrentPost();
        if (post == null) {
            return;
        }
        String imageUrl = post.getImageUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.processing), this);
        ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, android.view.View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, android.view.View view, FailReason failReason) {
                dialog.dismiss();
                UIHelper.showErrorDialog("", ScrollPostDetailActivity.this);
            }

            @Override
            public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                dialog.dismiss();
                // The bitmap is written to a shareable location; a null Uri means saving failed
                // and an error dialog is shown instead of the chooser.
                Uri sharedImageUri = ImageHelper.savePictureForSharing(loadedImage, ScrollPostDetailActivity.this);
                if (sharedImageUri == null) {
                    UIHelper.showErrorDialog(getString(R.string.error_data_not_found), ScrollPostDetailActivity.this);
                    return;
                }
                if (menuItemId == R.id.action_other_apps) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // The image goes in both the data and EXTRA_STREAM, and the text uses the
                    // share string variant built with true, unlike the copy action.
                    intent.setDataAndType(sharedImageUri, "image/jpg");
                    intent.putExtra(Intent.EXTRA_STREAM, sharedImageUri);
                    intent.putExtra(Intent.EXTRA_TEXT, post.getShareContentString(true));
                    startActivity(Intent.createChooser(intent, null));
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, android.view.View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fetches the latest copy of the post by id before opening the compose screen, so the editor
     * gets the stored version rather than the one held by this page.
     */
    private void editPost(Post post) {
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.loading), this);
        Post.loadPost(post.getObjectId(), new Post.PostLoadCallback() {
            @Override
            public void onSuccess(Post post) {
                // Callbacks may arrive after the activity has gone away; returning early avoids
                // touching its dialog or starting an activity from a dead context.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                Intent intent = new Intent(ScrollPostDetailActivity.this, PostComposeActivity.class);
                intent.putExtra("editingPost", post);
                intent.putExtra("userId", post.getUserId());
                startActivity(intent);
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                UIHelper.showErrorDialog(e.getLocalizedMessage(), ScrollPostDetailActivity.this);
            }
        });
    }

    private void deletePost(Post post) {
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.deleting), this);
        post.delete(new Post.PostDeleteCallback() {
            @Override
            public void onSuccess() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                Toast.makeText(ScrollPostDetailActivity.this, R.string.post_deleted, Toast.LENGTH_SHORT).show();
                // After a successful delete the whole detail screen closes, not just the deleted
                // page.
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                UIHelper.showErrorDialog(e.getLocalizedMessage(), ScrollPostDetailActivity.this);
            }
        });
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the pages.
     */
    private class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Chooses the fragment by which field of the row is set: ad only gives an ad page, a
         * banner unit id only gives an inline banner page, and anything else is treated as a post
         * page.
         */
        @Override
        public Fragment getItem(int position) {
            // 広告 Fragmentに対応
            if (mPostObjects.get(position).post == null &&
                    mPostObjects.get(position).ad != null
                    && mPostObjects.get(position).inlineAdaptiveBannerUnitId == null) {
                return PostAdFragment.createInstance(mPostObjects.get(position).ad);
            } else if (mPostObjects.get(position).post == null &&
                    mPostObjects.get(position).ad == null
                    && mPostObjects.get(position).inlineAdaptiveBannerUnitId != null) {
                return InlineAdaptiveBannerFragment.newInstance(mPostObjects.get(position).inlineAdaptiveBannerUnitId);
            } else {
                return PostDetailFragment.newInstance(mPostObjects.get(position).post, position);
            }
        }

        @Override
        public int getCount() {
            // Reads the live list, so the adapter must be notified after every change to
            // mPostObjects, as the edit receiver does.
            return mPostObjects.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(R.string.detail);
        }

        /*
        データ更新時にViewPagerのPageを作り直すためにOverride。
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}

/*
 * Robolectric tests of the timeline on the main screen, against a test backend whose Store some
 * tests fill directly and clear again in a finally block. The helpers read the adapter's posts in
 * list order and check on every read that they run newest first, pick spinner entries, perform a
 * pull to refresh, and add posts a set number of days old. The tests cover opening a post, the
 * following and nearby filters, paging with a failed page that loads on a later scroll, ignoring
 * taps during a redraw, the group and voices screens, and failures when the user is not signed in
 * or location permission is missing.
 */
package jp.belletro.ramendays.timeline;

import static jp.belletro.ramendays.TestBackend.signIn;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.*;
import android.location.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.*;
import androidx.recyclerview.widget.*;
import androidx.swiperefreshlayout.widget.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.stream.*;

import backend.Store;
import jp.belletro.ramendays.*;
import jp.belletro.ramendays.group.*;
import jp.belletro.ramendays.post.*;
import jp.belletro.ramendays.user.*;
import jp.belletro.ramendays.utils.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** Waits for server answers as the clock runs on, so layouts happen (used by ranking/user tests too). */
    public static void await(BooleanSupplier condition) {
        // Every poll first runs 20 ms of the main looper, so posted layouts and server callbacks
        // can happen before the condition is checked again.
        TestBackend.waitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }


    private static MainActivity startLoaded() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loaded means posts in the adapter, no refresh spinner, and rows laid out, so callers can
        // click the first child at once.
        await(() -> !posts(main).isEmpty() && !refreshing(main) && ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildCount() > 0);
        return main;
    }

    private static boolean refreshing(MainActivity main) {
        return ((SwipeRefreshLayout) main.findViewById(R.id.refreshLayout)).isRefreshing();
    }

    /** The posts of the timeline rows in list order, checked newest first. */
    private static List<Post> posts(MainActivity main) {
        // Each adapter object may carry one post, a list of posts, or neither; both kinds are
        // flattened in order.
        List<Post> posts = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        for (TimelinePostsRecyclerViewAdapter.Object o : ((TimelinePostsRecyclerViewAdapter) list.getAdapter()).getObjects()) {
            if (o.post != null) posts.add(o.post);
            if (o.posts != null) posts.addAll(o.posts);
        }
        // Equal dates pass, so dates of 10, 9, 9 pass, but 9 followed by 10 fails the test.
        for (int i = 1; i < posts.size(); i++) assertFalse(posts.get(i).getCreateDate().after(posts.get(i - 1).getCreateDate()));
        return posts;
    }

    private static List<String> ids(MainActivity main) {
        return posts(main).stream().map(Post::getObjectId).collect(Collectors.toList());
    }

    private static void select(MainActivity main, int position) {
        ((ReselectableSpinner) main.findViewById(R.id.spinner)).setSelection(position); // as a pick in its popup
        // Changing the filter starts a reload, and the wait lasts until it is over.
        await(() -> !refreshing(main));
    }

    /** A pull on the list; its listener is called as the spinner's animation ends, which Robolectric never reports. */
    private static void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
        // A drag from y 10 down to 1500 in 60-pixel steps pulls well past the point where the
        // layout starts refreshing.
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1500; y += 60) refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 1500, 0));
        assertTrue(refresh.isRefreshing());
        // Reads the private listener field so onRefresh can be called by hand; if the field is
        // renamed, getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        await(() -> !refreshing(main));
    }

    private static String storePost(Store store, String id, String userId, double daysAgo) {
        Store.Post p = new Store.Post();
        p.objectId = id;
        p.userId = userId;
        // 86,400,000 ms is one day, so a daysAgo of 1000 gives a date 1000 days before now;
        // fractions of a millisecond are cut off.
        p.createDate = new Date(System.currentTimeMillis() - (long) (daysAgo * 86400000L));
        store.posts.put(id, p);
        return id;
    }

    @Test
    public void timelineShowsPostsNewestFirstAndOpensTheTappedPost() {
        MainActivity main = startLoaded();
        assertTrue(ids(main).contains("p1"));
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Tapping the first row opens the detail pager at index 0.
        list.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScrollPostDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra(ScrollPostDetailActivity.INTENT_EXTRA_DEFAULT_INDEX, -1));
        // The posts are handed over through the app under the key in "postsKey", and the first one
        // is the timeline's first post.
        assertEquals(ids(main).get(0), RamenDays.getInstance().getPostsForScrollPostDetailActivity(next.getStringExtra("postsKey")).get(0).post.getObjectId());
    }

    @Test
    public void spinnerFiltersFollowingAndNearby() {
        signIn("jiro", "jiro1234"); // follows the shop r4 only
        MainActivity main = startLoaded();
        select(main, 8);
        assertTrue(ids(main).containsAll(asList("p3", "p7", "p8")));
        // With this filter, every post is by u3 or about shop r4.
        for (Post p : posts(main)) assertTrue("u3".equals(p.getUserId()) || "r4".equals(p.getRestaurantId()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location osaka = new Location(LocationManager.GPS_PROVIDER); // at 麺屋 浪花
        osaka.setLatitude(34.7025);
        osaka.setLongitude(135.4959);
        // simulateLocation feeds the fix to the location manager, so the nearby filter has a
        // position to search from.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(osaka);
        select(main, 1);
        assertTrue(ids(main).contains("p2"));
        for (Post p : posts(main)) {
            Location at = p.getLocation() != null ? p.getLocation() : p.getRestaurant().getLocation();
            // A post's own location is used if it has one, else its shop's, and each must be
            // within 1010 m of the phone.
            assertTrue(p.getObjectId(), at.distanceTo(osaka) <= 1010);
        }
    }

    @Test
    public void scrollingPagesByDateRetryingAFailedPageAndPullingRefreshes() throws Exception {
        Store store = TestBackend.start().getStore();
        List<String> mine = new ArrayList<>();
        try {
            // Twenty-five posts from 1000 to 1024 days old, by u1, u2 and u3 in turn, sit at the
            // old end of the timeline, where only paging reaches them.
            for (int i = 0; i < 25; i++) mine.add(storePost(store, "tl-page-" + i, "u" + (1 + i % 3), 1000 + i));
            MainActivity main = startLoaded();
            RecyclerView list = main.findViewById(R.id.recyclerView);
            RecyclerView.Adapter<?> adapter = list.getAdapter();
            // The next page's load is cut off: the error is shown, and the page loads on the next scroll to the end.
            int first = adapter.getItemCount();
            // The request for the next page, started by scrolling to the last row, is cut off.
            TestBackend.cutOff("posts/timeline", () -> {
                list.scrollToPosition(first - 1);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            });
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            // The failed page added no rows.
            assertEquals(first, adapter.getItemCount());
            list.setItemViewCacheSize(0); // as after a long scroll: the row is bound again when it comes back
            list.scrollToPosition(0);
            await(() -> !list.canScrollVertically(-1));
            // Each pass scrolls to the loading row at the end and waits for the page it triggers;
            // the loop stops when the last row is no longer a loading row.
            while (adapter.getItemViewType(adapter.getItemCount() - 1) == TimelinePostsRecyclerViewAdapter.VIEW_TYPE_LOADING) {
                int count = adapter.getItemCount();
                list.scrollToPosition(count - 1);
                await(() -> adapter.getItemCount() != count);
            }
            // Retrying and repeated pages added no post twice.
            assertEquals(ids(main).size(), new java.util.HashSet<>(ids(main)).size());
            assertTrue(ids(main).containsAll(mine));

            mine.add(storePost(store, "tl-fresh", "u2", 0));
            list.scrollToPosition(0);
            await(() -> !list.canScrollVertically(-1));
            pullToRefresh(main);
            // A pull at the top reloads the list from the newest post.
            assertEquals("tl-fresh", ids(main).get(0));
        } finally {
            // The Store is shared with other tests, so the added posts are removed even when an
            // assertion fails.
            store.posts.keySet().removeAll(mine);
        }
    }

    @Test
    public void tapsOnARowWhileTheListIsRedrawnAreIgnored() {
        signIn("taro", "taro1234");
        MainActivity main = startLoaded();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        View row = list.getChildAt(0);
        // The row stays attached but loses its adapter position until the next layout.
        list.getAdapter().notifyDataSetChanged(); // the row has no position until the next layout
        row.performClick();
        row.findViewById(R.id.imageButton_nice).performClick();
        // Neither tap started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void toolbarOpensGroupAndVoicesTimelines() {
        signIn("taro", "taro1234"); // in group g1, not g2
        MainActivity main = startLoaded();
        main.findViewById(R.id.group).performClick();
        // The group screen is built from the intent the toolbar button started.
        RecyclerView groupList = Robolectric.buildActivity(TimelineGroupActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get().findViewById(R.id.recyclerView);
        GroupRecyclerViewAdapter groupPosts = (GroupRecyclerViewAdapter) groupList.getAdapter();
        await(() -> !groupPosts.getPosts().isEmpty());
        for (GroupPost p : groupPosts.getPosts()) { // only groups taro has joined (other tests may add some)
            // Every group post shown belongs to a group whose members include u1.
            assertTrue(TestBackend.start().getStore().groups.get(p.getGroup().getObjectId()).memberIds.contains("u1"));
        }

        main.findViewById(R.id.voices).performClick();
        RecyclerView voiceList = Robolectric.buildActivity(TimelineVoicesActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get().findViewById(R.id.recyclerView);
        // The voices screen loads at least four items and draws rows.
        await(() -> voiceList.getAdapter().getItemCount() >= 4 && voiceList.getChildCount() > 0);
    }

    @Test
    public void followingNeedsSignInAndNearbyWithoutPermissionShowsTheFailure() throws Exception {
        MainActivity main = startLoaded();
        // Without a signed-in user, the following filter is refused with a toast, and the spinner
        // goes back to its first entry.
        select(main, 8);
        assertEquals(main.getString(R.string.not_logged_in), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ReselectableSpinner) main.findViewById(R.id.spinner)).getSelectedItemPosition());

        // Without location permission, the nearby filter shows the permission failure in a dialog.
        select(main, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.location_failed_permission_denied),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        pullToRefresh(main); // fails the same way, after clearing the list: no stale rows may stay
        RecyclerView list = main.findViewById(R.id.recyclerView);
        list.scrollBy(0, 2000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Even after scrolling down, no rows are drawn: the failed reload left none from the
        // earlier list.
        assertEquals(0, list.getChildCount());
    }
}

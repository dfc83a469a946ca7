package jp.belletro.ramendays.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Store;
import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.group.GroupPost;
import jp.belletro.ramendays.group.GroupRecyclerViewAdapter;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.post.Post;
import jp.belletro.ramendays.post.ScrollPostDetailActivity;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.utils.ReselectableSpinner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** Waits for server answers, letting the clock run so that layout passes and animations happen. */
    static void await(BooleanSupplier condition) {
        TestBackend.waitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    static void signIn(String name, String password) {
        final boolean[] done = {false};
        User.signIn(name, password, new User.SignInCallback() {
            @Override
            public void onSuccess(User user) {
                done[0] = true;
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        await(() -> done[0]);
    }

    private static MainActivity startLoaded() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !posts(main).isEmpty() && !refreshing(main));
        return main;
    }

    private static boolean refreshing(MainActivity main) {
        return ((SwipeRefreshLayout) main.findViewById(R.id.refreshLayout)).isRefreshing();
    }

    private static TimelinePostsRecyclerViewAdapter adapter(MainActivity main) {
        return (TimelinePostsRecyclerViewAdapter) ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter();
    }

    /** The posts of the timeline rows, hidden groups included, in list order. */
    private static List<Post> posts(MainActivity main) {
        List<Post> posts = new ArrayList<>();
        for (TimelinePostsRecyclerViewAdapter.Object o : adapter(main).getObjects()) {
            if (o.post != null) posts.add(o.post);
            if (o.posts != null) posts.addAll(o.posts);
        }
        return posts;
    }

    private static HashSet<String> ids(MainActivity main) {
        HashSet<String> ids = new HashSet<>();
        for (Post p : posts(main)) ids.add(p.getObjectId());
        return ids;
    }

    private static void select(MainActivity main, int position) {
        ((ReselectableSpinner) main.findViewById(R.id.spinner)).setSelection(position);
        await(() -> !refreshing(main));
    }

    private static void setLocation(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
    }

    private static float km(Post post, double lat, double lng) {
        Location at = post.getLocation() != null ? post.getLocation() : post.getRestaurant().getLocation();
        float[] result = new float[1];
        Location.distanceBetween(lat, lng, at.getLatitude(), at.getLongitude(), result);
        return result[0] / 1000;
    }

    private static Store.Post storePost(String id, String userId, double daysAgo) {
        Store.Post p = new Store.Post();
        p.objectId = id;
        p.userId = userId;
        p.place = "テスト屋台";
        p.imageUrl = "http://127.0.0.1/none.jpg";
        p.createDate = p.updateDate = p.eatenDate = new Date(System.currentTimeMillis() - (long) (daysAgo * 86400000L));
        TestBackend.start().getStore().posts.put(id, p);
        return p;
    }

    @Test
    public void timelineShowsPostsNewestFirstAndOpensTheTappedPost() {
        MainActivity main = startLoaded();
        List<Post> posts = posts(main);
        for (int i = 1; i < posts.size(); i++) {
            assertFalse(posts.get(i).getCreateDate().after(posts.get(i - 1).getCreateDate()));
        }
        assertTrue(ids(main).contains("p1"));

        RecyclerView list = main.findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScrollPostDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra(ScrollPostDetailActivity.INTENT_EXTRA_DEFAULT_INDEX, -1));
        String key = next.getStringExtra("postsKey");
        assertEquals(posts.get(0).getObjectId(),
                RamenDays.getInstance().getPostsForScrollPostDetailActivity(key).get(0).post.getObjectId());
    }

    @Test
    public void spinnerFiltersFollowingAndNearby() {
        signIn("jiro", "jiro1234"); // jiro follows no user, and the shop r4
        MainActivity main = startLoaded();
        select(main, 8);
        assertTrue(ids(main).containsAll(java.util.Arrays.asList("p3", "p7", "p8")));
        for (Post p : posts(main)) {
            assertTrue(p.getObjectId(), "u3".equals(p.getUserId()) || "r4".equals(p.getRestaurantId()));
        }

        setLocation(34.7025, 135.4959); // 麺屋 浪花, Osaka
        select(main, 1);
        assertTrue(ids(main).contains("p2"));
        for (Post p : posts(main)) {
            assertTrue(p.getObjectId(), km(p, 34.7025, 135.4959) <= 1.01f);
        }
    }

    @Test
    public void scrollingPagesByDateAndPullingRefreshes() {
        Store store = TestBackend.start().getStore();
        List<String> mine = new ArrayList<>();
        try {
            for (int i = 0; i < 25; i++) {
                mine.add(storePost("tl-page-" + i, "u" + (1 + i % 3), 1000 + i).objectId);
            }
            MainActivity main = startLoaded();
            RecyclerView list = main.findViewById(R.id.recyclerView);
            TimelinePostsRecyclerViewAdapter adapter = adapter(main);
            while (adapter.getItemViewType(adapter.getItemCount() - 1) == TimelinePostsRecyclerViewAdapter.VIEW_TYPE_LOADING) {
                int count = adapter.getItemCount();
                list.scrollToPosition(count - 1);
                await(() -> adapter.getItemCount() != count);
            }
            List<Post> posts = posts(main);
            assertEquals(posts.size(), ids(main).size());
            assertTrue(ids(main).containsAll(mine));
            for (int i = 1; i < posts.size(); i++) {
                assertFalse(posts.get(i).getCreateDate().after(posts.get(i - 1).getCreateDate()));
            }

            mine.add(storePost("tl-fresh", "u2", 0).objectId);
            list.scrollToPosition(0);
            await(() -> list.getChildCount() > 0);
            SwipeRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
            long t = SystemClock.uptimeMillis();
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
            for (int y = 20; y <= 1500; y += 60) {
                refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1500, 0));
            System.out.println("DBG " + refresh.getHeight() + " " + list.getChildCount() + " " + list.canScrollVertically(-1));
            assertTrue(refresh.isRefreshing());
            await(() -> !refreshing(main));
            assertEquals("tl-fresh", posts(main).get(0).getObjectId());
        } finally {
            for (String id : mine) store.posts.remove(id);
        }
    }

    @Test
    public void toolbarOpensGroupAndVoicesTimelines() {
        signIn("taro", "taro1234"); // a member of group g1
        MainActivity main = startLoaded();
        main.findViewById(R.id.group).performClick();
        Intent group = shadowOf(main).getNextStartedActivity();
        TimelineGroupActivity groups = Robolectric.buildActivity(TimelineGroupActivity.class, group).setup().get();
        RecyclerView groupList = groups.findViewById(R.id.recyclerView);
        GroupRecyclerViewAdapter groupPosts = (GroupRecyclerViewAdapter) groupList.getAdapter();
        await(() -> !groupPosts.getPosts().isEmpty());
        for (GroupPost p : groupPosts.getPosts()) {
            assertEquals("g1", p.getGroup().getObjectId());
        }

        main.findViewById(R.id.voices).performClick();
        Intent voices = shadowOf(main).getNextStartedActivity();
        TimelineVoicesActivity voicesScreen = Robolectric.buildActivity(TimelineVoicesActivity.class, voices).setup().get();
        RecyclerView voiceList = voicesScreen.findViewById(R.id.recyclerView);
        await(() -> voiceList.getAdapter().getItemCount() >= 4 && voiceList.getChildCount() > 0);
    }

    @Test
    public void nearbyWithoutPermissionShowsTheFailureAndFollowingNeedsSignIn() {
        MainActivity main = startLoaded();
        HashSet<String> before = ids(main);
        select(main, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.location_failed_permission_denied),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        select(main, 8);
        assertEquals(main.getString(R.string.not_logged_in), ShadowToast.getTextOfLatestToast());
        assertEquals(TimelineFragment.ViewMode.Within1km.getPosition(),
                ((ReselectableSpinner) main.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(before, ids(main));
    }

    @Test
    public void customRadiusAcceptsOneTo500Km() {
        setLocation(35.6909, 139.7003); // らーめん太陽, Shinjuku
        MainActivity main = startLoaded();
        ((ReselectableSpinner) main.findViewById(R.id.spinner)).setSelection(7);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText radius = dialog.findViewById(R.id.textEdit);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        radius.setText("501");
        assertFalse(ok.isEnabled());
        radius.setText("0");
        assertFalse(ok.isEnabled());
        radius.setText("2");
        assertTrue(ok.isEnabled());
        ok.performClick();
        await(() -> !refreshing(main));
        assertTrue(ids(main).containsAll(java.util.Arrays.asList("p1", "p5")));
        assertFalse(ids(main).contains("p4")); // 渋谷亭 is 3.7 km away
        for (Post p : posts(main)) {
            assertTrue(p.getObjectId(), km(p, 35.6909, 139.7003) <= 2.01f);
        }
    }
}

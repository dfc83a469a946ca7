/*
 * Robolectric tests of the post lists on the signed-in user's own tab and on another user's page,
 * run on a tall 400×2400 dp screen so many rows are laid out at once. The helpers find the shown
 * fragment's RecyclerView, read all posts through the UserPostsAdapter, and read the section
 * headers among the laid-out rows. The tests check ordering and month headers, sorting by shop,
 * paging by eaten date with posts added to the shared Store, and how many reloads a new-post
 * broadcast starts after the fragment's view is made again.
 */
package jp.belletro.ramendays.user;

import static java.util.Arrays.asList;
import static jp.belletro.ramendays.timeline.TimelineTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.*;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.*;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.*;

import backend.Store;
import jp.belletro.ramendays.*;
import jp.belletro.ramendays.post.*;
import jp.belletro.ramendays.timeline.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class UserPostsTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    private static RecyclerView list(FragmentActivity activity, String tag) {
        // Runs pending fragment transactions so the fragment and its view exist before they are
        // looked up.
        ShadowLooper.idleMainLooper();
        // A null tag means the fragment in fragment_container.
        androidx.fragment.app.Fragment f = tag != null ? activity.getSupportFragmentManager().findFragmentByTag(tag)
                : activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f.getView().findViewById(R.id.recyclerView);
    }

    private static List<Post> posts(RecyclerView list) { // of the UserPostsFragment shown
        // All posts the adapter holds, not only the rows laid out.
        return ((UserPostsAdapter) list.getAdapter()).getAllPosts();
    }

    private static List<String> ids(RecyclerView list) {
        return posts(list).stream().map(Post::getObjectId).collect(Collectors.toList());
    }

    private static List<String> sections(RecyclerView list) {
        // Section headers are the laid-out rows that have a titleTextView; post rows are skipped.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.titleTextView);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** A user's page, started as the app's callers do, with a user the server sent. */
    private static UserActivity openUserPage(String id, String name) {
        // The id and name are put into the JSON as they are, so they must not contain quotes or
        // backslashes.
        User user = new Gson().fromJson("{\"objectId\":\"" + id + "\",\"userName\":\"" + name + "\"}", User.class);
        return Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("user", user)).setup().get();
    }

    @Test
    public void myPostsTabShowsMyPostsByMonthAndOpensOne() {
        TestBackend.signIn("hanako", "hanako1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabUserPosts).performClick();
        RecyclerView list = list(main, "userPosts");
        await(() -> ids(list).containsAll(asList("p2", "p5", "p9")) && list.getChildCount() > 3);
        List<Post> posts = posts(list);
        // Every post is hanako's (u2), and no eaten date is later than the one before it.
        for (int i = 0; i < posts.size(); i++) {
            assertEquals("u2", posts.get(i).getUserId());
            assertTrue(i == 0 || !posts.get(i).getEatenDate().after(posts.get(i - 1).getEatenDate()));
        }
        // The first header starts with the newest post's year and month, written in the yyyy年M月
        // form.
        String month = new SimpleDateFormat("yyyy年M月", Locale.JAPAN).format(posts.get(0).getEatenDate());
        assertTrue(sections(list).get(0).startsWith(month));

        list.getChildAt(2).performClick(); // 2nd post, under a header
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScrollPostDetailActivity.class.getName(), next.getComponent().getClassName());
        // The index is 1, not 2, because it counts posts only and leaves out the header row.
        assertEquals(1, next.getIntExtra(ScrollPostDetailActivity.INTENT_EXTRA_DEFAULT_INDEX, -1));
    }

    @Test
    public void userPageShowsTheirPostsByDateOrByShop() {
        UserActivity page = openUserPage("u3", "jiro");
        await(() -> ids(list(page, null)).containsAll(asList("p3", "p7", "p8")));
        for (Post p : posts(list(page, null))) assertEquals("u3", p.getUserId());

        // Sorting by shop regroups the posts under "shop（count杯）" headers.
        page.findViewById(R.id.radio_sort_shops).performClick();
        await(() -> list(page, null).getChildCount() > 0);
        assertTrue(sections(list(page, null)).containsAll(asList("博多とんこつ 一番星（1杯）", "駅前の屋台（1杯）", "札幌味噌 北斗（1杯）")));
        // The loading view is hidden once the sorted list is shown.
        assertEquals(View.GONE, page.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void userPostsPageByEatenDate() {
        Store store = TestBackend.start().getStore();
        Store.User u = new Store.User();
        u.objectId = u.userName = "tl-pager";
        store.users.put(u.objectId, u);
        HashSet<String> mine = new HashSet<>();
        try {
            // i / 2 days back gives two posts per day: i of 0 and 1 are today, 2 and 3 a day ago,
            // up to 34 at 17 days ago.
            for (int i = 0; i < 35; i++) { // two a day, more than a page of 30
                Store.Post p = new Store.Post();
                p.objectId = "tl-up-" + i;
                p.userId = u.objectId;
                p.createDate = new Date();
                p.eatenDate = new Date(System.currentTimeMillis() - (i / 2) * 86400000L);
                store.posts.put(p.objectId, p);
                mine.add(p.objectId);
            }
            RecyclerView list = list(openUserPage("tl-pager", "tl-pager"), null);
            await(() -> ids(list).size() >= 35);
            // All 35 posts arrive across pages, and none twice.
            assertEquals(35, ids(list).size());
            assertEquals(mine, new HashSet<>(ids(list)));
        } finally {
            // The shared Store gets back to how it was, even if an assertion fails.
            store.posts.keySet().removeAll(mine);
            store.users.remove(u.objectId);
        }
    }

    @Test
    public void myNewPostReloadsMyPageOnceAfterItsViewWasMadeAnew() {
        String me = TestBackend.signUpFreshUser(); // pages of other tests' users don't reload on my post
        String path = "users/" + me + "/posts";
        UserActivity page = openUserPage(me, "me");
        FragmentManager fm = page.getSupportFragmentManager();
        androidx.fragment.app.Fragment posts = fm.findFragmentById(R.id.fragment_container);
        // Detaching and attaching makes the fragment build its view again.
        fm.beginTransaction().detach(posts).commitNow();
        fm.beginTransaction().attach(posts).commitNow();
        // The first load of the page must be over before the broadcast, so only reloads it starts
        // are counted.
        await(() -> TestBackend.running(path) == 0);
        int[] reloads = new int[1];
        TestBackend.held(() -> {
            // sendBroadcastSync delivers to the receivers before it returns, so the running count
            // read next includes any reload it started.
            LocalBroadcastManager.getInstance(page).sendBroadcastSync(new Intent(Post.BROADCAST_POSTED));
            reloads[0] = TestBackend.running(path);
        });
        // One request shows that making the view again did not leave a second receiver that
        // reloads as well.
        assertEquals(1, reloads[0]);
    }
}

/*
 * Checks the rankings screen against the seeded backend. It ranks users and shops by period and
 * prefecture, and tapping a row opens that user or shop. It also checks that a ranking fragment
 * whose view is rebuilt lists each entry once. rows() reads the laid-out rows and checks their
 * ranking order, while choose() and tap() drive the radios and rows.
 */
package jp.belletro.ramendays.ranking;

import static java.util.Arrays.asList;
import static jp.belletro.ramendays.timeline.TimelineTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.*;
import androidx.recyclerview.widget.*;

import java.util.*;
import java.util.concurrent.*;

import jp.belletro.ramendays.*;
import jp.belletro.ramendays.restaurant.*;
import jp.belletro.ramendays.user.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * A tall screen lets more rows be laid out as child views, which are the only rows that rows() and
 * tap() can read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class RankingTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Clicks the radios in the given order, e.g. the ranking target before the period.
     */
    private static void choose(PostsRankingsActivity rankings, int... radios) {
        for (int id : radios) rankings.findViewById(id).performClick();
    }

    /** Name -> {rank, count} of the loaded rows in order, checked: counts fall, an equal count shares the rank before. */
    private static LinkedHashMap<String, int[]> rows(PostsRankingsActivity rankings) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the chosen ranking's fragment replaces the shown one
        // The map is rebuilt on every poll because rows may still be loading. Rows without a rank
        // view, such as headers, are skipped, and every non-digit in the count text is dropped
        // before parsing.
        LinkedHashMap<String, int[]> rows = new LinkedHashMap<>();
        await(() -> {
            rows.clear();
            RecyclerView list = rankings.findViewById(R.id.recyclerView);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView rank = list.getChildAt(i).findViewById(R.id.textView_rank);
                TextView count = list.getChildAt(i).findViewById(R.id.textView_count);
                if (rank != null) rows.put(((TextView) list.getChildAt(i).findViewById(R.id.textView_name)).getText() + "",
                        new int[]{Integer.parseInt(rank.getText() + ""), Integer.parseInt(count.getText().toString().replaceAll("\\D", ""))});
            }
            return rankings.findViewById(R.id.progressBar).getVisibility() == View.GONE && !rows.isEmpty();
        });
        // A row's rank is its 1-based position unless its count equals the row before, whose rank
        // it then shares: counts 5, 3, 3, 1 must show ranks 1, 2, 2, 4.
        int[] before = null;
        int i = 0;
        for (int[] row : rows.values()) {
            i++;
            assertTrue(before == null || row[1] <= before[1]);
            assertEquals(before != null && row[1] == before[1] ? before[0] : i, row[0]);
            before = row;
        }
        return rows;
    }

    /**
     * Clicks each laid-out row with that name and returns the intent it started, or null if none
     * was started.
     */
    private static Intent tap(PostsRankingsActivity rankings, String name) {
        RecyclerView list = rankings.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView n = list.getChildAt(i).findViewById(R.id.textView_name);
            if (n != null && name.contentEquals(n.getText())) list.getChildAt(i).performClick();
        }
        return shadowOf(rankings).getNextStartedActivity();
    }

    @Test
    public void rankingsRankUsersAndShopsByPeriodAndPrefectureAndOpenThem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_rankings));
        PostsRankingsActivity rankings = Robolectric.buildActivity(PostsRankingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The seeded user's weekly count; the monthly view must add the two posts from this month
        // that fall outside this week.
        int weekly = rows(rankings).get("jiro")[1]; // seed: jiro ate p3 this week, p7 and p8 this month
        assertFalse(((TextView) rankings.findViewById(R.id.textView_aggregatedDate)).getText().toString().isEmpty());
        Intent user = tap(rankings, "jiro");
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("u3", ((User) user.getSerializableExtra("user")).getObjectId());
        choose(rankings, R.id.radio_monthly);
        assertEquals(weekly + 2, rows(rankings).get("jiro")[1]);

        // Shop ranking over all time: the three-post shop ranks above the two one-post shops,
        // which share a rank.
        choose(rankings, R.id.radio_restaurant, R.id.radio_total);
        Map<String, int[]> shops = rows(rankings); // seed: らーめん太陽 3 posts, 札幌味噌 北斗 and 横浜家系 港屋 1 each
        assertTrue(shops.get("らーめん太陽")[0] < shops.get("札幌味噌 北斗")[0]);
        assertEquals(shops.get("札幌味噌 北斗")[0], shops.get("横浜家系 港屋")[0]);
        Intent shop = tap(rankings, "らーめん太陽");
        assertEquals(RestaurantActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("r1", shop.getStringExtra("restaurantId"));

        ((Spinner) rankings.findViewById(R.id.prefSpinner)).setSelection(13); // 東京都
        // Keys of the prefecture-filtered list; the first child is a header showing the chosen
        // prefecture's name.
        Set<String> tokyo = rows(rankings).keySet();
        assertTrue(tokyo.containsAll(asList("らーめん太陽", "中華そば 渋谷亭")));
        assertFalse(tokyo.contains("麺屋 浪花")); // Osaka
        TextView header = ((RecyclerView) rankings.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.header_title);
        assertEquals(rankings.getResources().getStringArray(R.array.prefs_array)[13], header.getText().toString());
    }

    /**
     * Detaching and attaching the ranking fragment rebuilds its view; the names must stay the
     * same, and because the name map would hide a doubled entry, the adapter's item count must
     * also return to what it was.
     */
    @Test
    public void aRankingViewMadeAnewShowsEachEntryOnce() {
        PostsRankingsActivity rankings = Robolectric.buildActivity(PostsRankingsActivity.class).setup().get();
        Set<String> names = rows(rankings).keySet();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) rankings.findViewById(R.id.recyclerView)).getAdapter();
        int count = adapter.getItemCount();
        FragmentManager fm = rankings.getSupportFragmentManager();
        Fragment ranking = fm.findFragmentById(R.id.container);
        fm.beginTransaction().detach(ranking).commitNow();
        fm.beginTransaction().attach(ranking).commitNow();
        assertEquals(names, rows(rankings).keySet());
        await(() -> adapter.getItemCount() == count); // after the empty page that ends the list
    }
}

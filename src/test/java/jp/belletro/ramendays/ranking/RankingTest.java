package jp.belletro.ramendays.ranking;

import static java.util.Arrays.asList;
import static jp.belletro.ramendays.timeline.TimelineTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;

import jp.belletro.ramendays.*;
import jp.belletro.ramendays.restaurant.*;
import jp.belletro.ramendays.user.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class RankingTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    private static void choose(PostsRankingsActivity rankings, int... radios) {
        for (int id : radios) rankings.findViewById(id).performClick();
    }

    /** The rank rows {rank, name, count}, checked: counts fall; an equal count shares the rank before it. */
    private static List<String[]> rows(PostsRankingsActivity rankings) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the chosen ranking's fragment replaces the shown one
        List<String[]> rows = new ArrayList<>();
        await(() -> {
            rows.clear();
            RecyclerView list = rankings.findViewById(R.id.recyclerView);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView rank = row.findViewById(R.id.textView_rank), name = row.findViewById(R.id.textView_name);
                if (rank != null) rows.add(new String[]{rank.getText() + "", name.getText() + "",
                        ((TextView) row.findViewById(R.id.textView_count)).getText().toString().replaceAll("\\D", "")});
            }
            return rankings.findViewById(R.id.progressBar).getVisibility() == View.GONE && !rows.isEmpty();
        });
        for (int i = 1; i < rows.size(); i++) {
            int count = Integer.parseInt(rows.get(i)[2]), before = Integer.parseInt(rows.get(i - 1)[2]);
            assertTrue(count <= before);
            assertEquals(count == before ? rows.get(i - 1)[0] : String.valueOf(i + 1), rows.get(i)[0]);
        }
        return rows;
    }

    private static List<String> names(List<String[]> rows) {
        return rows.stream().map(r -> r[1]).collect(Collectors.toList());
    }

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
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_rankings)); // weekly users first
        PostsRankingsActivity rankings = Robolectric.buildActivity(PostsRankingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        List<String> weekly = names(rows(rankings)); // seed, 7 days: taro 3, hanako 2, jiro 1
        assertTrue(weekly.containsAll(asList("taro", "hanako", "jiro")));
        assertTrue(weekly.indexOf("taro") < weekly.indexOf("hanako") && weekly.indexOf("hanako") < weekly.indexOf("jiro"));
        assertFalse(((TextView) rankings.findViewById(R.id.textView_aggregatedDate)).getText().toString().isEmpty());
        Intent user = tap(rankings, "jiro");
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("u3", ((User) user.getSerializableExtra("user")).getObjectId());
        choose(rankings, R.id.radio_monthly);
        List<String> monthly = names(rows(rankings)); // 30 days: taro 3, jiro 3, hanako 2
        assertTrue(monthly.indexOf("jiro") < monthly.indexOf("hanako"));

        choose(rankings, R.id.radio_restaurant, R.id.radio_total);
        List<String[]> shops = rows(rankings); // らーめん太陽 3 posts, five other shops 1 each: all rank 2
        assertEquals("らーめん太陽", shops.get(0)[1]);
        assertEquals("2", shops.get(2)[0]);
        assertTrue(names(shops).containsAll(asList("麺屋 浪花", "札幌味噌 北斗", "中華そば 渋谷亭")));
        Intent shop = tap(rankings, "らーめん太陽");
        assertEquals(RestaurantActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("r1", shop.getStringExtra("restaurantId"));

        ((Spinner) rankings.findViewById(R.id.prefSpinner)).setSelection(13); // 東京都
        List<String> tokyo = names(rows(rankings));
        assertEquals(asList("らーめん太陽", "中華そば 渋谷亭"), tokyo.subList(0, 2));
        assertFalse(tokyo.contains("麺屋 浪花")); // Osaka
        TextView header = ((RecyclerView) rankings.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.header_title);
        assertEquals(rankings.getResources().getStringArray(R.array.prefs_array)[13], header.getText().toString());
    }
}

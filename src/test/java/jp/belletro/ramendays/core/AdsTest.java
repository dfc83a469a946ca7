/*
 * Checks where timeline ads land in MainActivity's list under ad layouts written into the
 * backend's store. Each test swaps store.adsDefinition for its own JSON before the activity
 * starts. It puts the seeded one back in finally, since the store is shared by every test on the
 * backend. The first test scrolls to ad slots until native ads are drawn, then makes a load fail
 * to see an empty slot removed. The second checks the order of ad, post and rectangle rows.
 */
package jp.belletro.ramendays.core;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import backend.Store;
import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.timeline.TimelineAd;
import jp.belletro.ramendays.timeline.TimelinePostsRecyclerViewAdapter;
import jp.belletro.ramendays.timeline.TimelineTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /** The holder at the position shows a loaded native ad. */
    private static boolean drawnAd(RecyclerView list, int position) {
        // Null until the position is laid out, which is why callers scroll there first and then
        // wait.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // True only for an ad row whose headline view already shows the expected text.
        return holder instanceof TimelineAd.ViewHolder
                && "広告".contentEquals(((TextView) holder.itemView.findViewById(R.id.textView_adHeadline)).getText());
    }

    /**
     * Collects the ad slots in list order, loaded or not.
     */
    private static List<TimelineAd> ads(TimelinePostsRecyclerViewAdapter adapter) {
        List<TimelineAd> ads = new ArrayList<>();
        for (TimelinePostsRecyclerViewAdapter.Object o : adapter.getObjects()) {
            if (o.ad != null) {
                ads.add(o.ad);
            }
        }
        return ads;
    }

    @Test
    public void timelineNativeAdsAreDrawnInTheirRowsAndAFailedOneIsRemoved() {
        Store store = TestBackend.start().getStore();
        JsonObject seeded = store.adsDefinition;
        // Places the first ad at position 1; the interval sets the spacing of later slots.
        store.adsDefinition = JsonParser.parseString("{\"firstLocation\": 1, \"adInterval\": 3}").getAsJsonObject();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = main.findViewById(R.id.recyclerView);
            TimelinePostsRecyclerViewAdapter adapter = (TimelinePostsRecyclerViewAdapter) list.getAdapter();
            TimelineTest.await(() -> adapter.getItemCount() > 1);
            list.scrollToPosition(1);
            TimelineTest.await(() -> drawnAd(list, 1));
            // The second slot's list position, found by identity in the objects list rather than
            // computed from the interval.
            int second = adapter.getObjects().indexOf(adapter.getObjects().stream().filter(o -> o.ad == ads(adapter).get(1)).findFirst().get());
            list.scrollToPosition(second);
            TimelineTest.await(() -> drawnAd(list, second));

            // a load the ads SDK refuses (no ad unit id): the first slot still without an ad goes
            int rows = adapter.getItemCount();
            // Picked before the failing load, so the test can check that exactly this slot
            // disappears.
            TimelineAd firstEmpty = ads(adapter).stream().filter(ad -> ad.getLoadedAd() == null).findFirst().get();
            // Asks the client directly, outside the list's own loading, with an empty unit id.
            RamenDays.getInstance().getAdClient().loadNativeAd("");
            TimelineTest.await(() -> !ads(adapter).contains(firstEmpty));
            // Exactly one row goes, the failed slot; posts and the other ads stay.
            assertEquals(rows - 1, adapter.getItemCount());
        } finally {
            store.adsDefinition = seeded;
        }
    }

    @Test
    public void aRectangleWhoseSlotFollowsAnAdComesInOneRowLater() {
        Store store = TestBackend.start().getStore();
        JsonObject seeded = store.adsDefinition;
        // Unquoted keys and single quotes are accepted because parseString reads leniently.
        // Intervals of 100 keep a second ad or rectangle out of the first rows.
        store.adsDefinition = JsonParser.parseString("{firstLocation: 1, adInterval: 100, firstRectangleLocation: 2,"
                + " rectangleInterval: 100, maxRectangleCount: 0, androidRectangleUnitIds: ['rect']}").getAsJsonObject();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TimelinePostsRecyclerViewAdapter adapter = (TimelinePostsRecyclerViewAdapter) ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter();
            // More than four rows, so index 3 exists.
            TimelineTest.await(() -> adapter.getItemCount() > 4);
            // The rectangle's slot 2 directly follows the ad at 1, so a post is expected at 2 and
            // the rectangle at 3.
            assertEquals(TimelinePostsRecyclerViewAdapter.VIEW_TYPE_AD, adapter.getObjects().get(1).type);
            assertEquals(TimelinePostsRecyclerViewAdapter.VIEW_TYPE_POST, adapter.getObjects().get(2).type);
            assertEquals(TimelinePostsRecyclerViewAdapter.VIEW_TYPE_RECTANGLE, adapter.getObjects().get(3).type);
        } finally {
            store.adsDefinition = seeded;
        }
    }
}

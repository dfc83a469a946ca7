/*
 * Two checks on the post screens against the shared backend. The first shows that sending again
 * after the save request was cut off reuses the image already uploaded. The second shows that
 * posts placed after ad rows in the timeline open their own detail page. The first test holds the
 * Store's lock while cancelling the HTTP calls; the second swaps in an ad definition and restores
 * it afterwards.
 */
package jp.belletro.ramendays.post;

import static jp.belletro.ramendays.TestBackend.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.Store;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.timeline.TimelinePostsRecyclerViewAdapter;
import jp.belletro.ramendays.timeline.TimelineTest;

import okhttp3.OkHttpClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostRetryAndDetailTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void sendingAgainAfterTheSaveWasCutOffReusesTheUploadedImage() throws Exception {
        signIn("taro", "taro1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        picker.onSelectImage(PostFlowTest.photo(), null);
        PostComposeActivity compose = Robolectric.buildActivity(PostComposeActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        String menu = "再送らーめん " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.editText_menu)).setText(menu);
        Toolbar toolbar = compose.findViewById(R.id.tool_bar);

        Store store = TestBackend.start().getStore();
        // The image count before sending; after both sends it must have grown by exactly one.
        int images = store.images.size();
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_send_post, 0));
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        // The upload is stored and its answer waits on the main thread.
        long end = System.currentTimeMillis() + 15000;
        // Waits, for up to 15 seconds, until the image is in the store and the main looper holds
        // queued work, the upload's answer, that has not run yet.
        while (store.images.size() == images || shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        synchronized (store) { // the backend can't answer the save, and the connection drops
            // Running the main looper lets the client go on to the save request; cancelling every
            // call on the OkHttp dispatcher then cuts it, and the progress dialog closes on that
            // failure.
            ShadowLooper.idleMainLooper();
            Thread.sleep(200);
            ((OkHttpClient) RamenDays.getInstance().retrofit.callFactory()).dispatcher().cancelAll();
            TestBackend.waitUntil(() -> !progress.isShowing());
        }
        // The second send must finish without a second upload, and the post's image URL must name
        // an image the store holds.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_send_post, 0));
        TestBackend.waitUntil(compose::isFinishing);
        assertEquals(images + 1, store.images.size());
        for (Store.Post p : store.posts.values()) {
            if (menu.equals(p.menuName)) assertTrue(p.imageUrl, store.images.containsKey(p.imageUrl.substring(p.imageUrl.lastIndexOf('/') + 1)));
        }
    }

    @Test
    public void aPostTappedBetweenTimelineAdsOpensOnItsOwnDetailPage() {
        Store store = TestBackend.start().getStore();
        JsonObject seedAds = store.adsDefinition;
        // An ad definition that places rectangle and inline banner rows among the posts; the
        // original is put back in the finally block because the store is shared with other tests.
        store.adsDefinition = JsonParser.parseString("{firstLocation: -1, adInterval: 0, firstRectangleLocation: 1, rectangleInterval: 3,"
                + " maxRectangleCount: 5, androidRectangleUnitIds: ['rect'], firstInlineAdaptiveBannerLocation: 2,"
                + " inlineAdaptiveBannerInterval: 2, maxInlineAdaptiveBannerCount: 0, androidInlineAdaptiveBannerUnitIds: ['inline']}").getAsJsonObject();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            RecyclerView list = main.findViewById(R.id.recyclerView);
            // More than eight rows, so that several posts follow the first rectangle.
            TimelineTest.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 8);
            List<TimelinePostsRecyclerViewAdapter.Object> rows = ((TimelinePostsRecyclerViewAdapter) list.getAdapter()).getObjects();
            int rectangles = 0, opened = 0;
            for (int i = 0; i < rows.size() && opened < 3; i++) {
                // Only post rows after the first rectangle are tapped, and at most three of them.
                rectangles += rows.get(i).type == TimelinePostsRecyclerViewAdapter.VIEW_TYPE_RECTANGLE ? 1 : 0;
                if (rectangles == 0 || rows.get(i).type != TimelinePostsRecyclerViewAdapter.VIEW_TYPE_POST) continue;
                // Scrolling and idling the looper lays out row i, so findViewByPosition returns
                // its view.
                list.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                list.getLayoutManager().findViewByPosition(i).performClick();
                ScrollPostDetailActivity detail = Robolectric.buildActivity(ScrollPostDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
                // Going back returns the id of the post shown, which must be the tapped row's and
                // not one shifted by the ad rows before it.
                detail.onBackPressed();
                assertEquals(rows.get(i).post.getObjectId(), shadowOf(detail).getResultIntent().getStringExtra(ScrollPostDetailActivity.INTENT_EXTRA_RESULT_POST_ID));
                opened++;
            }
            assertEquals(3, opened);
        } finally {
            store.adsDefinition = seedAds;
        }
    }
}

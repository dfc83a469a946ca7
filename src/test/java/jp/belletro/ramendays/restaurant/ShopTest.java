package jp.belletro.ramendays.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.post.ReactionsActivity;
import jp.belletro.ramendays.search.SearchActivity;
import jp.belletro.ramendays.user.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /** Signs up a new user (signUp = true) or signs in, as StartActivity does. */
    static User signIn(String name, String password, boolean signUp) {
        AtomicReference<Object> done = new AtomicReference<>();
        User.SignInCallback callback = new User.SignInCallback() {
            @Override
            public void onSuccess(User user) {
                done.set(user);
            }

            @Override
            public void onFailure(Exception e) {
                done.set(e);
            }
        };
        if (signUp) User.signUp(name, password, callback); else User.signIn(name, password, callback);
        TestBackend.waitUntil(() -> done.get() != null);
        assertTrue(String.valueOf(done.get()), done.get() instanceof User);
        return (User) done.get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The visible view showing exactly this text, or null. */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View waitFor(Activity a, String text) {
        View root = a.getWindow().getDecorView();
        TestBackend.waitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return find(root, text) != null;
        });
        return find(root, text);
    }

    @Test
    public void searchFromMainOpensTheTappedShop() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), forResult.intent.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, forResult.intent).setup().get();
        waitFor(search, "らーめん太陽");  // joined shops are listed first
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("北斗", true);
        ((View) waitFor(search, "札幌味噌 北斗").getParent().getParent()).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), open.getComponent().getClassName());
        RestaurantActivity shop = Robolectric.buildActivity(RestaurantActivity.class, open).setup().get();
        assertEquals("札幌味噌 北斗", ((TextView) shop.findViewById(R.id.textView_name)).getText().toString());
        assertNotNull(waitFor(shop, "住所：北海道 札幌市中央区南3条西3丁目"));
    }

    @Test
    public void shopScreenFollowsAndShowsInfoMenusVoicesAndNicerar() {
        signIn("shop" + System.nanoTime(), "pw", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class).putExtra("restaurantId", "r2");
        RestaurantActivity shop = Robolectric.buildActivity(RestaurantActivity.class, intent).setup().get();
        waitFor(shop, "麺屋 浪花");
        assertTrue(text(shop, R.id.textView_openingHour).contains("11:30〜23:00"));
        assertEquals("住所：大阪府 大阪市北区梅田2-2-2", text(shop, R.id.textView_address));

        // follow, then unfollow: the button and the follower count follow the server
        TestBackend.waitUntil(() -> text(shop, R.id.textView_followerCount).startsWith("フォロワー"));
        String before = text(shop, R.id.textView_followerCount);
        int count = Integer.parseInt(before.replaceAll("\\D", ""));
        waitFor(shop, "フォローする").performClick();
        waitFor(shop, "フォロー中");
        waitFor(shop, "フォロワー " + (count + 1) + "人");
        shop.findViewById(R.id.button_follow).performClick();
        waitFor(shop, "フォローする");
        waitFor(shop, before);

        shop.findViewById(R.id.tab_posts).performClick();
        RecyclerView posts = shop.findViewById(R.id.postsRecyclerView);
        TestBackend.waitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return posts.getChildCount() > 0;
        });

        shop.findViewById(R.id.tab_menu).performClick();
        waitFor(shop, "通常メニュー");
        waitFor(shop, "牛骨醤油そば");
        waitFor(shop, "1,000円");

        shop.findViewById(R.id.tab_voice).performClick();
        waitFor(shop, "つけ麺の大盛り無料キャンペーン中！");
        View nicerar = shop.findViewById(R.id.imageButton_nicerar);
        TestBackend.waitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return nicerar.isEnabled() && !"-".equals(text(shop, R.id.textView_nicerarCount));
        });
        int nicerars = Integer.parseInt(text(shop, R.id.textView_nicerarCount));
        nicerar.performClick();
        TestBackend.waitUntil(() -> nicerar.isSelected() && nicerar.isEnabled());
        assertEquals(String.valueOf(nicerars + 1), text(shop, R.id.textView_nicerarCount));
        // the server kept it: a fresh screen shows the voice as nicerared
        RestaurantActivity again = Robolectric.buildActivity(RestaurantActivity.class, intent).setup().get();
        waitFor(again, "麺屋 浪花");
        again.findViewById(R.id.tab_voice).performClick();
        waitFor(again, "つけ麺の大盛り無料キャンペーン中！");
        TestBackend.waitUntil(() -> again.findViewById(R.id.imageButton_nicerar).isSelected());
    }

    @Test
    public void singleVoiceOpensCommentsAndTheCommentIsCounted() {
        signIn("hanako", "hanako1234", false);
        AtomicReference<Voice> voice = new AtomicReference<>();
        Voice.fetch("v4", new Voice.FetchCallback() {
            @Override
            public void onSuccess(Voice v) {
                voice.set(v);
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        TestBackend.waitUntil(() -> voice.get() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleVoiceActivity.class)
                .putExtra(SingleVoiceActivity.INTENT_EXTRA_VOICE, voice.get())
                .putExtra(SingleVoiceActivity.INTENT_EXTRA_SHOW_COMMENTS, true);
        ActivityController<SingleVoiceActivity> controller = Robolectric.buildActivity(SingleVoiceActivity.class, intent).setup();
        SingleVoiceActivity single = controller.get();
        waitFor(single, "替え玉一玉サービス実施中。");
        TestBackend.waitUntil(() -> !"-".equals(text(single, R.id.textView_commentCount)));
        int comments = Integer.parseInt(text(single, R.id.textView_commentCount));

        Intent commentsIntent = shadowOf(single).getNextStartedActivity();
        assertEquals(ReactionsActivity.class.getName(), commentsIntent.getComponent().getClassName());
        ReactionsActivity reactions = Robolectric.buildActivity(ReactionsActivity.class, commentsIntent).setup().get();
        String text = "替え玉おいしかった " + System.nanoTime();
        ((EditText) reactions.findViewById(R.id.editText_comment)).setText(text);
        reactions.findViewById(R.id.button_send_comment).performClick();
        waitFor(reactions, text);

        controller.pause().resume();  // back on the voice: its counts are read again
        waitFor(single, String.valueOf(comments + 1));
        single.findViewById(R.id.layout_restaurant).performClick();
        Intent shop = shadowOf(single).getNextStartedActivity();
        assertEquals("r4", ((Restaurant) shop.getSerializableExtra("restaurant")).getObjectId());
    }
}

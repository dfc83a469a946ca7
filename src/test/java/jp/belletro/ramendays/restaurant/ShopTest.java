/*
 * Robolectric tests that drive the restaurant screens (search, shop page, voices, comments and
 * edit proposals) against a TestBackend started once for the class. Server calls answer
 * asynchronously, so the helpers poll with TestBackend.waitUntil and idle the main looper until
 * the expected text shows in the view tree. Robolectric records started activities instead of
 * launching them, so each test builds the next activity from the recorded intent and hands results
 * back with receiveResult. Some tests also read the backend's store directly to check what an edit
 * proposal sent.
 */
package jp.belletro.ramendays.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.post.Post;
import jp.belletro.ramendays.post.ReactionsActivity;
import jp.belletro.ramendays.restaurant.registration.OpeningHourEditingActivity;
import jp.belletro.ramendays.restaurant.registration.RestaurantInfoEditingActivity;
import jp.belletro.ramendays.restaurant.registration.RestaurantMapEditingActivity;
import jp.belletro.ramendays.search.SearchActivity;
import jp.belletro.ramendays.user.FollowInfo;
import jp.belletro.ramendays.user.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Runs once before any test, because every activity built below loads its data from this
     * backend; later tests call start() again only to reach getStore().
     */
    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /** Signs up a new user (signUp = true) or signs in, as StartActivity does. */
    static void signIn(String name, String password, boolean signUp) {
        // Holds either the User or the Exception, and stays null while the call is pending, which
        // is what waitUntil polls for.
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
        // The message is String.valueOf the result, so a failed sign-in reports the exception
        // itself rather than just false.
        assertTrue(String.valueOf(done.get()), done.get() instanceof User);
    }

    /**
     * Throws if the id is missing or is not a TextView, which makes a wrong layout fail the test
     * at once.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The visible view showing exactly this text, or null. */
    static View find(View v, String text) {
        // Descent stops at any view that is not VISIBLE, so text inside a hidden tab or a GONE row
        // never matches.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals needs the whole text to be equal, so a longer label containing the text is
        // not a match; the search is depth-first and returns the first hit in child order.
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
        // Each poll idles the main looper for 20 ms so that posted UI updates from server
        // responses get to run before the tree is searched again.
        TestBackend.waitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return find(root, text) != null;
        });
        return find(root, text);
    }

    /**
     * setup() takes the activity through create, start and resume, so its initial load for this
     * restaurantId has already been requested on return.
     */
    static RestaurantActivity shop(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class).putExtra("restaurantId", id);
        return Robolectric.buildActivity(RestaurantActivity.class, intent).setup().get();
    }

    static View dialog(String text) {
        // Waits until some dialog exists, then returns the view with this text in it or null, so
        // callers wrap it in assertNotNull.
        TestBackend.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    @Test
    public void searchFromMainOpensTheTappedShop() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the search item starts SearchActivity for a result; the recorded intent is then
        // used to build that activity by hand.
        shadowOf(main).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), forResult.intent.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, forResult.intent).setup().get();
        // The unfiltered list has to finish loading before a query is typed, otherwise the query
        // could race the first load.
        waitFor(search, "らーめん太陽");  // joined shops are listed first
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("北斗", true);
        // row() climbs from the name's TextView to the row view that handles the click, and
        // tapping it finishes the search with RESULT_OK.
        row(search, "札幌味噌 北斗").performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // Feeds the search result back to MainActivity, which reacts by starting
        // RestaurantActivity for the picked shop.
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), open.getComponent().getClassName());
        RestaurantActivity shop = Robolectric.buildActivity(RestaurantActivity.class, open).setup().get();
        waitFor(shop, "札幌味噌 北斗");
        waitFor(shop, "住所：北海道 札幌市中央区南3条西3丁目");
    }

    @Test
    public void shopScreenFollowsAndShowsInfoMenusVoicesAndNicerar() {
        // nanoTime makes the user name unique, so signing up does not collide with users already
        // created on the shared backend.
        signIn("shop" + System.nanoTime(), "pw", true);
        RestaurantActivity shop = shop("r2");
        waitFor(shop, "麺屋 浪花");
        assertTrue(text(shop, R.id.textView_openingHour).contains("11:30〜23:00"));
        assertEquals("住所：大阪府 大阪市北区梅田2-2-2", text(shop, R.id.textView_address));

        // follow, then unfollow: the button and the follower count follow the server
        TestBackend.waitUntil(() -> text(shop, R.id.textView_followerCount).startsWith("フォロワー"));
        String before = text(shop, R.id.textView_followerCount);
        // Strips every non-digit, e.g. "フォロワー 12人" gives 12, so the expected text after following
        // is built from it.
        int count = Integer.parseInt(before.replaceAll("\\D", ""));
        waitFor(shop, "フォローする").performClick();
        waitFor(shop, "フォロー中");
        waitFor(shop, "フォロワー " + (count + 1) + "人");
        // Clicked by id because after following the button's text is "フォロー中", not "フォローする".
        shop.findViewById(R.id.button_follow).performClick();
        waitFor(shop, "フォローする");
        // Unfollowing must bring back the exact text read before following, i.e. the original
        // count.
        waitFor(shop, before);

        shop.findViewById(R.id.tab_posts).performClick();
        RecyclerView posts = shop.findViewById(R.id.postsRecyclerView);
        // The posts tab only counts as loaded once the RecyclerView has laid out at least one
        // child.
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
            // "-" is the count's placeholder before loading; the button must also be enabled, or
            // the click would be ignored.
            return nicerar.isEnabled() && !"-".equals(text(shop, R.id.textView_nicerarCount));
        });
        int nicerars = Integer.parseInt(text(shop, R.id.textView_nicerarCount));
        nicerar.performClick();
        // Selected and enabled again means the nicerar request has finished and the count has been
        // updated.
        TestBackend.waitUntil(() -> nicerar.isSelected() && nicerar.isEnabled());
        assertEquals(String.valueOf(nicerars + 1), text(shop, R.id.textView_nicerarCount));
        // the server kept it: a fresh screen shows the voice as nicerared
        RestaurantActivity again = shop("r2");
        waitFor(again, "麺屋 浪花");
        again.findViewById(R.id.tab_voice).performClick();
        waitFor(again, "つけ麺の大盛り無料キャンペーン中！");
        TestBackend.waitUntil(() -> again.findViewById(R.id.imageButton_nicerar).isSelected());
    }

    @Test
    public void singleVoiceOpensCommentsAndTheCommentIsCounted() {
        // Signs in to an existing seeded account rather than creating one.
        signIn("hanako", "hanako1234", false);
        AtomicReference<Voice> voice = new AtomicReference<>();
        // The voice is fetched through the model first because SingleVoiceActivity takes the whole
        // Voice object as an extra.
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
        // The controller is kept so the activity can be paused and resumed later, as if returning
        // from the comments screen.
        ActivityController<SingleVoiceActivity> controller = Robolectric.buildActivity(SingleVoiceActivity.class, intent).setup();
        SingleVoiceActivity single = controller.get();
        waitFor(single, "替え玉一玉サービス実施中。");
        TestBackend.waitUntil(() -> !"-".equals(text(single, R.id.textView_commentCount)));
        int comments = Integer.parseInt(text(single, R.id.textView_commentCount));

        // With INTENT_EXTRA_SHOW_COMMENTS set, the voice screen starts ReactionsActivity by
        // itself; the test picks up that recorded intent.
        Intent commentsIntent = shadowOf(single).getNextStartedActivity();
        assertEquals(ReactionsActivity.class.getName(), commentsIntent.getComponent().getClassName());
        ReactionsActivity reactions = Robolectric.buildActivity(ReactionsActivity.class, commentsIntent).setup().get();
        // The nanoTime suffix keeps this comment's text unique, so waitFor matches this comment
        // and not one from an earlier run.
        String text = "替え玉おいしかった " + System.nanoTime();
        ((EditText) reactions.findViewById(R.id.editText_comment)).setText(text);
        reactions.findViewById(R.id.button_send_comment).performClick();
        waitFor(reactions, text);

        controller.pause().resume();  // back on the voice: its counts are read again
        // On resume the counts are fetched again, so the comment count must now be one higher than
        // before.
        waitFor(single, String.valueOf(comments + 1));
        single.findViewById(R.id.layout_restaurant).performClick();
        Intent shop = shadowOf(single).getNextStartedActivity();
        // The restaurant row opens the shop with a serialized Restaurant under "restaurant", which
        // must be the voice's shop r4.
        assertEquals("r4", ((Restaurant) shop.getSerializableExtra("restaurant")).getObjectId());
    }

    /**
     * Sends a down and an up at one point a third of the way into the view, in view coordinates;
     * e.g. a 300x300 view is tapped at (100, 100), 50 ms apart.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 3f, y = v.getHeight() / 3f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The idle gives the map fragment time to attach and create its view before it is looked up by
     * R.id.map.
     */
    static View map(AppCompatActivity a) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    @Test
    public void editProposalWithHoursAndMapIsStoredAndShown() {
        // a shop of this test's own, registered the app's way
        AtomicReference<Restaurant> registered = new AtomicReference<>();
        Location location = new Location("");
        location.setLatitude(35.68);
        location.setLongitude(139.76);
        String name = "テスト麺 " + System.nanoTime();
        // Registers a fresh shop through the app's own call, so the edit below starts from known
        // values and touches no seeded shop.
        Restaurant.register(name, 13, "千代田区1-1", location, "麺ビル2F", new Restaurant.RestaurantLoadCallback() {
            @Override
            public void onSuccess(Restaurant restaurant) {
                registered.set(restaurant);
            }

            @Override
            public void onFailure(Exception error) {
                throw new AssertionError(error);
            }
        });
        TestBackend.waitUntil(() -> registered.get() != null);
        String id = registered.get().getObjectId();
        RestaurantActivity shop = shop(id);
        // The address line shown combines the registered prefecture, address and building parts.
        waitFor(shop, "住所：東京都 千代田区1-1 麺ビル2F");

        shop.findViewById(R.id.button_edit).performClick();
        RestaurantInfoEditingActivity edit = Robolectric.buildActivity(RestaurantInfoEditingActivity.class,
                shadowOf(shop).getNextStartedActivity()).setup().get();
        assertEquals(name, text(edit, R.id.nameEditText));
        ((EditText) edit.findViewById(R.id.nameEditText)).setText(name + "改");
        ((EditText) edit.findViewById(R.id.parkingEditText)).setText("3台");

        // opening hours: Sunday 11:00-21:00 (the pickers' first times)
        edit.findViewById(R.id.openingHourEditText).performClick();
        // Tapping the opening-hours field starts OpeningHourEditingActivity for a result instead
        // of opening a picker in place.
        ShadowActivity.IntentForResult hours = shadowOf(edit).getNextStartedActivityForResult();
        OpeningHourEditingActivity hourEditing = Robolectric.buildActivity(OpeningHourEditingActivity.class, hours.intent).setup().get();
        hourEditing.findViewById(R.id.addFrameButton).performClick();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first day in the day list, then confirms the dialog, which leads on to the
        // time pickers.
        days.getListView().performItemClick(null, 0, 0);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two TimePickerDialogs follow one another, opening and then closing time; each is
        // accepted at its preset time, and the looper is idled first so the next dialog is shown.
        for (int i = 0; i < 2; i++) {  // opening, then closing time
            ShadowLooper.idleMainLooper();
            ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
        // performIdentifierAction returns true only if the done item was handled, which is what
        // sets the hour editor's result.
        assertTrue(((Toolbar) hourEditing.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0));
        // Hands the hour editor's result back to the info editor, which then shows the new frame
        // in its field.
        shadowOf(edit).receiveResult(hours.intent, shadowOf(hourEditing).getResultCode(), shadowOf(hourEditing).getResultIntent());
        assertTrue(text(edit, R.id.openingHourEditText).contains("11:00〜21:00"));

        // a new place picked on the map
        tap(map(edit));
        // Tapping the small map starts the map editing screen for a result.
        ShadowActivity.IntentForResult place = shadowOf(edit).getNextStartedActivityForResult();
        RestaurantMapEditingActivity mapEditing = Robolectric.buildActivity(RestaurantMapEditingActivity.class, place.intent).setup().get();
        tap(map(mapEditing));
        assertTrue(((Toolbar) mapEditing.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0));
        shadowOf(edit).receiveResult(place.intent, shadowOf(mapEditing).getResultCode(), shadowOf(mapEditing).getResultIntent());

        // Sending posts the proposal; the editor finishes only after that, which is what waitUntil
        // waits for.
        assertTrue(((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.send, 0));
        TestBackend.waitUntil(edit::isFinishing);
        JsonObject proposal = null;
        // Scans every stored proposal and keeps the last one for this restaurant id; if none
        // matches, proposal stays null and the next assertion throws.
        for (JsonObject p : TestBackend.start().getStore().proposals) {
            if (id.equals(p.get("restaurantId").getAsString())) proposal = p.getAsJsonObject("proposal");
        }
        assertEquals(name + "改", proposal.get("name").getAsString());
        assertEquals("3台", proposal.get("parking").getAsString());
        assertEquals(1, proposal.getAsJsonArray("openingHourFrames").size());
        // The latitude must differ from the registered 35.68, showing the map tap moved the
        // location.
        assertTrue(proposal.get("latitude").getAsDouble() != 35.68);
        assertTrue("unchanged fields are not proposed", !proposal.has("phone") && !proposal.has("prefecture"));

        // A new shop screen reloads the shop, so the proposed name and parking must now appear.
        RestaurantActivity again = shop(id);
        waitFor(again, name + "改");
        waitFor(again, "駐車場：3台");
    }

    /**
     * A null word leaves the search box empty and a null row skips the extra wait, so callers can
     * open a bare search screen.
     */
    static SearchActivity searchFor(String word, String row) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor(search, "らーめん太陽");
        if (word != null) ((SearchView) search.findViewById(R.id.searchView)).setQuery(word, true);
        if (row != null) waitFor(search, row);
        return search;
    }

    /**
     * The tall screen lets the RecyclerView lay out enough rows for getChildAt(7), because it only
     * creates children for rows that fit on screen.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void searchHistoryKeepsTheFiveNewestAndATapSearchesAgain() {
        SearchActivity search = searchFor("太陽", "らーめん太陽");
        // Seven searches in all, 浪花 twice; newest first and without duplicates that is 浪花 一番星 渋谷
        // 港屋 北斗 太陽, so keeping five drops 太陽.
        for (String[] w : new String[][]{{"浪花", "麺屋 浪花"}, {"北斗", "札幌味噌 北斗"}, {"港屋", "横浜家系 港屋"},
                {"渋谷", "中華そば 渋谷亭"}, {"一番星", "博多とんこつ 一番星"}, {"浪花", "麺屋 浪花"}}) {
            ((SearchView) search.findViewById(R.id.searchView)).setQuery(w[0], true);
            waitFor(search, w[1]);
        }
        SearchActivity again = searchFor(null, "検索履歴");
        RecyclerView list = again.findViewById(R.id.recyclerView);
        StringBuilder rows = new StringBuilder();
        // Children 1 to 5 are read as the five history rows, and child 7 is read as the first shop
        // row; child 0 is not a history row.
        for (int i = 1; i <= 5; i++) rows.append(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText()).append(' ');
        assertEquals("浪花 一番星 渋谷 港屋 北斗 ", rows.toString());
        assertEquals("らーめん太陽", ((TextView) list.getChildAt(7).findViewById(R.id.textView_name)).getText().toString());
        // Child 5 is the oldest kept entry, 北斗, so tapping it must run that search again and list
        // its shop.
        list.getChildAt(5).performClick();
        waitFor(again, "札幌味噌 北斗");
    }

    static View row(Activity a, String name) {
        // The name's TextView sits two levels below the row view that has the badge and the
        // background.
        return (View) waitFor(a, name).getParent().getParent();
    }

    static int background(View v) {
        // Only works when the row's background is a ColorDrawable; any other drawable makes the
        // cast throw.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void joinedShopsMarkANewShopAndTintItUntilSeen() {
        // The first visit shows r1 with its badge and a tinted background and r2 with neither.
        SearchActivity first = searchFor(null, null);
        View r1 = row(first, "らーめん太陽"), r2 = row(first, "麺屋 浪花");
        assertEquals(View.VISIBLE, r1.findViewById(R.id.badge).getVisibility());
        assertEquals(View.GONE, r2.findViewById(R.id.badge).getVisibility());
        assertEquals(0xFFFFF8E1, background(r1));
        assertEquals(0xFFFFFFFF, background(r2));
        // A second search screen still shows the badge but no tint, so the seen state carries over
        // between activity instances.
        View seen = row(searchFor(null, null), "らーめん太陽");
        assertEquals(View.VISIBLE, seen.findViewById(R.id.badge).getVisibility());
        assertEquals(0xFFFFFFFF, background(seen));
    }

    @Test
    public void unknownShopShowsTheServerErrorAndAnUnchangedEditSendsNothing() {
        // An id the server does not know must end in a dialog showing the server's error text.
        shop("nope");
        assertNotNull(dialog("店舗が見つかりません"));

        RestaurantActivity shop = shop("r4");  // signed out
        waitFor(shop, "博多とんこつ 一番星");
        assertTrue(text(shop, R.id.textView_openingHour).contains("日曜日　定休日"));
        // With nobody signed in the follow button is hidden, while editing stays available.
        assertEquals(View.GONE, shop.findViewById(R.id.button_follow).getVisibility());
        shop.findViewById(R.id.button_edit).performClick();
        RestaurantInfoEditingActivity edit = Robolectric.buildActivity(RestaurantInfoEditingActivity.class,
                shadowOf(shop).getNextStartedActivity()).setup().get();
        // The proposal count is taken first so the test can show that sending an unchanged form
        // adds nothing.
        int proposals = TestBackend.start().getStore().proposals.size();
        assertTrue(((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.send, 0));
        assertNotNull(dialog("内容が変更されていません"));
        // The editor stays open after refusing to send an unchanged form.
        assertFalse(edit.isFinishing());
        assertEquals(proposals, TestBackend.start().getStore().proposals.size());
    }

    /** The ids of a page of the shop's followers, newest first. */
    private static String followers(String shopId, int skip, int limit) {
        AtomicReference<String> ids = new AtomicReference<>();
        // The result is built as a string: followers' user ids, each followed by a space, or the
        // exception's text on failure, so a failure shows up in the assertEquals message.
        Restaurant.Follow.loadFollowers(shopId, skip, limit, new FollowInfo.ListCallback<FollowInfo>() {
            public void onSuccess(ArrayList<FollowInfo> list) {
                StringBuilder b = new StringBuilder();
                for (FollowInfo f : list) b.append(((Restaurant.Follow) f).getFromUser().getObjectId()).append(' ');
                ids.set(b.toString());
            }
            public void onFailure(Exception e) { ids.set(e.toString()); }
        });
        TestBackend.waitUntil(() -> ids.get() != null);
        return ids.get();
    }

    @Test
    public void shopDataFromTheServerPagesAndFailsAndAShopKnownByItsIdAloneIsNotEnabled() {
        // A Restaurant made from an id alone counts as not new, since it has an id, but its
        // account is not enabled because no data was loaded.
        Restaurant idOnly = new Restaurant("r1");
        assertFalse(idOnly.isNew());
        assertFalse(idOnly.isAccountEnabled());

        // With skip 0 and limit 2 both followers come back newest first; skip 1 and limit 1 then
        // leaves only the older one, u1.
        assertEquals("u2 u1 ", followers("r1", 0, 2)); // seed: u1, then u2 followed r1
        assertEquals("u1 ", followers("r1", 1, 1));

        AtomicReference<Exception> error = new AtomicReference<>();
        // Loading posts for an unknown shop must report an exception through the callback; the
        // test ends once any error arrives.
        Post.loadRestaurantPosts("nope", null, (posts, e) -> error.set(e));
        TestBackend.waitUntil(() -> error.get() != null);
    }
}

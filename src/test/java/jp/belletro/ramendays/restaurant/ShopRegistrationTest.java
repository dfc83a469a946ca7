/*
 * Tests registering a shop that is not listed, both from the post flow and from the registration
 * screen directly, and reporting closed or duplicated shops. Helpers build the registration screen
 * from a name, location and address, run a search, and find the latest proposal of a given type
 * for a shop in the backend's Store. Screens are chained by hand: each next activity is built from
 * the intent the last one started, and its result is passed back with receiveResult. Some rows are
 * Compose views, read through their semantics tree and tapped with raw touch events.
 */
package jp.belletro.ramendays.restaurant;

import static jp.belletro.ramendays.restaurant.ShopTest.dialog;
import static jp.belletro.ramendays.restaurant.ShopTest.map;
import static jp.belletro.ramendays.restaurant.ShopTest.shop;
import static jp.belletro.ramendays.restaurant.ShopTest.tap;
import static jp.belletro.ramendays.restaurant.ShopTest.text;
import static jp.belletro.ramendays.restaurant.ShopTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Store;
import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.post.PhotoPickerActivity;
import jp.belletro.ramendays.post.PostComposeActivity;
import jp.belletro.ramendays.post.RestaurantSelectionActivity;
import jp.belletro.ramendays.restaurant.registration.RestaurantMapEditingActivity;
import jp.belletro.ramendays.restaurant.registration.RestaurantRegistrationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopRegistrationTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    private static Store store() {
        return TestBackend.start().getStore();
    }

    /**
     * A fixed point in Shinjuku with an empty provider name; seeded shops count as near to it or
     * far from it.
     */
    private static Location shinjuku() {
        Location location = new Location("");
        location.setLatitude(35.6905);
        location.setLongitude(139.7000);
        return location;
    }

    /**
     * Builds the selection screen and starts a search; results arrive later, so callers wait for
     * them.
     */
    private static RestaurantSelectionActivity search(Intent intent, String words) {
        RestaurantSelectionActivity selection = Robolectric.buildActivity(RestaurantSelectionActivity.class, intent).setup().get();
        ((EditText) selection.findViewById(R.id.editText_search)).setText(words);
        selection.findViewById(R.id.button_search).performClick();
        return selection;
    }

    /**
     * The name and location travel as extras, with a null location meaning no place yet; the
     * address is typed in after setup.
     */
    private static RestaurantRegistrationActivity registration(String name, Location location, String address) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestaurantRegistrationActivity.class)
                .putExtra("name", name).putExtra("location", location);
        RestaurantRegistrationActivity registration = Robolectric.buildActivity(RestaurantRegistrationActivity.class, intent).setup().get();
        ((EditText) registration.findViewById(R.id.addressEditText)).setText(address);
        return registration;
    }

    /**
     * Returns the last matching proposal in store order, or null when there is none, so a test can
     * check that nothing was sent.
     */
    private static JsonObject lastProposal(String type, String restaurantId) {
        JsonObject found = null;
        for (JsonObject p : store().proposals) {
            if (type.equals(p.get("type").getAsString()) && restaurantId.equals(p.get("restaurantId").getAsString())) found = p;
        }
        return found;
    }

    /**
     * A shop that search cannot find is registered from the post's shop selection, moved on the
     * map, picked for the post, and found by a later search.
     */
    @Test
    public void unlistedShopIsRegisteredFromThePostAndSearchFindsIt() {
        TestBackend.signIn("taro", "taro1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The photo Uri need not exist: the capture hands over the time and location, and
        // confirming starts compose.
        Uri photo = Uri.parse("file:///none.jpg");
        picker.onCaptureImage(photo, new Date(), shinjuku());
        picker.onConfirm(photo);
        PostComposeActivity compose = Robolectric.buildActivity(PostComposeActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();

        compose.findViewById(R.id.button_place).performClick();
        Intent select = shadowOf(compose).getNextStartedActivity();
        // A unique name, so the search finds nothing and offers registration.
        String name = "新麺 " + System.nanoTime();
        RestaurantSelectionActivity selection = search(select, name);
        waitFor(selection, "お店が見つかりませんでした");
        waitFor(selection, "お店を登録する").performClick();

        ShadowActivity.IntentForResult toRegister = shadowOf(selection).getNextStartedActivityForResult();
        RestaurantRegistrationActivity registration = Robolectric.buildActivity(RestaurantRegistrationActivity.class, toRegister.intent).setup().get();
        assertEquals(name, text(registration, R.id.nameEditText));
        // The shop count before registering; it must not change until the register button
        // succeeds.
        int shops = store().restaurants.size();
        registration.findViewById(R.id.button_register).performClick();  // no address yet
        assertEquals("住所を入力してください", ((EditText) registration.findViewById(R.id.addressEditText)).getError().toString());
        ((EditText) registration.findViewById(R.id.addressEditText)).setText("新宿区西新宿9-9");
        ((EditText) registration.findViewById(R.id.buildingEditText)).setText("麺ビル3F");
        ((Spinner) registration.findViewById(R.id.prefs_spinner)).setSelection(13);

        // the place is moved on the map editor, as the editing screen does it
        tap(map(registration));
        // Tapping the map starts the map editor with the current place as its default location.
        ShadowActivity.IntentForResult place = shadowOf(registration).getNextStartedActivityForResult();
        assertNotNull(place.intent.getParcelableExtra("defaultLocation"));
        RestaurantMapEditingActivity mapEditing = Robolectric.buildActivity(RestaurantMapEditingActivity.class, place.intent).setup().get();
        // A tap in the editor moves the place, and done returns it; passing that result back must
        // not create a shop.
        tap(map(mapEditing));
        assertTrue(((Toolbar) mapEditing.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0));
        shadowOf(registration).receiveResult(place.intent, shadowOf(mapEditing).getResultCode(), shadowOf(mapEditing).getResultIntent());
        assertEquals(shops, store().restaurants.size());

        registration.findViewById(R.id.button_register).performClick();
        TestBackend.waitUntil(registration::isFinishing);
        Restaurant registered = (Restaurant) shadowOf(registration).getResultIntent().getSerializableExtra("restaurant");
        assertEquals(name, registered.getName());
        Store.Restaurant stored = store().restaurants.get(registered.getObjectId());
        assertEquals("麺ビル3F", stored.building);
        // The stored latitude differs from the starting point, so the moved place, not the initial
        // one, was saved.
        assertTrue(stored.latitude != 35.6905);

        // the new shop is the post's shop
        shadowOf(selection).receiveResult(toRegister.intent, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
        // Given the registration result, selection finishes at once with the new shop, which
        // compose then shows on its place button.
        assertTrue(selection.isFinishing());
        shadowOf(compose).receiveResult(select, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertEquals(name, text(compose, R.id.button_place));

        // and shop search finds it afterwards
        RestaurantSelectionActivity again = search(select, name);
        // The address line joins the prefecture, the typed address and the building; the register
        // button stays hidden when the search finds a shop.
        waitFor(again, "東京都 新宿区西新宿9-9 麺ビル3F");
        assertEquals(View.GONE, again.findViewById(R.id.button_register_restaurant).getVisibility());
    }

    /**
     * A seeded shop with a similar name near the location is offered as a candidate instead of
     * registering at once; its detail opens read-only, and tapping the row takes it.
     */
    @Test
    public void likeNamedShopNearbyIsOfferedFirstAndTakenInstead() {
        RestaurantRegistrationActivity registration = registration("太陽", shinjuku(), "新宿区西新宿1-1-1");
        int shops = store().restaurants.size();
        registration.findViewById(R.id.button_register).performClick();
        RecyclerView list = registration.findViewById(R.id.recyclerView);
        // The looper is idled a little on each poll so that the candidate list gets laid out.
        TestBackend.waitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return list.getChildCount() > 0;
        });
        View row = list.getChildAt(0);
        // The Compose row's texts, each followed by a bar: name, address, and the detail button.
        assertEquals("らーめん太陽|東京都 新宿区西新宿1-1-1 太陽ビル1F|詳細|", texts(row));
        assertEquals(View.VISIBLE, registration.findViewById(R.id.textView_candidates).getVisibility());
        assertEquals(shops, store().restaurants.size());

        // A point 40 dp from the right edge, converted with the screen density, hits the trailing
        // button.
        tapAt(row, row.getWidth() - 40 * row.getResources().getDisplayMetrics().density);  // the trailing button
        Intent detail = shadowOf(registration).getNextStartedActivity();
        // The detail is opened with editing disabled, so the edit and duplicate-report buttons are
        // hidden.
        assertTrue(detail.getBooleanExtra("disableEditing", false));
        RestaurantActivity shop = Robolectric.buildActivity(RestaurantActivity.class, detail).setup().get();
        waitFor(shop, "住所：東京都 新宿区西新宿1-1-1 太陽ビル1F");
        assertEquals(View.GONE, shop.findViewById(R.id.button_edit).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.button_report_duplicated).getVisibility());

        // A tap a third of the way in selects the candidate itself, which ends registration with
        // the seeded shop and adds none.
        tapAt(row, row.getWidth() / 3f);
        assertTrue(registration.isFinishing());
        assertEquals("r1", ((Restaurant) shadowOf(registration).getResultIntent().getSerializableExtra("restaurant")).getObjectId());
        assertEquals(shops, store().restaurants.size());
    }

    /** The texts of a composable's semantics nodes, in order. */
    private static String texts(View composeView) {
        // The row's first child is the Compose root; its unmerged tree keeps each text node
        // separate.
        StringBuilder texts = new StringBuilder();
        collect(((ViewRootForTest) ((ViewGroup) composeView).getChildAt(0)).getSemanticsOwner().getUnmergedRootSemanticsNode(), texts);
        return texts.toString();
    }

    /**
     * Walks depth first, parent before children, appending each text of a node followed by a bar.
     */
    private static void collect(SemanticsNode node, StringBuilder texts) {
        List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
        if (text != null) for (AnnotatedString t : text) texts.append(t.getText()).append('|');
        for (SemanticsNode child : node.getChildren()) collect(child, texts);
    }

    /** A tap at x in the row's upper half, where the trailing button stands. */
    private static void tapAt(View v, float x) {
        // ACTION_DOWN is 0 and ACTION_UP is 1, so the down event is stamped at t and the up event
        // at t + 50 ms; idling 50 ms after each lets the looper process it.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + action * 50, action, x, v.getHeight() / 4f, 0));
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * An empty name and a missing place are refused, and a namesake far away is not offered as a
     * candidate.
     */
    @Test
    public void registrationChecksNameAndPlaceAndAFarNamesakeIsNoCandidate() {
        RestaurantRegistrationActivity noName = registration("", shinjuku(), "新宿区1-1");
        noName.findViewById(R.id.button_register).performClick();
        assertEquals("店名を入力してください", ((EditText) noName.findViewById(R.id.nameEditText)).getError().toString());

        RestaurantRegistrationActivity noPlace = registration("浪花", null, "新宿区1-1");
        noPlace.findViewById(R.id.button_register).performClick();
        // Without a location the screen asks for a map tap in a dialog and stays open.
        assertNotNull(dialog("地図をタップしてお店の位置を指定してください"));
        assertTrue(!noPlace.isFinishing());

        // 麺屋 浪花 is in Osaka: far from Shinjuku, so the shop is registered at once
        RestaurantRegistrationActivity far = registration("浪花", shinjuku(), "新宿区1-1");
        far.findViewById(R.id.button_register).performClick();
        TestBackend.waitUntil(far::isFinishing);
        assertEquals(View.GONE, far.findViewById(R.id.textView_candidates).getVisibility());
        assertEquals("浪花", ((Restaurant) shadowOf(far).getResultIntent().getSerializableExtra("restaurant")).getName());
    }

    /**
     * A second shop with the same name nearby is registered anyway after the candidate offer; its
     * duplicate report must name only the shop tapped in the dialog.
     */
    @Test
    public void duplicateIsReportedWithTheTappedShopOnly() {
        RestaurantRegistrationActivity first = registration("双子 " + System.nanoTime(), shinjuku(), "新宿区2-2");
        first.findViewById(R.id.button_register).performClick();
        TestBackend.waitUntil(first::isFinishing);
        Restaurant one = (Restaurant) shadowOf(first).getResultIntent().getSerializableExtra("restaurant");
        RestaurantRegistrationActivity second = registration(one.getName(), shinjuku(), "新宿区2-2");
        second.findViewById(R.id.button_register).performClick();
        View candidates = second.findViewById(R.id.textView_candidates);
        TestBackend.waitUntil(() -> candidates.getVisibility() == View.VISIBLE);  // offered first: registered anyway
        // Pressing register again while the candidates show goes ahead and registers.
        second.findViewById(R.id.button_register).performClick();
        TestBackend.waitUntil(second::isFinishing);
        Restaurant two = (Restaurant) shadowOf(second).getResultIntent().getSerializableExtra("restaurant");

        RestaurantActivity shop = shop(two.getObjectId());  // the second of two namesakes
        waitFor(shop, "重複を報告する").performClick();
        View decor = waitForDialog(one.getName());
        decor.findViewById(R.id.confirmButton).performClick();  // nothing tapped: nothing sent
        ShadowLooper.idleMainLooper();
        assertEquals(null, lastProposal("duplicated", two.getObjectId()));

        // Clears the recorded dialogs so waitForDialog finds the new dialog and not the one just
        // used.
        ShadowDialog.reset();
        shop.findViewById(R.id.button_report_duplicated).performClick();
        decor = waitForDialog(one.getName());
        ((View) ShopTest.find(decor, one.getName()).getParent()).performClick();
        decor.findViewById(R.id.confirmButton).performClick();
        TestBackend.waitUntil(() -> lastProposal("duplicated", two.getObjectId()) != null);
        assertEquals(one.getObjectId(), lastProposal("duplicated", two.getObjectId()).get("duplicatedRestaurantId").getAsString());
        TestBackend.waitUntil(() -> "ご報告ありがとうございました".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits until the latest dialog's window contains the given text, then returns its decor view
     * so buttons can be found in it.
     */
    private static View waitForDialog(String text) {
        TestBackend.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShopTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * A closed shop is reported only after the confirmation's positive button; cancelling sends
     * nothing.
     */
    @Test
    public void closedShopIsReportedAfterConfirmationAndALoneShopHasNoDuplicate() {
        RestaurantActivity shop = shop("r5");
        waitFor(shop, "閉店を報告する").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, lastProposal("closed", "r5"));

        shop.findViewById(R.id.button_report_closed).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil(() -> lastProposal("closed", "r5") != null);
        TestBackend.waitUntil(() -> "ご報告ありがとうございました".equals(ShadowToast.getTextOfLatestToast()));

        // 横浜家系 港屋 has no namesake: the screen says so and offers no list
        ShadowDialog.reset();
        shop.findViewById(R.id.button_report_duplicated).performClick();
        // For a shop without a namesake, the report opens a dialog saying none were found.
        assertNotNull(dialog("似た名前のお店が見つかりませんでした"));
    }
}

/*
 * Robolectric tests of the "行きたい！" list, driven through the real shop, main and list screens
 * against a test backend started once for the class. The helpers tap a shop screen's button until
 * its label flips, read the stored list as a string of shop ids, read the drawn rows as "name /
 * address" lines, open the list the way the main menu does, and give the phone a known location in
 * Osaka. Each test checks both the order kept on the device and the order the open list draws,
 * including how shops are placed once the phone's distance to them is known.
 */
package jp.belletro.ramendays.restaurant;

import static jp.belletro.ramendays.restaurant.ShopTest.dialog;
import static jp.belletro.ramendays.restaurant.ShopTest.shop;
import static jp.belletro.ramendays.restaurant.ShopTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.user.ToGo;
import jp.belletro.ramendays.user.ToGoListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The "行きたい！" list: the shop screen's button, the list screen from the main menu, and its redraws. */
@RunWith(RobolectricTestRunner.class)
public class ToGoTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /** Taps the shop screen's button from one state to the other (no user signed in). */
    static void toggle(String id, String from, String to) {
        // Waiting for the second label makes sure the add or removal has reached the shop screen
        // before the caller reads the stored list.
        RestaurantActivity shop = shop(id);
        waitFor(shop, from).performClick();
        waitFor(shop, to);
    }

    /**
     * Joins the restaurant ids in list order with single spaces and trims the last space, so [r2,
     * r1] gives "r2 r1" and an empty list gives "".
     */
    static String ids(ArrayList<ToGo> list) {
        StringBuilder b = new StringBuilder();
        for (ToGo toGo : list) b.append(toGo.getRestaurantObjectId()).append(' ');
        return b.toString().trim();
    }

    /** The rows the list shows, "name / address" each, after the list has been drawn. */
    static String rows(ToGoListActivity list) {
        // Lets queued layout and adapter work run, so the children read below match the list's
        // current data.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        StringBuilder b = new StringBuilder();
        // Only rows that are laid out are read, and nothing is read while the RecyclerView is
        // hidden, so an empty list reads as "".
        for (int i = 0; rv.getVisibility() == View.VISIBLE && i < rv.getChildCount(); i++) {
            b.append(((TextView) rv.getChildAt(i).findViewById(R.id.textView)).getText()).append(" / ")
                    .append(((TextView) rv.getChildAt(i).findViewById(R.id.detailTextView)).getText()).append('\n');
        }
        return b.toString();
    }

    static ToGoListActivity openListFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_togo_list);
        // The list is built from the intent the menu item actually started, so it gets whatever
        // extras the menu adds.
        Intent open = shadowOf(main).getNextStartedActivity();
        // visible() attaches the window, without which the RecyclerView would lay out no rows for
        // rows() to read.
        return Robolectric.buildActivity(ToGoListActivity.class, open).setup().visible().get();
    }

    static void placePhoneInOsaka() {
        RamenDays app = RamenDays.getInstance();
        // Permission and a last known GPS fix must both be in place before the list opens, since
        // the tests open a new list after calling this.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location osaka = new Location(LocationManager.GPS_PROVIDER);
        osaka.setLatitude(34.70);
        osaka.setLongitude(135.50);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, osaka);
    }

    @Test
    public void shopScreenAddsAndTakesOffShopsAndTheListIsKept() {
        toggle("r1", "行きたい！", "行きたい！済");
        toggle("r2", "行きたい！", "行きたい！済");
        // what a new launch reads from the device
        assertEquals("r2 r1", ids(ToGo.getToGoList(RamenDays.getInstance())));

        // Flipping r1 back takes it off and leaves r2 in place.
        toggle("r1", "行きたい！済", "行きたい！");
        assertEquals("r2", ids(ToGo.getToGoList(RamenDays.getInstance())));
        assertFalse(RamenDays.getInstance().isAddedToToGoList("r1"));
    }

    @Test
    public void menuOpensTheListNearestFirstAndARowOpensTheShop() {
        // With nothing added yet, the list shows its empty view instead of rows.
        assertEquals(View.VISIBLE, openListFromMenu().findViewById(R.id.empty_view).getVisibility());
        toggle("r1", "行きたい！", "行きたい！済");  // Tokyo
        toggle("r3", "行きたい！", "行きたい！済");  // Sapporo
        toggle("r2", "行きたい！", "行きたい！済");  // Osaka

        // no location permission: the kept order, newest first
        assertEquals("麺屋 浪花 / 大阪府 大阪市北区梅田2-2-2\n札幌味噌 北斗 / 北海道 札幌市中央区南3条西3丁目\n"
                + "らーめん太陽 / 東京都 新宿区西新宿1-1-1 太陽ビル1F\n", rows(openListFromMenu()));

        // From here on the list can sort by distance: from Osaka, Osaka comes first and Tokyo
        // before Sapporo.
        placePhoneInOsaka();
        ToGoListActivity list = openListFromMenu();
        // Polled, since the sorted order only appears after the location and shop data have been
        // read.
        TestBackend.waitUntil(() -> rows(list).startsWith("麺屋 浪花 / 大阪府 大阪市北区梅田2-2-2\nらーめん太陽"));
        // The distance order is also written back to the list kept on the device.
        assertEquals("r2 r1 r3", ids(ToGo.getToGoList(RamenDays.getInstance())));

        ((View) waitFor(list, "札幌味噌 北斗").getParent()).performClick();
        RestaurantActivity shop = Robolectric.buildActivity(RestaurantActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(shop, "住所：北海道 札幌市中央区南3条西3丁目");
        // The shop opened from the list shows itself as already added.
        waitFor(shop, "行きたい！済");
    }

    @Test
    public void openListRedrawsWhenAShopIsAddedOrTakenOff() {
        // The list is opened before any shop is added, so the rows below can only appear through
        // redraws of the open list.
        ToGoListActivity list = openListFromMenu();
        toggle("r4", "行きたい！", "行きたい！済");
        toggle("r5", "行きたい！", "行きたい！済");
        // r5 (港屋) was added after r4 (一番星), so it is drawn first.
        TestBackend.waitUntil(() -> rows(list).startsWith("横浜家系 港屋 / 神奈川県 横浜市西区南幸1-5-5\n博多とんこつ"));

        ((View) waitFor(list, "横浜家系 港屋").getParent()).performLongClick();
        // Cancelling the long-press dialog leaves both shops on the list.
        dialog("キャンセル").performClick();
        assertEquals(2, RamenDays.getInstance().getToGoList().size());
        ((View) waitFor(list, "博多とんこつ 一番星").getParent()).performLongClick();
        dialog("外す").performClick();
        // After 一番星 is taken off, 港屋 is the only row left.
        TestBackend.waitUntil(() -> rows(list).equals("横浜家系 港屋 / 神奈川県 横浜市西区南幸1-5-5\n"));
        ((View) waitFor(list, "横浜家系 港屋").getParent()).performLongClick();
        dialog("外す").performClick();
        // Taking off the last shop brings back the empty view.
        TestBackend.waitUntil(() -> list.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        // The shop screen shows r4 as not added again.
        toggle("r4", "行きたい！", "行きたい！済");
    }

    @Test
    public void aShopAddedOnceTheLocationIsKnownTakesItsPlaceByDistance() {
        toggle("r1", "行きたい！", "行きたい！済");
        toggle("r2", "行きたい！", "行きたい！済");
        placePhoneInOsaka();
        ToGoListActivity list = openListFromMenu();
        // Once this row is drawn, the list has the phone's location and has sorted by distance.
        TestBackend.waitUntil(() -> rows(list).startsWith("麺屋 浪花"));
        // from Osaka, Sapporo goes last and Yokohama before Tokyo, not to the front
        toggle("r3", "行きたい！", "行きたい！済");
        toggle("r5", "行きたい！", "行きたい！済");
        // The new shops are placed by distance from Osaka among r2 and r1, not put in front as in
        // the kept order.
        assertEquals("r2 r5 r1 r3", ids(ToGo.getToGoList(RamenDays.getInstance())));
        // The open list redraws with 港屋 second, as in the stored order.
        TestBackend.waitUntil(() -> rows(list).startsWith("麺屋 浪花 / 大阪府 大阪市北区梅田2-2-2\n横浜家系 港屋"));
    }

    @Test
    public void takingOffAShopNotOnTheListChangesNothingAndTellsNoOne() {
        // r6 is the only shop on the list.
        toggle("r6", "行きたい！", "行きたい！済");
        // Counts every list-changed broadcast sent after this point.
        AtomicInteger sent = new AtomicInteger();
        LocalBroadcastManager.getInstance(RamenDays.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.incrementAndGet();
            }
        }, new IntentFilter(RamenDays.BROADCAST_CHANGED_TOGOLIST));
        // r1 was never added, so removing it reports false.
        assertFalse(RamenDays.getInstance().removeFromToGo("r1"));
        assertEquals(0, sent.get());
        // The stored list is unchanged.
        assertEquals("r6", ids(ToGo.getToGoList(RamenDays.getInstance())));
    }
}

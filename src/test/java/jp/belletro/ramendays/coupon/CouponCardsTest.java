/*
 * Robolectric tests of the coupon list cards and of the coupon-notification question on the map,
 * run against the shared test backend started once for the class. The first test adds two coupons
 * to the backend's store and walks from the main menu to the map and on to the new-coupons list.
 * It lays out every row by scrolling, then rebinds held rows to other positions to check that
 * leftover styling and visibility are reset. It takes its coupons out again in a finally block.
 * The other two tests share acceptCouponNotifications, which sets permissions and a last-known
 * fix, opens the map and accepts the question, then checks that notifications stay off.
 */
package jp.belletro.ramendays.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import backend.Store;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CouponCardsTest {

    @BeforeClass
    public static void startBackend() {
        // Runs once for the class so that every activity built in the tests can load from the
        // backend.
        TestBackend.start();
    }

    /**
     * Goes the way a user does: it builds MainActivity, clicks the coupons menu item, and builds
     * CouponMapActivity from the intent that click started, so the map gets whatever extras the
     * main screen puts on it.
     */
    private static CouponMapActivity openMapFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_coupons);
        return Robolectric.buildActivity(CouponMapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Builds a store coupon for restaurant r4 whose name equals its id and whose end date lies far
     * ahead. Only the smart-pass flag, feature id, type, regular price and start date vary between
     * callers, and a null featureId or regularPrice is stored as null.
     */
    private static Store.Coupon coupon(String id, boolean smartpass, Integer featureId, int type, Integer regularPrice, String startDate) {
        Store.Coupon c = new Store.Coupon();
        c.couponId = id;
        c.restaurantId = "r4";
        c.onlySmartpass = smartpass;
        c.featureId = featureId;
        c.type = type;
        c.regularPrice = regularPrice;
        c.name = id;
        c.startDate = startDate;
        c.endDate = "2099/06/30";
        return c;
    }

    @Test
    public void newCouponCardsShowEachKindOfCouponAfterRecyclingAndOpenTheirDetail() {
        // start() is called again here only to get the store it returns; the two coupons put into
        // it are removed in the finally block so later tests see the seed set unchanged.
        Store store = TestBackend.start().getStore();
        // A smart-pass coupon without a feature, and one whose feature the list doesn't know.
        store.coupons.put("cpS", coupon("cpS", true, null, CouponType.INSTANCE.getFREE(), 0, "2023/06/01"));
        store.coupons.put("cpF", coupon("cpF", false, 9, CouponType.INSTANCE.getELSE(), 500, "2023/05/01"));
        try {
            // Marking the geofence question as already shown keeps the map from asking it, so the
            // menu click leads straight on to the new-coupons screen.
            RamenDays.getInstance().setHasDisplayedCouponGeofenceDialog(true);
            CouponMapActivity map = openMapFromMenu();
            shadowOf(map).clickMenuItem(R.id.new_coupon);
            NewCouponsActivity activity = Robolectric.buildActivity(NewCouponsActivity.class, shadowOf(map).getNextStartedActivity()).setup().visible().get();
            RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            // The list fills asynchronously from the backend, so the test waits for at least one
            // row before counting.
            TestBackend.waitUntil(() -> list.getChildCount() > 0);
            // cp4, cp3 (no regular price), cp2 (free, regular price 100), cp1, cpS, cpF
            assertEquals(6, list.getAdapter().getItemCount());
            // Scrolling to each position and idling the main looper makes the layout manager
            // attach that row, so findViewByPosition returns a view and not null.
            View[] rows = new View[6];
            for (int i = 0; i < rows.length; i++) {
                list.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                rows[i] = list.getLayoutManager().findViewByPosition(i);
            }
            // Position 1 is cp3, which has no regular price, so its regular-price label is hidden.
            assertEquals(View.GONE, rows[1].findViewById(R.id.label_coupon_regular).getVisibility());
            // Position 5 is cpF: its end date comes from the coupon() helper, and its regular
            // price of 500 is shown even though the list doesn't know its feature id 9.
            assertEquals("有効期限：2099/06/30", ((TextView) rows[5].findViewById(R.id.label_available_date)).getText().toString());
            assertEquals("通常価格：¥500", ((TextView) rows[5].findViewById(R.id.label_coupon_regular)).getText().toString());

            // The card that showed cp2's bold "無料" is recycled for cp4's special price.
            TextView special = rows[2].findViewById(R.id.label_coupon_special);
            TextView arrow = rows[2].findViewById(R.id.label_arrow);
            // Before rebinding, cp2's free label is drawn at 18sp, that is 18 times the scaled
            // density in pixels.
            assertEquals(18f * special.getResources().getDisplayMetrics().scaledDensity, special.getTextSize(), 0.01);
            // Binding position 0 (cp4) into the holder that showed cp2 must give the special price
            // the arrow's typeface, size and colour instead of keeping the bold free-label style.
            list.getAdapter().bindViewHolder(list.getChildViewHolder(rows[2]), 0);
            assertEquals("700円", special.getText().toString());
            assertSame(arrow.getTypeface(), special.getTypeface());
            assertEquals(arrow.getTextSize(), special.getTextSize(), 0.01);
            assertEquals(arrow.getCurrentTextColor(), special.getCurrentTextColor());
            // The card that showed cpF (no special price, no arrow) is recycled for cp2's "100円 → 無料".
            list.getAdapter().bindViewHolder(list.getChildViewHolder(rows[5]), 2);
            // cpF's row left the arrow and special-price labels hidden; after it is rebound to
            // cp2, both must be shown again.
            assertEquals(View.VISIBLE, rows[5].findViewById(R.id.label_arrow).getVisibility());
            assertEquals(View.VISIBLE, rows[5].findViewById(R.id.label_coupon_special).getVisibility());

            // Each expected screen-view name pairs with the tap position at the same index:
            // position 0 is cp4, 1 is cp3 and 4 is cpS, and the detail intent carries that name as
            // an extra.
            String[] screens = {"誰でも使えるクーポン詳細", "スマパス専用特集クーポン詳細", "スマパス専用クーポン詳細"};
            int[] taps = {0, 1, 4};
            for (int i = 0; i < taps.length; i++) {
                // Scrolling first makes sure the tapped row is attached; a null view here would
                // end the test with a NullPointerException.
                list.scrollToPosition(taps[i]);
                ShadowLooper.idleMainLooper();
                list.getLayoutManager().findViewByPosition(taps[i]).performClick();
                Intent detail = shadowOf(activity).getNextStartedActivity();
                assertEquals(screens[i], detail.getStringExtra(CouponDetailActivity.INTENT_EXTRA_SCREEN_VIEW));
            }
        } finally {
            store.coupons.remove("cpS");
            store.coupons.remove("cpF");
        }
    }

    @Test
    public void acceptingCouponNotificationsWithoutAKnownLocationLeavesThemOff() {
        // No last-known fix (null) but both permissions: the question is still accepted, and
        // notifications must stay off.
        acceptCouponNotifications(null, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void acceptingCouponNotificationsWithOnlyTheApproximateLocationLeavesThemOff() {
        // A known fix but only the coarse permission granted: the helper expects notifications to
        // stay off here as well.
        android.location.Location shinjuku = new android.location.Location(LocationManager.GPS_PROVIDER);
        shinjuku.setLatitude(35.6909);
        shinjuku.setLongitude(139.7003);
        acceptCouponNotifications(shinjuku, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The phone is at the place (null: unknown) with the permissions given; the user accepts, and geofences can't be set. */
    private static void acceptCouponNotifications(android.location.Location place, String... permissions) {
        RamenDays app = RamenDays.getInstance();
        // Only the listed permissions are granted, so in the coarse-only case fine location stays
        // denied.
        shadowOf(app).grantPermissions(permissions);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Passing null leaves the GPS provider without a last fix, which is the unknown-place
        // case.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, place);
        openMapFromMenu();
        // Beside what the map tells (no location: a time-out), the coupon notification question is asked.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            // Only the dialog whose message starts with the notification question gets its
            // positive button pressed; the map's other dialogs, such as a time-out, are left
            // alone.
            if (message.getText().toString().startsWith("クーポンが使えるお店の近く")) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // Idling runs what the accept handler posted to the main looper, so the checks see the
        // state after the geofence attempt.
        ShadowLooper.idleMainLooper();
        assertFalse(app.isTurnOnCouponNotification);
        // Both the in-memory flag and the stored preference (read with false as the default) must
        // remain off.
        assertFalse(app.getSharedPreferences(RamenDays.PREF_KEY_COUPON_NOTIFICATION_ENABLED, Context.MODE_PRIVATE)
                .getBoolean(RamenDays.DATA_KEY_COUPON_NOTIFICATION_ENABLED, false));
    }
}

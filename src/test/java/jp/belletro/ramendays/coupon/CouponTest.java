/*
 * Robolectric tests of the coupon features end to end against the shared test backend. They cover
 * the coupon map and its markers, the new-coupons list and its reload, the feature screen, coupon
 * use with its monthly limit, the geofence question with the notifications that follow, and the
 * coupon badge on timeline rows. Small helpers give the phone a GPS fix, open screens the way a
 * user would and drive dialogs. use() and deliverTransition() each wrap a multi-step exchange with
 * the backend or the geofencing host. Tests that depend on a user with no coupon uses, or on the
 * geofence question being skipped, set that up themselves.
 */
package jp.belletro.ramendays.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.restaurant.RestaurantActivity;
import jp.belletro.ramendays.user.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    private static RamenDays app() {
        return RamenDays.getInstance();
    }

    /**
     * Stamps the fix with the current time; a Location built without setTime carries time 0.
     */
    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Grants both location permissions, turns the GPS provider on and sets its last fix to the
     * Shinjuku point, the same point the map test later turns into a screen position to tap r1's
     * marker.
     */
    private static void placePhoneInShinjuku() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(35.6909, 139.7003));
    }

    private static CouponMapActivity openMapFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_coupons);
        // Unlike the other tests' way in, this also makes the map activity visible, since its map
        // view later takes touch events.
        return Robolectric.buildActivity(CouponMapActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the message text from the latest dialog's decor view; with no dialog shown yet this
     * throws a NullPointerException.
     */
    private static String alertMessage() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static void clickAlert(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling after the click runs the work the button handler posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private static CouponDetailActivity detail(Intent intent) {
        CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class, intent).setup().get();
        // Waits for the use button to be enabled, the sign that the detail has loaded, before
        // handing the screen to the test.
        TestBackend.waitUntil(() -> detail.findViewById(R.id.button_use_coupon).isEnabled());
        return detail;
    }

    /** Uses the coupon; returns what the overlay said. */
    private static String use(CouponDetailActivity detail) {
        // Taps use and confirms the alert. The overlay with the remaining-uses label appears once
        // the backend answers, and its text is read before the overlay is closed.
        detail.findViewById(R.id.button_use_coupon).performClick();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        TestBackend.waitUntil(() -> detail.findViewById(R.id.rest_count_label) != null);
        String said = text(detail.getWindow().getDecorView(), R.id.rest_count_label);
        // Closing the overlay reloads the screen behind a dialog; waiting until the latest dialog
        // is no longer showing lets the next use() start from a loaded screen.
        detail.findViewById(R.id.close_button).performClick();
        TestBackend.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // reloaded
        return said;
    }

    /** The phone moves: a new fix, which the geofencing host sees too. */
    private static void moveTo(Location l) {
        // Both the location manager's last fix and the geofencing client are told of the move, so
        // the fences are judged against the new place.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        LocationServices.getGeofencingClient(app()).onLocationChanged(l);
    }

    /** Hands the transition that the geofencing host sent to the app's service; returns its fence ids. */
    private static String deliverTransition() {
        // Takes the service intent the geofencing host started and builds the fence ids into one
        // string with a '|' after each id, so a single fence r1 gives "r1|".
        Intent intent = shadowOf(app()).getNextStartedService();
        String ids = "";
        for (Geofence g : GeofencingEvent.fromIntent(intent).getTriggeringGeofences()) ids += g.getRequestId() + "|";
        // Calling onHandleIntent directly runs the service's handler at once on the test thread
        // rather than on a worker thread.
        Robolectric.buildIntentService(CouponGeofenceTransitionIntentService.class, intent).create().get().onHandleIntent(intent);
        return ids;
    }

    @Test
    public void mapShowsCouponShopsAroundThePhoneAndATappedShopOpensItsDetail() {
        placePhoneInShinjuku();
        app().setHasDisplayedCouponGeofenceDialog(true);
        CouponMapActivity activity = openMapFromMenu();
        GoogleMap[] maps = new GoogleMap[1];
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // getMapAsync hands the map over later through the callback, so the one-element array
        // carries it out of the lambda for the wait.
        fragment.getMapAsync(m -> maps[0] = m);
        TestBackend.waitUntil(() -> maps[0] != null && maps[0].getMarkers().size() >= 2);
        // r1 and r6 have coupons; r5, also near, has none.
        String places = "|";
        // Latitudes are joined as "|a|b|". With markers at 35.6909 and 35.658 that gives
        // "|35.6909|35.658|", 16 characters, so the length check together with both contains
        // checks proves there are exactly those two markers.
        for (Marker m : maps[0].getMarkers()) places += m.getPosition().latitude + "|";
        assertTrue(places, places.length() == 16 && places.contains("|35.6909|") && places.contains("|35.658|"));

        // Turns r1's coordinates into a screen point; a DOWN and an UP with the same time, sent 10
        // pixels above that point, make a single tap.
        Point p = maps[0].getProjection().toScreenLocation(new LatLng(35.6909, 139.7003));
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            fragment.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x, p.y - 10, 0));
        }
        // The tapped marker fills the map screen's restaurant panel; its detail button must start
        // RestaurantActivity with fromCouponMap set.
        View detail = activity.findViewById(R.id.restaurant_detail);
        assertEquals("らーめん太陽", text(detail, R.id.name));
        detail.findViewById(R.id.detail_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromCouponMap", false));
    }

    @Test
    public void newCouponsListValidCouponsNewestFirstAndUsingOneShowsTheUsesLeft() {
        TestBackend.signUpFreshUser(); // no coupon uses yet
        app().setHasDisplayedCouponGeofenceDialog(true);
        CouponMapActivity map = openMapFromMenu();
        shadowOf(map).clickMenuItem(R.id.new_coupon);
        NewCouponsActivity activity = Robolectric.buildActivity(NewCouponsActivity.class, shadowOf(map).getNextStartedActivity()).setup().visible().get();
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        TestBackend.waitUntil(() -> list.getChildCount() > 0);
        // The expired cp5 is left out; newest start date first.
        String[] names = {"中華そば50円引き", "替え玉1回無料", "味玉無料", "醤油らーめん100円引き"};
        // The expected names are in list order, and the expired cp5 being dropped is why four rows
        // appear.
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            assertEquals(names[i], text(list.getLayoutManager().findViewByPosition(i), R.id.label_coupon_name));
        }
        // Position 3 is the oldest valid coupon. Its detail shows the description, and after one
        // use by the fresh user a single use is left this month.
        list.getLayoutManager().findViewByPosition(3).performClick();

        CouponDetailActivity detail = detail(shadowOf(activity).getNextStartedActivity());
        assertEquals("醤油らーめんが700円に", text(detail.getWindow().getDecorView(), R.id.label_coupon_description));
        assertEquals("今月はあと1回使えます", use(detail));
    }

    @Test
    public void newCouponsLoadAgainWhenTheListIsMadeAnewAfterAnAnswerWhileItWasAway() {
        NewCouponsActivity[] activity = new NewCouponsActivity[1];
        // The activity is built and its list fragment detached inside TestBackend.held, so the
        // load's answer arrives while the fragment has no view; the progress dialog closing marks
        // that answer.
        TestBackend.held(() -> {
            activity[0] = Robolectric.buildActivity(NewCouponsActivity.class).setup().get();
            FragmentManager fm = activity[0].getSupportFragmentManager();
            fm.beginTransaction().detach(fm.findFragmentById(R.id.container)).commitNow();
        });
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        TestBackend.waitUntil(() -> !progress.isShowing());
        FragmentManager fm = activity[0].getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.container);
        // Reattaching makes the fragment build a new list view, which must be filled again because
        // the earlier answer came while there was no list to fill.
        fm.beginTransaction().attach(fragment).commitNow();
        RecyclerView list = (RecyclerView) fragment.getView();
        TestBackend.waitUntil(() -> list.getChildCount() > 0);
        assertEquals("中華そば50円引き", text(list.getChildAt(0), R.id.label_coupon_name));
    }

    @Test
    public void featureScreenListsTheFeaturesAndOpensTheCouponsOfOne() {
        CouponActivity activity = Robolectric.buildActivity(CouponActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // More than one child means the feature row has been laid out after the header at position
        // 0.
        TestBackend.waitUntil(() -> list.getChildCount() > 1);
        assertEquals(2, list.getAdapter().getItemCount()); // the header and the seed's one feature
        assertEquals("冬のあったかクーポン特集", text(list.getChildAt(1), R.id.textView));
        assertEquals("2024/01/01 〜 2099/12/31", text(list.getChildAt(1), R.id.detailTextView));
        // Tapping the feature row starts CouponFeatureListActivity, which must list that feature's
        // two coupons.
        list.getChildAt(1).performClick();
        CouponFeatureListActivity feature = Robolectric.buildActivity(CouponFeatureListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView coupons = feature.findViewById(R.id.recyclerView);
        TestBackend.waitUntil(() -> coupons.getChildCount() > 0);
        assertEquals(2, coupons.getAdapter().getItemCount()); // cp3 and cp4
    }

    @Test
    public void couponUseNeedsASignedInUserAndStopsAtTheMonthlyLimitUnlessUnlimited() {
        Intent intent = new Intent(app(), CouponDetailActivity.class);
        // With no one signed in, tapping use shows the not-signed-in alert instead of the confirm
        // dialog.
        CouponDetailActivity free = detail(intent.putExtra(CouponDetailActivity.INTENT_EXTRA_COUPON_ID, "cp2"));
        free.findViewById(R.id.button_use_coupon).performClick();
        assertEquals("ログインしていません", alertMessage());
        // After sign-up cp2 can be used, and the overlay says it has no limit.
        TestBackend.signUpFreshUser();
        assertEquals("このクーポンは何度でも使えます", use(free));

        CouponDetailActivity detail = detail(intent.putExtra(CouponDetailActivity.INTENT_EXTRA_COUPON_ID, "cp1"));
        // The same intent is reused and putExtra replaces the coupon id, so this screen opens cp1.
        // For the fresh user the first use leaves one more, and the second reaches the limit.
        assertEquals("今月はあと1回使えます", use(detail));
        assertEquals("今月の使用回数の上限に達しました", use(detail));
        // A third attempt gets past the confirm dialog but is refused by the backend, and the
        // refusal is shown as an alert.
        detail.findViewById(R.id.button_use_coupon).performClick();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        TestBackend.waitUntil(() -> alertMessage().equals("今月の使用回数の上限に達しています"));
    }

    @Test
    public void acceptedGeofencesNotifyNearACouponShopAndFollowThePhone() {
        placePhoneInShinjuku();
        openMapFromMenu();
        // Opening the map asks the notification question; accepting it turns notifications on.
        assertEquals("クーポンが使えるお店の近くに来たときに通知しますか？", alertMessage());
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app().isTurnOnCouponNotification);
        // The phone stands inside r1's fence: the geofencing host reports ENTER to the service.
        TestBackend.waitUntil(() -> shadowOf(app()).peekNextStartedService() != null);
        // Only r1's fence reports at the start, since the phone stands at r1.
        assertEquals("r1|", deliverTransition());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification must open the map with FromNotification set.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("近くでクーポンが使えます", shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CouponMapActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("FromNotification", false));

        moveTo(at(35.658, 139.698));  // to r6, also fenced
        assertEquals("r6|", deliverTransition());
        // Leaving the outer fence (to Osaka) registers the fences again around the new place.
        moveTo(at(34.7025, 135.4959));
        // Leaving the outer fence reports the re-register request id. Handling it registers fences
        // around Osaka, and the host then starts the service again, this time for r2.
        assertEquals(RamenDays.REREGISTER_GEOFENCES_REQUEST_ID + "|", deliverTransition());
        TestBackend.waitUntil(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals("r2|", deliverTransition());
    }

    @Test
    public void declinedGeofenceDialogLeavesNotificationsOffAndIsNotAskedAgain() {
        placePhoneInShinjuku();
        openMapFromMenu();
        // Declining leaves notifications off and starts no geofencing service.
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(app().isTurnOnCouponNotification);
        assertNull(shadowOf(app()).peekNextStartedService());
        // Resetting the dialog record lets the null check prove that a fresh map screen asks
        // nothing.
        ShadowDialog.reset();
        Robolectric.buildActivity(CouponMapActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void timelineRowsShowTheCouponBadgeOnlyForShopsWithAValidCoupon() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView list = main.findViewById(R.id.fragment_container).findViewById(R.id.recyclerView);
        // Waits until the timeline has loaded more than five items before walking the rows.
        TestBackend.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 5);
        // r1, r2, r4, r6 have a valid coupon; r3, r5 and posts without a shop none.
        String couponShops = "|らーめん太陽|麺屋 浪花|博多とんこつ 一番星|中華そば 渋谷亭|";
        int badges = 0;
        // Each row is scrolled in. Rows not found, or without a badge view, are skipped; for the
        // rest the badge must be visible exactly when the shop appears in couponShops.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View row = list.getLayoutManager().findViewByPosition(i);
            View badge = row == null ? null : row.findViewById(R.id.coupon_available_view);
            if (badge != null) {
                String shop = text(row, R.id.textView_restaurant);
                // The shop name is the assertion message, so a failure names the row.
                assertEquals(shop, couponShops.contains("|" + shop + "|"), badge.getVisibility() == View.VISIBLE);
                badges += badge.getVisibility() == View.VISIBLE ? 1 : 0;
            }
        }
        // At least one visible badge must have been seen, so the loop can't pass by skipping every
        // row.
        assertTrue(badges > 0);
    }
}

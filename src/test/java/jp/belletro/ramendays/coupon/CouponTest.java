package jp.belletro.ramendays.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.location.LocationServices;
import jp.belletro.ramendays.user.User;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.restaurant.RestaurantActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP-w411dp-h891dp")
public class CouponTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    private static RamenDays app() {
        return RamenDays.getInstance();
    }

    /** The phone is at a place (Shinjuku by default) with location granted. */
    private static void placePhone(double lat, double lng) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static CouponMapActivity openMapFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_coupons);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CouponMapActivity.class, intent).setup().visible().get();
    }

    private static GoogleMap mapOf(CouponMapActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        TestBackend.waitUntil(() -> map[0] != null);
        return map[0];
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mapShowsCouponShopsAroundThePhoneAndATappedShopOpensItsDetail() {
        placePhone(35.6909, 139.7003);
        app().setHasDisplayedCouponGeofenceDialog(true);
        CouponMapActivity activity = openMapFromMenu();
        GoogleMap map = mapOf(activity);
        TestBackend.waitUntil(() -> map.getMarkers().size() >= 2);
        // Shops with a valid coupon near the phone: r1 (Shinjuku) and r6 (Shibuya); r5 has none.
        List<String> places = new ArrayList<>();
        for (Marker m : map.getMarkers()) places.add(String.format("%.4f,%.4f", m.getPosition().latitude, m.getPosition().longitude));
        assertTrue(places.toString(), places.contains("35.6909,139.7003") && places.contains("35.6580,139.6980"));
        assertEquals(2, places.size());

        View mapView = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        Point p = map.getProjection().toScreenLocation(new com.google.android.gms.maps.model.LatLng(35.6909, 139.7003));
        tap(mapView, p.x, p.y - 10);
        TextView name = activity.findViewById(R.id.restaurant_detail).findViewById(R.id.name);
        assertEquals("らーめん太陽", name.getText().toString());
        activity.findViewById(R.id.restaurant_detail).findViewById(R.id.detail_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromCouponMap", false));
    }

    /** Signs a new user up (the app's own way), so coupon use counts start at zero. */
    private static User signUpFreshUser() {
        boolean[] done = new boolean[1];
        User.signUp("t5-" + System.nanoTime(), "pass1234", new User.SignInCallback() {
            @Override
            public void onSuccess(User user) {
                done[0] = true;
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        TestBackend.waitUntil(() -> done[0]);
        return User.getCurrentUser();
    }

    private static String rowTexts(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(((TextView) list.getChildAt(i).findViewById(R.id.label_coupon_name)).getText()).append('|');
        }
        return b.toString();
    }

    private static NewCouponsActivity openNewCoupons() {
        app().setHasDisplayedCouponGeofenceDialog(true);
        CouponMapActivity map = openMapFromMenu();
        shadowOf(map).clickMenuItem(R.id.new_coupon);
        return Robolectric.buildActivity(NewCouponsActivity.class, shadowOf(map).getNextStartedActivity()).setup().visible().get();
    }

    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void useAndConfirm(CouponDetailActivity detail) {
        detail.findViewById(R.id.button_use_coupon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newCouponsListValidCouponsNewestFirstAndUsingOneShowsTheUsesLeft() {
        signUpFreshUser();
        NewCouponsActivity activity = openNewCoupons();
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        TestBackend.waitUntil(() -> list.getChildCount() > 0);
        // The expired cp5 is left out; newest start date first.
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(rowTexts(list).startsWith("中華そば50円引き|替え玉1回無料|味玉無料|"));
        list.scrollToPosition(3);
        ShadowLooper.idleMainLooper();
        View last = list.getLayoutManager().findViewByPosition(3);
        assertEquals("醤油らーめん100円引き", ((TextView) last.findViewById(R.id.label_coupon_name)).getText().toString());
        last.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("cp1", intent.getStringExtra(CouponDetailActivity.INTENT_EXTRA_COUPON_ID));
        CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class, intent).setup().get();
        TestBackend.waitUntil(() -> detail.findViewById(R.id.button_use_coupon).isEnabled());
        assertEquals("醤油らーめん100円引き", ((TextView) detail.findViewById(R.id.label_coupon_name)).getText().toString());
        assertEquals("醤油らーめんが700円に", ((TextView) detail.findViewById(R.id.label_coupon_description)).getText().toString());

        useAndConfirm(detail);
        TestBackend.waitUntil(() -> detail.findViewById(R.id.rest_count_label) != null);
        assertEquals("今月はあと1回使えます", ((TextView) detail.findViewById(R.id.rest_count_label)).getText().toString());
        detail.findViewById(R.id.close_button).performClick();
        assertEquals(null, detail.findViewById(R.id.rest_count_label));
    }

    @Test
    public void couponUseIsLimitedPerMonthAndNeedsASignedInUser() {
        Intent intent = new Intent(app(), CouponDetailActivity.class).putExtra(CouponDetailActivity.INTENT_EXTRA_COUPON_ID, "cp1");
        CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class, intent).setup().get();
        TestBackend.waitUntil(() -> detail.findViewById(R.id.button_use_coupon).isEnabled());
        detail.findViewById(R.id.button_use_coupon).performClick();
        assertEquals("ログインしていません", alertMessage());

        signUpFreshUser();
        useAndConfirm(detail);
        TestBackend.waitUntil(() -> detail.findViewById(R.id.rest_count_label) != null);
        detail.findViewById(R.id.close_button).performClick();
        useAndConfirm(detail);
        TestBackend.waitUntil(() -> detail.findViewById(R.id.rest_count_label) != null);
        assertEquals("今月の使用回数の上限に達しました", ((TextView) detail.findViewById(R.id.rest_count_label)).getText().toString());
        detail.findViewById(R.id.close_button).performClick();
        useAndConfirm(detail);
        TestBackend.waitUntil(() -> alertMessage().equals("今月の使用回数の上限に達しています"));
    }

    @Test
    public void acceptingTheGeofenceDialogRegistersFencesAndEnteringOnePostsTheCouponNotification() {
        placePhone(35.6909, 139.7003);
        CouponMapActivity activity = openMapFromMenu();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("クーポンが使えるお店の近くに来たときに通知しますか？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app().isTurnOnCouponNotification);
        TestBackend.waitUntil(() -> !LocationServices.getGeofencingClient(app()).getRegisteredGeofences().isEmpty());
        List<String> ids = new ArrayList<>();
        for (com.google.android.gms.location.Geofence g : LocationServices.getGeofencingClient(app()).getRegisteredGeofences()) ids.add(g.getRequestId());
        assertTrue(ids.toString(), ids.contains("r1") && ids.contains("r6") && ids.contains(RamenDays.REREGISTER_GEOFENCES_REQUEST_ID));

        // The phone stands inside r1's fence: the geofencing host reports ENTER to the service.
        Intent transition = shadowOf(app()).getNextStartedService();
        assertEquals(CouponGeofenceTransitionIntentService.class.getName(), transition.getComponent().getClassName());
        Robolectric.buildIntentService(CouponGeofenceTransitionIntentService.class, transition).create().get().onHandleIntent(transition);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("近くでクーポンが使えます", shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CouponMapActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("FromNotification", false));

        // Shown once only.
        ShadowDialog.reset();
        Robolectric.buildActivity(CouponMapActivity.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog() instanceof AlertDialog ? ShadowDialog.getLatestDialog() : null);
    }

    @Test
    public void decliningTheGeofenceDialogLeavesNotificationsOff() {
        placePhone(35.6909, 139.7003);
        openMapFromMenu();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!app().isTurnOnCouponNotification);
        assertTrue(LocationServices.getGeofencingClient(app()).getRegisteredGeofences().isEmpty());
    }
}

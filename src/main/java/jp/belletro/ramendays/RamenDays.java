/*
 * Sets up process-wide services when the app starts and holds state that activities and services
 * share through getInstance(). onCreate builds the Retrofit client, whose OkHttp interceptor signs
 * each request and adds the user's auth headers. It also initializes the social and ad SDKs,
 * registers the activity and process lifecycle observers, and reads the coupon-notification and
 * launch-count settings. Other code reads and writes shared state here: the to-go list (cached in
 * memory and saved through ToGo), notifications, and dates and post lists kept in the default
 * SharedPreferences. Coupon geofencing runs in this order: check permission, take the last known
 * location, remove the old fences, then search asynchronously and register new fences against one
 * PendingIntent to CouponGeofenceTransitionIntentService.
 */
package jp.belletro.ramendays;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.belletro.ramendays.api.DateTypeAdapter;
import jp.belletro.ramendays.core.AdClient;
import jp.belletro.ramendays.core.AppOpenAdManager;
import jp.belletro.ramendays.core.Manager;
import jp.belletro.ramendays.core.Servers;
import jp.belletro.ramendays.core.Social;
import jp.belletro.ramendays.core.UserNotification;
import jp.belletro.ramendays.coupon.CouponGeofenceTransitionIntentService;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.settings.StartActivity;
import jp.belletro.ramendays.timeline.TimelinePostsRecyclerViewAdapter;
import jp.belletro.ramendays.user.ToGo;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.utils.LocationUtil;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RamenDays extends Application {

    /**
     * Id of the channel that onCreate creates at high importance with public lockscreen
     * visibility.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "ramendays_common";
    /**
     * Request id of the single exit geofence built in getGeofencingRequest; restaurant fences use
     * restaurant object ids instead, so this id tells the two kinds apart.
     */
    public static final String REREGISTER_GEOFENCES_REQUEST_ID = "ExitGeofence";
    /**
     * Names a separate SharedPreferences file, not a key; the boolean inside it is stored under
     * DATA_KEY_COUPON_NOTIFICATION_ENABLED and is read in onCreate and written by turnOnGeofencing
     * and turnOffGeofencing.
     */
    public static final String PREF_KEY_COUPON_NOTIFICATION_ENABLED = "CouponNotificationEnabled";
    public static final String DATA_KEY_COUPON_NOTIFICATION_ENABLED = "NotificationEnabled";
    public static final String PREF_KEY_COUPON_GEOFENCE_ASKED = "CouponGeofenceAsked";
    public static final String CATEGORY_COUPON_NOTIFICATION = "クーポン提供店通知";
    private static final String PREF_KEY_LAST_LAUNCHED_VERSION = "LastLaunchedVersion";
    /**
     * Local broadcast action sent by setNotifications; the to-go action below is sent by addToToGo
     * and removeFromToGo.
     */
    public static final String BROADCAST_CHANGED_NOTIFICATIONS = "jp.belletro.ramendays.changednotifications";
    public static final String BROADCAST_CHANGED_TOGOLIST = "jp.belletro.ramendays.changedtogolist";

    private static RamenDays sharedInstance;

    /**
     * Prefix for one preference entry per uniqueKey; clearPostsForScrollPostDetailActivity removes
     * every key that starts with it, so no unrelated key may share the prefix.
     */
    private static final String PREF_KEY_LIST_POSTS_DETAIL = "detailPostsList";
    private static final String PREF_KEY_LAST_VOICE_READ_DATE = "LastVoiceReadDate";
    private static final String PREF_KEY_LAST_RESTAURANT_SEEN_DATE = "LastRestaurantSeenDate";
    private static final String PREF_KEY_LAUNCH_COUNT = "LaunchCount";
    private static final String PREF_KEY_PHOTO_PICK_MODE_USE_CAMERA = "PhotoPickModeUseCamera";
    /**
     * Set only by appHasStarted and never reset here, so once true it stays true for the rest of
     * the process.
     */
    private boolean hasAppStarted = false;

    private String auOpenId;
    /**
     * Starts empty rather than null, so getNotifications can copy it before setNotifications has
     * been called.
     */
    private ArrayList<UserNotification> notifications = new ArrayList<>();

    private FirebaseAnalytics analyticsTracker;

    private GeofencingClient geofencingClient;
    /**
     * Null until the first getToGoList call loads it; after that every to-go method works on this
     * same list object.
     */
    private ArrayList<ToGo> toGoList;
    /**
     * Location passed to the last rearrangeToGoList call, kept so addToToGo can sort a new entry
     * into place; null until the first rearrange.
     */
    private Location lastLocationForToGoList;

    private SharedPreferences lastLaunchPref;
    private SharedPreferences openIdPref;

    /**
     * Declaration order matters: isForeground compares ordinals, so both values after BACKGROUND
     * count as foreground.
     */
    public enum AppStatus {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND;
    }

    private StartActivity mCurrentStartActivity;
    private String mActiveMessageRoomId;
    /**
     * Starts as FOREGROUND and is updated only by ActivityLifecycleCallbacks once activities start
     * and stop.
     */
    private AppStatus mAppStatus = AppStatus.FOREGROUND;

    private AppOpenAdManager appOpenAdManager;
    private AdClient adClient;

    private boolean isExternalLinkEnabled = false;

    private boolean isFirstLaunch = false;

    private int mLaunchCount = 0;

    private boolean isSecondLaunch = false;

    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);

    /**
     * Returns null until onCreate reaches its sharedInstance assignment, including for SDK code
     * that runs earlier inside onCreate.
     */
    public static synchronized RamenDays getInstance() {
        return sharedInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // WebView をプロセスごとに別のデータディレクトリで使う
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getProcessName exists only from API 28, hence the version check.
            String processName = getProcessName();
            // Only secondary processes get a suffix; the main process keeps the default WebView
            // directory, and since P WebView cannot share one data directory across processes.
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        // Runs for every request made through this client; the values it signs must match what the
        // server checks, so any change to method, host, path or query handling changes the
        // signature.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                String api_key = Servers.ncmbApplicationKey;
                String api_secret = Servers.ncmbClientKey;
                String method = request.method();
                String host = Servers.getApiHost();

                // The path is rebuilt from decoded segments without the leading slash, and the
                // host is that of the API base URL. The signature is computed over these values, so they must match
                // what the server signs.
                String path = TextUtils.join("/", request.url().pathSegments());

                // Only GET requests include their encoded query in the signature; for any other
                // method the signer receives null.
                String queryString = null;
                if (request.method().equals("GET")) {
                    queryString = request.url().encodedQuery();
                }

                // The timestamp header must come from the same helper that produced the signature,
                // since both describe one signing.
                Manager.SignatureHelper signatureHelper = new Manager.SignatureHelper("X-Ramendays-Application-Key", api_key, method, host, path, queryString, "X-Ramendays-Timestamp", api_secret);

                // header() replaces any earlier value with the same name, so these headers
                // overwrite anything the Retrofit call set for them.
                Request.Builder builder = request.newBuilder()
                        .header("X-Ramendays-Application-Key", api_key)
                        .header("X-Ramendays-Timestamp", signatureHelper.getTimestamp())
                        .header("X-Ramendays-Signature", signatureHelper.getSignature())
                        .header("X-Ramendays-Application-Version", getVersionName())
                        .header("X-Ramendays-OS-Version", "Android " + Build.VERSION.RELEASE)
                        .header("X-Ramendays-SmartPass", "0");

                // OAuth
                User currentUser = User.getCurrentUser();
                // Both auth headers are read from the current user at the time of each request, so
                // logging in or out takes effect on the next call without rebuilding the client.
                if (currentUser != null && !TextUtils.isEmpty(currentUser.getAccessToken())) {
                    builder.header("Authorization", "Bearer " + currentUser.getAccessToken());
                }

                // Session-Token
                if (currentUser != null && !TextUtils.isEmpty(currentUser.getSessionToken())) {
                    builder.header("X-Ramendays-Session-Token", currentUser.getSessionToken());
                }

                request = builder.build();

                return chain.proceed(request);
            }
        }).readTimeout(30L, TimeUnit.SECONDS).build();

        // The date adapter applies to every Date field in request and response bodies that pass
        // through the Retrofit converter.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();

        // The callback executor posts Retrofit callbacks to the main looper, so callers may touch
        // views directly in onResponse and onFailure.
        retrofit = new Retrofit.Builder()
                .baseUrl(Servers.getApiBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        TwitterConfig twitterConfig = new TwitterConfig.Builder(this)
                .twitterAuthConfig(Social.getTwitterAuthConfig())
                .build();
        Twitter.initialize(twitterConfig);

        lastLaunchPref = getSharedPreferences("LastAuIDAuthPref", Context.MODE_PRIVATE);
        // Backs saveAuOpenId, which writes the value under the key "OpenID".
        openIdPref = getSharedPreferences("OpenIDPref", Context.MODE_PRIVATE);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // Assigned only after the channel, HTTP and social SDK setup above; code in those steps
        // must not rely on getInstance().
        sharedInstance = this;

        // Registered in Application.onCreate, which runs before any activity starts, so the
        // started-activity counter begins at zero and stays balanced.
        registerActivityLifecycleCallbacks(new RamenDays.ActivityLifecycleCallbacks());
        // The completion listener is empty; nothing here waits for ad initialization to finish.
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // ミュートにする
        MobileAds.setAppMuted(true);

        // App Open ad
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new RamenDays.LifecycleListener());
        // Created here, before any activity or process start event can arrive, because both
        // lifecycle observers call into appOpenAdManager.
        appOpenAdManager = new AppOpenAdManager();

        // ミュートにする
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(this).getSettings();
        settings.setMuted(true);

        // Used by ActivityLifecycleCallbacks for launch and background events, so it must exist
        // before the first activity starts.
        adClient = new AdClient(this);

        geofencingClient = LocationServices.getGeofencingClient(this);

        // Defaults to false when the preference was never written, and on that path any geofences
        // left from an earlier run are removed.
        isTurnOnCouponNotification = getSharedPreferences(PREF_KEY_COUPON_NOTIFICATION_ENABLED, Activity.MODE_PRIVATE).getBoolean(DATA_KEY_COUPON_NOTIFICATION_ENABLED, false);
        if (!isTurnOnCouponNotification) {
            removeAllGeofences();
        }

        // True only when saveCurrentVersion has never run; unlike getLastVersionName, this check
        // uses null as its default, so an empty stored name does not count as a first launch.
        isFirstLaunch = (PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_KEY_LAST_LAUNCHED_VERSION, null) == null);
        // Reads the stored count, and saveLaunchCount adds one and writes it back; for example the
        // first run turns 0 into 1 and the second turns 1 into 2, which makes isSecondLaunch true
        // only then.
        mLaunchCount = PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_KEY_LAUNCH_COUNT, 0);
        saveLaunchCount();
        isSecondLaunch = (mLaunchCount == 2);

        // isExternalLinkEnabled() returns true unconditionally, so this field is set to true at
        // startup.
        isExternalLinkEnabled = isExternalLinkEnabled();
        Log.d("Link Check", "非スマパス版");
    }

    public AdClient getAdClient() {
        return adClient;
    }

    public Retrofit retrofit = null;

    /**
     * Lazily fetches the analytics instance under the instance lock, so concurrent first callers
     * get the same object.
     */
    public synchronized FirebaseAnalytics getAnalytics() {
        if (analyticsTracker == null)
            analyticsTracker = FirebaseAnalytics.getInstance(this);

        return analyticsTracker;
    }

    public boolean getAppHasStarted() {
        return hasAppStarted;
    }

    public void appHasStarted() {
        hasAppStarted = true;
    }

    /**
     * Returns 0 if the package lookup fails; versionCode is the int field, not the long version
     * code.
     */
    public int getVersionCode() {
        PackageManager manager = getPackageManager();
        int code = 0;
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return code;
    }

    /**
     * Returns an empty string if the lookup fails; the interceptor sends this value in the
     * application version header.
     */
    public String getVersionName() {
        PackageManager manager = getPackageManager();
        String name = "";
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return name;
    }

    public boolean isFirstLaunch() {
        return isFirstLaunch;
    }

    public boolean isSecondLaunch() {
        return isSecondLaunch;
    }

    /**
     * Returns "" rather than null when no version was ever saved.
     */
    public String getLastVersionName() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_KEY_LAST_LAUNCHED_VERSION, "");
    }

    /**
     * Until this is called, isFirstLaunch stays true on every start.
     */
    public void saveCurrentVersion() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_KEY_LAST_LAUNCHED_VERSION, getVersionName()).apply();
    }

    private void saveLaunchCount() {
        mLaunchCount = mLaunchCount + 1;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(PREF_KEY_LAUNCH_COUNT, mLaunchCount).apply();
    }

    public boolean hasDisplayedCouponGeofenceDialog() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_KEY_COUPON_GEOFENCE_ASKED, false);
    }

    public void setHasDisplayedCouponGeofenceDialog(boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_KEY_COUPON_GEOFENCE_ASKED, flag).apply();
    }

    /**
     * Returns a copy, so callers can change it without affecting the stored list or skipping the
     * change broadcast.
     */
    public ArrayList<UserNotification> getNotifications() {
        return new ArrayList<>(notifications);
    }

    public boolean getPreferredUsingCamera() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_KEY_PHOTO_PICK_MODE_USE_CAMERA, false);
    }

    public void setPreferredUsingCamera(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_KEY_PHOTO_PICK_MODE_USE_CAMERA, value).apply();
    }

    /**
     * Stores the caller's list itself, not a copy, then tells local receivers to re-read it.
     */
    public void setNotifications(ArrayList<UserNotification> value) {
        notifications = value;

        // 通知が更新されたことを通知
        Intent intent = new Intent(BROADCAST_CHANGED_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns the cached list object itself, so callers that modify it change what every other
     * method sees.
     */
    public ArrayList<ToGo> getToGoList() {
        if(toGoList == null)
            toGoList = ToGo.getToGoList(this);

        return toGoList;
    }

    /**
     * Sorts the shared list in place by distance from location, nearest first, saves it, and
     * remembers location for later addToToGo calls.
     */
    public void rearrangeToGoList(final Location location) {
        lastLocationForToGoList = location;
        ArrayList<ToGo> list = getToGoList();
        Collections.sort(list, new Comparator<ToGo>() {
            @Override
            public int compare(ToGo a, ToGo b) {
                Float distanceA = LocationUtil.distanceBetween(location, a.getLocation());
                Float distanceB = LocationUtil.distanceBetween(location, b.getLocation());
                if(distanceA != null && distanceB != null) {
                    // The float difference is truncated to int, so distances less than one metre
                    // apart compare equal; for example 1200.7 and 1200.2 give (int) 0.5 = 0. An
                    // entry with a null distance also compares equal to everything.
                    return (int) (distanceA - distanceB);
                }
                return 0;
            }
        });
        // The save result is ignored here; the sorted order stays in memory even if saving fails.
        ToGo.saveToGoList(list, this);
    }

    public void addToToGo(ToGo toGo) {
        ArrayList<ToGo> list = getToGoList();
        // Inserted at the front, so without a known location the list stays newest-first.
        list.add(0, toGo);

        // With a remembered location, the re-sort moves the new entry to its distance rank and
        // saves the list; otherwise it is saved as is.
        if(lastLocationForToGoList != null) {
            rearrangeToGoList(lastLocationForToGoList);
        } else {
            ToGo.saveToGoList(list, this);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_CHANGED_TOGOLIST));
    }

    /**
     * Returns false when no entry matches; when one does, it returns the save result, and the
     * broadcast is sent even if saving failed.
     */
    public boolean removeFromToGo(String restaurantObjectId) {
        ArrayList<ToGo> list = getToGoList();
        boolean deleted = false;
        for (ToGo toGo: list) {
            if(toGo.getRestaurantObjectId().equals(restaurantObjectId)) {
                list.remove(toGo);
                deleted = true;
                // Leaving the loop right after removing is required, because continuing a for-each
                // over an ArrayList after remove throws ConcurrentModificationException. Only the
                // first matching entry is removed.
                break;
            }
        }

        if(deleted) {
            boolean saved = ToGo.saveToGoList(list, this);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_CHANGED_TOGOLIST));
            return saved;
        }

        return deleted;
    }

    public boolean isAddedToToGoList(String restaurantObjectId) {
        ArrayList<ToGo> list = getToGoList();
        for (ToGo toGo: list) {
            if(toGo.getRestaurantObjectId().equals(restaurantObjectId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stored 0 (the default) means "never set" and becomes null; a genuine epoch-zero date
     * cannot be told apart from it.
     */
    public Date getLastVoiceReadDate() {
        long time = PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_KEY_LAST_VOICE_READ_DATE, 0);
        if(time > 0)
            return new Date(time);

        return null;
    }

    /**
     * date must not be null, because getTime() is called on it directly.
     */
    public void setLastRestaurantSeenDate(Date date) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(PREF_KEY_LAST_RESTAURANT_SEEN_DATE, date.getTime()).apply();
    }

    public Date getLastRestaurantSeenDate() {
        long time = PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_KEY_LAST_RESTAURANT_SEEN_DATE, 0);
        if(time > 0)
            return new Date(time);

        return null;
    }

    public void setLastVoiceReadDate(Date date) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(PREF_KEY_LAST_VOICE_READ_DATE, date.getTime()).apply();
    }

    /**
     * Returns null both when nothing was stored for uniqueKey and when the stored JSON parses to
     * null.
     */
    public ArrayList<TimelinePostsRecyclerViewAdapter.Object> getPostsForScrollPostDetailActivity(String uniqueKey){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String jsonString = sharedPreferences.getString(PREF_KEY_LIST_POSTS_DETAIL + uniqueKey, null);
        if (jsonString == null) {
            return null;
        } else {
            Gson gson = new Gson();
            // Parsed as a Collection through Gson's TypeToken and then copied into a new
            // ArrayList.
            Collection<TimelinePostsRecyclerViewAdapter.Object> collection = gson.fromJson(jsonString, new TypeToken<Collection<TimelinePostsRecyclerViewAdapter.Object>>() {}.getType());

            if (collection == null) {
                return null;
            }
            return new ArrayList<>(collection);
        }
    }

    /**
     * Each uniqueKey has its own entry, and a later call overwrites the same key.
     */
    public void setPostsForScrollPostDetailActivity(String uniqueKey, ArrayList<TimelinePostsRecyclerViewAdapter.Object> list){
        Gson gson = new Gson();
        String jsonString = gson.toJson(list);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_KEY_LIST_POSTS_DETAIL + uniqueKey, jsonString).apply();
    }

    public void clearPostsForScrollPostDetailActivity() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Iterates over a snapshot from getAll() while staging removals in a separate editor, and
        // applies them together at the end.
        for(String key: prefs.getAll().keySet()) {
            if(key.startsWith(PREF_KEY_LIST_POSTS_DETAIL)){
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public boolean isExternalLinkEnabled() {
        return true;
    }

    /**
     * Keeps the value in memory and writes it to the OpenID preference file.
     */
    public void saveAuOpenId(String openId){
        this.auOpenId = openId;
        openIdPref.edit().putString("OpenID", auOpenId).apply();
    }

    public String getAuOpenId() {
        return null;
    }

    /** open_id を必要とする場合true を返す。デフォルトでfalse */
    public boolean isNeedGetOpenId() { return false; }

    public StartActivity getCurrentStartActivity() {
        return mCurrentStartActivity;
    }

    public void setCurrentStartActivity(StartActivity mCurrentStartActivity) {
        this.mCurrentStartActivity = mCurrentStartActivity;
    }

    public String getActiveMessageRoomId() {
        return mActiveMessageRoomId;
    }

    public void setActiveMessageRoomId(String mActiveMessageRoomId) {
        this.mActiveMessageRoomId = mActiveMessageRoomId;
    }

    public AppStatus getAppStatus() {
        return mAppStatus;
    }

    // if Application is in BACKGROUND return FALSE
    // App が表示時にはtrue、バックグラウンド時にはfalse。
    public boolean isForeground() {
        // Relies on the enum order, so RETURNED_TO_FOREGROUND and FOREGROUND both return true.
        return mAppStatus.ordinal() > RamenDays.AppStatus.BACKGROUND.ordinal();
    }

    /**
     * Enables coupon geofencing only if fine location is granted; the preference and field are set
     * to true as soon as the search starts, before any fence is actually registered.
     */
    public void turnOnGeofencing(Activity activity) {
        try {
            // Nothing happens, and the setting stays unchanged, when fine location, which
            // geofences need, is not granted.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                String provider;
                // Prefers GPS, then network; if neither provider is enabled an empty provider name
                // is passed on.
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    provider = LocationManager.GPS_PROVIDER;
                else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    provider = LocationManager.NETWORK_PROVIDER;
                } else {
                    provider = "";
                }

                // ジオフェンスを登録
                Location currentLocation = locationManager.getLastKnownLocation(provider);
                setUpCouponGeofences(currentLocation, activity);

                // 通知を有効にする
                getSharedPreferences(RamenDays.PREF_KEY_COUPON_NOTIFICATION_ENABLED, Activity.MODE_PRIVATE).edit().putBoolean(RamenDays.DATA_KEY_COUPON_NOTIFICATION_ENABLED, true).apply();
                isTurnOnCouponNotification = true;
            }
        } catch (Exception e) {
            // 例外処理
            StringWriter error = new StringWriter();
            PrintWriter printWriter = new PrintWriter (error);
            e.printStackTrace( printWriter );
            printWriter.flush();
            String error_str = error.toString();
        }
    }

    /**
     * Removing fences, stopping the service and clearing the preference happen in this order, and
     * the in-memory flag is updated last.
     */
    public void turnOffGeofencing(Activity activity) {
        // ジオフェンスを削除
        removeAllGeofences();

        // Service を停止する
        Intent intent = new Intent(activity, CouponGeofenceTransitionIntentService.class);
        stopService(intent);

        // Preference を更新
        getSharedPreferences(RamenDays.PREF_KEY_COUPON_NOTIFICATION_ENABLED, Activity.MODE_PRIVATE).edit().putBoolean(RamenDays.DATA_KEY_COUPON_NOTIFICATION_ENABLED, false).apply();
        isTurnOnCouponNotification = false;
    }

    /**
     * Removes every geofence registered with this PendingIntent; any exception is caught here and
     * goes no further.
     */
    public void removeAllGeofences() {
        try {
            geofencingClient.removeGeofences(getGeofencePendingIntent());
        } catch (Exception e) {
            // 例外処理
            StringWriter error = new StringWriter();
            PrintWriter printWriter = new PrintWriter (error);
            e.printStackTrace( printWriter );
            printWriter.flush();
            String error_str = error.toString();
        }
    }

    /**
     * Replaces the current fences: the old ones are removed synchronously first, then new ones are
     * added only when the asynchronous search returns.
     */
    public void setUpCouponGeofences(Location location, Context context) {
        removeAllGeofences();

        Restaurant.searchCouponRestaurants(location, 10, false, new Restaurant.RestaurantsLoadCallback() {
            @Override
            public void onSuccess(ArrayList<Restaurant> restaurants) {
                try {
                    // Permission is checked again because the search result arrives
                    // asynchronously, and the user may have revoked it in the meantime. Adding
                    // geofences needs fine location.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        GeofencingRequest request = getGeofencingRequest(location, restaurants);
                        if (request != null) {
                            geofencingClient.addGeofences(request, getGeofencePendingIntent());
                        }
                    }
                } catch (Exception e) {
                    // 例外処理
                    StringWriter error = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(error);
                    e.printStackTrace(printWriter);
                    printWriter.flush();
                    String error_str = error.toString();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Request code 0 and the same target each time yield a PendingIntent equal to the one used at
     * registration, which is what lets removeGeofences find the fences to remove.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(this, CouponGeofenceTransitionIntentService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android S a mutability flag is required, and geofence intents must be mutable
            // so location services can add the transition data.
            return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Builds up to 20 restaurant enter-fences plus one exit fence around location; returns null if
     * no fence could be built.
     */
    private GeofencingRequest getGeofencingRequest(Location location, ArrayList<Restaurant> restaurants) {
        ArrayList<Geofence> list = new ArrayList<>();
        Location lastLocation = location;
        try {
            for (Restaurant restaurant : restaurants) {
                // Restaurants are still added while size is 0 to 19, so up to 20 fences are built;
                // any further restaurants are skipped.
                if (list.size() <= 19) {
                    Log.i("RamenDays", "Add Geofence " + restaurant.getName());
                } else
                    continue;

                // Each restaurant gets a 400 m radius that fires on entry and never expires.
                Geofence geofence = buildGeofence(restaurant.getObjectId(), restaurant.getLocation(), 400f, Geofence.GEOFENCE_TRANSITION_ENTER);
                if (geofence != null) {
                    list.add(geofence);
                    // Tracks the location of the last restaurant added, which sets the exit radius
                    // when the list is full.
                    lastLocation = restaurant.getLocation();
                }
            }
        } catch (Exception e) {
            // 例外処理
            StringWriter error = new StringWriter();
            PrintWriter printWriter = new PrintWriter(error);
            e.printStackTrace(printWriter);
            printWriter.flush();
            String error_str = error.toString();
        }

        try {
            // With 0 to 18 restaurant fences, the exit fence is a fixed 10 km around the start
            // location.
            if (list.size() < 19) {
                //Geofence が19個未満
                Geofence geofence = buildGeofence(REREGISTER_GEOFENCES_REQUEST_ID, location, 10000f, Geofence.GEOFENCE_TRANSITION_EXIT);
                if (geofence != null) {
                    list.add(geofence);
                }
            } else {
                // With 19 or 20 fences, the exit radius is the distance to the last restaurant
                // added, falling back to 10 km when the distance is null.
                Float distance = LocationUtil.distanceBetween(location, lastLocation);
                Geofence geofence = buildGeofence(REREGISTER_GEOFENCES_REQUEST_ID, location, distance == null ? 10000.0f : distance, Geofence.GEOFENCE_TRANSITION_EXIT);
                if (geofence != null) {
                    list.add(geofence);
                }
            }
        } catch (Exception e) {
            // 例外処理
            StringWriter error = new StringWriter();
            PrintWriter printWriter = new PrintWriter(error);
            e.printStackTrace(printWriter);
            printWriter.flush();
            String error_str = error.toString();
        }

        try {
            if (list.isEmpty()) {
                return null;
            }

            // The initial triggers make fences fire at once if the device is already inside an
            // enter fence or outside the exit fence when they are registered.
            return new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT).addGeofences(list).build();
        } catch (Exception e) {
            // 例外処理
            StringWriter error = new StringWriter();
            PrintWriter printWriter = new PrintWriter (error);
            e.printStackTrace( printWriter );
            printWriter.flush();
            String error_str = error.toString();

            return null;
        }
    }

    /**
     * Returns null instead of throwing when building fails, for example when location is null and
     * getLatitude() throws.
     */
    private Geofence buildGeofence(final String id, final Location location, final float radius, final int transitionType) {
        Geofence geofence = null;
        try {
            geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(location.getLatitude(), location.getLongitude(), radius).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transitionType).build();
        } catch (Exception e) {
            // 例外処理
            StringWriter error = new StringWriter();
            PrintWriter printWriter = new PrintWriter (error);
            e.printStackTrace( printWriter );
            printWriter.flush();
            String error_str = error.toString();
        }

        return geofence;
    }

    // 現在クーポンの通知設定が「ON」、 「OFF」のどちらかを保持。
    public boolean isTurnOnCouponNotification = false;


    /**
     * Counts started-but-not-stopped activities to derive mAppStatus; it must be registered before
     * the first activity starts for the count to stay balanced.
     */
    public class ActivityLifecycleCallbacks implements android.app.Application.ActivityLifecycleCallbacks {
        /**
         * Incremented in onActivityStarted and decremented in onActivityStopped.
         */
        private int running = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) {
            // currentActivity 更新。
            if ( !appOpenAdManager.isShowingAd()) {
                // App 起動時には最初にsplash_ad 表示用Activity のonActivityStarted() が呼ばれて currentActivity に格納される。
                // この時にApp Open ad を表示するとsplash_ad と広告の表示が競合してしまうので直接MainActivity が呼ばれた場合のみApp Open ad を表示する。
                if ( currentActivity instanceof SplashActivity && activity instanceof MainActivity ){
                    // The app-open ad is shown only when the previously stored activity is the
                    // splash activity and the one now starting is MainActivity.
                    appOpenAdManager.showAdIfAvailable(activity);
                }
                // Not updated while an ad is showing, so an activity started during the ad does
                // not replace the stored one.
                currentActivity = activity;
            }

            // When switching activities, the new one starts before the old one stops, so the count
            // goes 1 to 2 to 1 and the status becomes FOREGROUND rather than
            // RETURNED_TO_FOREGROUND.
            this.running++;
            if (this.running == 1) {
                // Reached only when the count goes from 0 to 1, which is the one place the launch
                // event is sent.
                mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
                adClient.sendLaunchEventIfNeeded(RamenDays.this);
            } else if (running > 1) {
                mAppStatus = AppStatus.FOREGROUND;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) {
            // When the last started activity stops, the count returns to 0 and the app is marked
            // as in the background.
            this.running--;

            if (this.running == 0) {
                mAppStatus = AppStatus.BACKGROUND;

                adClient.enterInBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    }


    /** app lifecycle event 用のobserver クラス。ProcessLifecycleOwner と共に使う。 */
    public class LifecycleListener implements LifecycleObserver {
        /**
         * Runs on the process-wide start event from ProcessLifecycleOwner, not on each activity
         * start.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        protected void onMoveToForeground() {
            // Skips the ad when no activity has been stored yet or the stored one is the splash
            // activity.
            if ( currentActivity != null && !( currentActivity instanceof SplashActivity ) ){
                appOpenAdManager.showAdIfAvailable( currentActivity );
            }
            jp.belletro.ramendays.core.Notification.load(null);
        }
    }

    // ForegroundでActivityStarted時にActivityが更新されるのでActivityのインスタンスを保持。
    public Activity currentActivity;
}

package jp.belletro.ramendays.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import jp.belletro.ramendays.timeline.TimelineAd;

/**
 * Ad placement settings from the server (kept in preferences), and the counters the ad server
 * bills by: post views in the timeline and in the detail pager, native ad impressions and clicks,
 * and one launch event a day.
 */
public class AdClient {

    private static final String PREF_NAME = "AdClient";
    private static final String PREF_KEY_DEFINING_DATA = "AdsDefiningData";
    private static final String PREF_KEY_LAST_LAUNCH_EVENT_DAY = "LastLaunchEventDay";

    /** Where ads go in the timeline and the detail pager. The defaults place none. */
    public static class AdsDefiningData implements Serializable {
        // native ads in the timeline: first at index firstLocation, then every adInterval rows
        public int firstLocation = -1;
        public int adInterval = 0;
        // rectangle banners in the timeline; maxRectangleCount < 1 means no limit
        public int firstRectangleLocation = -1;
        public int rectangleInterval = 0;
        public int maxRectangleCount = 0;
        public ArrayList<String> androidRectangleUnitIds = new ArrayList<>();
        // inline adaptive banners in the detail pager; maxInlineAdaptiveBannerCount < 1 means no limit
        public int firstInlineAdaptiveBannerLocation = 0;
        public int inlineAdaptiveBannerInterval = 0;
        public int maxInlineAdaptiveBannerCount = 0;
        public ArrayList<String> androidInlineAdaptiveBannerUnitIds = new ArrayList<>();
    }

    public interface DefiningLoadingCallback {
        void onResult(AdsDefiningData adsDefiningData);
    }

    public interface TimelineAdLister {
        void onAdLoaded();
        void onAdFailedToLoad();
    }

    private final Context context;
    private TimelineAdLister timelineAdLister;

    // Native ads loaded for the timeline that no row has taken yet.
    private final ArrayList<NativeAd> loadedNativeAds = new ArrayList<>();

    private final Set<String> timelinePostViews = new LinkedHashSet<>();
    private final Set<String> detailPostViews = new LinkedHashSet<>();
    // Each ad object counts one impression however often its row is bound.
    private final Set<TimelineAd> impressedAds = Collections.newSetFromMap(new WeakHashMap<TimelineAd, Boolean>());
    private int nativeAdImpressions = 0;
    private int nativeAdClicks = 0;

    public AdClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The last settings loaded from the server, or the defaults. */
    public static AdsDefiningData getAdsDefiningData(Context context) {
        String json = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_KEY_DEFINING_DATA, null);
        if (json != null) {
            try {
                AdsDefiningData data = new Gson().fromJson(json, AdsDefiningData.class);
                if (data != null) {
                    return data;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new AdsDefiningData();
    }

    /** Loads the settings and keeps them; on failure the kept (or default) ones are returned. */
    public void loadAdsDefiningData(final DefiningLoadingCallback callback, final Context context) {
        Manager.sendAPIRequest(Manager.getAPIRequestBuilder("GET", "ads/definition", null, null), new Manager.APICallback() {
            @Override
            public void onSuccess(JSONObject result) {
                AdsDefiningData data = new Gson().fromJson(result.toString(), AdsDefiningData.class);
                AdClient.this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                        .putString(PREF_KEY_DEFINING_DATA, new Gson().toJson(data)).apply();
                callback.onResult(data);
            }

            @Override
            public void onFailure(RamenDaysException error) {
                callback.onResult(getAdsDefiningData(AdClient.this.context));
            }
        });
    }

    public void setTimelineAdLister(TimelineAdLister lister) {
        timelineAdLister = lister;
    }

    /** Loads one native ad for the timeline; the timeline's listener hears how it went. */
    public void loadNativeAd(String adUnitId) {
        new AdLoader.Builder(context, adUnitId).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                loadedNativeAds.add(nativeAd);
                if (timelineAdLister != null) {
                    timelineAdLister.onAdLoaded();
                }
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (timelineAdLister != null) {
                    timelineAdLister.onAdFailedToLoad();
                }
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    /** The oldest loaded native ad that no row shows yet, or null. */
    public NativeAd takeLoadedNativeAd() {
        return loadedNativeAds.isEmpty() ? null : loadedNativeAds.remove(0);
    }

    public synchronized void countPostViewInTimeline(String postId) {
        timelinePostViews.add(postId);
    }

    public synchronized void countPostViewInDetail(String postId) {
        detailPostViews.add(postId);
    }

    public synchronized void recordNativeAdImpression(TimelineAd ad) {
        if (ad != null && impressedAds.add(ad)) {
            nativeAdImpressions++;
        }
    }

    public synchronized void clickNativeAd(TimelineAd ad) {
        nativeAdClicks++;
    }

    /** Sends the counts gathered since the last call, if there are any. */
    public synchronized void recordPostViewIfNeeded() {
        if (timelinePostViews.isEmpty() && detailPostViews.isEmpty() && nativeAdImpressions == 0 && nativeAdClicks == 0) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("timelinePostIds", new JSONArray(timelinePostViews));
            body.put("detailPostIds", new JSONArray(detailPostViews));
            body.put("nativeAdImpressions", nativeAdImpressions);
            body.put("nativeAdClicks", nativeAdClicks);
        } catch (JSONException e) {
            return;
        }
        timelinePostViews.clear();
        detailPostViews.clear();
        nativeAdImpressions = 0;
        nativeAdClicks = 0;
        Manager.sendAPIRequest(Manager.getAPIRequestBuilder("POST", "ads/views", null, body), new Manager.APICallback() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onFailure(RamenDaysException error) {
                error.printStackTrace();
            }
        });
    }

    /** Sends the launch event once a (local) day. */
    public void sendLaunchEventIfNeeded(Context context) {
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        final SharedPreferences prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (today.equals(prefs.getString(PREF_KEY_LAST_LAUNCH_EVENT_DAY, null))) {
            return;
        }
        Manager.sendAPIRequest(Manager.getAPIRequestBuilder("POST", "ads/launch", null, new JSONObject()), new Manager.APICallback() {
            @Override
            public void onSuccess(JSONObject result) {
                prefs.edit().putString(PREF_KEY_LAST_LAUNCH_EVENT_DAY, today).apply();
            }

            @Override
            public void onFailure(RamenDaysException error) {
                error.printStackTrace();
            }
        });
    }

    /** The app went to the background: the gathered counts are sent. */
    public void enterInBackground() {
        recordPostViewIfNeeded();
    }
}

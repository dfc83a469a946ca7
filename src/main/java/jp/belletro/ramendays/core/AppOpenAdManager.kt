package jp.belletro.ramendays.core

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.preference.PreferenceManager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

import java.util.Date

import jp.belletro.ramendays.R
import jp.belletro.ramendays.RamenDays

class AppOpenAdManager {

    // If true, the app open ad is being shown.
    var isShowingAd = false

    // Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
    private var loadTime: Long = 0

    // Hold a reference to the loaded app open ad instance.
    private var appOpenAd: AppOpenAd? = null

    // If true, the AppOpenAd is being loaded.
    private var isLoadingAd = false

    // Utility method to check if ad was loaded more than n hours ago.
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        // Before any ad has loaded, loadTime is 0, so the difference is the whole epoch time and
        // the check is false.
        val dateDifference: Long = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        // With numHours 4 the limit is 4 × 3,600,000 = 14,400,000 ms; an ad loaded exactly 4 hours
        // ago already counts as expired.
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    private fun isAdAvailable(): Boolean {
        // An ad that is held but older than 4 hours counts as unavailable, so loadAd will replace
        // it.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)
    }

    /**
     * A stored 0 means never shown, so this returns null rather than the epoch date.
     */
    fun getLastPresentedDate(context: Context): Date? {
        val milliseconds = PreferenceManager.getDefaultSharedPreferences(context).getLong("AppOpenAdManager.lastPresentedDate", 0)
        return if (milliseconds != 0L) {
            Date(milliseconds)
        } else {
            null
        }
    }

    fun setLastPresentedDate(date: Date?, context: Context) {
        // Passing null stores 0, which getLastPresentedDate reads back as null and so clears the
        // 24-hour limit.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("AppOpenAdManager.lastPresentedDate", if (date != null) date.time else 0).apply()
    }

    fun showAdIfAvailable(activity: Activity) {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            Log.d("AppOpenAdManager", "The app open ad is already showing.")
            return
        }

        val lastPresentedDate: Date? = getLastPresentedDate(activity)
        // 86,400,000 ms is 24 hours; at most one ad is shown per day, counted from when show was
        // last called.
        if (lastPresentedDate != null && Date().time - lastPresentedDate.time < 86400000.0) {
            Log.d("AppOpenAdManager", "The app open ad has shown in past 24 hours.")
            return
        }

        // If the app open ad is not available yet, load the ad for next time.
        if (!isAdAvailable()) {
            Log.d("AppOpenAdManager", "The app open ad is not ready yet.")
            // forAdStock false makes onAdLoaded try to show the ad as soon as it arrives.
            loadAd(activity, false)
            return
        }

        if (appOpenAd == null) {
            return
        }
        // The callback is set before show so that dismissal or failure always clears appOpenAd and
        // isShowingAd.
        appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Set the reference to null so onAdLoaded can be called and more
                // app open ads can be loaded.
                Log.d("AppOpenAdManager", "Ad dismissed fullscreen content.")
                appOpenAd = null
                isShowingAd = false
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when fullscreen content failed to show.
                // Set the reference to null so onAdLoaded can be called and more
                // app open ads can be loaded.
                Log.d("AppOpenAdManager", adError.message)
                appOpenAd = null
                isShowingAd = false
                // Loads a replacement in stock only, so a failed show never triggers another
                // automatic show.
                loadAd(activity, true)
            }

            override fun onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                Log.d("AppOpenAdManager", "Ad showed fullscreen content.")
            }
        }
        // Set before show so a second call made while the ad opens returns early.
        isShowingAd = true
        appOpenAd?.show(activity)
        // Recorded right after show is called, not on dismissal, so an ad that then fails to show
        // still starts the 24-hour wait.
        setLastPresentedDate(Date(), activity)
    }

    fun loadAd(context: Context, forAdStock: Boolean) {
        // Do not load ad if there is an unused ad or one is already loading.
        if (isLoadingAd || isAdAvailable()) {
            return
        }
        isLoadingAd = true
        val request = AdRequest.Builder().build()
        AppOpenAd.load(
            context, context.getString(R.string.app_open_ad_unit_id), request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    // Called when an app open ad has loaded.
                    Log.d("AppOpenAdManager", "Ad was loaded.")
                    appOpenAd = ad
                    // Cleared before showAdIfAvailable runs, so a failed show can start a new
                    // load.
                    isLoadingAd = false
                    loadTime = Date().time
                    if (!forAdStock) {
                        // Throws if no activity is current at load time.
                        showAdIfAvailable(RamenDays.getInstance().currentActivity!!)
                    }
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Called when an app open ad has failed to load.
                    Log.d("AppOpenAdManager", loadAdError.message)
                    // The flag is cleared on failure too, or no load would ever start again.
                    isLoadingAd = false
                }
            })
    }

}

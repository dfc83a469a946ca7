/*
 * Handles each geofencing intent on the IntentService worker thread, one intent at a time. An
 * intent that is missing, fails to parse, reports an error or lacks triggering fences is dropped
 * without any effect. Every notification is posted under one fixed id.
 */
package jp.belletro.ramendays.coupon

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

import jp.belletro.ramendays.R
import jp.belletro.ramendays.RamenDays

/**
 * Receives the coupon geofence transitions registered by RamenDays.setUpCouponGeofences.
 * Entering a coupon shop's fence posts a notification that opens the coupon map; leaving the
 * outer fence (REREGISTER_GEOFENCES_REQUEST_ID) registers the fences again around the new place.
 */
class CouponGeofenceTransitionIntentService : IntentService("CouponGeofenceTransitionIntentService") {

    companion object {
        /**
         * One fixed id, so a newer notification replaces an older one instead of stacking.
         */
        private const val NOTIFICATION_ID = 1001
    }

    override fun onHandleIntent(intent: Intent?) {
        val event = GeofencingEvent.fromIntent(intent ?: return) ?: return
        if (event.hasError()) return
        // Required for both transitions, though only the exit branch reads it.
        val geofences = event.triggeringGeofences ?: return

        when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                // The user's setting is read at each entry, so turning it off takes effect without
                // touching the fences.
                if (RamenDays.getInstance().isTurnOnCouponNotification) {
                    showNotification()
                }
            }
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                // The new fences are centred on the place where the exit happened.
                val location = event.triggeringLocation ?: return
                // Exits from shop fences are ignored; only the outer fence triggers
                // re-registration.
                if (geofences.any { it.requestId == RamenDays.REREGISTER_GEOFENCES_REQUEST_ID }) {
                    RamenDays.getInstance().setUpCouponGeofences(location, applicationContext)
                }
            }
        }
    }

    private fun showNotification() {
        val intent = Intent(this, CouponMapActivity::class.java)
        intent.putExtra("FromNotification", true)
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses an open
        // CouponMapActivity instead of adding a second one.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 and FLAG_UPDATE_CURRENT make every notification share one PendingIntent,
        // refreshed with the latest extras.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // setAutoCancel removes the notification once it is tapped.
        val notification = NotificationCompat.Builder(this, RamenDays.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_coupon)
                .setContentTitle(getString(R.string.coupon_nearby_title))
                .setContentText(getString(R.string.coupon_nearby_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification)
    }
}

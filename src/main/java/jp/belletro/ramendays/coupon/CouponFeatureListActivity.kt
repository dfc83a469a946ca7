/*
 * Lists the coupons of one CouponFeature passed as a Serializable extra. The feature is put into
 * the adapter's featureList so the cards can look it up. A single getFeatureCoupons request then
 * fills the list. The adapter's hasMoreCoupons is never set here, so it never asks for more.
 * Tapping a card opens CouponDetailActivity; tapping the shop opens RestaurantActivity.
 */
package jp.belletro.ramendays.coupon

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import jp.belletro.ramendays.R
import jp.belletro.ramendays.restaurant.RestaurantActivity
import jp.belletro.ramendays.user.User
import jp.belletro.ramendays.utils.AnalyticsHelper
import jp.belletro.ramendays.utils.UIHelper

/**
 * 特集クーポン一覧: the coupons of the feature given in INTENT_EXTRA_FEATURE.
 */
class CouponFeatureListActivity : AppCompatActivity(), NewCouponListAdapter.AdapterCallBack {

    companion object {
        const val INTENT_EXTRA_FEATURE = "feature"
    }

    /**
     * Set in onCreate from the intent. The cast throws if the extra is missing or of another type.
     */
    private lateinit var feature: CouponFeature

    /**
     * Created with the activity itself as its callback, so taps come back to the overrides below.
     */
    private val listAdapter = NewCouponListAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_feature_list)
        feature = intent.getSerializableExtra(INTENT_EXTRA_FEATURE) as CouponFeature
        title = feature.title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        UIHelper.setupImageLoaderIfNeeded(this)

        // Added before the adapter is attached, so the first bind can already find the feature.
        listAdapter.featureList.add(feature)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
        loadCoupons()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsHelper.recordScreen(this, AnalyticsHelper.Screen.CouponFeatureList)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun loadCoupons() {
        val dialog = UIHelper.showProgressDialog(getString(R.string.loading), this)
        Coupon.getFeatureCoupons(feature.featureId, User.getCurrentUser()?.objectId, object : Coupon.CouponLoadCallBack {
            override fun onSuccess(coupons: ArrayList<Coupon>) {
                if (isFinishing || isDestroyed) return
                dialog.dismiss()
                // The list is replaced, not appended to, which matches a request that returns the
                // whole feature at once.
                listAdapter.coupons.clear()
                listAdapter.coupons.addAll(coupons)
                // The dialog is dismissed and the list refreshed only while the activity is alive.
                listAdapter.notifyDataSetChanged()
            }

            override fun onFailure(error: Exception) {
                if (isFinishing || isDestroyed) return
                dialog.dismiss()
                UIHelper.showErrorDialog(error.message, this@CouponFeatureListActivity)
            }
        })
    }

    /*==============================================*/
    /* NewCouponListAdapter.AdapterCallBack         */
    /*==============================================*/

    override fun onItemClick(coupon: Coupon) {
        val intent = Intent(this, CouponDetailActivity::class.java)
        intent.putExtra(CouponDetailActivity.INTENT_EXTRA_COUPON_ID, coupon.couponId)
        // The screen name picks smart-pass or everyone by the coupon's flag. CouponDetailActivity
        // records it on resume.
        intent.putExtra(CouponDetailActivity.INTENT_EXTRA_SCREEN_VIEW,
                if (coupon.isOnlySmartPass) AnalyticsHelper.Screen.CouponDetailSmartpassFeature else AnalyticsHelper.Screen.CouponDetailEveryone)
        startActivity(intent)
    }

    override fun onRestaurantClick(coupon: Coupon) {
        val intent = Intent(this, RestaurantActivity::class.java)
        // Uses the same "restaurantId" extra key as the shop link in CouponDetailActivity.
        intent.putExtra("restaurantId", coupon.restaurantId)
        startActivity(intent)
    }

    override fun onScrollToBottom() {
        // One request returns the whole feature, so there is nothing more to load.
    }
}

/*
 * Shows one coupon, fetched by the id in INTENT_EXTRA_COUPON_ID, and lets a signed-in user use it.
 * The card is hidden and the use button disabled until loadCoupon succeeds. Using goes confirmUse,
 * then the dialog's positive button, then useCoupon, which lays a CouponCollectedView over the
 * screen. Closing that overlay removes it and loads the coupon again. Every network callback
 * returns early once the activity is finishing or destroyed.
 */
package jp.belletro.ramendays.coupon

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import jp.belletro.ramendays.R
import jp.belletro.ramendays.restaurant.RestaurantActivity
import jp.belletro.ramendays.user.User
import jp.belletro.ramendays.utils.AnalyticsHelper
import jp.belletro.ramendays.utils.UIHelper

/**
 * One coupon: its card, description and notes, and the button that uses it at the shop.
 */
class CouponDetailActivity : AppCompatActivity(), CouponCollectedView.CloseButtonCallBack {

    companion object {
        const val INTENT_EXTRA_COUPON_ID = "couponId"
        /**
         * The analytics screen name for this visit, recorded on each resume when the extra was
         * given.
         */
        const val INTENT_EXTRA_SCREEN_VIEW = "screenView"
    }

    /**
     * Null when the extra is missing, in which case loadCoupon and useCoupon do nothing.
     */
    private var couponId: String? = null
    /**
     * Set only after a successful load. Until then the shop link passes a null restaurantId.
     */
    private var coupon: Coupon? = null
    private lateinit var couponHolder: CouponListViewHolder
    private lateinit var descriptionLabel: TextView
    private lateinit var notesLabel: TextView
    private lateinit var useButton: Button
    /**
     * Non-null only while the overlay that follows a successful use is on screen.
     */
    private var collectedView: CouponCollectedView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_detail)
        setTitle(R.string.coupon)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        UIHelper.setupImageLoaderIfNeeded(this)

        couponId = intent.getStringExtra(INTENT_EXTRA_COUPON_ID)
        // Given an empty feature list, so the holder has no features to look a coupon's feature up
        // in.
        couponHolder = CouponListViewHolder(findViewById(R.id.card_view), arrayListOf(), null)
        // INVISIBLE still keeps the card's space in the layout while the data loads.
        couponHolder.rootView.visibility = View.INVISIBLE
        couponHolder.restaurantView?.setOnClickListener {
            val intent = Intent(this, RestaurantActivity::class.java)
            intent.putExtra("restaurantId", coupon?.restaurantId)
            startActivity(intent)
        }
        descriptionLabel = findViewById(R.id.label_coupon_description)
        notesLabel = findViewById(R.id.label_coupon_notes)
        useButton = findViewById(R.id.button_use_coupon)
        // Kept disabled until a coupon has loaded, so a use cannot start before the data exists.
        useButton.isEnabled = false
        useButton.setOnClickListener { confirmUse() }
        loadCoupon()
    }

    override fun onResume() {
        super.onResume()
        intent.getStringExtra(INTENT_EXTRA_SCREEN_VIEW)?.let { AnalyticsHelper.recordScreen(this, it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun loadCoupon() {
        // Without an id nothing is requested and no dialog is shown.
        val id = couponId ?: return
        val dialog = UIHelper.showProgressDialog(getString(R.string.loading), this)
        Coupon.getCoupon(id, User.getCurrentUser()?.objectId, object : Coupon.CouponGetCallBack {
            override fun onSuccess(coupon: Coupon) {
                // Returns before dismissing the dialog or touching any view once the activity is
                // going away.
                if (isFinishing || isDestroyed) return
                dialog.dismiss()
                this@CouponDetailActivity.coupon = coupon
                // The smart-pass flag passed to the card comes from the coupon itself.
                couponHolder.showCouponView(coupon, coupon.isOnlySmartPass)
                descriptionLabel.text = coupon.description
                notesLabel.text = coupon.notes
                // A failed load leaves the button as it was, which is disabled on the first load.
                useButton.isEnabled = true
            }

            override fun onFailure(error: Exception) {
                if (isFinishing || isDestroyed) return
                dialog.dismiss()
                UIHelper.showErrorDialog(error.message, this@CouponDetailActivity)
            }
        })
    }

    private fun confirmUse() {
        // Checked before the confirm dialog, so signed-out users never reach the request.
        if (User.getCurrentUser() == null) {
            UIHelper.showErrorDialog(getString(R.string.not_logged_in), this)
            return
        }
        AlertDialog.Builder(this)
                .setTitle(R.string.use_coupon)
                .setMessage(R.string.use_coupon_confirm)
                .setNegativeButton(R.string.cancel_use_coupon, null)
                .setPositiveButton(R.string.use_coupon) { _, _ -> useCoupon() }
                .show()
    }

    private fun useCoupon() {
        val id = couponId ?: return
        val dialog = UIHelper.showProgressDialog(getString(R.string.loading), this)
        Coupon.useCoupon(id, User.getCurrentUser()?.objectId, object : Coupon.CouponUseCallBack {
            override fun onSuccess(restCount: Int, isUnlimited: Boolean) {
                if (isFinishing || isDestroyed) return
                dialog.dismiss()
                // This activity is the overlay's close callback, which leads to
                // onClickCloseButton.
                val view = CouponCollectedView(this@CouponDetailActivity, restCount, isUnlimited, this@CouponDetailActivity)
                // addContentView puts the view on top of the existing layout, and MATCH_PARENT
                // makes it cover the whole screen.
                addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                collectedView = view
            }

            override fun onFailure(error: Exception) {
                if (isFinishing || isDestroyed) return
                dialog.dismiss()
                UIHelper.showErrorDialog(error.message, this@CouponDetailActivity)
            }
        })
    }

    /*==============================================*/
    /* CouponCollectedView.CloseButtonCallBack      */
    /*==============================================*/

    override fun onClickCloseButton(v: View) {
        // Removes the overlay from whatever parent addContentView gave it.
        collectedView?.let { (it.parent as ViewGroup).removeView(it) }
        // Cleared so that a second close does nothing.
        collectedView = null
        // The usage count changed, so the card is read again.
        loadCoupon()
    }
}

/*
 * Hosts a single NewCouponListFragment, created with false, in R.id.container and records the
 * NewCoupons screen on each resume.
 */
package jp.belletro.ramendays.coupon

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import jp.belletro.ramendays.R
import jp.belletro.ramendays.utils.AnalyticsHelper

/**
 * 新着クーポン: hosts the list of currently valid new coupons.
 */
class NewCouponsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_coupons)
        setTitle(R.string.new_coupon)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After a recreation the fragment manager restores the existing fragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, NewCouponListFragment.newInstance(false))
                    .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsHelper.recordScreen(this, AnalyticsHelper.Screen.NewCoupons)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}

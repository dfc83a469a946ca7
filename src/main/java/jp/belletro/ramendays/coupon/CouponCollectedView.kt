/*
 * Inflates a panel telling how many more times a coupon can be used and forwards clicks on its
 * close button to the supplied callback. The count label is chosen once at construction.
 */
package jp.belletro.ramendays.coupon

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import jp.belletro.ramendays.R

class CouponCollectedView constructor(context: Context, restCount: Int, isUnlimited: Boolean, private val callback: CloseButtonCallBack) : RelativeLayout(context), View.OnClickListener {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_coupon_collected, this)
        findViewById<Button>(R.id.close_button).setOnClickListener(this)
        val restCountLabel = findViewById<TextView>(R.id.rest_count_label)
        // Unlimited takes precedence, so restCount is ignored when isUnlimited is true.
        if (isUnlimited) {
            restCountLabel.text = context.getString(R.string.unlimit_count)
        } else {
            // Zero remaining shows the reach-limit message instead of a count.
            if (restCount == 0) {
                restCountLabel.text = context.getString(R.string.reach_limit)
            } else {
                val tempLabel = context.getString(R.string.usable_count)
                // The count fills the usable_count format; for example restCount 3 is substituted
                // into its placeholder.
                restCountLabel.text = String.format(tempLabel, restCount)
            }
        }
    }

    override fun onClick(v: View) {
        // The clicked close button is passed on, so the owner decides how to remove the panel.
        callback.onClickCloseButton(v)
    }

    interface CloseButtonCallBack {

        fun onClickCloseButton(v: View)
    }
}

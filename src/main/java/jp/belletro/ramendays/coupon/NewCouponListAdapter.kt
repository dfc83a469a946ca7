/*
 * Feeds a RecyclerView from the public coupons list, which callers fill and then notify. Binding a
 * row fills a CouponListViewHolder and wires both taps to the callback. Binding the last row while
 * hasMoreCoupons is true asks the callback for more.
 */
package jp.belletro.ramendays.coupon

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.belletro.ramendays.R

/**
 * Coupon cards with their shop. Reaching the last row asks for more while hasMoreCoupons is set.
 */
class NewCouponListAdapter(private val callback: AdapterCallBack) : RecyclerView.Adapter<CouponListViewHolder>() {

    interface AdapterCallBack {
        fun onItemClick(coupon: Coupon)
        fun onRestaurantClick(coupon: Coupon)
        fun onScrollToBottom()
    }

    /**
     * Owned by the caller, who must call a notify method after changing it.
     */
    val coupons: ArrayList<Coupon> = arrayListOf()

    /** Features that coupons without an embedded feature are looked up in. */
    val featureList: ArrayList<CouponFeature> = arrayListOf()

    /**
     * False by default, so no paging is asked for until a caller sets it.
     */
    var hasMoreCoupons: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_coupon_list, parent, false)
        return CouponListViewHolder(view, featureList, null)
    }

    override fun onBindViewHolder(holder: CouponListViewHolder, position: Int) {
        val coupon = coupons[position]
        holder.showCouponView(coupon, coupon.isOnlySmartPass)
        holder.rootView.setOnClickListener { callback.onItemClick(coupon) }
        holder.restaurantView?.setOnClickListener { callback.onRestaurantClick(coupon) }
        // This fires every time the last row is bound while the flag is set, so the callback may
        // be called again before the first load ends.
        if (hasMoreCoupons && position == coupons.size - 1) {
            callback.onScrollToBottom()
        }
    }

    override fun getItemCount(): Int = coupons.size
}

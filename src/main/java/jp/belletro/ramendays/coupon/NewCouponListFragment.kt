/*
 * Shows new coupons in a RecyclerView, loading them page by page through Coupon.getNewCoupons and
 * opening the detail or restaurant screen when the adapter reports a tap. The first resume of each
 * created view loads the first page with a progress dialog. Each later onScrollToBottom call from
 * the adapter appends the next page, using the number of coupons already held as the offset. The
 * showsAll argument decides which expiry condition goes with every request. isLoadingMore lets
 * only one next-page request run at a time.
 */
package jp.belletro.ramendays.coupon

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import jp.belletro.ramendays.R
import jp.belletro.ramendays.restaurant.RestaurantActivity
import jp.belletro.ramendays.user.User
import jp.belletro.ramendays.utils.UIHelper

/**
 * 新着クーポン一覧のFragment
 * showsAllフラグにより、クーポンの取得条件を切り替える
 */
class NewCouponListFragment : Fragment(), NewCouponListAdapter.AdapterCallBack {

    /**
     * True only while a next-page request is in flight; both callbacks clear it, so
     * scroll-to-bottom calls that arrive meanwhile are dropped.
     */
    private var isLoadingMore = false

    private var recyclerView: RecyclerView? = null

    private var listAdapter: NewCouponListAdapter? = null

    /**
     * Read from the arguments in onCreate; it stays false when there are no arguments or the key
     * is missing.
     */
    private var showsAll = false

    private var hasBeginInitialLoading = false

    companion object {

        private const val ARG_SHOWS_ALL = "ARG_SHOWS_ALL"

        /**
         * The flag is kept in the arguments bundle rather than a field, so a fragment the system
         * re-creates reads the same value in onCreate.
         */
        fun newInstance(showsAll: Boolean): NewCouponListFragment {
            val fragment = NewCouponListFragment()
            val args = Bundle()
            args.putBoolean(ARG_SHOWS_ALL, showsAll)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            showsAll = arguments?.getBoolean(ARG_SHOWS_ALL) ?: false
        }
        UIHelper.setupImageLoaderIfNeeded(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_new_coupon_list, container, false)
        // The layout's root view is the list itself; a root of any other type would fail this
        // cast.
        recyclerView = view as RecyclerView
        listAdapter = NewCouponListAdapter(this)
        recyclerView?.adapter = listAdapter
        // A view made anew (detach and attach, or a back stack return) starts with an empty
        // adapter, so the next resume loads again.
        hasBeginInitialLoading = false
        return recyclerView
    }

    override fun onResume() {
        super.onResume()
        // The first load runs on the first resume of each view; later resumes keep the list already
        // shown.
        if (!hasBeginInitialLoading) {
            hasBeginInitialLoading = true
            loadCoupons()
        }
    }

    /**
     * With loadMore false the list is replaced from offset 0 under a progress dialog; with true
     * the next page is appended with no dialog.
     */
    private fun loadCoupons(loadMore: Boolean = false) {

        if (loadMore) {
            if (isLoadingMore) {
                return
            } else {
                isLoadingMore = true
            }
        }
        val currentUser: User? = User.currentUser
        val userId: String? = currentUser?.objectId
        val order: Int = 1
        // The expiry condition is false unless showsAll is set, in which case null is passed
        // instead.
        val hasExpired: Boolean? = if (showsAll) null else false
        var dialog: ProgressDialog? = null
        if (!loadMore) {
            dialog = UIHelper.showProgressDialog(getString(R.string.loading), activity)
        }

        // Example: with 100 coupons already in the adapter, the next page request skips 100.
        val skip = if (loadMore) {
            listAdapter?.coupons?.size ?: 0
        } else {
            0
        }

        Coupon.getNewCoupons(
            true,
            hasExpired,
            userId,
            order,
            50,
            skip,
            object : Coupon.CouponLoadCallBack {
                override fun onSuccess(coupons: ArrayList<Coupon>) {
                    // The dialog and the paging flag are released even when the fragment has left
                    // meanwhile.
                    dialog?.dismiss()
                    if (loadMore) {
                        isLoadingMore = false
                    }
                    // Results are dropped once the fragment is detached or has no activity, so no
                    // list or dialog is touched after it has left.
                    if (!isDetached && activity != null) {
                        // Only an empty page marks the end of the list; a short page of 3 still
                        // leaves it true.
                        listAdapter?.hasMoreCoupons = coupons.isNotEmpty()
                        if (!loadMore) {
                            // A first load replaces the list, so a reload does not add the same
                            // coupons twice.
                            listAdapter?.coupons?.clear()
                        }
                        listAdapter?.coupons?.addAll(coupons)
                        listAdapter?.notifyDataSetChanged()
                    }
                }

                override fun onFailure(error: Exception) {
                    dialog?.dismiss()
                    if (loadMore) {
                        isLoadingMore = false
                    }
                    if (!isDetached && activity != null) {
                        UIHelper.showErrorDialog(error.message, activity)
                        // After an error, paging stops until the list is loaded again.
                        listAdapter?.hasMoreCoupons = false
                        listAdapter?.notifyDataSetChanged()
                    }
                }
            }
        )
    }

    /*==============================================*/
    /* NewCouponListAdapter.AdapterCallBack         */
    /*==============================================*/

    override fun onItemClick(coupon: Coupon) {
        val intent = Intent(activity, CouponDetailActivity::class.java)
        // The label is passed to the detail screen with the coupon id; a null featureId is treated
        // as 0.
        val screenViewStr = when {
            coupon.isOnlySmartPass -> {
                if ((coupon.featureId ?: 0) > 0) {
                    // スマパス専用特集
                    "スマパス専用特集クーポン詳細"
                } else if (coupon.isOnlySmartPass) {
                    // スマパス
                    "スマパス専用クーポン詳細"
                } else {
                    // 普通のクーポン
                    "誰でも使えるクーポン詳細"
                }
            }
            coupon.isOnlySmartPass -> {
                // スマパス
                "スマパス専用クーポン詳細"
            }
            else -> {
                // 普通のクーポン
                "誰でも使えるクーポン詳細"
            }
        }
        intent.putExtra(CouponDetailActivity.INTENT_EXTRA_COUPON_ID, coupon.couponId)
        intent.putExtra(CouponDetailActivity.INTENT_EXTRA_SCREEN_VIEW, screenViewStr)
        startActivity(intent)
    }

    override fun onRestaurantClick(coupon: Coupon) {
        val intent = Intent(activity, RestaurantActivity::class.java)
        // The restaurant screen receives the id under the plain key "restaurantId".
        intent.putExtra("restaurantId", coupon.restaurantId)
        startActivity(intent)
    }

    override fun onScrollToBottom() {
        // Called by the adapter when the list reaches its end; loadCoupons ignores the call while
        // a page is still loading.
        loadCoupons(true)
    }
}

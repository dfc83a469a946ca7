/*
 * Describes a coupon as Gson reads it and wraps the coupon endpoints of a Retrofit
 * CouponApiService. Every companion function builds the service from the retrofit instance held by
 * RamenDays and enqueues one call. It then forwards the decoded body to the caller's callback. On
 * failure only the exception is passed on, and the APIError detail is dropped. The availability
 * lookup also skips empty input and can show a progress dialog that both outcomes dismiss.
 */
package jp.belletro.ramendays.coupon

import android.app.ProgressDialog
import android.text.TextUtils

import com.google.gson.annotations.SerializedName

import jp.belletro.ramendays.R
import jp.belletro.ramendays.RamenDays
import jp.belletro.ramendays.api.APICallback
import jp.belletro.ramendays.api.APIError
import jp.belletro.ramendays.utils.UIHelper

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * A shop coupon as the server sends it. Dates and times are plain strings ("yyyy/MM/dd", "HH:mm").
 */
class Coupon {
    var couponId: String? = null
    var restaurantId: String? = null
    var type: Int? = null
    /**
     * The JSON key differs from the property name. The property keeps its false default when the
     * key is absent.
     */
    @SerializedName("onlySmartpass")
    var isOnlySmartPass: Boolean = false
    /**
     * These counts stay null when the server leaves them out.
     */
    var limitPerMonth: Int? = null
    var currentMonthUsageCount: Int? = null
    var name: String? = null
    var description: String? = null
    var regularPrice: Int? = null
    @SerializedName("regularPriceTaxIncluded")
    var isRegularPriceTaxIncluded: Boolean? = null
    var specialPrice: Int? = null
    @SerializedName("specialPriceTaxIncluded")
    var isSpecialPriceTaxIncluded: Boolean? = null
    var featureId: Int? = null
    var feature: CouponFeature? = null
    var startDate: String? = null
    var endDate: String? = null
    /**
     * Starts as an empty list, so a coupon built without JSON has no days rather than null.
     */
    var availableDays: ArrayList<Int> = arrayListOf()
    var availableTimeStart: String? = null
    var availableTimeEnd: String? = null
    var notes: String? = null
    var imageURL: String? = null
    var restaurantName: String? = null
    var restaurantImageURL: String? = null
    var restaurantPrefectureId: Int? = null

    interface CouponLoadCallBack {
        fun onSuccess(coupons: ArrayList<Coupon>)
        fun onFailure(error: Exception)
    }

    interface CouponFeaturesLoadCallBack {
        fun onSuccess(features: ArrayList<CouponFeature>)
        fun onFailure(error: Exception)
    }

    interface CouponGetCallBack {
        fun onSuccess(coupon: Coupon)
        fun onFailure(error: Exception)
    }

    /**
     * Receives the two fields of UseResult unpacked.
     */
    interface CouponUseCallBack {
        fun onSuccess(restCount: Int, isUnlimited: Boolean)
        fun onFailure(error: Exception)
    }

    interface CouponAvailabillitiesLoadCallBack {
        fun onSuccess(availabilities: HashMap<String, Boolean>)
        fun onFailure(error: Exception)
    }

    /** Result of using a coupon: uses left this month, or unlimited. */
    class UseResult {
        var restCount: Int = 0
        var isUnlimited: Boolean = false
    }

    interface CouponApiService {
        /**
         * restaurantIds is a single comma-joined string, for example "12,34".
         */
        @GET("coupon/availabilities")
        fun getAvailabilities(@Query("restaurantIds") restaurantIds: String): Call<HashMap<String, Boolean>>

        @GET("coupon/new")
        fun getNewCoupons(@Query("containSmartpass") containSmartpass: Boolean,
                          @Query("hasExpired") hasExpired: Boolean?,
                          @Query("userId") userId: String?,
                          @Query("order") order: Int,
                          @Query("limit") limit: Int,
                          @Query("skip") skip: Int): Call<ArrayList<Coupon>>

        @GET("coupon/features")
        fun getFeatures(): Call<ArrayList<CouponFeature>>

        @GET("coupon/feature/{featureId}")
        fun getFeatureCoupons(@Path("featureId") featureId: Int, @Query("userId") userId: String?): Call<ArrayList<Coupon>>

        @GET("coupon/{couponId}")
        fun get(@Path("couponId") couponId: String, @Query("userId") userId: String?): Call<Coupon>

        /**
         * The coupon id goes in the path and the user id in the query. No request body is sent.
         */
        @POST("coupon/{couponId}/use")
        fun use(@Path("couponId") couponId: String, @Query("userId") userId: String?): Call<UseResult>
    }

    companion object {

        /**
         * A new service proxy is created on every call; nothing is cached between requests.
         */
        private fun getService(): CouponApiService {
            return RamenDays.getInstance().retrofit.create(CouponApiService::class.java)
        }

        /**
         * Whether each shop has a coupon usable now, keyed by restaurant id. An empty id list
         * answers at once with an empty map. With showLoadingDialog a progress dialog is shown
         * over the current activity while loading.
         */
        fun getCouponAvailabillitiesWithIds(restaurantIds: ArrayList<String>, showLoadingDialog: Boolean, callback: CouponAvailabillitiesLoadCallBack) {
            // Answers synchronously, before any request and without showing a dialog.
            if (restaurantIds.isEmpty()) {
                callback.onSuccess(HashMap())
                return
            }
            // Stays null when no dialog was asked for, so the dismiss calls below do nothing.
            var dialog: ProgressDialog? = null
            if (showLoadingDialog) {
                dialog = UIHelper.showProgressDialog(RamenDays.getInstance().getString(R.string.loading), RamenDays.getInstance().currentActivity)
            }
            // For example, ids ["12", "34"] are sent as "12,34". The answer maps each id to
            // whether that shop has a coupon.
            getService().getAvailabilities(TextUtils.join(",", restaurantIds)).enqueue(object : APICallback<HashMap<String, Boolean>>() {
                override fun onSuccess(result: HashMap<String, Boolean>) {
                    // The dialog is dismissed before the caller's callback on both paths, so the
                    // callback can show its own UI.
                    dialog?.dismiss()
                    callback.onSuccess(result)
                }

                override fun onFailure(error: Exception, errorReason: APIError?) {
                    dialog?.dismiss()
                    callback.onFailure(error)
                }
            })
        }

        /**
         * Newest coupons first (order 1), paged by limit/skip. hasExpired null returns expired
         * coupons too, false only those still valid. An empty page means the end of the list.
         */
        fun getNewCoupons(containSmartpass: Boolean, hasExpired: Boolean?, userId: String?, order: Int, limit: Int, skip: Int, callback: CouponLoadCallBack) {
            // Every argument is passed through unchanged. Pass hasExpired as null or userId as
            // null to leave that parameter out of the query.
            getService().getNewCoupons(containSmartpass, hasExpired, userId, order, limit, skip).enqueue(listCallback(callback))
        }

        /** Coupons of one coupon feature. */
        fun getFeatureCoupons(featureId: Int, userId: String?, callback: CouponLoadCallBack) {
            getService().getFeatureCoupons(featureId, userId).enqueue(listCallback(callback))
        }

        /** The coupon features (特集) that the feature screen lists. */
        fun getFeatures(callback: CouponFeaturesLoadCallBack) {
            // The features come back in the order the server sends them.
            getService().getFeatures().enqueue(object : APICallback<ArrayList<CouponFeature>>() {
                override fun onSuccess(result: ArrayList<CouponFeature>) {
                    callback.onSuccess(result)
                }

                override fun onFailure(error: Exception, errorReason: APIError?) {
                    callback.onFailure(error)
                }
            })
        }

        fun getCoupon(couponId: String, userId: String?, callback: CouponGetCallBack) {
            getService().get(couponId, userId).enqueue(object : APICallback<Coupon>() {
                override fun onSuccess(result: Coupon) {
                    callback.onSuccess(result)
                }

                override fun onFailure(error: Exception, errorReason: APIError?) {
                    callback.onFailure(error)
                }
            })
        }

        /** Uses the coupon once for the user; the server refuses when the monthly limit is reached. */
        fun useCoupon(couponId: String, userId: String?, callback: CouponUseCallBack) {
            // A refusal from the server, such as a reached monthly limit, arrives here as
            // onFailure.
            getService().use(couponId, userId).enqueue(object : APICallback<UseResult>() {
                override fun onSuccess(result: UseResult) {
                    // restCount is 0 and isUnlimited false when the response lacks them.
                    callback.onSuccess(result.restCount, result.isUnlimited)
                }

                override fun onFailure(error: Exception, errorReason: APIError?) {
                    callback.onFailure(error)
                }
            })
        }

        /**
         * Shared by getNewCoupons and getFeatureCoupons, since both return a coupon list.
         */
        private fun listCallback(callback: CouponLoadCallBack): APICallback<ArrayList<Coupon>> {
            return object : APICallback<ArrayList<Coupon>>() {
                override fun onSuccess(result: ArrayList<Coupon>) {
                    callback.onSuccess(result)
                }

                override fun onFailure(error: Exception, errorReason: APIError?) {
                    callback.onFailure(error)
                }
            }
        }
    }
}

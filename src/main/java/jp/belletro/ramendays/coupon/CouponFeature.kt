package jp.belletro.ramendays.coupon

import java.io.Serializable

/**
 * A coupon feature (特集): a titled campaign grouping coupons over a period.
 */
class CouponFeature : Serializable {
    var featureId: Int = 0
    var title: String? = null
    var startDate: String? = null
    var endDate: String = ""
}

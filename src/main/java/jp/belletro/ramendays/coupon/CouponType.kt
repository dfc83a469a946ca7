/*
 * Integer codes that showCouponView compares against coupon.type.
 */
package jp.belletro.ramendays.coupon

object CouponType {
    val SPECIAL_PRICE = 1
    val FREE          = 2
    val ELSE          = 3
}

/*
 * Holds fixed string keys for coupon fields, exposed as companion-object properties so callers
 * read them as CouponKey.couponId without creating an instance.
 */
package jp.belletro.ramendaysowners.coupon

class CouponKey{
    companion object {
        /**
         * Except for availableDateTime, each value spells its property name exactly.
         */
        val couponId = "couponId"
        val restaurant = "restaurant"
        val restaurantId = "restaurantId"
        val type = "type"
        val onlySmartpass = "onlySmartpass"
        val limitPerMonth = "limitPerMonth"
        val currentMonthUsageCount = "currentMonthUsageCount"
        val name = "name"
        val description = "description"
        val regularPrice = "regularPrice"
        val regularPriceTaxIncluded = "regularPriceTaxIncluded"
        val feature = "feature"
        val featureId = "featureId"
        val specialPrice = "specialPrice"
        val specialPriceTaxIncluded = "specialPriceTaxIncluded"
        val startDate = "startDate"
        val endDate = "endDate"
        val availableDays = "availableDays"
        val availableTimeStart = "availableTimeStart"
        val availableTimeEnd = "availableTimeEnd"
        val notes = "notes"
        val imageURL = "imageURL"
        val order = "order"
        /**
         * The property name differs from its value, so the raw string "isAvailableDateTime" is
         * what gets written or read.
         */
        val availableDateTime = "isAvailableDateTime"
    }
}

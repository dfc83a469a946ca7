/*
 * Binds one coupon card in a RecyclerView list. The constructor looks up every child view once and
 * puts the click listener on the card root, and showCouponView fills those views from a Coupon on
 * each bind. Because holders are recycled, showCouponView resets visibility, foreground, bitmaps
 * and label styling before applying the current coupon, so nothing from a previous coupon carries
 * over. The shared featureList supplies titles and end dates for coupons that carry only a
 * featureId. The restaurant section is optional, and binding ends after the time line when the
 * layout lacks it.
 */
package jp.belletro.ramendays.coupon

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize
import jp.belletro.ramendays.R

/**
 * featureList is stored by reference, so changes the caller makes to that list show up on the next
 * bind. A null clickListener leaves the card without a listener.
 */
class CouponListViewHolder(v: View, featureList: ArrayList<CouponFeature>, clickListener: View.OnClickListener?) : RecyclerView.ViewHolder(v) {
    val rootView: View
    val couponView: View
    private val context: Context
    private val smartpassTitle: TextView
    val thumbnail: ImageView
    private val name: TextView
    /**
     * This view is nullable because the layout may not contain it; findViewById then returns null.
     */
    val newText: TextView?
    private val regularPrice: TextView
    private val arrow: TextView
    private val specialPrice: TextView
    private val includeTax: TextView
    private val limitPerMonth: TextView
    private val availableDate: TextView
    private val availableTime: TextView
    /**
     * The restaurant section is optional; a null here makes showCouponView return before the
     * restaurant fields are touched.
     */
    val restaurantView: View?
    private val restaurantImageView: ImageView?
    private val restaurantName: TextView?
    private val restaurantAddress: TextView?
    private val featureList:ArrayList<CouponFeature>

    init {
        this.rootView = v.findViewById(R.id.card_view)
        this.couponView = v.findViewById(R.id.coupon_view)
        // The context is kept for the string, color and drawable lookups done during each bind.
        this.context = v.context
        this.smartpassTitle = v.findViewById(R.id.smartpass_title)
        this.thumbnail = v.findViewById(R.id.coupon_thumbnail)
        this.name = v.findViewById(R.id.label_coupon_name)
        this.newText = v.findViewById(R.id.text_new)
        this.regularPrice = v.findViewById(R.id.label_coupon_regular)
        this.arrow = v.findViewById(R.id.label_arrow)
        this.specialPrice = v.findViewById(R.id.label_coupon_special)
        this.includeTax = v.findViewById(R.id.label_tax_include)
        this.limitPerMonth = v.findViewById(R.id.label_limit_per_month)
        this.availableDate = v.findViewById(R.id.label_available_date)
        this.availableTime = v.findViewById(R.id.label_available_time)
        this.restaurantView = v.findViewById(R.id.layout_restaurant)
        this.restaurantImageView = v.findViewById(R.id.imageView_restaurant)
        this.restaurantName = v.findViewById(R.id.label_restaurant_name)
        this.restaurantAddress = v.findViewById(R.id.label_restaurant_address)
        this.featureList = featureList
        // The listener goes on the card_view child, not on the item view v itself.
        this.rootView.setOnClickListener(clickListener)
    }


    /**
     * Called on every bind. isSmartPass turns on the title banner and the card overlay. Every
     * branch below sets or clears whatever it touches.
     */
    @SuppressLint("SetTextI18n")
    fun showCouponView(coupon: Coupon, isSmartPass: Boolean) {
        this.rootView.visibility = View.VISIBLE
        if (isSmartPass) {
            this.smartpassTitle.visibility = View.VISIBLE
            if(coupon.feature != null) {
                // An embedded feature object takes precedence over a featureId lookup in
                // featureList.
                this.smartpassTitle.text="au" + "スマートパス会員専用特集クーポン" + "\n"+ coupon.feature?.title
            }else if (coupon.featureId != null) {
                // A featureId of 0 gets the same plain smart pass title as having no feature at
                // all.
                if(coupon.featureId == 0) {
                    this.smartpassTitle.text = this.context.getString(R.string.smart_pass_coupon)
                }else{
                    // No break, so if two features share an id the last one wins; with no match
                    // the plain smart pass title stays.
                    this.smartpassTitle.text = this.context.getString(R.string.smart_pass_coupon)
                    for (feature in this.featureList){
                        Log.d("Title",feature.featureId.toString() + "::" + feature.title)
                        if(coupon.featureId == feature.featureId){
                            this.smartpassTitle.text="au" + "スマートパス会員専用特集クーポン" + "\n"+ feature.title

                        }
                    }
                }
            }else{
                this.smartpassTitle.text = this.context.getString(R.string.smart_pass_coupon)
            }

            val background = ResourcesCompat.getDrawable(this.context.resources, R.drawable.bg_coupon_card_smartpass, null)
            // The smart pass background is drawn as a foreground over the card, and the else
            // branch clears it for recycled cards.
            this.couponView.foreground = background
        } else {
            this.smartpassTitle.visibility = View.GONE
            this.couponView.foreground = null
        }

        // coupon thumbnail
        val imageURL = coupon.imageURL
        // The old bitmap is cleared before the asynchronous load, so a recycled card does not show
        // the previous coupon's image while loading.
        this.thumbnail.setImageBitmap(null)
        if (imageURL != null) {
            this.thumbnail.visibility = View.VISIBLE
            // The image is requested at a target size of 320x320.
            ImageLoader.getInstance().displayImage(imageURL, this.thumbnail, ImageSize(320, 320))
        } else {
            this.thumbnail.visibility = View.GONE
        }
        // coupon name
        this.name.text = coupon.name
        // limit per month
        if (coupon.limitPerMonth == null) {
            this.limitPerMonth.visibility = View.GONE
        } else if (coupon.limitPerMonth!! >= 1) {
            this.limitPerMonth.visibility = View.VISIBLE
            this.limitPerMonth.text = "月" + coupon.limitPerMonth + "回まで使用可能"
        } else {
            this.limitPerMonth.visibility = View.GONE
        }
        // coupon type and price
        var value: Double? = null
        // A FREE coupon styles its price labels, so a recycled card starts from the arrow's plain style.
        // Each type below hides what it doesn't show, so a recycled card starts with all of them shown.
        for (label in arrayOf(this.regularPrice, this.specialPrice)) {
            label.typeface = this.arrow.typeface
            label.setTextColor(this.arrow.textColors)
            // The size is copied in pixels because textSize returns pixels; passing it as sp would
            // scale it a second time.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.arrow.textSize)
            label.visibility = View.VISIBLE
        }
        this.arrow.visibility = View.VISIBLE

        if (coupon.type == CouponType.SPECIAL_PRICE) {
            this.regularPrice.visibility = View.VISIBLE
            this.specialPrice.visibility = View.VISIBLE
            this.arrow.visibility = View.VISIBLE
            this.includeTax.visibility = View.VISIBLE
            // A regular price of exactly 0 hides the regular price and the arrow, leaving only the
            // special price.
            if (coupon.regularPrice != null && coupon.regularPrice == 0) {
                this.regularPrice.visibility = View.GONE
                this.arrow.visibility = View.GONE
            } else {
                this.regularPrice.visibility = View.VISIBLE
                this.arrow.visibility = View.VISIBLE
                value = coupon.regularPrice!!.toDouble()
                if (coupon.isRegularPriceTaxIncluded != null && !coupon.isRegularPriceTaxIncluded!!) {
                    // A price not tax-included is multiplied by 1.08. For example, 1000 becomes
                    // 1080.0 and is shown as 1080 after toInt.
                    value *= 1.08
                }
                this.regularPrice.text = String.format(this.context.getString(R.string.yen), value.toInt())
            }
            value = coupon.specialPrice!!.toDouble()
            if (coupon.isSpecialPriceTaxIncluded != null && !coupon.isSpecialPriceTaxIncluded!!) {
                value *= 1.08
            }
            // The value is truncated before the zero check, so a result such as 0.5 becomes 0 and
            // counts as free, and Math.round below only ever sees a whole number.
            value = value.toInt().toDouble()
            // A special price of 0 or less shows the free text and hides the tax label.
            if (value <= 0) {
                this.specialPrice.text = "無料"
                this.includeTax.visibility = View.GONE
            } else {
                this.specialPrice.text = String.format(this.context.getString(R.string.yen), Math.round(value))
            }
        } else if (coupon.type == CouponType.FREE) {
            // With a regular price of 0, the regular price label itself shows the free text in
            // bold primary color at 18sp, and every other price label is hidden. Otherwise the
            // taxed regular price is followed by a special price styled the same way.
            if (coupon.regularPrice != null && coupon.regularPrice == 0) {
                this.regularPrice.text = "無料"
                this.regularPrice.typeface = Typeface.DEFAULT_BOLD
                this.regularPrice.setTextColor(ContextCompat.getColor(this.context, R.color.colorPrimary))
                this.regularPrice.textSize = 18f

                this.specialPrice.visibility = View.GONE
                this.arrow.visibility = View.GONE
                this.includeTax.visibility = View.GONE
            } else {
                value = coupon.regularPrice!!.toDouble()
                if (coupon.isRegularPriceTaxIncluded != null && !coupon.isRegularPriceTaxIncluded!!) {
                    value *= 1.08
                }
                this.regularPrice.text = String.format(this.context.getString(R.string.yen), value.toInt())

                this.specialPrice.text = "無料"
                this.specialPrice.typeface = Typeface.DEFAULT_BOLD
                this.specialPrice.textSize = 18f
                this.specialPrice.setTextColor(ContextCompat.getColor(this.context, R.color.colorPrimary))
                this.includeTax.visibility = View.GONE
            }
        } else if (coupon.type == CouponType.ELSE) {
            this.arrow.visibility = View.GONE
            this.includeTax.visibility = View.GONE
            this.specialPrice.visibility = View.GONE
            // A null regular price is treated as 0, which hides the only price label this type
            // uses.
            if ((coupon.regularPrice ?: 0) == 0) {
                this.regularPrice.visibility = View.GONE
            } else {
                this.regularPrice.text = "通常価格：¥" + coupon.regularPrice
            }
        }
        // end date & avaialbe time
        this.availableDate.visibility = View.GONE
        var date = ""
        // The end date is resolved in the same order as the title: an embedded feature first, then
        // featureId (where 0 means the coupon's own date), then the coupon's endDate.
        if (coupon.feature != null) {
            date = coupon.feature?.endDate ?: ""
        } else if (coupon.featureId != null) {
            date = if(coupon.featureId == 0 ) {
                coupon.endDate ?: ""
            }else {
                // A feature missing from featureList falls back to the coupon's own end date.
                this.featureList.firstOrNull { coupon.featureId == it.featureId }?.endDate ?: coupon.endDate ?: ""
            }
        } else {
            date = coupon.endDate ?: ""
        }
        // An empty string from any branch leaves the date label hidden.
        if( date.isNotEmpty() ) {
            this.availableDate.visibility = View.VISIBLE
            this.availableDate.text = String.format("有効期限：%s", date)
        }

        // Position i in this array names day number i+1, so an availableDays value of 1 maps to
        // arrayDays[0].
        val arrayDays = this.context.resources.getStringArray(R.array.coupon_available_days)
        var dayStr = ""
            // Cases are chosen by list size first and then by which numbers are present or absent.
            // For example, a size of 5 without 6 or 7 picks the weekday text.
            if( coupon.availableDays.size>7 ) {
                dayStr = "毎日"
            } else if( coupon.availableDays.size==7 && !coupon.availableDays.contains(8) ) { // 祝日以外全部
                dayStr = "毎日（祝日を除く）"
            } else if( coupon.availableDays.size==5 && !coupon.availableDays.contains(6)
                && !coupon.availableDays.contains(7)) { // 平日のみ
                dayStr = "平日のみ"
            } else if( coupon.availableDays.size==2 && coupon.availableDays.contains(6)
                && coupon.availableDays.contains(7)) { // 土日のみ
                dayStr = "土日のみ"
            } else {
                // Otherwise each day whose number appears is listed in array order, joined by
                // dots. For example, {1,3} gives arrayDays[0]・arrayDays[2]. Numbers beyond the
                // array length never match.
                for( (dayIndex, _) in arrayDays.withIndex()) {
                    if( coupon.availableDays
                            .indexOf(dayIndex+1)>-1 ) {
                        dayStr += if( dayStr.isEmpty() ) {
                            arrayDays[dayIndex]
                        } else {
                            "・" + arrayDays[dayIndex]
                        }
                    }
                }
            }
        // The slash separates the day part from the time part of the same label.
        dayStr += "/"

        // Only when both times are null is the all-hours text used. Otherwise both times must be
        // non-null, or the !! operators throw.
        if ( coupon.availableTimeStart == null && coupon.availableTimeEnd == null ) {
            dayStr += "全営業時間"
        } else {
            var tmpEndTime = coupon.availableTimeEnd!!
            // Times are compared as strings, which gives time order only for equal-width HH:mm
            // text. An end before the start is shown past 24, so 18:00 to 02:00 reads 18:00〜26:00.
            if ( coupon.availableTimeStart!!.compareTo(tmpEndTime) > 0) { // 時間的に
                // 時間をとる
                val hour = tmpEndTime.substring(0, 2).toInt()
                // The minutes are taken as the last two characters of the end time.
                val minute = tmpEndTime.substring(coupon.availableTimeEnd!!.length - 2)
                tmpEndTime = String.format("%02d", hour+24) + ":" + minute
            }
            dayStr += "${coupon.availableTimeStart}〜$tmpEndTime"
        }

        this.availableTime.text = dayStr

        // if not use set restaurant information
        if (this.restaurantView == null) {
            return
        }
        // restaurant thumnail
        val rImageURL = coupon.restaurantImageURL
        // The image is cleared even when no URL follows, so a coupon without an image shows an
        // empty view rather than the previous restaurant's picture.
        this.restaurantImageView?.setImageBitmap(null)
        if (rImageURL != null) {
            // The restaurant image is requested at 160x160.
            ImageLoader.getInstance().displayImage(rImageURL, this.restaurantImageView, ImageSize(160, 160))
        }
        // restaurant name
        this.restaurantName?.text= coupon.restaurantName
        // restaurant address
        val prefecture = coupon.restaurantPrefectureId ?: 0
        // The prefecture id indexes prefs_array directly. A null id becomes 0, and an id at or
        // past the array's end shows an empty address.
        val prefectureArray = this.context.resources.getStringArray(R.array.prefs_array)
        if (prefecture < prefectureArray.size) {
            this.restaurantAddress?.text=prefectureArray[prefecture]
        } else {
            this.restaurantAddress?.text=""
        }
    }
}

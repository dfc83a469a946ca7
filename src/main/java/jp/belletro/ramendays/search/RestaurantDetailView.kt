/*
 * Shows a collapsible panel with one restaurant's image, name and address, plus select, detail and
 * close buttons. After the first global layout, the view records its measured height as the full
 * height and collapses itself to zero. showRestaurantDetail then fills in the content and animates
 * the height up to that recorded value, and closeRestaurantDetail animates it back to zero.
 * mIsShowDetail keeps either animation from running twice in a row. Callers attach click handlers
 * through the setters.
 */
package jp.belletro.ramendays.search

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize
import jp.belletro.ramendays.R
import jp.belletro.ramendays.restaurant.Restaurant

class RestaurantDetailView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private val view: View = LayoutInflater.from(context).inflate(R.layout.view_restaurant_detail, this)
    private val nameView: TextView = view.findViewById(R.id.name)
    private val addressView: TextView = view.findViewById(R.id.address)
    private val selectButton: AppCompatButton = view.findViewById(R.id.select_button)
    private val detailButton: AppCompatButton = view.findViewById(R.id.detail_button)
    private val closeButton: Button = view.findViewById(R.id.close_button)

    /**
     * This is the full open height, taken from the first layout pass. It stays 0 until then, so
     * opening earlier animates toward zero height.
     */
    private var mDetailOriginalHeight: Int = 0
    private var didLayoutView = false
    private var mIsShowDetail = false

    val imageView: ImageView

    init {
        imageView = view.findViewById(R.id.restaurant_image)
        closeButton.setOnClickListener { closeRestaurantDetail() }

        // The listener stays registered and fires on every layout, but didLayoutView makes only
        // the first call act. Later content changes therefore do not update the recorded height.
        viewTreeObserver.addOnGlobalLayoutListener {
            if (didLayoutView) return@addOnGlobalLayoutListener
            didLayoutView = true
            mDetailOriginalHeight = measuredHeight
            layoutParams.height = 0
            requestLayout()
        }

        // Index 0 is the first attribute declared in R.styleable.RestaurantDetailView. When it is
        // true, the select button is made visible.
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.RestaurantDetailView, 0, 0)
        try {
            if (array.getBoolean(0, false)) {
                selectButton.visibility = View.VISIBLE
            }
        } finally {
            // The TypedArray is recycled in finally so it is released even if reading throws.
            array.recycle()
        }
    }

    /**
     * レストラン詳細ウィンドウを高さを広げるアニメーションで開く
     */
    fun showRestaurantDetail(restaurant: Restaurant) {
        // 直前の画像を消す
        ImageLoader.getInstance().cancelDisplayTask(imageView)
        // The pending load was cancelled first so an earlier restaurant's image cannot arrive
        // after this reset and replace the new one.
        imageView.setImageBitmap(null)

        // The restaurant's own image is preferred, with the first post's image as a fallback. If
        // neither exists, the image stays empty.
        val uri = restaurant.imageUri ?: restaurant.posts?.firstOrNull()?.imageUrl
        uri?.let { ImageLoader.getInstance().displayImage(it, imageView, ImageSize(80, 80)) }

        nameView.text = restaurant.name
        addressView.text = restaurant.getAddress(resources)

        // The content is refreshed even when the panel is already open; only the opening animation
        // is skipped.
        if (mIsShowDetail) return

        mIsShowDetail = true

        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // The last frame sets the exact height because toInt truncates. For example, with
                // a height of 301, 301 × 0.999 truncates to 300, and this frame restores 301.
                if (interpolatedTime == 1f) {
                    layoutParams.height = mDetailOriginalHeight
                } else {
                    layoutParams.height = (mDetailOriginalHeight * interpolatedTime).toInt()
                }
                requestLayout()
            }
        }
        animation.duration = 200
        startAnimation(animation)
        visibility = View.VISIBLE
    }

    /**
     * レストラン詳細ウィンドウを高さを縮めるアニメーションで閉じる
     */
    fun closeRestaurantDetail() {
        if (!mIsShowDetail)
            return

        mIsShowDetail = false

        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                if (interpolatedTime == 1f) {
                    layoutParams.height = 0
                } else {
                    // Height shrinks linearly; for example, a height of 300 at time 0.25 gives 300
                    // − 75 = 225.
                    layoutParams.height = mDetailOriginalHeight - (mDetailOriginalHeight * interpolatedTime).toInt()
                }
                requestLayout()
            }
        }
        animation.duration = 200
        startAnimation(animation)
    }

    fun setOnDetailClickListener(listener: View.OnClickListener) {
        detailButton.setOnClickListener(listener)
    }

    fun setOnSelectClickListener(listener: View.OnClickListener) {
        selectButton.setOnClickListener(listener)
    }

    /**
     * This replaces the listener set in init, so the close button then stops calling
     * closeRestaurantDetail unless the new listener does it.
     */
    fun setOnCloseClickListener(listener: View.OnClickListener) {
        closeButton.setOnClickListener(listener)
    }
}

/*
 * Puts one inline adaptive banner ad in a frame and sizes it to the frame's width once that width
 * is known. onCreateView reads the ad unit id from the arguments, adds an AdView to the frame and
 * registers a global layout listener. The first layout pass then calls loadBanner, which sets the
 * unit id and the size and requests the ad. When there is no unit id argument, no ad view or
 * listener is created.
 */
package jp.belletro.ramendays.post

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import jp.belletro.ramendays.R
import jp.belletro.ramendays.utils.UIHelper

import kotlin.jvm.JvmStatic

class InlineAdaptiveBannerFragment : Fragment() {

    private var unitId = ""
    /**
     * Set at the first layout pass and never cleared, so later layout passes never request the ad
     * again.
     */
    private var initialLayoutComplete = false
    private lateinit var inlineAdaptiveBannerFrame: FrameLayout
    private lateinit var globalLayoutListener: OnGlobalLayoutListener

    companion object {
        private const val ARG_UNIT_ID = "unitId"

        @JvmStatic
        fun newInstance(unitId: String): InlineAdaptiveBannerFragment {
            val fragment = InlineAdaptiveBannerFragment()
            val args = Bundle()
            args.putString(ARG_UNIT_ID, unitId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_inline_adaptive_banner, container, false)
        inlineAdaptiveBannerFrame = view.findViewById(R.id.inlineAdaptiveBannerFrame)

        arguments?.getString(ARG_UNIT_ID)?.let { unitId ->
            this.unitId = unitId
            val adView = AdView(requireContext()).also { inlineAdaptiveBannerFrame.addView(it) }
            // The load waits for layout because the frame's width is 0 until it has been measured.
            globalLayoutListener = OnGlobalLayoutListener {
                if (!initialLayoutComplete) {
                    initialLayoutComplete = true
                    loadBanner(requireContext(), inlineAdaptiveBannerFrame, adView, this.unitId)
                }
            }
            inlineAdaptiveBannerFrame.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        }

        return view
    }

    override fun onStop() {
        super.onStop()
        // Removing the listener stops later layout passes from calling it after the fragment
        // stops.
        inlineAdaptiveBannerFrame.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    private fun loadBanner(context: Context, bannerFrame: FrameLayout, adView: AdView, unitId: String) {
        adView.adUnitId = unitId
        // The unit id and the size are both set on the AdView before loadAd is called.
        adView.setAdSize(getAdSize(context, bannerFrame)) // Get Ad size.

        val adRequest = AdRequest.Builder().build()

        adView.loadAd(adRequest)
    }

    private fun getAdSize(context: Context, bannerFrame: FrameLayout): AdSize {
        // The frame width in pixels; if it is still 0, the window width is used instead.
        val initialLayoutWidth = bannerFrame.width.toFloat()
        val width = ((if (initialLayoutWidth == 0f) {
            UIHelper.getWindowWidth(context).toFloat()
        } else {
            initialLayoutWidth
        }) / context.resources.displayMetrics.density).toInt()
        // The width is passed both as the width and as the maximum height, so a 360 dp wide banner
        // may be up to 360 dp tall.
        return AdSize.getInlineAdaptiveBannerAdSize(width, width)
    }
}

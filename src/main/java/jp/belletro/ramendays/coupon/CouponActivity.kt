/*
 * Shows the list of coupon features in a sectioned RecyclerView with an empty view. onCreate wires
 * the toolbar and list, then loadFeatures fetches features behind a progress dialog; on success it
 * stores them and adds a single section with a header and one row per feature. Tapping a row opens
 * CouponFeatureListActivity with that feature as an intent extra. The section reads the features
 * field directly, so it must not be added before the field is set.
 */
package jp.belletro.ramendays.coupon

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import jp.belletro.ramendays.R
import jp.belletro.ramendays.utils.AnalyticsHelper
import jp.belletro.ramendays.utils.RecyclerViewSeparatorDecoration
import jp.belletro.ramendays.utils.RecyclerViewWithEmptyView
import jp.belletro.ramendays.utils.UIHelper

class CouponActivity : AppCompatActivity() {

    /**
     * Null until Coupon.getFeatures succeeds; the section's count and binding dereference it with
     * !!.
     */
    private var features: ArrayList<CouponFeature>? = null

    private var adapter = SectionedRecyclerViewAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)

        // The toolbar's navigation icon acts like the back button.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener({ onBackPressed() })

        // The section is added only when features is non-null, because the section dereferences it
        // with !!. features is set once loadFeatures has an answer, which adds the section then.
        if (features != null) {
            adapter.addSection(FeatureCouponSection())
        }

        val recyclerView = findViewById<RecyclerViewWithEmptyView>(R.id.recyclerView)
        // The empty view is set before the adapter, so it can be shown while no section has been
        // added yet.
        recyclerView.setEmptyView(findViewById(R.id.empty_view))
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(RecyclerViewSeparatorDecoration(this))
        loadFeatures()
    }

    /**
     * The progress dialog is dismissed in both callbacks before the lifecycle check, so it is
     * closed even if the activity is finishing.
     */
    private fun loadFeatures() {
        val dialog = UIHelper.showProgressDialog(getString(R.string.loading), this)
        Coupon.getFeatures(object : Coupon.CouponFeaturesLoadCallBack {
            override fun onSuccess(features: ArrayList<CouponFeature>) {
                dialog.dismiss()
                // Callbacks may arrive after the activity is gone; returning here avoids adding
                // sections or showing dialogs on a finished activity.
                if (isFinishing || isDestroyed) return
                this@CouponActivity.features = features
                // Each success adds another section, so calling this again without clearing the
                // adapter would list the features twice.
                adapter.addSection(FeatureCouponSection())
                adapter.notifyDataSetChanged()
            }

            override fun onFailure(error: Exception) {
                dialog.dismiss()
                if (isFinishing || isDestroyed) return
                // Errors are shown as a dialog with the exception's message and leave the list
                // empty.
                UIHelper.showErrorDialog(error.message, this@CouponActivity)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Recorded on every resume, so returning from the feature list counts as another screen
        // view.
        AnalyticsHelper.recordScreen(this, "クーポン")
    }

    private fun showsCoupons(feature: CouponFeature) {
        val intent = Intent(this@CouponActivity, CouponFeatureListActivity::class.java)
        intent.putExtra(CouponFeatureListActivity.INTENT_EXTRA_FEATURE, feature)
        startActivity(intent)
    }

    /**
     * Reuses the group-title layout for the section header, recoloured to the accent colour at
     * 15dp, with its detail text hidden.
     */
    private inner class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        val titleTextView: TextView

        init {
            titleTextView = v.findViewById(R.id.titleTextView)
            titleTextView.setTextColor(
                    ContextCompat.getColor(v.context, R.color.colorAccent))
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            v.findViewById<View>(R.id.detailTextView).visibility = View.GONE
        }
    }

    /**
     * Row holder for the simple detail-text layout; the detail view's visibility is set during
     * binding.
     */
    private inner class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        internal var textView: TextView

        internal var detailTextView: TextView

        init {
            textView = v.findViewById(R.id.textView)
            detailTextView = v.findViewById(R.id.detailTextView)
            textView.setTextColor(
                    ContextCompat.getColor(v.context, android.R.color.black))
        }
    }

    /**
     * Header uses item_group_title and each row uses item_simple_detail_text_list; the row count
     * equals the number of loaded features.
     */
    private inner class FeatureCouponSection : StatelessSection(R.layout.item_group_title, R.layout.item_simple_detail_text_list) {

        public override fun getContentItemsTotal(): Int {
            return features!!.size
        }

        public override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        public override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        public override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            headerViewHolder.titleTextView.text = getString(R.string.coupon_feature)
        }

        public override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The position passed in counts the section's items from 0, without the header.
            val feature = features!![position]
            val itemViewHolder = holder as ItemViewHolder
            itemViewHolder.textView.text = feature.title
            // The detail view is made visible explicitly, since the layout's own default is not
            // relied on here.
            itemViewHolder.detailTextView.visibility = View.VISIBLE
            // The period is shown as start and end joined by " 〜 ", for example "start 〜 end".
            itemViewHolder.detailTextView.text = feature.startDate + " 〜 " + feature.endDate
            // The listener captures this row's feature, so a recycled row gets a new listener on
            // each bind.
            itemViewHolder.itemView.setOnClickListener { showsCoupons(feature) }
        }
    }
}

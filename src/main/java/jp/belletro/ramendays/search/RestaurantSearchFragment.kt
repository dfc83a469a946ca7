/*
 * A search screen shown inside SearchActivity that lists up to five past queries above the active
 * contracted restaurants, and swaps to a single results section while a query is active. load()
 * fetches contracted restaurants under a busy flag mirrored by the pull-to-refresh spinner.
 * beginSearching() runs a query, saves it to history, replaces the sections and asks for a
 * location, whose arrival re-sorts results by distance. Tapping any restaurant row returns it to
 * the calling activity as a result and finishes it. History is kept in shared preferences as a
 * JSON string array, newest first, and must be loaded before initSection decides whether to show
 * it.
 */
package jp.belletro.ramendays.search

import android.app.Activity
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.yayandroid.locationmanager.configuration.LocationConfiguration
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import java.util.Date
import jp.belletro.ramendays.R
import jp.belletro.ramendays.RamenDays
import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.utils.LocationUtil
import jp.belletro.ramendays.utils.UIHelper

/**
 * Assumes the host is a SearchActivity: onCreateView casts activity to it, and history taps write
 * into its mSearchView.
 */
class RestaurantSearchFragment : SearchActivity.ChildFragment() {

    /**
     * Set in onCreateView and dereferenced with !! later, so load() and
     * configureRefreshLayoutRefreshing() may only run once the view exists.
     */
    private var mRefreshLayout: SwipeRefreshLayout? = null
    private var searchActivity: SearchActivity? = null

    // section
    private val mAdapter = SectionedRecyclerViewAdapter()
    /**
     * Replaced as a whole on each successful load; RestaurantsSection reads it live for both count
     * and rows.
     */
    private var mContractedRestaurants: ArrayList<Restaurant> = arrayListOf()
    /**
     * Stops overlapping loads; cleared on success and on failure, and copied into the spinner by
     * configureRefreshLayoutRefreshing.
     */
    private var isLoadingContractedRestaurants: Boolean = false
    /**
     * Rows for new, enabled restaurants whose start date is later than this date get a light
     * background; reset on each successful load.
     */
    private var highlightingRestaurantBaseDate: Date? = null
    /**
     * Newest first and capped at five by both saveSearchHistory and loadSearchHistory.
     */
    private var searchHistories: ArrayList<String> = arrayListOf()
    /**
     * Replaced on each successful search, emptied by finishSearching and sorted in place by
     * onLocationChanged.
     */
    private var mSearchResults: ArrayList<Restaurant> = arrayListOf()

    /**
     * Query whose results are shown; beginSearching compares against it to skip a repeat request,
     * and the results header formats it in.
     */
    var searchingWord: String? = null

    /**
     * Row holder shared by the contracted-restaurant section and the search-result section.
     */
    private inner class EncounterViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var imageView: ImageView = v.findViewById(R.id.imageView)
        internal var nameTextView: TextView = v.findViewById(R.id.textView_name)
        internal var detailTextView: TextView = v.findViewById(R.id.textView_detail)
        internal var badge: TextView = v.findViewById(R.id.badge)
    }

    private inner class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleTextView: TextView = v.findViewById(R.id.titleTextView)

        init {
            // Both restaurant sections use this header layout with its detail line always hidden.
            v.findViewById<View>(R.id.detailTextView).visibility = View.GONE
        }
    }

    private inner class RestaurantsSection : StatelessSection(R.layout.item_group_title, R.layout.item_encounter_restaurant) {

        /**
         * Count is read from the current list, so swapping the list and calling
         * notifyDataSetChanged is enough to redraw.
         */
        override fun getContentItemsTotal(): Int = mContractedRestaurants.size

        override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder = EncounterViewHolder(view!!)

        override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder = HeaderViewHolder(view!!)

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            (holder as HeaderViewHolder).titleTextView.text = this@RestaurantSearchFragment.getString(R.string.participating_in_ramendays)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val restaurant = mContractedRestaurants[position]
            val encounterRestaurantHolder = holder as EncounterViewHolder
            encounterRestaurantHolder.nameTextView.text = restaurant.name

            // Reset to GONE before the check because holders are recycled and would otherwise keep
            // an earlier row's badge.
            encounterRestaurantHolder.badge.visibility = View.GONE
            if (restaurant.isNew) {
                encounterRestaurantHolder.badge.visibility = View.VISIBLE
            }

            val startDate = restaurant.startDate
            val baseDate = highlightingRestaurantBaseDate
            // Example: with no stored date the base is 14 days ago, so a new, enabled restaurant
            // starting 3 days ago is highlighted and one starting 20 days ago is white; both
            // branches set a colour so recycled rows lose an old highlight.
            if (restaurant.isNew && baseDate != null && startDate != null
                    && restaurant.isAccountEnabled && baseDate.time < startDate.time) {
                encounterRestaurantHolder.itemView.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.colorUltraLightBackground))
            } else {
                encounterRestaurantHolder.itemView.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.white))
            }

            encounterRestaurantHolder.detailTextView.text = restaurant.getAddress(resources)
            // Cleared first, and any earlier image request for this view cancelled, so a recycled
            // row never shows the previous restaurant's picture.
            encounterRestaurantHolder.imageView.setImageBitmap(null)
            encounterRestaurantHolder.itemView.setOnClickListener { onClickRestaurant(restaurant) }

            ImageLoader.getInstance().cancelDisplayTask(encounterRestaurantHolder.imageView)
            val imageUri = restaurant.imageUri
            if (imageUri != null) {
                // Image is requested at a 160 by 160 target size.
                ImageLoader.getInstance().displayImage(imageUri, encounterRestaurantHolder.imageView, ImageSize(160, 160))
            }
        }
    }

    /**
     * Binds rows like RestaurantsSection but sets no background colour and has no highlight rule.
     */
    private inner class SearchResultSection : StatelessSection(R.layout.item_group_title, R.layout.item_encounter_restaurant) {

        override fun getContentItemsTotal(): Int = mSearchResults.size

        override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder = EncounterViewHolder(view!!)

        override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder = HeaderViewHolder(view!!)

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            (holder as HeaderViewHolder).titleTextView.text = String.format(this@RestaurantSearchFragment.getString(R.string.results_of__text__), searchingWord)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val restaurant = mSearchResults[position]
            val encounterRestaurantHolder = holder as EncounterViewHolder
            encounterRestaurantHolder.nameTextView.text = restaurant.name

            encounterRestaurantHolder.badge.visibility = View.GONE
            if (restaurant.isNew) {
                encounterRestaurantHolder.badge.visibility = View.VISIBLE
            }

            encounterRestaurantHolder.detailTextView.text = restaurant.getAddress(resources)
            encounterRestaurantHolder.imageView.setImageBitmap(null)
            encounterRestaurantHolder.itemView.setOnClickListener { onClickRestaurant(restaurant) }

            ImageLoader.getInstance().cancelDisplayTask(encounterRestaurantHolder.imageView)
            val imageUri = restaurant.imageUri
            if (imageUri != null) {
                ImageLoader.getInstance().displayImage(imageUri, encounterRestaurantHolder.imageView, ImageSize(160, 160))
            }
        }
    }

    private inner class SearchHistoryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val textView: TextView = v.findViewById(R.id.textView)
    }

    private inner class SearchHistoryHeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleView: TextView = v.findViewById(R.id.textView)
        val deleteTextView: TextView = v.findViewById(R.id.delete)
    }

    private inner class SearchHistroySection : StatelessSection(R.layout.item_header_search_history, R.layout.item_simple_text_list) {

        /**
         * Shows at most five entries: 7 stored give 5 rows, 3 stored give 3.
         */
        override fun getContentItemsTotal(): Int = if (searchHistories.size < 5) searchHistories.size else 5

        override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder = SearchHistoryViewHolder(view!!)

        override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder = SearchHistoryHeaderViewHolder(view!!)

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
            (holder as SearchHistoryHeaderViewHolder).let {
                it.titleView.text = this@RestaurantSearchFragment.getString(R.string.search_history)
                // Clears the in-memory list and the stored key, then drops only the section
                // registered under KEY_SEARCH_HISTORY so the restaurants section stays.
                it.deleteTextView.setOnClickListener {
                    searchHistories.clear()
                    deleteSearchHistory()
                    mAdapter.removeSection(KEY_SEARCH_HISTORY)
                    mAdapter.notifyDataSetChanged()
                }
            }
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            (holder as SearchHistoryViewHolder).let { historyHolder ->
                historyHolder.textView.text = searchHistories[position]
                historyHolder.itemView.setOnClickListener {
                    // Puts the tapped entry into the activity's search view and submits it, as if
                    // the user had typed it.
                    searchActivity?.mSearchView?.setQuery(historyHolder.textView.text, true)
                }
            }
        }
    }

    override fun getLocationConfiguration(): LocationConfiguration =
            LocationUtil.defaultLocationConfiguration(activity!!)

    /**
     * Example: a result 300 m away sorts before one with no location, since 300 is less than
     * Float.MAX_VALUE.
     */
    override fun onLocationChanged(location: Location) {
        // Rows with no location, or whose distance is unknown, count as Float.MAX_VALUE and sort
        // to the end. The list is sorted in place and the adapter redrawn, so results re-sort each
        // time a location arrives.
        mSearchResults.sortWith(Comparator { restaurant1, restaurant2 ->
            val distance1 = if (restaurant1.location != null) LocationUtil.distanceBetween(location, restaurant1.location!!) ?: Float.MAX_VALUE else Float.MAX_VALUE
            val distance2 = if (restaurant2.location != null) LocationUtil.distanceBetween(location, restaurant2.location!!) ?: Float.MAX_VALUE else Float.MAX_VALUE
            distance1.compareTo(distance2)
        })
        mAdapter.notifyDataSetChanged()
    }

    /**
     * On failure nothing changes and results keep the order the search returned.
     */
    override fun onLocationFailed(failType: Int) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRefreshLayout = inflater.inflate(R.layout.fragment_encounter_child, container, false) as SwipeRefreshLayout
        searchActivity = activity as SearchActivity
        // Must come before initSection, which adds the history section only when searchHistories
        // is non-empty.
        loadSearchHistory()
        initSection()
        val recyclerView = mRefreshLayout!!.findViewById<RecyclerView>(R.id.recyclerView)

        recyclerView.adapter = mAdapter

        mRefreshLayout!!.setColorSchemeResources(R.color.colorAccent)

        // Pulling down reloads the contracted restaurants.
        mRefreshLayout!!.setOnRefreshListener { load() }

        // A fresh load starts every time the view is created.
        load()
        return mRefreshLayout
    }

    override fun onResume() {
        super.onResume()
        // fragmentが変更がされても検索ワードが維持される
        val searchingWord = SearchActivity.searchingWord
        if (searchingWord != null) {
            // Re-submits the word kept on SearchActivity so the results come back after returning
            // to this fragment.
            searchActivity?.mSearchView?.setQuery(searchingWord, true)
        }
    }

    override fun load() {
        // While a request is in flight a repeat call only redraws, leaving the spinner to the
        // running request.
        if (isLoadingContractedRestaurants) {
            mAdapter.notifyDataSetChanged()
            return
        }

        mRefreshLayout!!.isRefreshing = true

        // Always true here, because the in-flight case returned above.
        if (!isLoadingContractedRestaurants) {
            isLoadingContractedRestaurants = true
            mAdapter.notifyDataSetChanged()
            Restaurant.loadActiveContractedRestaurants(object : Restaurant.RestaurantsLoadCallback {
                override fun onSuccess(restaurants: ArrayList<Restaurant>) {
                    // Callbacks are ignored once the fragment is detached or has lost its
                    // activity.
                    if (isDetached || activity == null) return
                    isLoadingContractedRestaurants = false
                    mContractedRestaurants = restaurants
                    // Read before the stored date is updated below, so rows are compared against
                    // the date kept from an earlier load.
                    highlightingRestaurantBaseDate = RamenDays.getInstance().lastRestaurantSeenDate
                    if (highlightingRestaurantBaseDate == null) {
                        // 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms, which still fits in an Int.
                        highlightingRestaurantBaseDate = Date(Date().time - 14 * 24 * 60 * 60 * 1000)  // 14 days ago
                    }
                    // Only the first restaurant is checked; if it is new and has a start date,
                    // that date becomes the base for the next load.
                    if (restaurants.size > 0) {
                        val restaurant = restaurants[0]
                        val startDate = restaurant.startDate
                        if (restaurant.isNew && startDate != null) {
                            RamenDays.getInstance().lastRestaurantSeenDate = startDate
                        }
                    }
                    mAdapter.notifyDataSetChanged()
                    configureRefreshLayoutRefreshing()
                }

                override fun onFailure(error: Exception) {
                    if (isDetached || activity == null) return
                    isLoadingContractedRestaurants = false
                    configureRefreshLayoutRefreshing()
                }
            })
        }
    }

    private fun configureRefreshLayoutRefreshing() {
        // The spinner follows the flag, so it stops once a load has finished either way.
        mRefreshLayout!!.isRefreshing = isLoadingContractedRestaurants
    }

    override fun beginSearching(query: String) {
        // A new query goes to the network behind a progress dialog; the same query just rebuilds
        // the results section from the list already held.
        if (query != searchingWord) {
            val dialog = UIHelper.showProgressDialog(getString(R.string.loading), activity)

            Restaurant.searchRestaurants(query, object: Restaurant.RestaurantsLoadCallback {
                override fun onSuccess(restaurants: ArrayList<Restaurant>) {
                    if (isDetached||activity==null)return
                    dialog.dismiss()

                    // History is saved only when the search succeeds.
                    saveSearchHistory(query)
                    mSearchResults = restaurants
                    searchingWord = query
                    mAdapter.removeAllSections()
                    mAdapter.addSection(SearchResultSection())
                    mAdapter.notifyDataSetChanged()
                    // Results are shown in server order first; a later location fix re-sorts them
                    // by distance.
                    getLocation()
                }

                override fun onFailure(error: Exception) {
                    if (isDetached||activity==null)return
                    dialog.dismiss()
                    UIHelper.showErrorDialog(error.localizedMessage, activity)
                }
            })
        } else {
            searchingWord = query
            mAdapter.removeAllSections()
            mAdapter.addSection(SearchResultSection())
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Clears the query and results but leaves the sections, which didSearchWordReset rebuilds;
     * contracted restaurants reload only if none are held.
     */
    override fun finishSearching() {
        searchingWord = null
        mSearchResults = arrayListOf()
        mAdapter.notifyDataSetChanged()
        if (mContractedRestaurants.size == 0) load()
    }

    override fun didSearchWordReset() {
        initSection()
    }

    private fun onClickRestaurant(restaurant: Restaurant) {
        val intent = Intent()
        // The calling activity receives the chosen restaurant in the "restaurant" extra with
        // RESULT_OK.
        intent.putExtra("restaurant", restaurant)
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    private fun saveSearchHistory(history: String) {
        // A repeat query moves to the front instead of being duplicated: [a,b,c,d,e] plus "c"
        // gives [c,a,b,d,e], while plus "f" drops e and gives [f,a,b,c,d].
        if (searchHistories.contains(history)) {
            searchHistories.remove(history)
        }

        if (searchHistories.size == 5) {
            searchHistories.removeAt(searchHistories.lastIndex)
        }

        searchHistories.add(0, history)
        val historyJson = Gson().toJson(searchHistories)
        // The whole list is serialised and written again on every save.
        activity?.getSharedPreferences("SearchPreference", MODE_PRIVATE)?.edit()?.putString(KEY_SEARCH_HISTORY, historyJson)?.apply()
    }

    fun initSection() {
        mAdapter.removeAllSections()
        if (searchHistories.size > 0) {
            // Registered under a key so the delete handler can remove just this section; the
            // restaurants section has no key.
            mAdapter.addSection(KEY_SEARCH_HISTORY, SearchHistroySection())
        }
        mAdapter.addSection(RestaurantsSection())
        mAdapter.notifyDataSetChanged()
    }

    private fun loadSearchHistory() {
        val sp = activity?.getSharedPreferences("SearchPreference", MODE_PRIVATE)
        val json = sp?.getString(KEY_SEARCH_HISTORY, null)
        if (json == null) {
            searchHistories = arrayListOf()
        } else {
            // A null parse result falls back to an empty list; the list is then trimmed to five
            // entries and written back.
            searchHistories = Gson().fromJson(json, ArrayList<String>().javaClass) ?: arrayListOf()
            while (searchHistories.size > 5) {
                searchHistories.removeAt(searchHistories.lastIndex)
            }
            val historyJson = Gson().toJson(searchHistories)
            activity?.getSharedPreferences("SearchPreference", MODE_PRIVATE)?.edit()?.putString(KEY_SEARCH_HISTORY, historyJson)?.apply()
        }
    }

    private fun deleteSearchHistory() {
        // With the key gone, the next loadSearchHistory starts from an empty list.
        activity?.getSharedPreferences("SearchPreference", MODE_PRIVATE)?.edit()?.remove(KEY_SEARCH_HISTORY)?.apply()
    }

    companion object {
        /**
         * Serves as both the shared-preferences key and the adapter key of the history section.
         */
        private const val KEY_SEARCH_HISTORY = "RestaurantSearchHistory"
    }
}

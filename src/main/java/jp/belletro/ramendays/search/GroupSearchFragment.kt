/*
 * Shows a group search screen inside a host search activity. On creation it restores up to five
 * recent query words from shared preferences, fills one sectioned list with a history section
 * (only when there is history) and a popular-groups section, and starts loading active groups. A
 * submitted query calls the group search; on success the query is recorded first in the history,
 * which is saved as JSON, and all sections are replaced by a single results section.
 * finishSearching and didSearchWordReset clear or rebuild that state. Callbacks are ignored once
 * the fragment has no activity.
 */
package jp.belletro.ramendays.search

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.yayandroid.locationmanager.configuration.LocationConfiguration
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
import jp.belletro.ramendays.R
import jp.belletro.ramendays.group.CreateGroupActivity
import jp.belletro.ramendays.group.Group
import jp.belletro.ramendays.group.GroupActivity
import jp.belletro.ramendays.user.User
import jp.belletro.ramendays.utils.LocationUtil
import jp.belletro.ramendays.utils.UIHelper

class GroupSearchFragment : SearchActivity.ChildFragment() {

    /**
     * True from the start of load until a load callback resets it; a load call made meanwhile only
     * redraws the list and sends no second request.
     */
    private var isLoading = false

    /**
     * Set only after a successful search and cleared by finishSearching; the results header prints
     * it.
     */
    private var searchingWord: String? = null
    fun getSearchingWord(): String? {
        return searchingWord
    }
    fun setSearchingWord(searchingWord: String?) {
        this.searchingWord = searchingWord
    }

    /**
     * Assigned in onCreateView; load and its callbacks use it with !!, so load must not run before
     * the view exists.
     */
    private var mRefreshLayout: SwipeRefreshLayout? = null
    /**
     * One adapter for the whole screen; initSection and beginSearching swap its sections rather
     * than creating a new adapter.
     */
    private val mAdapter = SectionedRecyclerViewAdapter()

    /**
     * Popular groups replaced whole by each successful load; sections read these lists at bind
     * time, so a new list plus notifyDataSetChanged is enough to redraw.
     */
    private var mGroups: ArrayList<Group> = ArrayList()
    /**
     * Newest first and kept to at most five entries by saveSearchHistory and loadSearchHistory.
     */
    private var searchHistories: ArrayList<String> = ArrayList()
    private var mSearchResults: ArrayList<Group> = ArrayList()
    /**
     * Used by a history row to put its text back into the host's search view.
     */
    private var searchActivity: SearchActivity? = null

    override fun getLocationConfiguration(): LocationConfiguration {
        // The !! throws if the fragment is not attached to an activity.
        return LocationUtil.defaultLocationConfiguration(activity!!)
    }

    override fun onLocationChanged(location: Location) {}
    override fun onLocationFailed(failType: Int) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_encounter_child, container, false)
        // The inflated root must be a SwipeRefreshLayout and the host must be a SearchActivity, or
        // these casts throw.
        mRefreshLayout = v as SwipeRefreshLayout
        searchActivity = activity as SearchActivity

        // History must be read before initSection, which adds the history section only when
        // entries exist.
        loadSearchHistory()
        initSection()

        // The adapter is attached before the first load so its notify calls reach the
        // RecyclerView.
        mRefreshLayout!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter

        mRefreshLayout!!.setColorSchemeResources(R.color.colorAccent)
        mRefreshLayout!!.setOnRefreshListener { load() }
        load()
        return mRefreshLayout
    }

    override fun load() {
        if (isLoading) {
            mAdapter.notifyDataSetChanged()
            return
        }

        // Shows the spinner for calls that do not come from a pull gesture, such as the first load
        // in onCreateView or a reload from finishSearching.
        mRefreshLayout!!.isRefreshing = true
        isLoading = true

        mAdapter.notifyDataSetChanged()

        Group.loadActiveGroups(object : Group.GroupsLoadCallback {
            override fun onSuccess(groups: ArrayList<Group>) {
                // A response that arrives after the fragment left its activity is dropped before
                // any view is touched.
                if (isDetached || activity == null) {
                    return
                }

                isLoading = false
                mGroups = groups
                mAdapter.notifyDataSetChanged()
                mRefreshLayout!!.isRefreshing = false
            }

            override fun onFailure(error: Exception) {
                if (isDetached || activity == null) {
                    return
                }

                isLoading = false
                mRefreshLayout!!.isRefreshing = false
            }
        })
    }

    private inner class EncounterViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        internal var imageView: ImageView = v.findViewById(R.id.imageView)
        internal var nameTextView: TextView = v.findViewById(R.id.textView_name)
        internal var detailTextView: TextView = v.findViewById(R.id.textView_detail)

        init {
            // Group rows reuse a restaurant row layout, so its badge is hidden.
            v.findViewById<View>(R.id.badge).visibility = View.INVISIBLE
        }
    }

    // 人気のグループ
    private inner class PopularGroupsSection : StatelessSection(R.layout.item_group_title, R.layout.item_encounter_restaurant) {

        /**
         * The item count follows mGroups at every call, so an empty load shows only the header.
         */
        override fun getContentItemsTotal(): Int {
            return mGroups.size
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return EncounterViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val header = holder as HeaderViewHolder
            header.titleTextView.text = getString(R.string.popular_group)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val group = mGroups[position]

            val h = holder as EncounterViewHolder
            h.nameTextView.text = group.name
            h.detailTextView.text = group.description
            // Holders are recycled: the old bitmap is cleared and its pending image task
            // cancelled, so an earlier request cannot land on this row.
            h.imageView.setImageBitmap(null)

            h.itemView.setOnClickListener { onClickGroup(group) }

            ImageLoader.getInstance().cancelDisplayTask(h.imageView)
            val url = group.imageUri
            if (url != null) {
                // Groups without an image URL keep the cleared image view.
                ImageLoader.getInstance().displayImage(url, h.imageView, ImageSize(160, 160))
            }
        }
    }

    private inner class SearchResultSection : StatelessSection(R.layout.item_group_title, R.layout.item_encounter_restaurant) {

        override fun getContentItemsTotal(): Int {
            return mSearchResults.size
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return EncounterViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val header = holder as HeaderViewHolder
            // searchingWord is set before this section is added in the success path, so the header
            // names the query just run.
            header.titleTextView.text = String.format(getString(R.string.results_of__text__), searchingWord)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val group = mSearchResults[position]

            val h = holder as EncounterViewHolder
            h.nameTextView.text = group.name
            h.detailTextView.text = group.description
            h.imageView.setImageBitmap(null)

            h.itemView.setOnClickListener{ onClickGroup(group) }

            ImageLoader.getInstance().cancelDisplayTask(h.imageView)
            val url = group.imageUri
            if (url != null) {
                ImageLoader.getInstance().displayImage(url, h.imageView, ImageSize(160, 160))
            }
        }
    }

    private inner class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleTextView: TextView = v.findViewById(R.id.titleTextView)

        init {
            // The shared title layout has a detail line that group headers do not use.
            v.findViewById<View>(R.id.detailTextView).visibility = View.GONE
        }
    }

    override fun beginSearching(query: String) {
        // Asking again for the word already shown rebuilds the results section from the cached
        // mSearchResults with no request. For example, after "shio" succeeds and
        // didSearchWordReset restores the start sections, submitting "shio" again shows the old
        // results at once.
        if (query == searchingWord) {
            searchingWord = query
            mAdapter.removeAllSections()
            mAdapter.addSection(SearchResultSection())
            mAdapter.notifyDataSetChanged()
            return
        }

        // Group search
        val progress = UIHelper.showProgressDialog(getString(R.string.loading), activity)
        Group.searchGroup(query, object : Group.GroupsLoadCallback {
            override fun onSuccess(groups: ArrayList<Group>) {
                // The dialog is dismissed before the detach check so it never stays on screen.
                progress.dismiss()
                if (isDetached || activity == null) {
                    return
                }

                // Only successful queries enter the history.
                saveSearchHistory(query)

                mSearchResults = groups
                searchingWord = query
                mAdapter.removeAllSections()
                mAdapter.addSection(SearchResultSection())
                mAdapter.notifyDataSetChanged()
            }

            // On failure searchingWord and the shown sections stay unchanged.
            override fun onFailure(error: java.lang.Exception) {
                progress.dismiss()
                if (isDetached || activity == null) {
                    return
                }

                UIHelper.showErrorDialog(error.localizedMessage, activity)
            }

        })
    }

    override fun finishSearching() {
        // Only the data is cleared; the sections stay as they are until didSearchWordReset
        // rebuilds them.
        searchingWord = null
        mSearchResults = ArrayList()
        mAdapter.notifyDataSetChanged()

        // Reloads only when no popular groups are held, such as after an empty result or a failed
        // first load.
        if (mGroups.size == 0) {
            load()
        }
    }

    override fun didSearchWordReset() {
        initSection()
    }

    // 履歴保存
    private fun saveSearchHistory(history: String) {
        // Moves a repeated word to the front instead of listing it twice, then drops the oldest
        // when five are held. With [a,b,c,d,e], saving c gives [c,a,b,d,e]; saving f gives
        // [f,a,b,c,d].
        if (searchHistories.contains(history)) {
            searchHistories.remove(history)
        }

        if (searchHistories.size == 5) {
            searchHistories.removeAt(searchHistories.lastIndex)
        }

        searchHistories.add(0, history)

        val nHistories = Gson().toJson(searchHistories)
        // With no activity the list changes only in memory and nothing is written.
        val pref = activity?.getSharedPreferences("SearchPreference", Context.MODE_PRIVATE)
        pref?.edit()?.putString(KEY_SEARCH_HISTORY, nHistories)?.apply()
    }
    /**
     * Reads the stored JSON array; a missing key gives an empty list. Anything past five entries
     * is cut from the end and the trimmed list written back, so storage and memory agree.
     */
    private fun loadSearchHistory() {
        val json = activity?.getSharedPreferences("SearchPreference", Context.MODE_PRIVATE)?.getString(KEY_SEARCH_HISTORY, null)
        if (json == null) {
            searchHistories = ArrayList()
            return
        }

        // The list is parsed without element type information, so the cast to a string list is not
        // checked against the stored values.
        searchHistories = Gson().fromJson(json, ArrayList::class.java) as ArrayList<String>? ?: ArrayList()

        while (searchHistories.size > 5) {
            searchHistories.removeAt(searchHistories.lastIndex)
        }

        val nJson = Gson().toJson(searchHistories)
        val pref = activity?.getSharedPreferences("SearchPreference", Context.MODE_PRIVATE)
        pref?.edit()?.putString(KEY_SEARCH_HISTORY, nJson)?.apply()
    }
    private fun deleteSearchHistory() {
        val pref = activity?.getSharedPreferences("SearchPreference", Context.MODE_PRIVATE)
        // Removes only the stored key; callers clear the in-memory list themselves.
        pref?.edit()?.remove(KEY_SEARCH_HISTORY)?.apply()
    }

    // 検索履歴
    private inner class SearchHistroySection : StatelessSection(R.layout.item_header_search_history, R.layout.item_simple_text_list) {
        override fun getContentItemsTotal(): Int {
            // Shows at most five rows whatever the list holds.
            if (searchHistories.size < 5) {
                return searchHistories.size
            }
            return 5
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return SearchHistoryViewHolder(view)
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return SearchHistoryHeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val h = holder as SearchHistoryHeaderViewHolder
            h.titleView.text = getString(R.string.search_history)
            h.deleteTextView.setOnClickListener {
                searchHistories.clear()
                deleteSearchHistory()
                // KEY_SEARCH_HISTORY is also the tag given to this section in initSection, which
                // lets the section be removed by name.
                mAdapter.removeSection(KEY_SEARCH_HISTORY)
                mAdapter.notifyDataSetChanged()
            }
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val h = holder as SearchHistoryViewHolder
            h.textView.text = searchHistories[position]
            h.itemView.setOnClickListener {
                // Passing true submits the query as well as filling the search view.
                searchActivity?.mSearchView?.setQuery(h.textView.text, true)
            }
        }
    }

    // 履歴ヘッダー
    private inner class SearchHistoryHeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleView: TextView = v.findViewById(R.id.textView)
        val deleteTextView: TextView = v.findViewById(R.id.delete)
    }

    // 履歴
    private inner class SearchHistoryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val textView: TextView = v.findViewById(R.id.textView)
    }

    /**
     * Rebuilds the start screen: the history section first when it has entries, then popular
     * groups.
     */
    fun initSection() {
        mAdapter.removeAllSections()

        // Search History
        if (searchHistories != null && searchHistories.size > 0) {
            mAdapter.addSection(KEY_SEARCH_HISTORY, SearchHistroySection())
        }

        // 人気
        mAdapter.addSection(PopularGroupsSection())

        mAdapter.notifyDataSetChanged()
    }

    // グループを開く
    private fun onClickGroup(group: Group) {
        val intent = Intent(activity, GroupActivity::class.java)
        // The group travels as the "group" extra, so Group must match a putExtra overload such as
        // Serializable or Parcelable.
        intent.putExtra("group", group)
        startActivity(intent)
    }

    // Requires a logged-in user before opening the group creation screen
    fun onClickCreateGroup() {
        if (User.getCurrentUser() == null) {
            UIHelper.showErrorDialog(getString(R.string.not_logged_in), activity)
            return
        }
        startActivity(Intent(activity, CreateGroupActivity::class.java))
    }

    companion object {
        /**
         * Serves both as the shared-preferences key for the history JSON and as the adapter tag of
         * the history section.
         */
        private val KEY_SEARCH_HISTORY = "GroupSearchHistory"
    }
}

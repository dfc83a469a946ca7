package jp.belletro.ramendays.search

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView

import com.yayandroid.locationmanager.base.LocationBaseFragment

import jp.belletro.ramendays.R

/**
 * Search screen with a search field over two tabs: restaurants (a tapped shop is returned to the
 * caller as the "restaurant" result) and groups. The word being searched is kept across tab
 * changes in searchingWord.
 */
class SearchActivity : AppCompatActivity() {

    /**
     * A tab of the search screen. The search field drives it through beginSearching (a submitted
     * word), finishSearching and didSearchWordReset (the word was cleared).
     */
    abstract class ChildFragment : LocationBaseFragment() {
        open fun load() {}
        open fun beginSearching(query: String) {}
        open fun finishSearching() {}
        open fun didSearchWordReset() {}
    }

    companion object {
        var searchingWord: String? = null
    }

    var mSearchView: SearchView? = null

    private var currentFragment: ChildFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setTitle(R.string.search)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        searchingWord = null

        mSearchView = findViewById(R.id.searchView)
        mSearchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchingWord = query
                currentFragment?.beginSearching(query)
                mSearchView?.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isEmpty() && searchingWord != null) {
                    resetSearching()
                }
                return false
            }
        })
        mSearchView?.setOnCloseListener {
            resetSearching()
            false
        }

        findViewById<Button>(R.id.tab_restaurant).setOnClickListener { showTab(RestaurantSearchFragment()) }
        findViewById<Button>(R.id.tab_group).setOnClickListener { showTab(GroupSearchFragment()) }
        showTab(RestaurantSearchFragment())
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun showTab(fragment: ChildFragment) {
        currentFragment = fragment
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
        invalidateOptionsMenu()
    }

    // The group tab offers the creation of a group
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (currentFragment is GroupSearchFragment) {
            menu.add(Menu.NONE, R.id.create_group, Menu.NONE, R.string.create_group)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.create_group) {
            (currentFragment as GroupSearchFragment).onClickCreateGroup()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun resetSearching() {
        searchingWord = null
        currentFragment?.finishSearching()
        currentFragment?.didSearchWordReset()
    }
}

/*
 * Screen for choosing whom to message. It lists the users the current user follows, 100 per page,
 * and can switch to username search results. The activity fields hold both lists and the mode
 * flags, and the inner UserAdapter reads them directly, so each change is followed by
 * notifyDataSetChanged. load fills mUsers and is called again by the adapter when the last row
 * binds. A submitted search fills mSearchResults and turns on search mode, where a header row
 * comes before the results; closing the search view returns to the kept following list. Tapping a
 * user opens MessagesActivity, or shows an alert when that user cannot receive messages.
 */
package jp.belletro.ramendays.messages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.user.FollowInfo;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.UIHelper;

public class StartMessagingActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    //region private data
    private Toolbar mToolbar;
    private SearchView mSearchView;
    /**
     * The single adapter for the screen; it renders whichever list the current mode selects.
     */
    private UserAdapter mAdapter = new UserAdapter();
    /**
     * Followed users gathered across pages; its size is the offset for the next page.
     */
    private ArrayList<User> mUsers = new ArrayList<>();
    /**
     * Results of the latest successful search, shown only while isSearchMode is true.
     */
    private ArrayList<User> mSearchResults = new ArrayList<>();
    /**
     * Word whose results are in mSearchResults; used for the header text and to avoid repeating
     * the same search.
     */
    private String searchingWord;
    /**
     * Prevents following-list requests from overlapping.
     */
    private boolean isLoading = false;
    private boolean isSearchMode = false;
    /**
     * Set once a page comes back short or a request fails, which stops further paging from the
     * last row.
     */
    private boolean hasReachedAtEnd = false;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_messaging);

        // Set up toolbar
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Enable home button as back button
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //region Set up ImageLoader
        UIHelper.setupImageLoaderIfNeeded(this);
        //endregion

        //region Set up RecyclerView
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(mAdapter);
        //endregion

        load(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.recordScreen(this, "メッセージ投稿相手選択");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Set up SearchView
        MenuItem searchItem = mToolbar.getMenu().findItem(R.id.searchView);
        // The search view exists only after the menu is created, and the query and close callbacks
        // use it from then on.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setQueryHint(getString(R.string.search_with_username));
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.reload:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //region SearchView.OnQueryTextListener, OnCloseListener
    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the view's default handling; searches run only on
        // submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchView.clearFocus();
        beginSearching(query);
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the search view carry out its default close behaviour after the
        // list has switched back.
        finishSearching();
        return false;
    }
    //endregion

    private void load(final boolean loadMore) {
        // The list is still refreshed so it matches the current mode when no request is made;
        // paging is paused while searching.
        if (isLoading || isSearchMode) {
            mAdapter.notifyDataSetChanged();
            return;
        }

        // Without a signed-in user nothing is requested and isLoading stays false.
        User user = User.getCurrentUser();
        if (user == null) {
            return;
        }

        isLoading = true;
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.loading), this);
        // A fresh load starts at 0, while loading more continues after the users already held,
        // e.g. offset 100 after the first full page.
        final int offset = loadMore ? mUsers.size() : 0;
        User.Follow.loadFollowings(user.getObjectId(), 100, offset, new FollowInfo.ListCallback<User.Follow>() {
            @Override
            public void onSuccess(ArrayList<User.Follow> follows) {
                // If the activity is finishing, this returns after dismissing the dialog, before
                // touching the flags.
                dialog.dismiss();
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                isLoading = false;
                // A fresh load replaces the list instead of appending to it.
                if (!loadMore) {
                    StartMessagingActivity.this.mUsers = new ArrayList<>();
                }
                for (User.Follow follow : follows) {
                    StartMessagingActivity.this.mUsers.add(follow.getUser());
                }

                // Only a full page can be followed by another: 100 results keep paging on, while
                // 37 results end it.
                if (follows.size() > 0) {
                    // 追加読み込み可能なら次へ
                    hasReachedAtEnd = follows.size() < 100;
                } else {
                    hasReachedAtEnd = true;
                }

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Exception e) {
                // Dismissed before the finishing check, as in onSuccess.
                dialog.dismiss();
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                isLoading = false;
                // Marks the end so binding the last row does not repeat the failing request.
                hasReachedAtEnd = true;
                UIHelper.showErrorDialog(e.getLocalizedMessage(), StartMessagingActivity.this);
            }
        });
    }

    private void beginSearching(String word) {
        // Resubmitting the word whose results are already held re-enters search mode with those
        // results and sends no request. While searchingWord is null, equals is false, so a search
        // runs.
        if (word.equals(searchingWord)) {
            searchingWord = word;
            isSearchMode = true;
            mAdapter.notifyDataSetChanged();
            return;
        }

        // The mode and word change only when results arrive; after a failure the screen stays in
        // its current mode.
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.loading), this);
        User.searchUser(word, new User.SearchCallback() {
            @Override
            public void onSuccess(ArrayList<User> users) {
                dialog.dismiss();
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mSearchResults = users;
                searchingWord = word;
                isSearchMode = true;
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Exception e) {
                dialog.dismiss();
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                UIHelper.showErrorDialog(e.getLocalizedMessage(), StartMessagingActivity.this);
            }
        });
    }

    /**
     * mUsers is kept, so leaving search shows the following list again without reloading it.
     */
    private void finishSearching() {
        searchingWord = null;
        mSearchResults = new ArrayList<>();
        isSearchMode = false;
        mAdapter.notifyDataSetChanged();
    }

    private void onClickUser(User user) {
        if (!user.isMessagingAvailable()) {
            UIHelper.showAlertDialog(
                    getString(R.string.messaging_unavailable),
                    getString(R.string.messaging_unavailable_desc),
                    this
            );
        } else {
            Intent intent = new Intent(StartMessagingActivity.this, MessagesActivity.class);
            // The whole User object is passed to MessagesActivity under the "user" key.
            intent.putExtra("user", user);
            startActivity(intent);
        }
    }


    //region Inner classes for RecyclerView
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTextView;

        HeaderViewHolder(View itemView) {
            super(itemView);

            this.titleTextView = itemView.findViewById(R.id.titleTextView);

            // The header shows only a title, so the layout's detail text is hidden.
            itemView.findViewById(R.id.detailTextView).setVisibility(View.GONE);
        }
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameTextView;
        TextView detailTextView;

        UserViewHolder(View itemView) {
            super(itemView);

            this.imageView = itemView.findViewById(R.id.imageView);
            this.nameTextView = itemView.findViewById(R.id.textView_name);
            this.detailTextView = itemView.findViewById(R.id.textView_detail);
        }
    }

    /**
     * In search mode it renders mSearchResults behind a header row; otherwise it renders mUsers
     * with no header. All state it reads belongs to the enclosing activity.
     */
    private class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        static final int VIEW_TYPE_HEADER = 1;
        static final int VIEW_TYPE_MAIN = 2;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_title, parent, false);
                    return new HeaderViewHolder(headerView);
                case VIEW_TYPE_MAIN:
                    View userView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_encounter_user, parent, false);
                    return new UserViewHolder(userView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = holder.getItemViewType();
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
                    // The title is the results-of string filled with the searched word.
                    headerViewHolder.titleTextView.setText(getString(R.string.results_of__text__, searchingWord));
                    return;
                case VIEW_TYPE_MAIN:
                    UserViewHolder userViewHolder = (UserViewHolder) holder;
                    final User user;
                    if (isSearchMode) {
                        // Position 0 is the header, so position 3 shows mSearchResults[2].
                        user = mSearchResults.get(position - 1);
                    } else {
                        // Leaves the row unbound when no user stands behind its position.
                        if (position >= mUsers.size()) {
                            return;
                        }
                        user = mUsers.get(position);
                    }

                    userViewHolder.nameTextView.setText(user.getUserName());
                    userViewHolder.detailTextView.setText(user.getProfile());

                    // Image
                    userViewHolder.imageView.setImageBitmap(null); // 再利用のためnullをセット
                    // Clearing the bitmap and cancelling the earlier load keep a reused row from
                    // showing another user's picture; a user with no image uri keeps the blank
                    // view.
                    ImageLoader.getInstance().cancelDisplayTask(userViewHolder.imageView);
                    final String uri = user.getImageUri();
                    if (uri != null) {
                        ImageLoader.getInstance().displayImage(uri, userViewHolder.imageView, new ImageSize(160, 160));
                    }

                    // イベントを登録
                    userViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Receives the user captured at bind time, so the row opens whoever it
                            // was last bound to.
                            onClickUser(user);
                        }
                    });

                    //region 下まで来たら次のページを読む
                    if (!isSearchMode && position == mUsers.size() - 1) {
                        // Binding the last followed user starts the next page, unless a request is
                        // running or the end was reached. Example: with 100 users, position 99
                        // calls load(true) with offset 100.
                        if (!isLoading && !hasReachedAtEnd) {
                            load(true);
                        }
                    }
                    //endregion
            }
        }

        @Override
        public int getItemCount() {
            // Search mode adds one row for the header, so a search with zero results still shows
            // the header (count 1).
            return isSearchMode ? mSearchResults.size() + 1 : mUsers.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 in search mode is a header; every other row is a user.
            return isSearchMode && position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_MAIN;
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // Cancels any pending avatar load and clears the image so the reused holder starts
            // blank; the item click listener is replaced on the next bind.
            if (holder instanceof UserViewHolder) {
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                ImageLoader.getInstance().cancelDisplayTask(userViewHolder.imageView);
                userViewHolder.imageView.setImageBitmap(null);
                userViewHolder.imageView.setOnClickListener(null);
            }
            super.onViewRecycled(holder);
        }
    }


    //endregion

}

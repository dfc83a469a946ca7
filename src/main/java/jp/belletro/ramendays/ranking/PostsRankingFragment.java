/*
 * Shows one post ranking in a RecyclerView, made of a header row, the loaded entries and a
 * trailing loading row. The ranking is chosen by a mode and a pref value taken from the fragment
 * arguments. Creating the view starts a first load, a swipe refresh reloads, and binding the
 * loading row fetches the next page, which is appended to mEntries. Every load goes through
 * loadRank, which picks the Rank loader for the mode and passes a callback that updates mEntries,
 * mReachedAtEnd and mIsLoadingNext before redrawing the adapter. When the host is
 * PostsRankingsActivity it is told about loads and also supplies the header title.
 */
package jp.belletro.ramendays.ranking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.restaurant.RestaurantActivity;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.user.UserActivity;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PostsRankingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PostsRankingFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores the mode and pref that onCreateView reads back.
     */
    private static final String ARG_PARAM_MODE = "mode";
    private static final String ARG_PARAM_PREF = "pref";

    /**
     * User modes are 1 to 3 and restaurant modes are 11 to 13; isUserMode checks only the three
     * user values, so any other value gets the restaurant row layout.
     */
    public static final int MODE_WEEKLY_USER = 1;
    public static final int MODE_MONTHLY_USER = 2;
    public static final int MODE_TOTAL_USER = 3;
    public static final int MODE_WEEKLY_RESTAURANT = 11;
    public static final int MODE_MONTHLY_RESTAURANT = 12;
    public static final int MODE_TOTAL_RESTAURANT = 13;

    /**
     * These defaults apply when there are no arguments or a key is absent.
     */
    private int mMode = MODE_WEEKLY_USER;
    private int mPref = 0;
    private SwipeRefreshLayout mRefreshLayout;
    private View mView;
    /**
     * The adapter has no list of its own; it reads mEntries and the two flags below directly.
     */
    private final RankAdapter mAdapter = new RankAdapter();
    private ArrayList<Rank.Entry> mEntries = new ArrayList<>();
    private DidLoadRankingListener listener = null;
    /**
     * mIsLoadingNext stops a second page request while one is in flight; mReachedAtEnd removes the
     * trailing loading row from the item count.
     */
    private boolean mIsLoadingNext = false;
    private boolean mReachedAtEnd = false;

    public PostsRankingFragment() {
        // Required empty public constructor
    }

    public static PostsRankingFragment newInstance(int mode, int pref) {
        PostsRankingFragment fragment = new PostsRankingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_MODE, mode);
        args.putInt(ARG_PARAM_PREF, pref);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments are read each time a view is created, so a recreated view uses the same mode
        // and pref.
        if (getArguments() != null) {
            mMode = getArguments().getInt(ARG_PARAM_MODE, MODE_WEEKLY_USER);
            mPref = getArguments().getInt(ARG_PARAM_PREF, 0);
        }

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_posts_ranking, container, false);
        RecyclerView recyclerView = mView.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(mAdapter);

        mRefreshLayout = mView.findViewById(R.id.refreshLayout);
        mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh takes the non-paging path, so on success the list is replaced from
                // offset 0.
                loadRank(true, false);
            }
        });

        // The image loader must be ready before any rank row is bound, since binding calls
        // ImageLoader.getInstance().
        UIHelper.setupImageLoaderIfNeeded(getActivity());

        // This starts the first load; until it returns, the list shows only the header and a
        // loading row.
        loadRank(false, false);

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only for a PostsRankingsActivity host; otherwise it stays null and
        // the load callbacks skip notifying it.
        if (context instanceof PostsRankingsActivity) {
            this.listener = (PostsRankingsActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach do not reach the old activity.
        this.listener = null;
    }

    /**
     * A reload or a plain load (as a view made anew on a kept fragment runs) replaces the list on
     * success, and loadMore appends from the current size. Only non-paging loads tell the
     * listener that loading started.
     */
    private void loadRank(final boolean reload, final boolean loadMore) {
        // Paging loads only raise mIsLoadingNext, while full loads report their start to the
        // listener instead.
        if (loadMore) {
            mIsLoadingNext = true;
        } else if (this.listener != null) {
            this.listener.didStartLoadRanking(true);
        }

        // Paging continues from the current size; with 20 entries, offset is 20 and lastEntry is
        // mEntries.get(19). A paging call therefore needs a non-empty list, which the loading row
        // checks before calling.
        final int offset = loadMore ? mEntries.size() : 0;
        final Rank.Entry lastEntry = loadMore ? mEntries.get(offset - 1) : null;
        Rank.LoadCallback callback = new Rank.LoadCallback() {
            @Override
            public void onSuccess(final Rank.EntriesData data) {
                // The result can arrive after the fragment has left its activity; in that case no
                // view or state is touched.
                if (isDetached() || (getActivity() == null)) {
                    return;
                }

                // The spinner is stopped for every result, whether or not a swipe started it.
                mRefreshLayout.setRefreshing(false);
                if (loadMore) {
                    mIsLoadingNext = false;
                }

                // An empty page marks the end of the list, and the current entries are kept even
                // on a full reload. A non-empty page clears the end flag and, unless paging,
                // replaces the old entries.
                if (data.getEntries().size() > 0) {
                    if (!loadMore) {
                        mEntries.clear();
                    }
                    mEntries.addAll(data.getEntries());
                    mReachedAtEnd = false;
                } else {
                    mReachedAtEnd = true;
                }
                // Redrawing is needed because the item count depends on both mEntries and
                // mReachedAtEnd.
                mAdapter.notifyDataSetChanged();

                if (listener != null) {
                    // The listener hears of every successful load, paging included, and gets the
                    // data's aggregated target date.
                    listener.didLoadRanking(data.getAggregatedTargetDate());
                }
            }

            @Override
            public void onFailure(final Exception e) {
                if (isDetached() || (getActivity() == null)) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                if (loadMore) {
                    mIsLoadingNext = false;
                }
                // Marking the end removes the loading row, so a rebind cannot start another
                // request right away; a swipe refresh can still load again.
                mReachedAtEnd = true;
                mAdapter.notifyDataSetChanged();

                UIHelper.showErrorDialog(e.getLocalizedMessage(), getActivity());
            }
        };

        // A mode outside these six cases starts no load, so neither callback runs.
        switch (mMode) {
            case MODE_WEEKLY_USER:
                Rank.loadWeeklyUserRank(mPref, offset, lastEntry, callback);
                break;
            case MODE_MONTHLY_USER:
                Rank.loadMonthlyUserRank(mPref, offset, lastEntry, callback);
                break;
            case MODE_TOTAL_USER:
                Rank.loadTotalUserRank(mPref, offset, lastEntry, callback);
                break;
            case MODE_WEEKLY_RESTAURANT:
                Rank.loadWeeklyRestaurantRank(mPref, offset, lastEntry, callback);
                break;
            case MODE_MONTHLY_RESTAURANT:
                Rank.loadMonthlyRestaurantRank(mPref, offset, lastEntry, callback);
                break;
            case MODE_TOTAL_RESTAURANT:
                Rank.loadTotalRestaurantRank(mPref, offset, lastEntry, callback);
                break;
        }
    }

    /**
     * User rows open UserActivity with the User itself as the "user" extra, while restaurant rows
     * pass only the object id as "restaurantId". Other entry types, such as GroupRankEntry, do
     * nothing on click.
     */
    private void onItemClick(Rank.Entry entry) {
        if (entry instanceof UserRankEntry) {
            User item = ((UserRankEntry)entry).getUser();
            Intent intent = new Intent(getActivity(), UserActivity.class);
            intent.putExtra("user", item);
            startActivity(intent);
        } else if (entry instanceof RestaurantRankEntry) {
            Restaurant item = ((RestaurantRankEntry) entry).getRestaurant();
            Intent intent = new Intent(getActivity(), RestaurantActivity.class);
            intent.putExtra("restaurantId", item.getObjectId());
            startActivity(intent);
        }
    }

    private boolean isUserMode() {
        return ((mMode == MODE_WEEKLY_USER) || (mMode == MODE_MONTHLY_USER) || (mMode == MODE_TOTAL_USER));
    }

    /**
     * Positions are laid out as 0 for the header, 1 to n for the entries at index position - 1,
     * and n + 1 for the loading row, which is shown only while mReachedAtEnd is false.
     */
    private class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_RANK = 1;
        public static final int VIEW_TYPE_LOADING = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case VIEW_TYPE_HEADER: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking_header, parent, false);
                    return new HeaderViewHolder(view);
                }
                case VIEW_TYPE_RANK: {
                    // Rank rows use the user layout for the three user modes and the restaurant
                    // layout otherwise.
                    int layoutId = isUserMode() ? R.layout.item_ranking_user : R.layout.item_ranking_restaurant;
                    View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new RankViewHolder(view);
                }
                case VIEW_TYPE_LOADING: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                    return new LoadingViewHolder(view);
                }
            }
            // This is reached only for a view type that getItemViewType never returns.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = holder.getItemViewType();
            switch (viewType) {
                case VIEW_TYPE_HEADER: {
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    // The header title comes from the host activity, cast to
                    // PostsRankingsActivity.
                    PostsRankingsActivity activity = (PostsRankingsActivity) getActivity();
                    headerViewHolder.setHeaderTitle(activity.getCurrentPrefsText());
                    break;
                }
                case VIEW_TYPE_RANK: {
                    RankViewHolder rankViewHolder = (RankViewHolder) holder;
                    // Subtracting 1 skips the header row at position 0.
                    final Rank.Entry item = mEntries.get(position - 1);
                    rankViewHolder.rankTextView.setText(String.valueOf(item.getRankNumber()));
                    rankViewHolder.nameTextView.setText(item.getName());
                    rankViewHolder.detailTextView.setText(item.getDescription(getResources()));
                    rankViewHolder.countTextView.setText(getString(R.string.post_count_with_unit, item.getCount()));

                    // The old bitmap is cleared and any pending load cancelled, so a reused row
                    // does not briefly show, or later receive, the previous entry's image.
                    rankViewHolder.imageView.setImageBitmap(null);
                    ImageLoader.getInstance().cancelDisplayTask(rankViewHolder.imageView);
                    String imageUri = item.getImageUri();
                    if (imageUri != null) {
                        // The image is loaded at a 160 by 160 target size, and rows without a URI
                        // stay blank.
                        ImageLoader.getInstance().displayImage(imageUri, rankViewHolder.imageView, new ImageSize(160, 160));
                    }

                    rankViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(item);
                        }
                    });
                    break;
                }
                case VIEW_TYPE_LOADING: {
                    // Showing the loading row requests the next page. This is skipped while a page
                    // is already loading and while the list is empty, because paging reads the
                    // last entry.
                    if (!mIsLoadingNext && mEntries.size() > 0) {
                        loadRank(false, true);
                    }
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Header plus entries plus the optional loading row: 20 entries not at the end give 22
            // items, 20 at the end give 21, and an empty list not at the end gives 2.
            return mEntries.size() + (mReachedAtEnd ? 0 : 1) + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // With no entries, position 1 is the loading row, which matches the count of 2 for an
            // empty list that is not at the end.
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            } else if ((position == 1) && (mEntries.size() == 0)) {
                return VIEW_TYPE_LOADING;
            } else if (!mReachedAtEnd && (position == getItemCount() - 1)) {
                return VIEW_TYPE_LOADING;
            } else {
                return VIEW_TYPE_RANK;
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Pending image work is cancelled when a row is recycled, so a finished load cannot
            // draw onto a row that now shows another entry.
            if (holder instanceof RankViewHolder) {
                RankViewHolder rankViewHolder = (RankViewHolder) holder;
                ImageLoader.getInstance().cancelDisplayTask(rankViewHolder.imageView);
                rankViewHolder.imageView.setImageBitmap(null);
                rankViewHolder.imageView.setOnClickListener(null);
            }
            super.onViewRecycled(holder);
        }
    }

    private final class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerTitle;

        HeaderViewHolder(View view) {
            super(view);
            this.headerTitle = view.findViewById(R.id.header_title);
        }

        public void setHeaderTitle(String title) {
            this.headerTitle.setText(title);
        }
    }

    private final class RankViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView rankTextView;
        private TextView nameTextView;
        private TextView detailTextView;
        private TextView countTextView;

        RankViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
            rankTextView = view.findViewById(R.id.textView_rank);
            nameTextView = view.findViewById(R.id.textView_name);
            detailTextView = view.findViewById(R.id.textView_detail);
            countTextView = view.findViewById(R.id.textView_count);
        }
    }

    /**
     * This row has no bindings; its only effect is the paging check done in onBindViewHolder.
     */
    private final class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View view) {
            super(view);
        }
    }

    /**
     * This is implemented by the host activity. loadRank always passes true to
     * didStartLoadRanking, and didLoadRanking receives the aggregated target date of each
     * successful load.
     */
    interface DidLoadRankingListener {
        void didStartLoadRanking(Boolean start);
        void didLoadRanking(Date date);
    }
}

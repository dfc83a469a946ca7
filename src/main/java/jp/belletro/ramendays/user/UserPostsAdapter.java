/*
 * Keeps posts in sections and flattens them, in display order, into mRows whenever anything
 * changes. Adapter positions index mRows. In month mode, pages are appended and a post joins the
 * last section when its month title matches. Shop mode replaces all sections at once. In month
 * mode, binding the last post asks the listener for another page. This goes on until an empty page
 * sets mReachedEnd, and clearAllPosts resets that flag.
 */
package jp.belletro.ramendays.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.api.RestaurantPosts;
import jp.belletro.ramendays.post.Post;

/**
 * A user's post photos in sections: by month of the eaten date (UserPostsFragment.TYPE_DATE,
 * paged) or by restaurant (TYPE_SHOPS). Section headers and the loading row are full-width rows
 * (getSectionItemViewType 0), posts are grid cells.
 */
public class UserPostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnEventListener {
        void onItemClick(UserPostsAdapter adapter, Post post);
        void onDisplayLoadMore(UserPostsAdapter adapter);
    }

    /**
     * These values are returned from getItemViewType and select the layout in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_POST = 1;
    private static final int VIEW_TYPE_LOADING = 2;

    private static class Section {
        final String title;
        final ArrayList<Post> posts = new ArrayList<>();

        Section(String title) {
            this.title = title;
        }
    }

    /**
     * A header row has a null post, and the loading row has both section and post null.
     */
    private static class Row {
        final int viewType;
        final Section section;
        final Post post;

        Row(int viewType, Section section, Post post) {
            this.viewType = viewType;
            this.section = section;
            this.post = post;
        }
    }

    private final int mType;
    /**
     * When true, each section header shows its post count next to its title.
     */
    private final boolean mApplyForRanking;
    private OnEventListener mListener;
    private final ArrayList<Section> mSections = new ArrayList<>();
    private final ArrayList<Row> mRows = new ArrayList<>();
    private boolean mShowsLoadingIndicator = false;
    // Set when a page came back empty, so the last cell stops asking for more.
    private boolean mReachedEnd = false;

    public UserPostsAdapter(int type, boolean applyForRanking) {
        mType = type;
        mApplyForRanking = applyForRanking;
    }

    public void setOnEventListener(OnEventListener listener) {
        mListener = listener;
    }

    /** 0 for a full-width row (section header or loading indicator), 1 for a post cell. */
    public int getSectionItemViewType(int position) {
        // For example, a header row and the loading row both map to 0, and only post rows map to
        // 1.
        return (mRows.get(position).viewType == VIEW_TYPE_POST) ? 1 : 0;
    }

    /**
     * Assumes each page follows the previous one in the same order. Only the last section is
     * compared, so a month that comes back after a different month starts a second section with
     * the same title.
     */
    public void addPostsToMonthSections(ArrayList<Post> posts) {
        // A null or empty page marks the end of paging, and rows are still rebuilt.
        if (posts == null || posts.isEmpty()) {
            mReachedEnd = true;
        } else {
            // The pattern gives a four-digit year and an unpadded month. Locale.JAPAN is used and
            // the default time zone applies.
            SimpleDateFormat format = new SimpleDateFormat("yyyy年M月", Locale.JAPAN);
            for (Post post : posts) {
                // Uses the eaten date and falls back to the creation date. Posts with neither get
                // an empty title and are grouped under it.
                Date date = (post.getEatenDate() != null) ? post.getEatenDate() : post.getCreateDate();
                String title = (date != null) ? format.format(date) : "";
                Section last = mSections.isEmpty() ? null : mSections.get(mSections.size() - 1);
                if (last == null || !last.title.equals(title)) {
                    last = new Section(title);
                    mSections.add(last);
                }
                last.posts.add(post);
            }
        }
        rebuildRows();
    }

    /**
     * Replaces every section, one per restaurant in list order. A restaurant with no posts gets no
     * section, and a null name becomes an empty title. mReachedEnd is not touched because shop
     * mode does not page.
     */
    public void setPostsToShopSections(ArrayList<RestaurantPosts> restaurantPostsList) {
        mSections.clear();
        for (RestaurantPosts restaurantPosts : restaurantPostsList) {
            String name = restaurantPosts.getName();
            Section section = new Section(name != null ? name : "");
            section.posts.addAll(restaurantPosts.getPosts());
            if (!section.posts.isEmpty()) {
                mSections.add(section);
            }
        }
        rebuildRows();
    }

    public void clearAllPosts() {
        mSections.clear();
        // Resetting the end flag lets paging start again after a reload.
        mReachedEnd = false;
        rebuildRows();
    }

    public void setShowsLoadingIndicator(boolean showsLoadingIndicator) {
        mShowsLoadingIndicator = showsLoadingIndicator;
        rebuildRows();
    }

    public void removePost(String postId) {
        // Walks both lists backwards so removals do not shift the indices still to be visited.
        // Every post with that id is dropped, and a section left empty is removed with its header.
        for (int i = mSections.size() - 1; i >= 0; i--) {
            Section section = mSections.get(i);
            for (int j = section.posts.size() - 1; j >= 0; j--) {
                if (postId.equals(section.posts.get(j).getObjectId())) {
                    section.posts.remove(j);
                }
            }
            if (section.posts.isEmpty()) {
                mSections.remove(i);
            }
        }
        rebuildRows();
    }

    /**
     * Swaps every post with the same object id in place. The post stays in its old section even if
     * its date or restaurant has changed.
     */
    public void replacePost(Post post) {
        for (Section section : mSections) {
            for (int j = 0; j < section.posts.size(); j++) {
                if (section.posts.get(j).getObjectId().equals(post.getObjectId())) {
                    section.posts.set(j, post);
                }
            }
        }
        rebuildRows();
    }

    /** The last post shown (the paging cursor), or null. */
    public Post getLastPost() {
        if (mSections.isEmpty()) {
            return null;
        }
        ArrayList<Post> posts = mSections.get(mSections.size() - 1).posts;
        // In month mode this is the last post of the last page added, and binding it triggers the
        // next page.
        return posts.isEmpty() ? null : posts.get(posts.size() - 1);
    }

    /** All posts in display order. */
    public ArrayList<Post> getAllPosts() {
        ArrayList<Post> posts = new ArrayList<>();
        for (Section section : mSections) {
            posts.addAll(section.posts);
        }
        return posts;
    }

    /**
     * Order is header then its posts for each section, then the loading row. For example, sections
     * of 3 and 2 posts with the indicator on give 1+3+1+2+1 = 8 rows.
     */
    private void rebuildRows() {
        mRows.clear();
        for (Section section : mSections) {
            mRows.add(new Row(VIEW_TYPE_SECTION, section, null));
            for (Post post : section.posts) {
                mRows.add(new Row(VIEW_TYPE_POST, section, post));
            }
        }
        if (mShowsLoadingIndicator) {
            mRows.add(new Row(VIEW_TYPE_LOADING, null, null));
        }
        // Every change rebinds the whole list; no finer-grained notifications are sent.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_SECTION:
                return new SectionViewHolder(inflater.inflate(R.layout.item_user_posts_section, parent, false));
            case VIEW_TYPE_POST: {
                View view = inflater.inflate(R.layout.item_user_post, parent, false);
                // Square cells, five to a row.
                int size = parent.getMeasuredWidth() / 5;
                if (size > 0) {
                    view.getLayoutParams().height = size;
                }
                return new PostViewHolder(view);
            }
            default:
                // Used for the loading row. The subclass is anonymous because
                // RecyclerView.ViewHolder is abstract.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_user_posts_loading, parent, false)) {};
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Row row = mRows.get(position);
        if (row.viewType == VIEW_TYPE_SECTION) {
            String title = row.section.title;
            if (mApplyForRanking) {
                // The string resource formats the title together with the section's post count.
                title = holder.itemView.getContext().getString(R.string.user_posts_section_with_count, title, row.section.posts.size());
            }
            ((SectionViewHolder) holder).titleTextView.setText(title);
        } else if (row.viewType == VIEW_TYPE_POST) {
            PostViewHolder postHolder = (PostViewHolder) holder;
            // Clearing the bitmap and cancelling any pending load stops a recycled cell from
            // showing the previous post's image.
            postHolder.imageView.setImageBitmap(null);
            ImageLoader.getInstance().cancelDisplayTask(postHolder.imageView);
            if (row.post.getImageUrl() != null) {
                ImageLoader.getInstance().displayImage(row.post.getImageUrl(), postHolder.imageView);
            }
            postHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after binding still receives
                    // clicks.
                    if (mListener != null) {
                        mListener.onItemClick(UserPostsAdapter.this, row.post);
                    }
                }
            });

            // Showing the last post of a paged list asks for the next page.
            if (mType == UserPostsFragment.TYPE_DATE && !mReachedEnd && mListener != null && row.post == getLastPost()) {
                mListener.onDisplayLoadMore(this);
            }
        }
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView titleTextView;

        SectionViewHolder(View view) {
            super(view);
            titleTextView = view.findViewById(R.id.titleTextView);
        }
    }

    static class PostViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        PostViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
        }
    }
}

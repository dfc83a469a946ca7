/*
 * Shows a restaurant's menus in a list split into two groups, limited and normal, each led by a
 * header row, with a single loading row while the menus are fetched. onCreateView reads the
 * Restaurant from the arguments, sets up the adapter and calls loadMenus, whose callback swaps in
 * the two lists, clears the loading flag and refreshes the adapter. The adapter works out its row
 * count, each row's type and each row's list index from three shared fields: mLimitedMenus,
 * mNormalMenus and mIsLoadingMenu. All three must be updated before notifyDataSetChanged is
 * called. Tapping a menu image opens the full-screen gallery, with this fragment serving as its
 * image loader.
 */
package jp.belletro.ramendays.restaurant;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.etiennelawlor.imagegallery.library.adapters.FullScreenImageGalleryAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Arrays;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.utils.UIHelper;

public class RestaurantMenuFragment extends Fragment implements FullScreenImageGalleryAdapter.FullScreenImageLoader {

    /**
     * Key under which newInstance stores the Restaurant and onCreateView reads it back.
     */
    private static final String ARG_RESTAURANT = "restaurant";

    private Restaurant mRestaurant;

    private RestaurantMenuAdapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Both lists start empty rather than null, so the adapter can call size() before any load
     * finishes. The load callback replaces them; it does not add to them.
     */
    private ArrayList<Menu> mLimitedMenus = new ArrayList<>();
    private ArrayList<Menu> mNormalMenus = new ArrayList<>();
    /**
     * While true, the adapter shows exactly one loading row and ignores both lists.
     */
    private boolean mIsLoadingMenu = false;

    /**
     * The restaurant goes into the argument bundle instead of a field, so it is still available
     * when the framework recreates the fragment.
     */
    public static RestaurantMenuFragment newInstance(Restaurant restaurant) {
        RestaurantMenuFragment fragment = new RestaurantMenuFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESTAURANT, restaurant);
        fragment.setArguments(args);
        return fragment;
    }

    public RestaurantMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Expects the fragment to have been built by newInstance, because getArguments() is null
        // otherwise. The restaurant is read again each time the view is created.
        mRestaurant = (Restaurant) getArguments().getSerializable(ARG_RESTAURANT);

        View v = inflater.inflate(R.layout.fragment_restaurant_menu, container, false);

        mAdapter = new RestaurantMenuAdapter();
        mRecyclerView = v.findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setAdapter(mAdapter);

        // The shared ImageLoader must be configured before any row binds a thumbnail or the
        // gallery loads a full image.
        UIHelper.setupImageLoaderIfNeeded(getActivity());

        // Runs every time the view is created, so each new view fetches the menus from scratch.
        loadMenus();

        return v;
    }

    private void loadMenus() {
        // The flag is set and the adapter refreshed before the request starts, so the list
        // collapses to the single loading row while it waits.
        mIsLoadingMenu = true;
        mAdapter.notifyDataSetChanged();

        Menu.load(mRestaurant, new Menu.MenuLoadCallback() {
            @Override
            public void onSuccess(ArrayList<Menu> limitedMenus, ArrayList<Menu> normalMenus) {
                // The callback can arrive after the fragment has left its activity. Returning
                // early avoids touching state or getActivity() at that point.
                if (isDetached() || getActivity() == null) {
                    return;
                }

                mIsLoadingMenu = false;

                // The old lists are swapped for the new ones, so any earlier results are dropped.
                mLimitedMenus = limitedMenus;
                mNormalMenus = normalMenus;

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Exception e) {
                if (isDetached() || getActivity() == null) {
                    return;
                }

                mIsLoadingMenu = false;

                // The loading row is removed even on failure. The lists keep their earlier
                // contents, which are empty on a first load, so the list may show no rows behind
                // the error dialog.
                mAdapter.notifyDataSetChanged();

                // show error dialog
                UIHelper.showErrorDialog(e.getLocalizedMessage(), getActivity());
            }
        });
    }

    /**
     * Called by the gallery for each image. The width and background layout are not used; the
     * image is simply loaded into the view by the shared ImageLoader.
     */
    @Override
    public void loadFullScreenImage(ImageView iv, String imageUrl, int width, LinearLayout bgLinearLayout) {
        ImageLoader.getInstance().displayImage(imageUrl, iv);
    }

    /**
     * Outside the loading state, rows run in this order: limited header, limited items, normal
     * header, normal items. A group is left out entirely when its list is empty. For example, with
     * 2 limited and 3 normal menus there are 7 rows: 0 is the limited header, 1–2 are limited
     * items, 3 is the normal header and 4–6 are normal items.
     */
    private class RestaurantMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int VIEW_TYPE_LIMITED_HEADER = 1;
        public static final int VIEW_TYPE_LIMITED = 2;
        public static final int VIEW_TYPE_NORMAL_HEADER = 3;
        public static final int VIEW_TYPE_NORMAL = 4;
        public static final int VIEW_TYPE_LOADING = 5;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case VIEW_TYPE_LIMITED_HEADER:
                case VIEW_TYPE_NORMAL_HEADER:
                    // Both header types use the same title layout; the title text is chosen in
                    // onBindViewHolder.
                    View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_title, parent, false);
                    return new HeaderViewHolder(headerView);
                case VIEW_TYPE_LIMITED:
                    View limitedMenuView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_restaurant_limited_menu, parent, false);
                    return new MenuViewHolder(limitedMenuView);
                case VIEW_TYPE_NORMAL:
                    View normalMenuView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_restaurant_normal_menu, parent, false);
                    return new MenuViewHolder(normalMenuView);
                case VIEW_TYPE_LOADING:
                    View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                    return new LoadingViewHolder(loadingView);
            }
            // Reached only for a type outside the five constants, which getItemViewType never
            // returns.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == VIEW_TYPE_LOADING) {
                return;
            }

            if (holder.getItemViewType() == VIEW_TYPE_LIMITED_HEADER) {
                HeaderViewHolder hvh = (HeaderViewHolder) holder;
                hvh.textView.setText(R.string.limited_menu);
                return;
            } else if (holder.getItemViewType() == VIEW_TYPE_NORMAL_HEADER) {
                HeaderViewHolder hvh = (HeaderViewHolder) holder;
                hvh.textView.setText(R.string.normal_menu);
                return;
            }

            MenuViewHolder vh = (MenuViewHolder) holder;
            Menu menu;
            if (holder.getItemViewType() == VIEW_TYPE_LIMITED) {
                // Limited items come right after the limited header at position 0, so position 1
                // maps to index 0.
                menu = mLimitedMenus.get(position - 1);
            } else {
                // Normal items sit after the limited header, every limited item and the normal
                // header. With 2 limited menus, position 4 maps to 4 - 2 - 2 = 0. When there are
                // no limited menus, only the normal header at 0 comes first, so position 1 maps to
                // index 0.
                if (mLimitedMenus.size() > 0) {
                    menu = mNormalMenus.get(position - mLimitedMenus.size() - 2);
                } else {
                    menu = mNormalMenus.get(position - 1);
                }
            }

            vh.nameTextView.setText(menu.getName());
            String desc = menu.getDescription();
            // A null or empty description hides the view so it takes no space. The else branch
            // must set VISIBLE again because a recycled holder may have been hidden by an earlier
            // row.
            if (TextUtils.isEmpty(desc)) {
                vh.descTextView.setVisibility(View.GONE);
            } else {
                vh.descTextView.setVisibility(View.VISIBLE);
                vh.descTextView.setText(desc);
            }
            vh.priceTextView.setText(menu.getPrice(getResources()));
            // findViewById returns null when the inflated layout has no date view, so the date is
            // bound only for layouts that include one.
            if (vh.dateTextView != null) {
                String dateString = menu.getDateString(getActivity());
                if (TextUtils.isEmpty(dateString)) {
                    vh.dateTextView.setVisibility(View.GONE);
                } else {
                    vh.dateTextView.setVisibility(View.VISIBLE);
                    vh.dateTextView.setText(dateString);
                }
            }

            final String imageUri = menu.getImageUri();
            // Clears the recycled bitmap first, so the previous row's picture does not show while
            // the new one loads.
            vh.imageView.setImageBitmap(null);
            if (imageUri != null) {
                vh.imageView.setVisibility(View.VISIBLE);
                // Thumbnails are requested at a 320x320 target size instead of full resolution.
                ImageLoader.getInstance().displayImage(imageUri, vh.imageView, new ImageSize(320, 320));
                vh.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This fragment is registered as the gallery's image loader just before
                        // launch, so loadFullScreenImage serves the picture.
                        FullScreenImageGalleryActivity.setFullScreenImageLoader(RestaurantMenuFragment.this);
                        Intent intent = new Intent(getActivity(), FullScreenImageGalleryActivity.class);
                        Bundle bundle = new Bundle();
                        // The gallery receives a one-item list holding this image, opened at
                        // position 0.
                        bundle.putStringArrayList("KEY_IMAGES", new ArrayList<>(Arrays.asList(imageUri)));
                        bundle.putInt("KEY_POSITION", 0);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            } else {
                // Only a null URI hides the image; an empty string still goes through the load
                // branch.
                vh.imageView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // While loading there is exactly one row, even if the lists still hold earlier data.
            if (mIsLoadingMenu) {
                return 1;
            }

            int count = 0;
            // Each non-empty group adds its header plus its items, so 2 limited and 3 normal menus
            // give 3 + 4 = 7. When both lists are empty the count is 0.
            if (mLimitedMenus.size() > 0) {
                count += 1 + mLimitedMenus.size();
            }
            if (mNormalMenus.size() > 0) {
                count += 1 + mNormalMenus.size();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (mIsLoadingMenu) {
                return VIEW_TYPE_LOADING;
            }

            // -1 marks a header that does not exist. Positions are never negative, so -1 never
            // matches.
            int limitedTitlePosition = -1;
            int normalTitlePosition = -1;
            if (mLimitedMenus.size() > 0) {
                limitedTitlePosition = 0;
                if (mNormalMenus.size() > 0) {
                    // The normal header follows the limited header and all limited items; with 2
                    // limited menus it is at position 3.
                    normalTitlePosition = 1 + mLimitedMenus.size();
                }
            } else if (mNormalMenus.size() > 0) {
                normalTitlePosition = 0;
            }
            if (position == limitedTitlePosition) {
                return VIEW_TYPE_LIMITED_HEADER;
            } else if (position < normalTitlePosition || mNormalMenus.size() == 0) {
                return VIEW_TYPE_LIMITED;
            } else if (position == normalTitlePosition) {
                return VIEW_TYPE_NORMAL_HEADER;
            } else {
                return VIEW_TYPE_NORMAL;
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Only menu rows carry images. Cancelling the pending load stops a slow download from
            // landing in a view now reused for another row, and removing the listener drops the
            // closure that holds the old URI.
            if (holder instanceof MenuViewHolder) {
                MenuViewHolder vh = (MenuViewHolder) holder;
                ImageLoader.getInstance().cancelDisplayTask(vh.imageView);
                vh.imageView.setImageBitmap(null);
                vh.imageView.setOnClickListener(null);
            }
            super.onViewRecycled(holder);
        }
    }

    /**
     * Hides the layout's detail line so a group header shows only its title. This assumes
     * item_group_title contains detailTextView.
     */
    final class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        HeaderViewHolder(View v) {
            super(v);

            textView = v.findViewById(R.id.titleTextView);
            TextView detailTextView = v.findViewById(R.id.detailTextView);
            detailTextView.setVisibility(View.GONE);
        }
    }

    private final class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Used by both the limited and normal layouts, so both must use these view IDs. dateTextView
     * is null in any layout that has no textView_date.
     */
    private final class MenuViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView nameTextView;
        private TextView descTextView;
        private TextView priceTextView;
        private TextView dateTextView;

        MenuViewHolder(View v) {
            super(v);

            imageView = v.findViewById(R.id.imageView);
            nameTextView = v.findViewById(R.id.textView_name);
            priceTextView = v.findViewById(R.id.textView_price);
            descTextView = v.findViewById(R.id.textView_desc);
            dateTextView = v.findViewById(R.id.textView_date);
        }
    }
}

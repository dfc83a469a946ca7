/*
 * Shows the to-go list held by the RamenDays singleton, reading it afresh for every count and row
 * instead of keeping a copy. onCreate asks LocationBaseActivity for a position, and a fix reorders
 * the shared list and redraws it. Removal goes through RamenDays, and the redraw comes when the
 * change broadcast reaches mChangedReceiver, which is registered from onCreate to onDestroy.
 */
package jp.belletro.ramendays.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yayandroid.locationmanager.base.LocationBaseActivity;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.restaurant.RestaurantActivity;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.LocationUtil;
import jp.belletro.ramendays.utils.RecyclerViewSeparatorDecoration;
import jp.belletro.ramendays.utils.RecyclerViewWithEmptyView;

/**
 * The "行きたい！" list kept on the device: its shops nearest first when the user's location is
 * known, in the kept order otherwise. A row opens the shop, a long press takes it off the list, and
 * the list is redrawn whenever it changes (BROADCAST_CHANGED_TOGOLIST).
 */
public class ToGoListActivity extends LocationBaseActivity {

    /**
     * Holds no data of its own; every change to the shared list must be followed by a redraw, or
     * the count and positions go stale.
     */
    private final ToGoAdapter mAdapter = new ToGoAdapter();

    private final BroadcastReceiver mChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws everything from the shared list, as no single changed row is known here.
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_go_list);

        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RecyclerViewWithEmptyView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setEmptyView(findViewById(R.id.empty_view));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new RecyclerViewSeparatorDecoration(this));

        // Registered for the whole life of the activity, so changes made while it is in the
        // background are applied as well.
        LocalBroadcastManager.getInstance(this).registerReceiver(mChangedReceiver,
                new IntentFilter(RamenDays.BROADCAST_CHANGED_TOGOLIST));
        // Starts the lookup set by getLocationConfiguration; the outcome arrives in
        // onLocationChanged or onLocationFailed.
        getLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.recordScreen(this, AnalyticsHelper.Screen.ToGoList);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mChangedReceiver);
        super.onDestroy();
    }

    @Override
    public LocationConfiguration getLocationConfiguration() {
        return LocationUtil.defaultLocationConfiguration(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Reorders the shared list itself, so every other reader of getToGoList sees the new order
        // too; the redraw follows.
        RamenDays.getInstance().rearrangeToGoList(location);
        mAdapter.notifyDataSetChanged();
    }

    /** Without a location (no permission, no fix) the list stays in the kept order. */
    @Override
    public void onLocationFailed(int type) {
    }

    private void confirmRemove(final ToGo toGo) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.togo_list_confirm_remove, toGo.getRestaurantName()))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.togo_list_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only removes the entry; the row disappears when the change broadcast
                        // reaches mChangedReceiver, as nothing here notifies the adapter.
                        RamenDays.getInstance().removeFromToGo(toGo.getRestaurantObjectId());
                    }
                })
                .show();
    }

    private class ToGoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_detail_text_list, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used; the
            // text views are looked up by id on each bind.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The item is read by position at bind time and captured, so the click and long-press
            // handlers act on that shop even if the list changes later.
            final ToGo toGo = RamenDays.getInstance().getToGoList().get(position);
            ((TextView) holder.itemView.findViewById(R.id.textView)).setText(toGo.getRestaurantName());
            ((TextView) holder.itemView.findViewById(R.id.detailTextView)).setText(toGo.getRestaurantAddress());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the object id is passed, not a Restaurant object.
                    startActivity(new Intent(ToGoListActivity.this, RestaurantActivity.class)
                            .putExtra(RestaurantActivity.INTENT_EXTRA_RESTAURANT_ID, toGo.getRestaurantObjectId()));
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    confirmRemove(toGo);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Read on every call, which keeps the count in step with the shared list.
            return RamenDays.getInstance().getToGoList().size();
        }
    }
}

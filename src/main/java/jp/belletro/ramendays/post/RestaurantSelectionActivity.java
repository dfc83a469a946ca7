/*
 * Lets the user choose where a post happened and hands the choice back to the caller through
 * setResult and finish. On start it loads shops near the passed location if there is one. search()
 * runs a name search through the same shared callback, which refills mRestaurants and redraws the
 * list. Each way out sets exactly one result extra: a tapped row or a newly registered shop sets
 * the restaurant, a private-place button sets an int, and the custom-place button sets the typed
 * name. The text in mSearchEditText is used by search, by the custom-place button and by
 * registration.
 */
package jp.belletro.ramendays.post;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.restaurant.registration.RestaurantRegistrationActivity;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * Chooses the shop of a post. Shops near "location" are listed first; typed words search shops by
 * name. The result is RESULT_OK with the Serializable extra "restaurant". Outside "groupPostMode"
 * a post may also be recorded at a private place ("privatePlace", a Post.PLACE_* value) or at a
 * place named by the typed words ("placeName").
 */
public class RestaurantSelectionActivity extends AppCompatActivity {
    public static final String INTENT_EXTRA_GROUP_POST_MODE = "groupPostMode";
    public static final String INTENT_EXTRA_LOCATION = "location";
    public static final String INTENT_EXTRA_RESULT_RESTAURANT = "restaurant";
    public static final String INTENT_EXTRA_RESULT_PRIVATE_PLACE = "privatePlace";
    public static final String INTENT_EXTRA_RESULT_PLACE_NAME = "placeName";
    /**
     * Checked in onActivityResult so that only the registration screen's result is passed on as
     * this screen's result.
     */
    private static final int REQUEST_REGISTRATION = 1030;

    /**
     * Null when the caller passed no location. Then no nearby load starts, and name searches pass
     * null on to searchRestaurants.
     */
    private Location mLocation;
    /**
     * Backing list of the adapter. Each load result replaces it wholesale, so when requests
     * overlap, the last callback to arrive decides what is shown.
     */
    private final ArrayList<Restaurant> mRestaurants = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private EditText mSearchEditText;
    private TextView mEmptyTextView;
    private View mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_selection);

        // getParcelableExtra returns null when the extra is absent.
        mLocation = getIntent().getParcelableExtra(INTENT_EXTRA_LOCATION);
        boolean groupPostMode = getIntent().getBooleanExtra(INTENT_EXTRA_GROUP_POST_MODE, false);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSearchEditText = findViewById(R.id.editText_search);
        mEmptyTextView = findViewById(R.id.textView_empty);
        mProgressBar = findViewById(R.id.progressBar);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. Returning false for any other
                // action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // Group posts can only name a shop.
        findViewById(R.id.layout_other_places).setVisibility(groupPostMode ? View.GONE : View.VISIBLE);
        // Each button finishes this screen with its own Post.PLACE_* value; see
        // setPrivatePlaceButton.
        setPrivatePlaceButton(R.id.button_place_none, Post.PLACE_NONE);
        setPrivatePlaceButton(R.id.button_place_home, Post.PLACE_HOME);
        setPrivatePlaceButton(R.id.button_place_office, Post.PLACE_OFFICE);
        setPrivatePlaceButton(R.id.button_place_school, Post.PLACE_SCHOOL);
        findViewById(R.id.button_custom_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mSearchEditText.getText().toString().trim();
                // Text that is empty after trimming puts an error on the field and keeps the
                // screen open. For example, "  " trims to "" and is refused.
                if (TextUtils.isEmpty(name)) {
                    mSearchEditText.setError(getString(R.string.input_place_name));
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra(INTENT_EXTRA_RESULT_PLACE_NAME, name));
                finish();
            }
        });

        // Where no shop is found, the user can register it; the new shop is the chosen one.
        findViewById(R.id.button_register_restaurant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RestaurantSelectionActivity.this, RestaurantRegistrationActivity.class);
                // The typed text is passed as the new shop's name even when it is empty, and the
                // location may be null.
                intent.putExtra(RestaurantRegistrationActivity.INTENT_EXTRA_NAME, mSearchEditText.getText().toString().trim());
                intent.putExtra(RestaurantRegistrationActivity.INTENT_EXTRA_LOCATION, mLocation);
                startActivityForResult(intent, REQUEST_REGISTRATION);
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_restaurant_selection, parent, false);
                // An empty anonymous subclass is used because ViewHolder is abstract. Row views
                // are looked up by id on every bind.
                return new RecyclerView.ViewHolder(view) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Final so that the click listener captures this row's shop. Rebinding a recycled
                // view replaces the listener with one for the new shop.
                final Restaurant restaurant = mRestaurants.get(position);
                ((TextView) holder.itemView.findViewById(R.id.textView_restaurant_name)).setText(restaurant.getName());
                ((TextView) holder.itemView.findViewById(R.id.textView_restaurant_address)).setText(restaurant.getAddress(getResources()));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_OK, new Intent().putExtra(INTENT_EXTRA_RESULT_RESTAURANT, restaurant));
                        finish();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mRestaurants.size();
            }
        };
        recyclerView.setAdapter(mAdapter);

        // With a location the nearby list loads at once, and the spinner stays until the callback
        // hides it. Without one, the empty text shows a hint to search instead.
        if (mLocation != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            Restaurant.searchRestaurants(mLocation, mLoadCallback);
        } else {
            mEmptyTextView.setText(R.string.search_restaurant_hint);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled registration or a missing result leaves this screen open for another choice.
        if (requestCode == REQUEST_REGISTRATION && resultCode == RESULT_OK && data != null) {
            // The registered shop's Serializable extra is passed through unchanged, under this
            // screen's own result key.
            setResult(RESULT_OK, new Intent().putExtra(INTENT_EXTRA_RESULT_RESTAURANT,
                    data.getSerializableExtra(RestaurantRegistrationActivity.INTENT_EXTRA_RESULT_RESTAURANT)));
            finish();
        }
    }

    /**
     * place is final so that each listener keeps the value of its own button.
     */
    private void setPrivatePlaceButton(int buttonId, final int place) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(INTENT_EXTRA_RESULT_PRIVATE_PLACE, place));
                finish();
            }
        });
    }

    private void search() {
        String words = mSearchEditText.getText().toString().trim();
        // An empty query is ignored: no spinner is shown and the current list stays.
        if (TextUtils.isEmpty(words)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        // Uses the same callback as the nearby load, so a search result replaces the nearby list.
        Restaurant.searchRestaurants(words, 0, mLocation, mLoadCallback);
    }

    /**
     * A field initializer, so the callback exists before onCreate passes it to the first load.
     */
    private final Restaurant.RestaurantsLoadCallback mLoadCallback = new Restaurant.RestaurantsLoadCallback() {
        @Override
        public void onSuccess(ArrayList<Restaurant> restaurants) {
            // The request can finish after the user has left the screen. Updating views is then
            // skipped.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            mRestaurants.clear();
            // A null list is treated like an empty one: the no-results text and the registration
            // button appear.
            if (restaurants != null) {
                mRestaurants.addAll(restaurants);
            }
            mAdapter.notifyDataSetChanged();
            mEmptyTextView.setText(mRestaurants.isEmpty() ? getString(R.string.no_restaurants_found) : "");
            // The registration button shows only when nothing was found. For example, 0 results
            // makes it visible and 3 results hide it.
            findViewById(R.id.button_register_restaurant).setVisibility(mRestaurants.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onFailure(Exception error) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            // The previous list stays on screen. Only the spinner is hidden and the error message
            // is shown in a dialog.
            UIHelper.showErrorDialog(error.getLocalizedMessage(), RestaurantSelectionActivity.this);
        }
    };
}

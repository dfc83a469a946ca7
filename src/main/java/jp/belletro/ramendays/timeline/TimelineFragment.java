/*
 * Shows a scrolling timeline of posts filtered by a view mode picked in a spinner: all posts, a
 * fixed or custom radius around the user, or followed users. On a fresh start, ad data is loaded
 * first, and its callback loads the first page; a restored state may reuse the saved rows instead.
 * For radius modes, loadTimeline first asks for a location and returns; onLocationChanged then
 * calls it again with that location. Each page of posts is held back until coupon availability for
 * its restaurants is known, and is then replaced into or appended to the adapter. Local broadcasts
 * about posted, edited or deleted posts reload or patch the list, and a banner ad is sized and
 * loaded after the first layout.
 */
package jp.belletro.ramendays.timeline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.yayandroid.locationmanager.base.LocationBaseFragment;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.core.AdClient;
import jp.belletro.ramendays.coupon.Coupon;
import jp.belletro.ramendays.post.Post;
import jp.belletro.ramendays.post.ReactionsActivity;
import jp.belletro.ramendays.post.ScrollPostDetailActivity;
import jp.belletro.ramendays.restaurant.RestaurantActivity;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.utils.LocationUtil;
import jp.belletro.ramendays.utils.RecyclerViewSeparatorDecoration;
import jp.belletro.ramendays.utils.ReselectableSpinner;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * Besides being a fragment, it answers adapter row events, timeline ad load results from the
 * shared AdClient, toolbar menu taps and spinner selections.
 */
public class TimelineFragment extends LocationBaseFragment implements TimelinePostsRecyclerViewAdapter.OnEventListener, AdClient.TimelineAdLister, Toolbar.OnMenuItemClickListener, ReselectableSpinner.OnItemSelectedListener
{
	//////////////////////////////////////////////////////////////////////
	// Constants

	public enum ViewMode
	{
		All(0), Within1km(1), Within5km(2), Within10km(3), Within30km(4),
		Within50km(5), Within100km(6), Custom(7), Following(8);

		private final int position;
		/**
		 * The stored int is either a row index from 0 to 8 or 1000 plus a custom radius, for
		 * example 1020 for 20.
		 */
		private static final String PREF_KEY_PREFERRED_MODE = "PreferredPostsTimelineViewMode";

		/**
		 * Maps a spinner row back to a mode and throws IllegalArgumentException for anything
		 * outside 0 to 8; getPreferredMode catches that and falls back to All.
		 */
		static ViewMode valueOfPosition(int position)
		{
			switch (position) {
			case 0:
				return ViewMode.All;
			case 1:
				return ViewMode.Within1km;
			case 2:
				return ViewMode.Within5km;
			case 3:
				return ViewMode.Within10km;
			case 4:
				return ViewMode.Within30km;
			case 5:
				return ViewMode.Within50km;
			case 6:
				return ViewMode.Within100km;
			case 7:
				return ViewMode.Custom;
			case 8:
				return ViewMode.Following;
			}

			throw new IllegalArgumentException("No such mode for the position: " + position);
		}

		/**
		 * Enum constants are single shared instances, so this writes the radius onto the one
		 * Custom constant, and every reference to Custom then reports that radius. For example,
		 * customMode(20).getDistance() returns 20.
		 */
		static ViewMode customMode(int distance)
		{
			ViewMode mode = Custom;
			mode.customDistance = distance;
			return mode;
		}

		/**
		 * Decodes the value written by setPreferredMode. For example, 1020 gives Custom with 20, 3
		 * gives Within10km, and a missing key reads as 0 and gives All. A value such as 1000 or
		 * 1600 fails in valueOfPosition and also gives All.
		 */
		static ViewMode getPreferredMode(Context context)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int position = prefs.getInt(ViewMode.PREF_KEY_PREFERRED_MODE, 0);

			// 1000を超える値はカスタム距離(km)として保存されている
			if (position > 1000 && position <= 1500) {
				return ViewMode.customMode(position - 1000);
			}
			else {
				ViewMode mode;
				try {
					mode = ViewMode.valueOfPosition(position);
					// A bare index 7 carries no radius, and customDistance would stay null, so All
					// is used instead.
					if (mode == ViewMode.Custom) {
						mode = ViewMode.All;
					}
				}
				catch(Exception e) {
					mode = ViewMode.All;
				}
				return mode;
			}
		}

		/**
		 * Custom is saved as 1000 plus its radius, so the radius survives a restart; for example,
		 * a radius of 35 is saved as 1035. Every other mode saves its row index.
		 */
		static void setPreferredMode(ViewMode mode, Context context)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int position;
			if (mode == ViewMode.Custom) {
				position = 1000 + mode.getDistance();
			} else {
				position = mode.position;
			}
			prefs.edit().putInt(PREF_KEY_PREFERRED_MODE, position).apply();
		}

		ViewMode(int position)
		{
			this.position = position;
		}

		/**
		 * Resolves the label through the application instance, so no Context has to be passed in.
		 */
		String getTitle()
		{
			int r_id;
			switch (this) {
			case All:
				r_id = R.string.all;
				break;
			case Within1km:
				r_id = R.string.within1km;
				break;
			case Within5km:
				r_id = R.string.within5km;
				break;
			case Within10km:
				r_id = R.string.within10km;
				break;
			case Within30km:
				r_id = R.string.within30km;
				break;
			case Within50km:
				r_id = R.string.within50km;
				break;
			case Within100km:
				r_id = R.string.within100km;
				break;
			case Custom:
				r_id = R.string.custom;
				break;
			case Following:
				r_id = R.string.following;
				break;
			default:
				return "";
			}

			return RamenDays.getInstance().getString(r_id);
		}

		/**
		 * Stays null until customMode sets it; getDistance reads it only for Custom.
		 */
		private Integer customDistance = null;

		/**
		 * Returns the radius in kilometres that loadTimeline passes to Post.loadTimeline. All and
		 * Following return 0.
		 */
		public int getDistance()
		{
			switch (this) {
			case Within1km:
				return 1;
			case Within5km:
				return 5;
			case Within10km:
				return 10;
			case Within30km:
				return 30;
			case Within50km:
				return 50;
			case Within100km:
				return 100;
			case Custom:
				return customDistance;
			}
			return 0;
		}

		int getPosition()
		{
			return position;
		}
	};

	/**
	 * Bundle keys for the state that onCreateView restores.
	 */
	private static final String INSTANCE_STATE_CURRENT_LOCATION = "mCurrentLocation";
	private static final String INSTANCE_STATE_LAST_LOADED_MODE = "mLastLoadedMode";
	private static final String INSTANCE_STATE_ADS_DEFINING_DATA = "adsDefiningData";
	private static final String INSTANCE_STATE_OBJECTS = "mObjects";

	/**
	 * Request code for the post detail screen; onActivityResult matches it to scroll back to the
	 * returned post.
	 */
	private static final int INTENT_REQUEST_CODE_POST_DETAIL = 2000;

	//////////////////////////////////////////////////////////////////////
	// UI properties

	private RecyclerView mRecyclerView;
	private SwipeRefreshLayout mRefreshLayout;
	public ReselectableSpinner mSpinner;
	private TimelineSpinnerDropDownAdapter mPostsTimelineSpinnerAdapter;

	//////////////////////////////////////////////////////////////////////
	// Data properties

	private TimelinePostsRecyclerViewAdapter mAdapter;

	private Location mCurrentLocation;
	/**
	 * True only while loadTimeline is waiting for a location. onLocationChanged reloads only when
	 * it is set, so a location update that nobody asked for starts no load.
	 */
	private boolean isGettingLocation = false;
	/**
	 * The mode whose posts are requested; loadTimeline reads it through getCurrentViewMode.
	 */
	private ViewMode mCurrentPostViewMode = ViewMode.All;
	/**
	 * Holds a custom mode confirmed in the radius dialog until onItemSelected applies it and sets
	 * this back to null.
	 */
	private ViewMode mNextPostViewMode = null;

	/**
	 * Set while a next page is loading, so onLoadMore starts no second page load; it is cleared
	 * when the page is added or when the load fails.
	 */
	private boolean mIsLoadingNextPosts = false;
	/**
	 * The mode the posts on screen were loaded with. On restore, saved rows are reused only if
	 * this still equals the current mode.
	 */
	private ViewMode mLastLoadedViewMode = ViewMode.All;

	//////////////////////////////////////////////////////////////////////
	// Common heavy resources

	private BroadcastReceiver mPostUpdateReceiver;

	//////////////////////////////////////////////////////////////////////
	// View life-cycle

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_timeline, container, false);

		// Must be read before configureSpinner, which selects the row and builds the custom title
		// from this mode.
		mCurrentPostViewMode = ViewMode.getPreferredMode(getActivity());

		mSpinner = view.findViewById(R.id.spinner);
		mSpinner.setOnItemSelectedListener(this);
		configureSpinner(view.getContext());

		// Taps anywhere on the surrounding frame open the spinner's drop-down.
		RelativeLayout spinnerFrame = view.findViewById(R.id.spinner_frame);
		spinnerFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mSpinner.performClick();
			}
		});

		mRecyclerView = view.findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new TimelinePostsLayoutManager(view.getContext()));
		mRecyclerView.addItemDecoration(new RecyclerViewSeparatorDecoration(
				ContextCompat.getDrawable(getActivity(), R.drawable.divider_timeline_posts)));
		mAdapter = new TimelinePostsRecyclerViewAdapter();
		mAdapter.setOnEventListener(this);
		mAdapter.setOnCommentButtonClickListener(new TimelinePostsRecyclerViewAdapter.OnClickCommentButtonListener()
		{
			@Override
			public void onClickComment(Post post)
			{
				Intent postReactionsIntent = new Intent(getActivity(), ReactionsActivity.class);
				postReactionsIntent.putExtra("post", post);
				postReactionsIntent.putExtra("type", ReactionsActivity.TYPE_POST);
				postReactionsIntent.putExtra("mode", ReactionsActivity.MODE_COMMENTS);
				startActivity(postReactionsIntent);
			}
		});
		mRecyclerView.setAdapter(mAdapter);

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				// Every scroll step is passed on to the tab bar. The fab gets whether the list
				// moved upward (negative dy), and zero-distance calls are skipped so its state
				// stays as it was.
				MainActivity activity = (MainActivity) getActivity();
				activity.changeTabVisible(dy);
				if (dy != 0) {
					activity.changeFabVisible(dy < 0);
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
			}
		});

		mRefreshLayout = view.findViewById(R.id.refreshLayout);
		mRefreshLayout.setColorSchemeResources(R.color.colorAccent);
		// Pull-to-refresh empties the list first, then loads the first page; passing no location
		// makes radius modes fetch a fresh location.
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				mAdapter.mObjects.clear();
				mAdapter.notifyDataSetChanged();
				loadTimeline(null, null);
			}
		});

		// Restore paths. With no saved rows, the start runs as on first launch. With rows saved
		// under a different mode, the first page is reloaded for the current mode. Otherwise the
		// rows are shown again without a request. Ad data is put into the new adapter before any
		// rows.
		if (savedInstanceState != null) {
			mCurrentLocation = savedInstanceState.getParcelable(INSTANCE_STATE_CURRENT_LOCATION);
			mLastLoadedViewMode = (ViewMode) savedInstanceState.getSerializable(INSTANCE_STATE_LAST_LOADED_MODE);
			AdClient.AdsDefiningData adsDefiningData = (AdClient.AdsDefiningData) savedInstanceState.getSerializable(INSTANCE_STATE_ADS_DEFINING_DATA);
			if (adsDefiningData != null) {
				mAdapter.setAdsDefiningData(adsDefiningData);
			}

			ArrayList<TimelinePostsRecyclerViewAdapter.Object> objects =
					(ArrayList<TimelinePostsRecyclerViewAdapter.Object>) savedInstanceState.getSerializable(INSTANCE_STATE_OBJECTS);
			if (objects == null) {
				loadAdsDefiningData();
			} else {
				if (mLastLoadedViewMode != getCurrentViewMode()) {
					loadTimeline(null, null);
				} else {
					mAdapter.setObjects(objects);
				}
			}
		} else {
			loadAdsDefiningData();
		}

		// Reacts to post changes broadcast inside the app. A new post reloads the first page, an
		// edited post replaces its row in place, and a deleted post is removed by the id in its
		// extra. An empty id or a missing post is ignored.
		mPostUpdateReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				switch (action) {
				case "jp.belletro.ramendays.post.posted":
					loadTimeline(null, null);
					break;
				case "jp.belletro.ramendays.post.edited":
					Post editedPost = (Post) intent.getSerializableExtra("jp.belletro.ramendays.post.editedPost");
					if (editedPost != null) {
						mAdapter.replacePost(editedPost);
					}
					break;
				case "jp.belletro.ramendays.post.deleted":
					String editedPostId = intent.getStringExtra("jp.belletro.ramendays.post.editedPostId");
					if (!TextUtils.isEmpty(editedPostId)) {
						mAdapter.removePost(editedPostId);
					}
					break;
				}
			}
		};
		IntentFilter filter = new IntentFilter("jp.belletro.ramendays.post.edited");
		filter.addAction("jp.belletro.ramendays.post.posted");
		filter.addAction("jp.belletro.ramendays.post.deleted");
		// The matching unregister happens in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPostUpdateReceiver, filter);

		// This fragment becomes the shared AdClient's timeline ad listener, which feeds onAdLoaded
		// and onAdFailedToLoad; onDestroy clears it.
		RamenDays.getInstance().getAdClient().setTimelineAdLister(this);

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.menu_timeline);
		toolbar.setElevation(0.f);
		toolbar.setOnMenuItemClickListener(this);

		FrameLayout bannerFrame = view.findViewById(R.id.bannerFrame);
		final AdView banner = new AdView(view.getContext());
		bannerFrame.addView(banner);
		final FrameLayout frame = bannerFrame;
		// The adaptive banner needs the frame's width, which is known only after layout. The
		// listener therefore runs once, loads the banner, and removes itself so the ad is not
		// requested on every later layout pass.
		bannerFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				loadBanner(view.getContext(), frame, banner);
				frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(INSTANCE_STATE_CURRENT_LOCATION, mCurrentLocation);
		outState.putSerializable(INSTANCE_STATE_ADS_DEFINING_DATA, mAdapter.getAdsDefiningData());
		outState.putSerializable(INSTANCE_STATE_LAST_LOADED_MODE, mLastLoadedViewMode);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Gives the ad client a chance to record post views each time the screen leaves the
		// foreground.
		RamenDays.getInstance().getAdClient().recordPostViewIfNeeded();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume with true; a page append in loadTimeline calls the same method with
		// false.
		mAdapter.reloadNicerar(true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		mAdapter.setOnEventListener(null);
		mAdapter = null;

		mRecyclerView.setAdapter(null);
		mRecyclerView.setLayoutManager(null);
		mRecyclerView = null;

		if (mPostUpdateReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPostUpdateReceiver);
		}

		RamenDays.getInstance().getAdClient().setTimelineAdLister(null);
	}

	//////////////////////////////////////////////////////////////////////
	// Toolbar.OnMenuItemClickListener

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		Intent intent = new Intent();

		switch (menuItem.getItemId()) {
		case R.id.group:
			intent = new Intent(getActivity(), TimelineGroupActivity.class);
			break;
		case R.id.voices:
			intent = new Intent(getActivity(), TimelineVoicesActivity.class);
			break;
		default:
			return false;
		}
		startActivity(intent);

		return true;
	}

	//////////////////////////////////////////////////////////////////////
	// View controls

	private void configureSpinner(Context context)
	{
		// Titles must stay in ViewMode row order, 0 to 8, because the spinner index is mapped
		// straight back through valueOfPosition.
		ArrayList<String> titles = new ArrayList<>();
		titles.addAll(Arrays.asList(
				context.getString(R.string.all),
				context.getString(R.string.within1km),
				context.getString(R.string.within5km),
				context.getString(R.string.within10km),
				context.getString(R.string.within30km),
				context.getString(R.string.within50km),
				context.getString(R.string.within100km),
				context.getString(R.string.custom),
				context.getString(R.string.following)));
		mPostsTimelineSpinnerAdapter = new TimelineSpinnerDropDownAdapter(context, titles);
		// When a custom radius was restored, the Custom row also shows that radius, for example
		// "within 20 km".
		if (mCurrentPostViewMode == ViewMode.Custom) {
			mPostsTimelineSpinnerAdapter.setCustomTitle(
					context.getString(R.string.custom), context.getString(R.string.within_x_km, mCurrentPostViewMode.getDistance()));
		}

		mSpinner.setAdapter(mPostsTimelineSpinnerAdapter);
		mSpinner.changeSelectionProgrammatically(mCurrentPostViewMode.getPosition());

	}

	public void scrollToTop()
	{
		// The cast holds because onCreateView installs a TimelinePostsLayoutManager, which is
		// handled as a LinearLayoutManager here as well.
		LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		layoutManager.scrollToPositionWithOffset(0, 0);
	}

	public ViewMode getCurrentTimelineViewMode()
	{
		return mCurrentPostViewMode;
	}

	/**
	 * Saves the mode as the preferred one and moves the spinner, but loads nothing itself.
	 * isTransition picks setSelection over changeSelectionProgrammatically; a non-null message is
	 * shown as a short toast.
	 */
	public void setPostTimelineViewMode(ViewMode viewMode, String message, boolean isTransition)
	{
		mCurrentPostViewMode = viewMode;
		ViewMode.setPreferredMode(viewMode, getActivity());
		if (isTransition) {
			mSpinner.setSelection(viewMode.getPosition());
		} else {
			mSpinner.changeSelectionProgrammatically(viewMode.getPosition());
		}
		if (message != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks for a custom radius from 1 to 500. The OK button stays disabled until the text parses
	 * to a number in that range, so the OK handler's parseInt always gets a valid number.
	 */
	private void showCustomDistanceDialog()
	{
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_text_input, null);
		final EditText editText = view.findViewById(R.id.textEdit);
		editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setHint("1 - 500");
		AlertDialog alert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.radius)
				.setView(view)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The Custom row is already selected at this point, so unless Custom was
						// already the active mode, the spinner goes back to the current mode's
						// row.
						if (mCurrentPostViewMode != ViewMode.Custom) {
							mSpinner.changeSelectionProgrammatically(mCurrentPostViewMode.getPosition());
						}
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// For example, 20 stores a pending Custom mode with radius 20 and selects
						// row 7, and onItemSelected then finds mNextPostViewMode set and applies
						// it. A value outside the range restores the current row.
						int radius = Integer.parseInt(editText.getText().toString());
						if (radius > 0 && radius <= 500) {
							mNextPostViewMode = ViewMode.customMode(radius);
							mSpinner.setSelection(mNextPostViewMode.getPosition());
						} else {
							mSpinner.changeSelectionProgrammatically(mCurrentPostViewMode.getPosition());
						}
					}
				}).create();

		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The button can be null before the dialog is shown, hence the check. An empty or
				// non-numeric text such as "" fails parsing and disables OK, "501" disables it,
				// and "500" enables it.
				Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				if (button != null) {
					String value = s.toString();
					boolean enableButton;
					try {
						int radius = Integer.parseInt(value);
						enableButton = (radius > 0 && radius <= 500);
					}
					catch (NumberFormatException e) {
						enableButton = false;
					}
					button.setEnabled(enableButton);
				}
			}
		});

		alert.show();
		// AlertDialog creates its buttons when shown, so OK can only be disabled after show(); the
		// empty input starts invalid.
		Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		if (button != null) {
			button.setEnabled(false);
		}
	}

	/**
	 * Fetches ad data, hands it to the adapter, then loads the first page. A result that arrives
	 * after the fragment lost its activity is dropped.
	 */
	private void loadAdsDefiningData()
	{
		RamenDays.getInstance().getAdClient().loadAdsDefiningData(new AdClient.DefiningLoadingCallback()
		{
			@Override
			public void onResult(AdClient.AdsDefiningData adsDefiningData)
			{
				if (isDetached() || getActivity() == null) {
					return;
				}

				mAdapter.setAdsDefiningData(adsDefiningData);
				loadTimeline(null, null);
			}
		}, getActivity());
	}

	//////////////////////////////////////////////////////////////////////
	// Manage timeline posts

	private ViewMode getCurrentViewMode()
	{
		return getCurrentTimelineViewMode();
	}

	private void changeViewModeToAll(String message)
	{
		// Goes through setSelection (isTransition true) rather than the quiet change, and shows
		// the given message.
		setPostTimelineViewMode(ViewMode.All, message, true);
	}

	/**
	 * A null afterDate loads the first page and replaces the list; a date appends the page after
	 * it. In a radius mode, a first-page call without a location only starts a location request
	 * and returns; onLocationChanged calls back here with the location. Next-page calls pass no
	 * location and reuse mCurrentLocation.
	 */
	private void loadTimeline(Date afterDate, Location location)
	{
		final ViewMode mode = getCurrentViewMode();

		String followingUserId = null;
		switch (mode) {
		case All:
			break;
		case Following:
			User user = User.getCurrentUser();
			if (user != null) {
				followingUserId = user.getObjectId();
			}
			else {
				// Without a signed-in user, the mode is switched back to All with a message, and
				// followingUserId stays null for this request.
				changeViewModeToAll(getString(R.string.not_logged_in));
			}
			break;
		default:
			// Example: onItemSelected passes mCurrentLocation, so if a location is already known,
			// switching radius reuses it; a refresh passes null and fetches a new one.
			if (afterDate == null && location == null) {
				isGettingLocation = true;
				if (!mRefreshLayout.isRefreshing()) {
					mRefreshLayout.setRefreshing(true);
				}
				((MainActivity) getActivity()).setActivityResultWaitingFragment(this);
				getLocation();
				return;
			} else {
				if (location != null) {
					mCurrentLocation = location;
				}
			}
			break;
		}

		// A first page is shown with the pull-to-refresh spinner; a next page is tracked by the
		// flag instead.
		if (afterDate == null) {
			if (!mRefreshLayout.isRefreshing()) {
				mRefreshLayout.setRefreshing(true);
			}
		}
		else {
			mIsLoadingNextPosts = true;
		}

		Post.loadTimeline(afterDate, mCurrentLocation, mode.getDistance(), followingUserId, new Post.PostsLoadCallback()
		{
			@Override
			public void onResult(ArrayList<Post> posts, Exception e)
			{
				// A late result after the fragment lost its activity is ignored.
				if (isDetached() || getActivity() == null) {
					return;
				}
				// On error, a page load ends too, so a later scroll to the end can load it again.
				if (e != null) {
					mRefreshLayout.setRefreshing(false);
					mIsLoadingNextPosts = false;
					UIHelper.showErrorDialog(e.getLocalizedMessage(), getActivity());
					return;
				}

				Boolean showLoadingDialog = false;
				// クーポンの有無を読み込んでから投稿をまとめて追加する
				ArrayList<String> restaurantIds = new ArrayList<>();
				for (Post post : posts) {
					String restaurantId = post.getRestaurantId();
					// Only restaurants whose coupon state the adapter doesn't hold yet are
					// requested, so restaurants repeated across pages are not fetched twice.
					if (!TextUtils.isEmpty(restaurantId) && !mAdapter.hasLoadedCouponAvailability(restaurantId)) {
						restaurantIds.add(restaurantId);
					}
				}

				Coupon.Companion.getCouponAvailabillitiesWithIds(
						restaurantIds, showLoadingDialog, new Coupon.CouponAvailabillitiesLoadCallBack() {

					@Override
					public void onSuccess(HashMap<String, Boolean> availabilities) {
						if (isDetached() || getActivity() == null) {
							return;
						}

						// Availabilities are merged before the posts are added, so the new rows'
						// coupon state is already in the adapter.
						mAdapter.putCouponAvailabilities(availabilities);
						addPosts();
						mRefreshLayout.setRefreshing(false);
					}

					@Override
					public void onFailure(Exception e) {
						if (isDetached() || getActivity() == null) {
							return;
						}

						// 失敗しても投稿追加
						addPosts();
						mRefreshLayout.setRefreshing(false);
					}

					// Records which mode the shown posts belong to. For a next page, it drops the
					// trailing loading row and clears the paging flag before appending; for a
					// first page, it clears the old posts so the new page replaces them.
					private void addPosts()
					{
						mLastLoadedViewMode = mode;
						if (afterDate != null) {
							mAdapter.reloadNicerar(false);
							mAdapter.removeLastLoadingObject(false);
							mIsLoadingNextPosts = false;
						}
						else {
							mAdapter.clearPosts(false);
						}

						mAdapter.addPosts(posts);
					}
				});
			}
		});
	}

	private void loadBanner(Context context, FrameLayout frame, AdView banner)
	{
		String adUnit = getString(R.string.banner_ad_unit_id_timeline);
		banner.setAdUnitId(adUnit);
		banner.setAdSize(getAdSize(context, frame));
		banner.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Converts the frame width from pixels to dp for the adaptive banner. For example, 1080 px at
	 * density 3.0 gives 360 dp.
	 */
	private AdSize getAdSize(Context context, FrameLayout frame)
	{
		float adWidthPixels = frame.getWidth();

		// 幅が出てない場合は画面の幅を使う
		if (adWidthPixels == 0) {
			// A width of 0 means the frame hasn't been laid out yet, so the window width is used
			// instead.
			adWidthPixels = UIHelper.getWindowWidth(context);
		}

		float density = context.getResources().getDisplayMetrics().density;
		int adWidth = (int) (adWidthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
	}

	//////////////////////////////////////////////////////////////////////
	// Activity result & TimelinePostsRecyclerViewAdapter.OnEventListener

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The post detail screen returns the id of the post it ended on, and the list scrolls that
		// post to the top. A missing id, an id no longer in the list (negative position) or a
		// cancelled result leaves the list as it is. Other request codes go to the base class.
		switch (requestCode) {
		case INTENT_REQUEST_CODE_POST_DETAIL:
			if (data != null && resultCode == Activity.RESULT_OK && mRecyclerView != null) {
				String postId = data.getStringExtra("resultPostId");
				if (postId == null) {
					return;
				}

				int position = mAdapter.getPosition(postId);
				if (position < 0) {
					return;
				}

				LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
				layoutManager.scrollToPositionWithOffset(position, 0);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onItemClick(TimelinePostsRecyclerViewAdapter adapter, int postPosition, TimelinePostsRecyclerViewAdapter.Object value)
	{
		// A post row opens the scrolling detail screen on the full adapter list at this position
		// and expects a result (see onActivityResult). An ad row reports the click to the ad
		// client. Other row types are ignored.
		switch (value.type) {
		case TimelinePostsRecyclerViewAdapter.VIEW_TYPE_POST: // 投稿
			startActivityForResult(ScrollPostDetailActivity.createIntent(getActivity(),
					mAdapter.getObjects(), postPosition,
					false, false, true),
					INTENT_REQUEST_CODE_POST_DETAIL);
			break;
		case TimelinePostsRecyclerViewAdapter.VIEW_TYPE_AD: // 広告
			TimelineAd ad = (TimelineAd) value.getInnerObject();
			RamenDays.getInstance().getAdClient().clickNativeAd(ad);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCouponClick(TimelinePostsRecyclerViewAdapter adapter, String restaurantId)
	{
		Intent intent = new Intent(getActivity(), RestaurantActivity.class);
		intent.putExtra("restaurantId", restaurantId);
		startActivity(intent);
	}

	@Override
	public void onLoadMore(TimelinePostsRecyclerViewAdapter adapter, Date afterDate)
	{
		// Ignores the adapter's request while a page is already loading, so one date isn't fetched
		// twice.
		if (!mIsLoadingNextPosts) {
			loadTimeline(afterDate, null);
		}
	}

	@Override
	public void onError(TimelinePostsRecyclerViewAdapter adapter, Exception e)
	{
		UIHelper.showErrorDialog(e.getLocalizedMessage(), getActivity());
	}

	//////////////////////////////////////////////////////////////////////
	// TimelineAdListner

	@Override
	public void onAdLoaded()
	{
		// The adapter fills the first ad row that has not loaded yet, using the layout manager;
		// onAdFailedToLoad removes that row instead.
		LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		mAdapter.reloadFirstNotLoadedAd(manager);
	}

	@Override
	public void onAdFailedToLoad()
	{
		mAdapter.removeFirstNotLoadedAd();
	}

	//////////////////////////////////////////////////////////////////////
	// ReselectableSpinner.OnItemSelectedListener

	@Override
	public void onItemSelected(ReselectableSpinner spinner, View view, int position, boolean isUserClick)
	{
		// Selections that don't come from the user are ignored, so programmatic spinner moves
		// don't trigger loads.
		if (!isUserClick) {
			return;
		}

		ViewMode mode = ViewMode.valueOfPosition(position);
		// Picking Custom with no pending radius opens the dialog, so the radius can be changed
		// even when Custom is already active. After OK, the dialog selects Custom again with
		// mNextPostViewMode set, and this branch applies it, saves it and reloads.
		if (mode == ViewMode.Custom) {
			if (mNextPostViewMode == null) {
				showCustomDistanceDialog();
			} else {
				mPostsTimelineSpinnerAdapter.setCustomTitle(
						getString(R.string.custom), getString(R.string.within_x_km, mNextPostViewMode.getDistance()));
				mCurrentPostViewMode = mNextPostViewMode;
				ViewMode.setPreferredMode(mCurrentPostViewMode, getActivity());
				mNextPostViewMode = null;
				loadTimeline(null, mCurrentLocation);
			}
		} else {
			// Any other row clears the radius from the Custom title. Picking the active mode again
			// does nothing.
			mPostsTimelineSpinnerAdapter.setCustomTitle(getString(R.string.custom), null);
			if (mode != mCurrentPostViewMode) {
				// Following needs a signed-in user; otherwise the spinner goes back to the current
				// mode with a message and nothing loads.
				if (User.getCurrentUser() == null && mode == ViewMode.Following) {
					setPostTimelineViewMode(mCurrentPostViewMode, getString(R.string.not_logged_in), false);
					return;
				}

				mCurrentPostViewMode = mode;
				ViewMode.setPreferredMode(mode, getActivity());
				loadTimeline(null, mCurrentLocation);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// LocationBaseFragment

	@Override
	public LocationConfiguration getLocationConfiguration()
	{
		return LocationUtil.defaultLocationConfiguration(getActivity());
	}

	@Override
	public void onLocationChanged(Location location)
	{
		((MainActivity) getActivity()).setActivityResultWaitingFragment(null);

		// Only a location that loadTimeline asked for restarts the first-page load, now with that
		// location.
		if (isGettingLocation) {
			isGettingLocation = false;
			loadTimeline(null, location);
		}
	}

	@Override
	public void onLocationFailed(int type)
	{
		((MainActivity) getActivity()).setActivityResultWaitingFragment(null);

		// Ends the wait, shows why locating failed, and stops the refresh spinner that
		// loadTimeline started.
		if (isGettingLocation) {
			isGettingLocation = false;
		}

		UIHelper.showErrorDialog(LocationUtil.locationFailedMessage(type, getResources()), getActivity());

		if (mRefreshLayout.isRefreshing()) {
			mRefreshLayout.setRefreshing(false);
		}
	}
}

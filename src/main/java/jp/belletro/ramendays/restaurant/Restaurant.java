/*
 * Models a restaurant and wraps the app's restaurant web API. Instances come from API responses,
 * or from a JSONObject through the constructor, and the getters supply fallbacks for missing data.
 * Some getters build display text: the full address, the weekly opening-hours table and the
 * open-status label. The static methods send a request through a freshly created
 * RestaurantApiService and hand the result or the exception to a callback. The nested Follow class
 * does the same for follower counts, follower and following lists, and following or unfollowing a
 * restaurant, checking first for a logged-in user where that is required.
 */
package jp.belletro.ramendays.restaurant;

import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.api.APICallback;
import jp.belletro.ramendays.api.APIError;
import jp.belletro.ramendays.api.RestaurantApiService;
import jp.belletro.ramendays.api.RestaurantDuplicatedProposeBody;
import jp.belletro.ramendays.api.RestaurantEditProposeBody;
import jp.belletro.ramendays.api.RestaurantRegistrationBody;
import jp.belletro.ramendays.post.Post;
import jp.belletro.ramendays.user.FollowInfo;
import jp.belletro.ramendays.user.User;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Venue, which supplies the name, image, address and location overrides below, and
 * Serializable so an instance can be passed whole, including its posts and hour frames.
 */
public class Restaurant implements Serializable, Venue {

    public static final String DEFAULT_IMAGE_URL_STRING = "https://app.example/RamenDays/restaurant/default.png";
    private static final String CLEAR_INC_RESTAURANT_OBJECT_ID = "eRJbWOy3xY5F8U3a";
    /**
     * Fourteen days in milliseconds: 1000 × 60 × 60 × 24 × 14 = 1,209,600,000. This still fits in
     * an int, so the multiplication does not overflow before widening to long.
     */
    public static final long CONTRACTED_IS_NEW_TIME = 1000 * 60 * 60 * 24 * 14;

    public interface RestaurantLoadCallback {
        void onSuccess(Restaurant restaurant);
        void onFailure(Exception error);
    }

    public interface RestaurantsLoadCallback {
        void onSuccess(ArrayList<Restaurant> restaurants);
        void onFailure(Exception error);
    }

    public interface CountCallback {
        void onSuccess(int count);
        void onFailure(Exception error);
    }

    /**
     * Holds exactly one side of a follow relation: a User when it is built from a follower list,
     * or a Restaurant when it is built from a following list. The getter for the other side
     * returns null.
     */
    public static class Follow implements FollowInfo, Serializable {

        private Restaurant restaurant;
        private User fromUser;

        public Follow(User user) {
            fromUser = user;
        }
        public Follow(Restaurant r) {
            restaurant = r;
        }
        public Restaurant getRestaurant() {
            return restaurant;
        }
        public User getFromUser() {
            return fromUser;
        }

        /**
         * Reads the "count" key of the response map. If the key is missing, the callback fails
         * with "unknown error." A null callback is allowed; the response is then simply dropped.
         */
        public static void loadFollowerCount(Restaurant restaurant, final FollowInfo.CountCallback callback) {
            getService().getFollowersCount(restaurant.objectId).enqueue(new APICallback<HashMap<String, Integer>>() {
                @Override
                public void onSuccess(HashMap<String, Integer> result) {
                    if (callback == null) {
                        return;
                    }
                    Integer count = result.get("count");
                    if (count != null) {
                        callback.onSuccess(count);
                    } else {
                        callback.onFailure(new Exception("unknown error."));
                    }
                }

                @Override
                public void onFailure(Exception e, APIError error) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });
        }

        /**
         * Pages through the followers: skip of them are left out, then up to limit are returned.
         */
        public static void loadFollowers(String restaurantId, int skip, int limit, final FollowInfo.ListCallback callback) {
            // Each returned User is wrapped in a Follow, so the callback gets FollowInfo items
            // whose getFromUser is set and whose getRestaurant is null.
            getService().getFollowers(restaurantId, skip, limit).enqueue(new APICallback<ArrayList<User>>() {
                @Override
                public void onSuccess(ArrayList<User> result) {
                    if (callback == null) {
                        return;
                    }
                    ArrayList<FollowInfo> list = new ArrayList<>();
                    for (User user : result) {
                        list.add(new Follow(user));
                    }
                    callback.onSuccess(list);
                }

                @Override
                public void onFailure(Exception e, APIError error) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });
        }

        /**
         * The reverse of loadFollowers: given a user id, it pages through the restaurants that
         * user follows and wraps each one as a Follow whose getRestaurant is set.
         */
        public static void loadFollowings(String userId, int skip, int limit, final FollowInfo.ListCallback callback) {
            getService().getFollowing(userId, skip, limit).enqueue(new APICallback<ArrayList<Restaurant>>() {
                @Override
                public void onSuccess(ArrayList<Restaurant> result) {
                    if (callback == null) {
                        return;
                    }
                    ArrayList<FollowInfo> list = new ArrayList<>();
                    for (Restaurant restaurant : result) {
                        list.add(new Follow(restaurant));
                    }
                    callback.onSuccess(list);
                }

                @Override
                public void onFailure(Exception e, APIError error) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });
        }

        /**
         * Without a current user, it fails at once with the localized not_logged_in message and
         * sends no request. Otherwise "is_follow" must be a Boolean; any other type, or a missing
         * key, counts as a failure.
         */
        public static void loadIsFollowingRestaurant(Restaurant restaurant, final FollowInfo.FollowStatusCallback callback) {
            if (User.getCurrentUser() == null) {
                if (callback != null) {
                    callback.onFailure(new Exception(RamenDays.getInstance().getString(R.string.not_logged_in)));
                }
                return;
            }
            getService().getIsFollowing(restaurant.objectId).enqueue(new APICallback<HashMap<String, Object>>() {
                @Override
                public void onSuccess(HashMap<String, Object> result) {
                    if (callback == null) {
                        return;
                    }
                    Object isFollow = result.get("is_follow");
                    if (isFollow instanceof Boolean) {
                        callback.onSuccess((Boolean)isFollow);
                    } else {
                        callback.onFailure(new Exception("unknown error."));
                    }
                }

                @Override
                public void onFailure(Exception e, APIError error) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });
        }
        /**
         * Succeeds only when the response's "result" is Boolean true. A false value or a missing
         * key is reported as a failure even though the HTTP call itself succeeded.
         */
        public static void follow(Restaurant restaurant, final FollowInfo.NormalCallback callback) {
            if (User.getCurrentUser() == null) {
                if (callback != null) {
                    callback.onFailure(new Exception(RamenDays.getInstance().getString(R.string.not_logged_in)));
                }
                return;
            }
            getService().follow(restaurant.objectId).enqueue(new APICallback<HashMap<String, Object>>() {
                @Override
                public void onSuccess(HashMap<String, Object> result) {
                    if (callback == null) {
                        return;
                    }
                    Object succeeded = result.get("result");
                    if (succeeded instanceof Boolean && (Boolean)succeeded) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(new Exception("unknown error."));
                    }
                }

                @Override
                public void onFailure(Exception e, APIError error) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });
        }
        /**
         * Mirrors follow, with the same login check and the same rule that "result" must be
         * Boolean true.
         */
        public static void unfollow(Restaurant restaurant, final FollowInfo.NormalCallback callback) {
            if (User.getCurrentUser() == null) {
                if (callback != null) {
                    callback.onFailure(new Exception(RamenDays.getInstance().getString(R.string.not_logged_in)));
                }
                return;
            }
            getService().unfollow(restaurant.objectId).enqueue(new APICallback<HashMap<String, Object>>() {
                @Override
                public void onSuccess(HashMap<String, Object> result) {
                    if (callback == null) {
                        return;
                    }
                    Object succeeded = result.get("result");
                    if (succeeded instanceof Boolean && (Boolean)succeeded) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(new Exception("unknown error."));
                    }
                }

                @Override
                public void onFailure(Exception e, APIError error) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });
        }

    }

    private Date createDate;
    private Date startDate;

    /**
     * True only when joined is TRUE and startDate lies less than 14 days back. For example, a
     * start 3 days ago gives 259,200,000 ms, which is below 1,209,600,000, so the result is true.
     * A start date in the future gives a negative difference and also returns true.
     */
    public boolean isNew() {
        // joined is checked for null before it is unboxed with !joined, which would otherwise
        // throw.
        if (joined == null || !joined || startDate == null)  return false;
        if (new Date().getTime() - startDate.getTime() < CONTRACTED_IS_NEW_TIME) {
            return true;
        }
        return false;
    }

    @Expose
    private ArrayList<Post> posts;
    private int postsCount;
    @Expose
    private ArrayList<HourFrame> openingHourFrames;
    private String openingHourDescription;

    @Expose
    private String objectId;
    @Expose
    private String name;
    @Expose
    private String address;
    @Expose
    private String building;
    @Expose
    private String phone;
    @Expose
    private int prefecture;
    @Expose
    private String imageUrl;
    @Expose
    private String profile;
    @Expose
    private String parking;
    @Expose
    private String web;
    @Expose
    private String blog;
    @Expose
    private String twitter;
    @Expose
    private String facebook;
    @Expose
    private String line;
    @Expose
    private Double latitude;
    @Expose
    private Double longitude;
    @Expose
    private String sourceId;
    @Expose
    private String chainId;

    /**
     * Three states: null means the full record has not been loaded (see shouldFetch), TRUE means
     * the account is enabled, and FALSE means it is not. The JSON constructor derives it from
     * "status".
     */
    @Expose
    private Boolean joined;
    /**
     * 0 means open. 1, 2 and 4 map to the status labels in getOpenStatus. Any other value, such as
     * 3, gives no label but still makes getIsOpen return false.
     */
    private int openStatus;

    private String createdUserId;

    public void setObjectId(String id) {
        objectId = id;
    }
    public String getObjectId() {
        return objectId;
    }
    /**
     * Never returns null, so callers can use the result for display without a check.
     */
    @Override
    public String getName() {
        if (name == null) {
            return "";
        }
        return name;
    }

    public void setImageUrl(String url) {
        imageUrl = url;
    }

    @Override
    public String getImageUri() {
        return imageUrl;
    }

    public String getProfile() {
        return profile;
    }

    /**
     * The code is used directly as an index into prefs_array, so index 0 is never read. A code of
     * 0 or below, or one at or past the array length, returns null. For example, 5 returns
     * prefs[5] only if the array has at least 6 entries.
     */
    public String getPrefecture(Resources resources) {
        if (prefecture > 0) {
            String[] prefs = resources.getStringArray(R.array.prefs_array);
            if (prefecture < prefs.length) {
                return prefs[prefecture];
            }
        }

        return null;
    }
    public int getPrefectureInt() {
        return prefecture;
    }
    /**
     * Joins the prefecture name, the street address and the building with single spaces, skipping
     * any part that is null or empty. A prefecture plus a building with no address gives
     * "prefecture building", and with nothing set the result is "".
     */
    @Override
    public String getAddress(Resources resources) {
        String prefecture = getPrefecture(resources);

        StringBuilder builder = new StringBuilder();
        if (prefecture != null) {
            builder.append(prefecture);
        }
        if (this.address != null  && !this.address.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(this.address);
        }
        if (this.building != null  && !this.building.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(this.building);
        }

        return builder.toString();
    }

    public String getAddressWithoutPrefecture() {
        return address;
    }
    /**
     * Returns "" in place of null, as getChainId does.
     */
    public String getSourceId() {
        if (sourceId == null) {
            return "";
        }
        return sourceId;
    }
    public String getChainId() {
        if (chainId == null) {
            return "";
        }
        return chainId;
    }
    public int getPostsCount() {
        return postsCount;
    }

    /**
     * Returns null unless both coordinates are present. The Location gets an empty provider name
     * because it is built from stored data rather than from a location provider.
     */
    @Override
    public Location getLocation() {
        if (longitude == null || latitude == null) {
            return null;
        }
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public String getPhone() {
        return phone;
    }
    public String getParking() {
        return parking;
    }
    public String getWeb() {
        return web;
    }
    public String getBlog() {
        return blog;
    }
    public String getTwitter() {
        return twitter;
    }
    public String getFacebook() {
        return facebook;
    }
    public String getLine() {
        return line;
    }

    public ArrayList<HourFrame> getOpeningHourFrames() {
        return openingHourFrames;
    }

    /**
     * Combines this restaurant's frames with its free-text description using the static formatter
     * below.
     */
    public String getOpeningHourString(Resources resources) {
        String desc = this.getOpeningHourDesc();
        return getOpeningHourString(this.openingHourFrames, desc, resources);
    }

    /**
     * Puts each frame into a bucket for every day-of-week number it lists (1 to 7), then writes
     * one line per day. Each line holds the day name from day_of_weeks at index 1 to 7, a
     * full-width space, and then either the closed_day text or the day's frame strings joined by
     * ", ". A non-empty description follows after a blank line. With no frames it returns the
     * description alone, and with neither it returns null.
     */
    public static String getOpeningHourString(ArrayList<HourFrame> frames, String description, Resources resources) {
        StringBuilder builder = new StringBuilder();

        if (frames != null && frames.size() != 0) {
            SparseArray<ArrayList<HourFrame>> frameDict = new SparseArray<>(7);
            frameDict.append(1, new ArrayList<HourFrame>());
            frameDict.append(2, new ArrayList<HourFrame>());
            frameDict.append(3, new ArrayList<HourFrame>());
            frameDict.append(4, new ArrayList<HourFrame>());
            frameDict.append(5, new ArrayList<HourFrame>());
            frameDict.append(6, new ArrayList<HourFrame>());
            frameDict.append(7, new ArrayList<HourFrame>());
            for (HourFrame frame : frames) {
                for (Integer dayOfWeek : frame.getDayOfWeeks()) {
                    // Day numbers outside 1 to 7 have no bucket and are silently ignored, so a
                    // frame listing only 0 appears on no line.
                    if (frameDict.get(dayOfWeek) != null) {
                        frameDict.get(dayOfWeek).add(frame);
                    }
                }
            }
            String[] weeks = resources.getStringArray(R.array.day_of_weeks);

            // Reads weeks[1] to weeks[7], so the day_of_weeks array needs at least 8 entries, with
            // index 0 unused.
            for (Integer i = 1; i <= 7; i++) {
                if (builder.length() > 0) builder.append("\n");
                builder.append(weeks[i]);
                builder.append("　");

                ArrayList<HourFrame> hours = frameDict.get(i);
                if (hours.isEmpty()) {
                    builder.append(resources.getString(R.string.closed_day));
                } else {
                    ArrayList<String> hourStrings = new ArrayList<>();
                    for (HourFrame frame : hours) {
                        hourStrings.add(frame.getString(resources));
                    }
                    // This comparator treats all strings as equal. Because Collections.sort is
                    // stable, the sort leaves the strings in the order their frames appeared in
                    // the input list.
                    Comparator<String> comparator = new Comparator<String>() {
                        @Override
                        public int compare(String s, String t1) {
                            return 0;
                        }
                    };
                    Collections.sort(hourStrings, comparator);
                    builder.append(TextUtils.join(", ", hourStrings));
                }

            }
            if (!TextUtils.isEmpty(description)) {
                builder.append("\n\n");
                builder.append(description);
            }
            return builder.toString();
        } else if (!TextUtils.isEmpty(description)) {
            builder.append(description);
            return builder.toString();
        }
        return null;
    }

    public String getOpeningHourDesc() {
        return openingHourDescription;
    }

    /**
     * Returns a localized label only for the closed, moved and ended-event codes. Open (0) and
     * every unlisted code return null, so a null result does not mean the restaurant is open.
     */
    public String getOpenStatus(Resources resources) {
        switch (this.openStatus) {
            case 1:
                return resources.getString(R.string.rest_open_status_closed);
            case 2:
                return resources.getString(R.string.rest_open_status_moved);
            case 4:
                return resources.getString(R.string.rest_open_status_ended_event);
            case 0:
            default:
                return null;
        }
    }
    /**
     * Only code 0 counts as open; every other value returns false.
     */
    public boolean getIsOpen() {
        return this.openStatus == 0;
    }
    public ArrayList<Post> getPosts() {
       return this.posts;
    }

    public Date getCreateDate() {
        return createDate;
    }
    public Date getStartDate() {
        return startDate;
    }
    private boolean isNew = false;
    /**
     * Identity-only constructor. joined stays null, so shouldFetch returns true until a full
     * record is loaded.
     */
    public Restaurant(String id) {
        objectId = id;
    }
    public Restaurant(String id, String name) {
        objectId = id;
        this.name = name;
    }
    public boolean isAccountEnabled() {
        // A restaurant not loaded yet (joined null) counts as not enabled.
        return Boolean.TRUE.equals(this.joined);
    }
    /**
     * A null joined marks a partially built instance, such as one created from an id or one
     * created from JSON without a "status", that needs a full load.
     */
    public boolean shouldFetch() {
        return this.joined == null;
    }

    /**
     * "objectId" and "name" are required and throw JSONException if absent. Every other key is
     * optional, and when one is missing its field keeps its default. "location" is read as
     * "lat,lon", and both coordinates are set only when it splits into exactly two parts:
     * "35.6,139.7" gives latitude 35.6 and longitude 139.7.
     */
    public Restaurant(JSONObject restaurant) throws JSONException {
        objectId = restaurant.getString("objectId");
        name = restaurant.getString("name");
        try {
            this.imageUrl = restaurant.getString("imageURL");
        } catch (JSONException e) {}
        try {
            this.prefecture = restaurant.getInt("pref");
        } catch (JSONException e) {}
        try {
            this.profile = restaurant.getString("profile");
        } catch (JSONException e) {}
        try {
            String[] locationArray = TextUtils.split(restaurant.getString("location"), ",");
            if (locationArray.length == 2) {
                this.latitude = Double.parseDouble(locationArray[0]);
                this.longitude = Double.parseDouble(locationArray[1]);
            }
        } catch (JSONException e) {}
        try {
            // A status above 2 means joined. Status 3 gives true and status 2 gives false; a
            // missing "status" leaves joined null.
            joined = restaurant.getInt("status") > 2;
        } catch (JSONException e) {}
    }

    /**
     * Creates a new service proxy from the application's shared Retrofit instance on every call;
     * it holds no state of its own.
     */
    private static RestaurantApiService getService() {
        return RamenDays.getInstance().retrofit.create(RestaurantApiService.class);
    }
    
    /**
     * Unlike the Follow methods, this method and the static loaders below call the callback
     * without a null check, so callers must pass a non-null callback.
     */
    public static void load(String restaurantId, final RestaurantLoadCallback callback) {
        getService().get(restaurantId).enqueue(new APICallback<Restaurant>() {
            @Override
            public void onSuccess(Restaurant result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception error, APIError errorReason) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Fetches frames only for an enabled account whose frames are null or empty. The fetched list
     * is stored on this object before the callback runs, so later calls return at once. In every
     * other case, including a not-yet-loaded account, it succeeds synchronously with this object
     * unchanged.
     */
    public void loadHourFrames(final RestaurantLoadCallback callback) {
        if (this.isAccountEnabled() && (openingHourFrames == null || openingHourFrames.isEmpty())) {
            HourFrame.loadHourFrames(this, new HourFrame.LoadCallback() {
                @Override
                public void onSuccess(ArrayList<HourFrame> frames) {
                    openingHourFrames = frames;
                    callback.onSuccess(Restaurant.this);
                }

                @Override
                public void onFailure(Exception error) {
                    callback.onFailure(error);
                }
            });
        } else {
            callback.onSuccess(this);
        }
    }

    /**
     * Passes the service's joined-restaurants list straight through; no filtering or sorting
     * happens here.
     */
    public static void loadActiveContractedRestaurants(final RestaurantsLoadCallback callback) {
        getService().getJoinedRestaurants().enqueue(new APICallback<ArrayList<Restaurant>>() {
            @Override
            public void onSuccess(ArrayList<Restaurant> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception error, APIError errorReason) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Keyword search starting at page 0 with no location.
     */
    public static void searchRestaurants(String words, final RestaurantsLoadCallback callback) {
        searchRestaurants(words, 0, null, callback);
    }
    /**
     * The latitude and longitude are sent as null when loc is null, so the search is not tied to a
     * location. The two boolean flags are always false from this method.
     */
    public static void searchRestaurants(String words, int page, Location loc, final RestaurantsLoadCallback callback) {
        Double lat = null;
        if (loc != null) {
            lat = loc.getLatitude();
        }
        Double lon = null;
        if (loc != null) {
            lon = loc.getLongitude();
        }
        getService().search(words, page, false, false, lat, lon).enqueue(new APICallback<ArrayList<Restaurant>>() {
            @Override
            public void onSuccess(ArrayList<Restaurant> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception error, APIError errorReason) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Uses a default radius of 5000, passed unchanged to the nearby search.
     */
    public static void searchRestaurants(Location center, RestaurantsLoadCallback callback) {
        searchRestaurants(center, 5000, callback);
    }
    /**
     * center must be non-null, because its coordinates are read before the request is built.
     */
    public static void searchRestaurants(Location center, double radius, final RestaurantsLoadCallback callback) {
        getService().searchNearLocation(center.getLatitude(), center.getLongitude(), radius).enqueue(new APICallback<ArrayList<Restaurant>>() {
            @Override
            public void onSuccess(ArrayList<Restaurant> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception error, APIError errorReason) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * The radius is multiplied by 1000.0 before it is sent, so a radius of 3 goes out as 3000.0.
     * containUnsave is passed through as given, including null.
     */
    public static void searchCouponRestaurants(Location center, int radius, Boolean containUnsave, final RestaurantsLoadCallback callback) {
        getService().searchCouponRestaurants(center.getLatitude(), center.getLongitude(), 1000.0 * radius, containUnsave).enqueue(new APICallback<ArrayList<Restaurant>>() {
            @Override
            public void onSuccess(ArrayList<Restaurant> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception error, APIError errorReason) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * The parameters arrive south-west first, but the service call takes the north-east latitude
     * and longitude first and the south-west pair second. Keep this order if the signature
     * changes.
     */
    public static void loadPopularRestaurants(Location swLoc, Location neLoc, final RestaurantsLoadCallback callback) {
        getService().getTopFiveInMap(neLoc.getLatitude(), neLoc.getLongitude(), swLoc.getLatitude(), swLoc.getLongitude()).enqueue(new APICallback<ArrayList<Restaurant>>() {
            @Override
            public void onSuccess(ArrayList<Restaurant> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception error, APIError errorReason) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * The ids travel as one comma-joined string: ["a", "b"] becomes "a,b", and an empty list
     * becomes "".
     */
    public static void loadRestaurants(List<String> objectIds, final RestaurantsLoadCallback callback) {
        getService().getWithObjectIds(TextUtils.join(",", objectIds)).enqueue(new APICallback<ArrayList<Restaurant>>() {
            @Override
            public void onSuccess(ArrayList<Restaurant> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception error, APIError errorReason) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * location must be non-null, because its latitude and longitude are copied into the
     * registration body. The restaurant the server returns, with its new objectId, is handed to
     * the callback.
     */
    public static void register(String name, int pref, String address, Location location, String building, final RestaurantLoadCallback callback) {
        RestaurantRegistrationBody body = new RestaurantRegistrationBody(name, pref, address, location.getLatitude(), location.getLongitude(), building);
        getService().register(body).enqueue(new APICallback<Restaurant>() {
            @Override
            public void onSuccess(Restaurant result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception error, APIError errorReason) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Carries the values of an edit proposal. Every field starts as null and is handed in full to
     * RestaurantEditProposeBody.
     */
    public static class EditProposalData implements Serializable {
        public String name = null;
        public Integer prefecture = null;
        public String address = null;
        public Double latitude = null;
        public Double longitude = null;
        public String phone = null;
        public ArrayList<HourFrame> openingHourFrames = null;
        public String openingHourDescription = null;
        public String web = null;
        public String twitter = null;
        public String facebook = null;
        public String line = null;
        public String blog = null;
        public String parking = null;
    }

    public interface RestaurantEditCallback {
        void onSuccess();
        void onFailure(Exception error);
    }

    /**
     * The target comes from the restaurant's objectId in the request, and the proposed values go
     * in the body. The Unit response carries no data, so the callback only learns whether the call
     * succeeded.
     */
    public static void postRestaurantEditPropose(Restaurant restaurant, Restaurant.EditProposalData data, final RestaurantEditCallback callback) {
        RestaurantEditProposeBody body = new RestaurantEditProposeBody(data);
        getService().restaurantEditPropose(restaurant.objectId, body).enqueue(new APICallback<Unit>() {
            @Override
            public void onSuccess(Unit result) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(Exception error, APIError errorReason) {
                callback.onFailure(error);
            }
        });
    }
    /**
     * The path uses the restaurant being reported, and the body carries only the objectId of the
     * restaurant it duplicates.
     */
    public static void postRestaurantDuplicatedPropose(Restaurant restaurant, Restaurant duplicatedRestaurant, final RestaurantEditCallback callback) {
        RestaurantDuplicatedProposeBody body = new RestaurantDuplicatedProposeBody(duplicatedRestaurant.objectId);
        getService().restaurantDuplicatedPropose(restaurant.objectId, body).enqueue(new APICallback<Unit>() {
            @Override
            public void onSuccess(Unit result) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(Exception error, APIError errorReason) {
                callback.onFailure(error);
            }
        });
    }
    /**
     * Sends only the restaurant's objectId with no body. Success means the server accepted the
     * call.
     */
    public static void postRestaurantClosedPropose(Restaurant restaurant, final RestaurantEditCallback callback) {
        getService().restaurantClosedPropose(restaurant.objectId).enqueue(new APICallback<Unit>() {
            @Override
            public void onSuccess(Unit result) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(Exception error, APIError errorReason) {
                callback.onFailure(error);
            }
        });
    }
}

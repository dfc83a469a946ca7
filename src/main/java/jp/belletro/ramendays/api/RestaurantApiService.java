/*
 * Declares the restaurant endpoints as a Retrofit interface. Each method returns an unstarted Call
 * that the caller executes or enqueues, and Retrofit builds the URL from the @Path and @Query
 * arguments and converts the JSON to the declared types. Boxed query arguments, such as the search
 * coordinates or containUnsave, are left out of the URL when null. Paging differs between
 * endpoints: search takes a page number, while the follower lists take skip and limit offsets. The
 * follow state is read with getIsFollowing and changed with follow and unfollow on the same path,
 * by POST and DELETE.
 */
package jp.belletro.ramendays.api;

import java.util.ArrayList;
import java.util.HashMap;

import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.user.User;

import kotlin.Unit;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Restaurants: lookup, searches, registration, edit proposals and follows.
 */
public interface RestaurantApiService {

    /**
     * Retrofit URL-encodes restaurantId into the path segment.
     */
    @GET("restaurants/{restaurantId}")
    Call<Restaurant> get(@Path("restaurantId") String restaurantId);

    /** Restaurants with an active account (joined == true). */
    @GET("restaurants/joined")
    Call<ArrayList<Restaurant>> getJoinedRestaurants();

    /** Name/address search, 0-based page; nearest first when latitude/longitude are given. */
    @GET("restaurants/search")
    Call<ArrayList<Restaurant>> search(@Query("words") String words, @Query("page") int page, @Query("joinedOnly") boolean joinedOnly,
                                       @Query("couponOnly") boolean couponOnly, @Query("latitude") Double latitude, @Query("longitude") Double longitude);

    /** Restaurants within radius metres, nearest first. */
    @GET("restaurants/near")
    Call<ArrayList<Restaurant>> searchNearLocation(@Query("latitude") double latitude, @Query("longitude") double longitude, @Query("radius") double radius);

    /** Restaurants offering coupons within radius metres, nearest first. */
    @GET("restaurants/coupon")
    Call<ArrayList<Restaurant>> searchCouponRestaurants(@Query("latitude") double latitude, @Query("longitude") double longitude, @Query("radius") double radius,
                                                        @Query("containUnsave") Boolean containUnsave);

    /** At most five restaurants with the most posts inside the box. */
    @GET("restaurants/popular")
    Call<ArrayList<Restaurant>> getTopFiveInMap(@Query("neLatitude") double neLatitude, @Query("neLongitude") double neLongitude,
                                                @Query("swLatitude") double swLatitude, @Query("swLongitude") double swLongitude);

    /** objectIds: comma-separated ids. */
    @GET("restaurants")
    Call<ArrayList<Restaurant>> getWithObjectIds(@Query("objectIds") String objectIds);

    /**
     * Posts the registration body and returns the created restaurant as the server sends it back.
     */
    @POST("restaurants")
    Call<Restaurant> register(@Body RestaurantRegistrationBody body);

    /**
     * Sends only the changed fields inside proposal. The Unit result carries no data, so success
     * is read from the response status.
     */
    @POST("restaurants/{restaurantId}/proposals/edit")
    Call<Unit> restaurantEditPropose(@Path("restaurantId") String restaurantId, @Body RestaurantEditProposeBody body);

    @POST("restaurants/{restaurantId}/proposals/duplicated")
    Call<Unit> restaurantDuplicatedPropose(@Path("restaurantId") String restaurantId, @Body RestaurantDuplicatedProposeBody body);

    /**
     * Unlike the other two proposals, this one has no body; the restaurant id in the path is all
     * it sends.
     */
    @POST("restaurants/{restaurantId}/proposals/closed")
    Call<Unit> restaurantClosedPropose(@Path("restaurantId") String restaurantId);

    @GET("restaurants/{restaurantId}/followers/count")
    Call<HashMap<String, Integer>> getFollowersCount(@Path("restaurantId") String restaurantId);

    /**
     * Offset paging: with limit 20, skip 0 returns the first 20 followers, and skip 20 returns the
     * next 20, items 20 to 39.
     */
    @GET("restaurants/{restaurantId}/followers")
    Call<ArrayList<User>> getFollowers(@Path("restaurantId") String restaurantId, @Query("skip") int skip, @Query("limit") int limit);

    /** The restaurants the user follows. */
    @GET("users/{userId}/followingRestaurants")
    Call<ArrayList<Restaurant>> getFollowing(@Path("userId") String userId, @Query("skip") int skip, @Query("limit") int limit);

    /** {"is_follow": bool} for the current user. */
    @GET("restaurants/{restaurantId}/follow")
    Call<HashMap<String, Object>> getIsFollowing(@Path("restaurantId") String restaurantId);

    /**
     * Follow and unfollow share the path of getIsFollowing and differ only in method. Gson reads
     * their untyped map values, so a JSON boolean comes back as a Boolean.
     */
    @POST("restaurants/{restaurantId}/follow")
    Call<HashMap<String, Object>> follow(@Path("restaurantId") String restaurantId);

    @DELETE("restaurants/{restaurantId}/follow")
    Call<HashMap<String, Object>> unfollow(@Path("restaurantId") String restaurantId);
}

package jp.belletro.ramendays.api;

import java.util.ArrayList;
import java.util.HashMap;

import jp.belletro.ramendays.post.Post;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Posts, their comments and their nicerars. Dates in queries are epoch seconds.
 */
public interface PostApiService {

    @GET("posts/{postId}")
    Call<Post> getPost(@Path("postId") String postId);

    /**
     * Posts older than reach (all when null), newest first. distance is a radius in km around
     * latitude/longitude (0: no distance filter); followingUserId limits the list to the users
     * that user follows (null: everyone).
     */
    @GET("posts/timeline")
    Call<ArrayList<Post>> loadTimeline(@Query("reach") Long reach, @Query("latitude") Double latitude, @Query("longitude") Double longitude,
                                       @Query("distance") int distance, @Query("followingUserId") String followingUserId);

    /** A user's posts after the cursor (eatenDate, then createDate), newest eaten first. */
    @GET("users/{userId}/posts")
    Call<ArrayList<Post>> loadUserPostsByDate(@Path("userId") String userId, @Query("eatenDate") Long eatenDate, @Query("createDate") Long createDate);

    /** All of a user's posts grouped by restaurant. */
    @GET("users/{userId}/restaurantPosts")
    Call<ArrayList<RestaurantPosts>> loadUserPostsByRestaurant(@Path("userId") String userId, @Query("groupByRestaurant") boolean groupByRestaurant);

    @GET("restaurants/{restaurantId}/posts")
    Call<ArrayList<Post>> loadRestaurantPosts(@Path("restaurantId") String restaurantId, @Query("eatenDate") Long eatenDate, @Query("createDate") Long createDate);

    @POST("posts")
    Call<Post> createPost(@Body PostCreateRequestBody body);

    @PUT("posts/{postId}")
    Call<Post> editPost(@Path("postId") String postId, @Body PostUpdateRequestBody body);

    @DELETE("posts/{postId}")
    Call<HashMap<String, Boolean>> deletePost(@Path("postId") String postId);

    @GET("posts/{postId}/comments/count")
    Call<HashMap<String, Integer>> getCommentCount(@Path("postId") String postId);

    /** Comments older than date (all when null), newest first, at most limit (all when null). */
    @GET("posts/{postId}/comments")
    Call<ArrayList<Post.Comment>> getComments(@Path("postId") String postId, @Query("limit") Integer limit, @Query("date") Long date);

    @POST("posts/{postId}/comments")
    Call<Post.Comment> postComment(@Path("postId") String postId, @Body PostCommentUpdateRequestBody body);

    @POST("posts/comments/delete")
    Call<HashMap<String, Boolean>> deleteComment(@Body PostCommentDeleteRequestBody body);

    @POST("posts/{postId}/nicerars")
    Call<HashMap<String, Boolean>> nicerar(@Path("postId") String postId);

    @DELETE("posts/{postId}/nicerars")
    Call<HashMap<String, Boolean>> deleteNicerar(@Path("postId") String postId);

    @GET("posts/{postId}/nicerars/me")
    Call<HashMap<String, Boolean>> getHasNicerared(@Path("postId") String postId);

    @GET("posts/{postId}/nicerars/count")
    Call<HashMap<String, Integer>> getNicerarCount(@Path("postId") String postId);

    @GET("posts/{postId}/nicerars")
    Call<ArrayList<Post.Nicerar>> getNicerars(@Path("postId") String postId);
}

/*
 * Declares the Retrofit endpoints for single group posts: the group-post timeline, reading,
 * editing and deleting one post, its nicerars and its comments. Adding and removing a nicerar
 * share one path with POST and DELETE, and yes/no and count answers come back as maps.
 */
package jp.belletro.ramendays.api;

import java.util.ArrayList;
import java.util.HashMap;

import jp.belletro.ramendays.group.GroupPost;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GroupPostApiService {
    /**
     * A null until is left out of the query by Retrofit, which asks for the newest page.
     */
    @GET("grouppost/timeline")
    Call<ArrayList<GroupPost>> getTimeline(@Query("until") Long until);

    @GET("grouppost/{postId}")
    Call<GroupPost> get(@Path("postId") String postId);

    @PUT("grouppost/{postId}")
    Call<GroupPost> update(@Path("postId") String postId, @Body HashMap<String, String> body);

    @DELETE("grouppost/{postId}")
    Call<HashMap<String, Boolean>> delete(@Path("postId") String postId);

    /**
     * The check and count calls below are separate requests, so the client asks for them again
     * after this call if it needs them.
     */
    @POST("grouppost/{postId}/nicerar")
    Call<HashMap<String, Boolean>> nicerar(@Path("postId") String postId);

    @DELETE("grouppost/{postId}/nicerar")
    Call<HashMap<String, Boolean>> deleteNicerar(@Path("postId") String postId);

    @GET("grouppost/{postId}/nicerar/check")
    Call<HashMap<String, Boolean>> getHasNicerared(@Path("postId") String postId);

    @GET("grouppost/{postId}/nicerar/count")
    Call<HashMap<String, Integer>> getNicerarCount(@Path("postId") String postId);

    @GET("grouppost/{postId}/nicerars")
    Call<ArrayList<GroupPost.Nicerar>> getNicerars(@Path("postId") String postId);

    @GET("grouppost/{postId}/comment/count")
    Call<HashMap<String, Integer>> getCommentCount(@Path("postId") String postId);

    @GET("grouppost/{postId}/comments")
    Call<ArrayList<GroupPost.Comment>> getComments(@Path("postId") String postId, @Query("until") Long until);

    @POST("grouppost/{postId}/comments")
    Call<GroupPost.Comment> postComment(@Path("postId") String postId, @Body HashMap<String, String> body);

    /**
     * Comments are deleted by their own id, under a path that does not include the post id.
     */
    @DELETE("grouppost/comment/{commentId}")
    Call<HashMap<String, Boolean>> deleteComment(@Path("commentId") String commentId);
}

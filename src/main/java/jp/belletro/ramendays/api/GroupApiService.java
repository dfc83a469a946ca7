/*
 * Declares the Retrofit endpoints for groups: listing active ones, keyword search, creating and
 * editing with a string-map body, joining and leaving, membership and member-count checks, and a
 * group's posts. Each method only describes a request; callers run the returned Call.
 */
package jp.belletro.ramendays.api;

import java.util.ArrayList;
import java.util.HashMap;

import jp.belletro.ramendays.group.Group;
import jp.belletro.ramendays.group.GroupPost;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GroupApiService {
    @GET("group/active")
    Call<ArrayList<Group>> getActiveGroups();

    @GET("group/search")
    Call<ArrayList<Group>> searchGroups(@Query("keyword") String keyword);

    @POST("group")
    Call<Group> createGroup(@Body HashMap<String, String> body);

    @PUT("group/{groupId}")
    Call<Group> updateGroup(@Path("groupId") String groupId, @Body HashMap<String, String> body);

    /**
     * Joining and leaving share one path and differ only by POST and DELETE.
     */
    @POST("group/{groupId}/member")
    Call<HashMap<String, Boolean>> join(@Path("groupId") String groupId);

    @DELETE("group/{groupId}/member")
    Call<HashMap<String, Boolean>> leave(@Path("groupId") String groupId);

    @GET("group/{groupId}/member/check")
    Call<HashMap<String, Boolean>> getHasJoined(@Path("groupId") String groupId);

    @GET("group/{groupId}/member/count")
    Call<HashMap<String, Integer>> getMemberCount(@Path("groupId") String groupId);

    /**
     * until is a paging cursor; Retrofit leaves a null query value out of the URL, so null asks
     * for the first page.
     */
    @GET("group/{groupId}/posts")
    Call<ArrayList<GroupPost>> getPosts(@Path("groupId") String groupId, @Query("until") Long until);

    @POST("group/{groupId}/posts")
    Call<GroupPost> createPost(@Path("groupId") String groupId, @Body HashMap<String, String> body);
}

/*
 * Declares the voice endpoints for Retrofit: single voices, per-restaurant lists and a timeline,
 * then the comments and nicerars under each voice id. The list calls page backwards by date, so
 * the next page passes the date of the oldest item already shown, in seconds, for example
 * Date.getTime() / 1000.
 */
package jp.belletro.ramendays.api;

import java.util.ArrayList;
import java.util.HashMap;

import jp.belletro.ramendays.restaurant.Voice;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Voices (restaurant announcements), their comments and their nicerars. Dates in queries are
 * epoch seconds and mean "older than" (paging cursor).
 */
public interface VoiceApiService {

    @GET("voices/{voiceId}")
    Call<Voice> get(@Path("voiceId") String voiceId);

    /**
     * limit and date are boxed, and Retrofit leaves a null one out of the URL, so the first
     * request can be sent without a date cursor.
     */
    @GET("restaurants/{restaurantId}/voices")
    Call<ArrayList<Voice>> getVoices(@Path("restaurantId") String restaurantId, @Query("limit") Integer limit, @Query("date") Long date);

    /**
     * circleId is likewise dropped from the URL when null.
     */
    @GET("voices/timeline")
    Call<ArrayList<Voice>> getTimeline(@Query("limit") Integer limit, @Query("date") Long date, @Query("circleId") String circleId);

    @GET("voices/{voiceId}/comments/count")
    Call<HashMap<String, Integer>> getCommentCount(@Path("voiceId") String voiceId);

    @GET("voices/{voiceId}/comments")
    Call<ArrayList<Voice.Comment>> getComments(@Path("voiceId") String voiceId, @Query("limit") Integer limit, @Query("date") Long date);

    @POST("voices/{voiceId}/comments")
    Call<Voice.Comment> postComment(@Path("voiceId") String voiceId, @Body VoiceCommentUpdateRequestBody body);

    /**
     * Deletion is a POST to a fixed path with the comment id in the body, not a DELETE on the
     * voice.
     */
    @POST("voices/comments/delete")
    Call<HashMap<String, Boolean>> deleteComment(@Body VoiceCommentDeleteRequestBody body);

    /**
     * Adding and removing a nicerar use the same path, by POST and DELETE.
     */
    @POST("voices/{voiceId}/nicerars")
    Call<HashMap<String, Boolean>> nicerar(@Path("voiceId") String voiceId);

    @DELETE("voices/{voiceId}/nicerars")
    Call<HashMap<String, Boolean>> deleteNicerar(@Path("voiceId") String voiceId);

    @GET("voices/{voiceId}/nicerars/me")
    Call<HashMap<String, Boolean>> getHasNicerared(@Path("voiceId") String voiceId);

    @GET("voices/{voiceId}/nicerars/count")
    Call<HashMap<String, Integer>> getNicerarCount(@Path("voiceId") String voiceId);

    @GET("voices/{voiceId}/nicerars")
    Call<ArrayList<Voice.Nicerar>> getNicerars(@Path("voiceId") String voiceId);
}

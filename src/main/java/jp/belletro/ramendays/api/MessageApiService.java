/*
 * Declares the Retrofit endpoints for direct messages: looking up the room shared with a user,
 * then reading and sending messages in that room by its id.
 */
package jp.belletro.ramendays.api;

import java.util.ArrayList;
import java.util.HashMap;

import jp.belletro.ramendays.messages.Message;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MessageApiService {
    @GET("message/room")
    Call<HashMap<String, String>> getRoom(@Query("userId") String userId);

    /**
     * until and since bound the page from either side; each is left out of the query when null.
     */
    @GET("message/room/{roomId}/messages")
    Call<ArrayList<Message>> getMessages(@Path("roomId") String roomId, @Query("until") Long until, @Query("since") Long since);

    @POST("message/room/{roomId}/messages")
    Call<Message> send(@Path("roomId") String roomId, @Body HashMap<String, String> body);
}

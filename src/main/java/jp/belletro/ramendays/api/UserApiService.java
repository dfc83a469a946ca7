package jp.belletro.ramendays.api;

import java.util.ArrayList;
import java.util.HashMap;

import jp.belletro.ramendays.user.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Sign-in, user search and follow lists.
 */
public interface UserApiService {

    /** body {"userName", "password"}; returns the user with accessToken and sessionToken. */
    @POST("users/signIn")
    Call<User> signIn(@Body HashMap<String, String> body);

    /** body {"userName", "password"}; creates the user and returns it signed in. */
    @POST("users/signUp")
    Call<User> signUp(@Body HashMap<String, String> body);

    /** Users whose name contains word. */
    @GET("users/search")
    Call<ArrayList<User>> search(@Query("word") String word);

    /** The users that userId follows, skip/limit paged. */
    @GET("users/{userId}/followings")
    Call<ArrayList<User>> getFollowings(@Path("userId") String userId, @Query("limit") int limit, @Query("skip") int skip);
}

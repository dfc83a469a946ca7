/*
 * Keeps the signed-in user in two places: in memory and as one JSON string in private preferences.
 * getCurrentUser reads the preferences again only when it sees a new application instance.
 * setCurrentUser always updates memory and preferences together. signIn and signUp share one
 * result handler, which stores the user only when the response carries an access token and then
 * reports to the caller. searchUser and Follow.loadFollowings pass API results straight on, and
 * loadFollowings wraps each user in a Follow.
 */
package jp.belletro.ramendays.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.api.APICallback;
import jp.belletro.ramendays.api.APIError;
import jp.belletro.ramendays.api.UserApiService;

/**
 * A user of the app. The signed-in user (with the tokens the API requests carry) is kept in
 * preferences across launches and returned by getCurrentUser().
 */
public class User implements Serializable {

    private static final String PREF_NAME = "CurrentUser";
    private static final String PREF_KEY_USER = "user";

    /** The signed-in user, null when signed out. Read it through getCurrentUser() from Java. */
    public static User currentUser;
    // The application instance the current user was read for; a new one reads the preferences again.
    private static RamenDays loadedFor;

    static {
        // Runs when the class loads. If the application instance is still null at that point,
        // nothing is read and loadedFor stays null, so the first later call with an instance reads
        // the preferences.
        getCurrentUser();
    }

    @Expose
    private String objectId;
    @Expose
    private String userName;
    @Expose
    private String imageUrl;
    @Expose
    private String profile;
    @Expose
    private boolean messagingAvailable;
    @Expose
    private String accessToken;
    @Expose
    private String sessionToken;

    public String getObjectId() {
        return objectId;
    }

    public String getUserName() {
        return userName;
    }

    public String getImageUri() {
        return imageUrl;
    }

    public String getProfile() {
        return profile;
    }

    public boolean isMessagingAvailable() {
        return messagingAvailable;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    private static UserApiService getService() {
        return RamenDays.getInstance().retrofit.create(UserApiService.class);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the cached user whenever the instance equals loadedFor, so preferences are read at
     * most once per application instance. With a null instance nothing is read and the cached
     * value is returned as it is, null included. The method is synchronized on the class together
     * with setCurrentUser, so a read never interleaves with a write.
     */
    public static synchronized User getCurrentUser() {
        RamenDays app = RamenDays.getInstance();
        if (app != null && app != loadedFor) {
            loadedFor = app;
            String json = getPreferences(app).getString(PREF_KEY_USER, null);
            // A missing key means signed out, so the current user becomes null.
            currentUser = (json != null) ? new Gson().fromJson(json, User.class) : null;
        }
        return currentUser;
    }

    private static synchronized void setCurrentUser(User user) {
        RamenDays app = RamenDays.getInstance();
        // Marking the instance as loaded stops the next getCurrentUser from reading the
        // preferences again and replacing the user just set.
        loadedFor = app;
        currentUser = user;
        SharedPreferences.Editor editor = getPreferences(app).edit();
        if (user != null) {
            editor.putString(PREF_KEY_USER, new Gson().toJson(user));
        } else {
            // Removing the key, rather than storing null JSON, is what makes a later read give a
            // null user.
            editor.remove(PREF_KEY_USER);
        }
        // apply() changes the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public interface SignInCallback {
        void onSuccess(User user);
        void onFailure(Exception e);
    }

    /** Signs in; on success the user becomes the current user. */
    public static void signIn(String userName, String password, final SignInCallback callback) {
        HashMap<String, String> body = new HashMap<>();
        body.put("userName", userName);
        body.put("password", password);
        // enqueue runs the request asynchronously, and the callback is used for both sign-in and
        // sign-up.
        getService().signIn(body).enqueue(signInResult(callback));
    }

    /** Creates an account and signs in with it. */
    public static void signUp(String userName, String password, final SignInCallback callback) {
        HashMap<String, String> body = new HashMap<>();
        body.put("userName", userName);
        body.put("password", password);
        getService().signUp(body).enqueue(signInResult(callback));
    }

    private static APICallback<User> signInResult(final SignInCallback callback) {
        return new APICallback<User>() {
            @Override
            public void onSuccess(User user) {
                // A response with no user or no access token is reported as a failure, and the
                // stored user stays as it was.
                if (user == null || user.getAccessToken() == null) {
                    callback.onFailure(new Exception("unknown error."));
                    return;
                }
                // The user is stored before the caller is told, so the success callback already
                // sees this user from getCurrentUser().
                setCurrentUser(user);
                callback.onSuccess(user);
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                // Only the exception reaches the caller; the APIError is not passed on.
                callback.onFailure(e);
            }
        };
    }

    /** Forgets the current user and its tokens. */
    public static void logout() {
        setCurrentUser(null);
    }

    public interface SearchCallback {
        void onSuccess(ArrayList<User> users);
        void onFailure(Exception e);
    }

    public static void searchUser(String word, final SearchCallback callback) {
        getService().search(word).enqueue(new APICallback<ArrayList<User>>() {
            @Override
            public void onSuccess(ArrayList<User> result) {
                // The result is passed on unchanged, with no wrapping or filtering.
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * A user that someone follows.
     */
    public static class Follow implements FollowInfo, Serializable {
        private final User user;

        public Follow(User user) {
            this.user = user;
        }

        public User getUser() {
            return user;
        }

        /** The users userId follows, limit at a time from skip. */
        public static void loadFollowings(String userId, int limit, int skip, final FollowInfo.ListCallback<Follow> callback) {
            getService().getFollowings(userId, limit, skip).enqueue(new APICallback<ArrayList<User>>() {
                @Override
                public void onSuccess(ArrayList<User> result) {
                    // With no callback the response is simply dropped.
                    if (callback == null) {
                        return;
                    }
                    ArrayList<Follow> list = new ArrayList<>();
                    // Each returned user becomes one Follow, in the order the API sent them.
                    for (User user : result) {
                        list.add(new Follow(user));
                    }
                    callback.onSuccess(list);
                }

                @Override
                public void onFailure(Exception e, APIError apiError) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });
        }
    }
}

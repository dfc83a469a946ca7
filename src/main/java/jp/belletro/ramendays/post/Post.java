/*
 * Models one post (menu, price, rating, comments, image, eaten date and a place that is either a
 * linked restaurant, a private-place label or free text) and wraps the post-related REST calls
 * made through a Retrofit PostApiService. Creating a post runs sendPostOfPrivatePlace,
 * sendPostOfCustomPlace or sendPostOfRestaurant into sendPost, which supplies an image URL,
 * uploading the bitmap first if needed. saveNewPost then sends the create request. Editing and
 * deleting are instance methods that use the post's objectId. Create, edit and delete each end
 * with a local broadcast that other screens can listen for. The nested Comment and Nicerar types
 * cover the reactions attached to a post, with their own load, count, send and delete calls.
 */
package jp.belletro.ramendays.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.api.APICallback;
import jp.belletro.ramendays.api.APIError;
import jp.belletro.ramendays.api.BaseDateModel;
import jp.belletro.ramendays.api.DateTypeAdapter;
import jp.belletro.ramendays.api.PostApiService;
import jp.belletro.ramendays.api.PostCommentDeleteRequestBody;
import jp.belletro.ramendays.api.PostCommentUpdateRequestBody;
import jp.belletro.ramendays.api.PostCreateRequestBody;
import jp.belletro.ramendays.api.PostUpdateRequestBody;
import jp.belletro.ramendays.api.RestaurantPosts;
import jp.belletro.ramendays.core.ImageUploader;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.user.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * eatenDate and createDate are read and written here but not declared here, so they come from
 * BaseDateModel. Serializable lets a whole Post travel as an Intent extra, as the edit broadcast
 * does.
 */
public class Post extends BaseDateModel implements Serializable {

    @Expose
    private String objectId;
    @Expose
    private Restaurant restaurant;
    @Expose
    private String place;
    @Expose
    private boolean isPrivatePlace;
    private String restaurantName;
    @Expose
    private String menuName;
    @Expose
    private int price;
    @Expose
    private String comment;
    @Expose
    private String privateComment;
    @Expose
    private int rating;
    @Expose
    private String imageUrl;
    @Expose
    private Double latitude;
    @Expose
    private Double longitude;
    @Expose
    private User user;
    @Expose
    private boolean eatenDateEdited;

    /**
     * The default 9 matches none of the three RESTAURANT_SOURCE_TYPE_* constants. A post whose
     * type was never set therefore counts as linked only if it has a restaurant object, and
     * getPrivatePlace returns PLACE_NONE for it.
     */
    private int restaurantSourceType = 9;
    private String restaurantSourceId;
    public static final int RESTAURANT_SOURCE_TYPE_PRIVATE = 0;
    public static final int RESTAURANT_SOURCE_TYPE_MANUAL = 1;
    public static final int RESTAURANT_SOURCE_TYPE_RESTAURANT = 2;

    /**
     * Place codes that sendPostOfPrivatePlace and update turn into a localized string, and that
     * getPrivatePlace returns when it maps a stored name back.
     */
    public static final int PLACE_NONE = 0;
    public static final int PLACE_HOME = 1;
    public static final int PLACE_OFFICE = 2;
    public static final int PLACE_SCHOOL = 3;

    /**
     * Action strings for the local broadcasts sent after a successful create, edit or delete.
     * BROADCAST_INTENT_EDITED_POST_ID is the id extra for both the edit and the delete broadcast.
     */
    public static final String BROADCAST_POSTED = "jp.belletro.ramendays.post.posted";
    public static final String BROADCAST_EDITED = "jp.belletro.ramendays.post.edited";
    public static final String BROADCAST_DELETED = "jp.belletro.ramendays.post.deleted";
    public static final String BROADCAST_INTENT_EDITED_POST_ID = "jp.belletro.ramendays.post.editedPostId";
    public static final String BROADCAST_INTENT_EDITED_POST = "jp.belletro.ramendays.post.editedPost";

    public Post() {}

    /**
     * Copies the post field by field. The restaurant is reduced to a new Restaurant built from its
     * objectId alone, while user and the date objects are shared references, not copies.
     */
    private Post(Post post) {
        objectId = post.getObjectId();

        Restaurant restaurant = post.getRestaurant();
        if (restaurant != null) {
            this.restaurant = new Restaurant(restaurant.getObjectId());
        }
        restaurantName = post.restaurantName;
        restaurantSourceType = post.restaurantSourceType;
        restaurantSourceId = post.restaurantSourceId;

        menuName = post.menuName;
        price = post.price;
        comment = post.comment;
        privateComment = post.privateComment;
        rating = post.rating;
        imageUrl = post.imageUrl;

        eatenDate = post.eatenDate;
        eatenDateEdited = post.eatenDateEdited;

        latitude = post.latitude;
        longitude = post.longitude;

        user = post.user;

        createDate = post.createDate;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getRestaurantName() {
        // With no restaurant object the stored place text stands in as the name, including
        // placeholder labels that getDisplayRestaurantName filters out.
        if (restaurant == null){
            return place;
        }
        return restaurant.getName();
    }

    public String getDisplayRestaurantName() {
        if (restaurant != null) {
            return restaurant.getName();
        } else {
            // A fixed list of four placeholder names. When place equals one of them the post has
            // no real location to show, so null is returned and the share text drops its "at ..."
            // part.
            List<String> notSetNames = Arrays.asList(
                    "\u306a\u3057",
                    "None",
                    "\u7121", // 繁体字中国
                    "\u65e0" // 簡体字中国
            );

            if (notSetNames.contains(place)) {
                return null;
            } else {
                return place;
            }
        }
    }

    public boolean isRestaurantLinked() {
        // Without a restaurant object, the post counts as linked only when the source type is
        // RESTAURANT (2) and a non-empty source id exists. For example, type 2 with id "abc" gives
        // true, type 2 with id "" gives false, and the default type 9 gives false.
        if (restaurant == null) {
            return restaurantSourceType == RESTAURANT_SOURCE_TYPE_RESTAURANT && !((restaurantSourceId == null) || restaurantSourceId.isEmpty());
        } else {
            return true;
        }
    }

    public int getRestaurantSourceType() {
        return restaurantSourceType;
    }

    /**
     * Works from restaurantName, not place. It returns PLACE_NONE unless the name is non-empty and
     * the source type is PRIVATE.
     */
    public int getPrivatePlace() {
        int place = PLACE_NONE;
        if (TextUtils.isEmpty(restaurantName)) {
            return place;
        }
        if (restaurantSourceType != RESTAURANT_SOURCE_TYPE_PRIVATE) {
            return place;
        }
        // Each branch compares against fixed labels in several languages. A name that matches no
        // branch, such as "Park", also ends as PLACE_NONE.
        if (restaurantName.equals("なし") || restaurantName.equals("None") || restaurantName.equals("無") || restaurantName.equals("无")) {
            place = PLACE_NONE;
        } else if (restaurantName.equals("自宅") || restaurantName.equals("Home") || restaurantName.equals("家") || restaurantName.equals("家")){
            place = PLACE_HOME;
        } else if (restaurantName.equals("会社") || restaurantName.equals("Office") || restaurantName.equals("公司") || restaurantName.equals("公司")){
            place = PLACE_OFFICE;
        } else if (restaurantName.equals("学校") || restaurantName.equals("School") || restaurantName.equals("學校") || restaurantName.equals("学校")){
            place = PLACE_SCHOOL;
        }
        return place;
    }

    public String getRestaurantSourceId() {
        return restaurantSourceId;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public String getRestaurantId() {
        return restaurant != null ? restaurant.getObjectId() : null;
    }

    public String getMenuName() {
        return menuName;
    }

    public int getPrice() {
        return price;
    }

    public String getComment() {
        return comment;
    }

    public String getPrivateComment() {
        return privateComment;
    }

    public int getRating() {
        return rating;
    }

    public String getImageUrl() {
        // Empty strings are folded into null, so callers such as saveNewPost need only a null
        // check to detect a missing image.
        return (imageUrl == null || imageUrl.isEmpty()) ? null : imageUrl;
    }

    public Date getEatenDate() {
        // Both branches return the same value as getEatenDateTime. A null eaten date yields null.
        if (getEatenDateTime() == null) {
            return null;
        } else {
            return getEatenDateTime();
        }
    }

    public Date getEatenDateTime() {
        return eatenDate;
    }

    public boolean getEatenDateEdited() {
        return eatenDateEdited;
    }

    public Location getLocation(){
        // A Location is built only when both coordinates are present. If only one is set, the
        // result is null, the same as when neither is.
        if (longitude != null && latitude != null){
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        }
        return null;
    }

    public User getUser() {
        return user;
    }

    public String getUserId() {
        // A post without an embedded user yields a null id instead of failing.
        if (user == null) {
            return null;
        } else {
            return user.getObjectId();
        }
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Feeds this post's comment, display name (placeholder labels already removed), menu and id
     * into the static builder below.
     */
    public String getShareContentString(boolean shouldShareApplicationURI) {
        return getShareContentString(getComment(), getDisplayRestaurantName(), getMenuName(), getObjectId(), shouldShareApplicationURI);
    }

    /**
     * Builds "menu at name", then a blank line and the comment, each part skipped when null or
     * empty. For example, menu "Shoyu", name "Taro" and comment "Good" give "Shoyu at Taro\n\nGood
     * " before any link is added. When all three are empty, the result is "" without the link, or
     * "  #tag uri"-style text with it.
     */
    public static String getShareContentString(String comment, String displayRestaurantName, String menuName, String objectId, boolean shouldShareApplicationUri) {
        StringBuilder content = new StringBuilder();
        int commentLength = (!TextUtils.isEmpty(comment)) ? comment.length() : 0;
        int restaurantNameLength = (!TextUtils.isEmpty(displayRestaurantName)) ? displayRestaurantName.length() : 0;
        int menuNameLength = (!TextUtils.isEmpty(menuName)) ? menuName.length() : 0;
        if (menuNameLength > 0) {
            content.append(menuName);
        }
        if (restaurantNameLength > 0) {
            if (content.length() > 0) {
                content.append(" ");
            }
            content.append("at ");
            content.append(displayRestaurantName);
        }
        if (commentLength > 0) {
            if (content.length() > 0) {
                content.append("\n\n");
            }
            content.append(comment);
        }
        // A trailing space is added only when some text exists. The truncation below relies on
        // that last character being this space.
        if (content.length() > 0) {
            content.append(" ");
        }
        if (shouldShareApplicationUri) {
            // replace(76, length - 1, "... ") keeps the first 76 characters and the final space. A
            // 100-character text becomes 76 + 4 + 1 = 81 characters. Texts of 79 characters or
            // fewer are left whole.
            if (content.length() > 79) {
                // 76文字くらいまで減らし "... " を追加
                content.replace(76, content.length() - 1, "... ");
            }
            content.append(" ");
            // Appends the hashtag resource and the post's share URI, each preceded by a space, so
            // the tag follows the text after two spaces.
            content.append(RamenDays.getInstance().getString(R.string.twitter_hashtag));
            content.append(" ");
            content.append(Post.getShareUri(objectId));
        }
        return content.toString();
    }

    /**
     * The objectId is concatenated as is. A null id produces a URI ending in "null".
     */
    public static String getShareUri(String objectId) {
        return "https://ramendays.jp/post/" + objectId;
    }

    /**
     * Creates a fresh service proxy from the application's shared Retrofit instance on every call.
     * Every network method below goes through it.
     */
    private static PostApiService getService() {
        return RamenDays.getInstance().retrofit.create(PostApiService.class);
    }

    public interface PostLoadCallback {
        void onSuccess(Post post);
        void onFailure(Exception e);
    }

    /**
     * Runs asynchronously, and exactly one of onSuccess or onFailure is called per request.
     */
    public static void loadPost(String postId, final PostLoadCallback callback) {
        getService().getPost(postId).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                // An error body is checked first, so an HTTP error is reported with the response
                // message even before the body is examined.
                if (response.errorBody() != null) {
                    callback.onFailure(new Exception(response.message()));
                    return;
                }
                // A successful response with no body is reported as a data-not-found error, so
                // onSuccess never receives null.
                if (response.body() == null) {
                    callback.onFailure(new Exception(RamenDays.getInstance().getString(R.string.error_data_not_found)));
                    return;
                }
                callback.onSuccess(response.body());
            }
            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                callback.onFailure(new Exception(t.getLocalizedMessage()));
            }
        });
    }


    public interface PostsLoadCallback {
        void onResult(ArrayList<Post> postList, Exception exception);
    }

    /**
     * タイムラインを読み込む。
     */
    public static void loadTimeline(Date reach, Location location, int limit, String keyword, final PostsLoadCallback callback) {
        // Location is optional. Without it both coordinates are sent as null.
        Double latitude = null;
        Double longitude = null;
        if (location != null){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        Long reachDateTime = null;
        if (reach != null) {
            // Converts milliseconds to whole seconds by integer division. For example,
            // 1700000000123 ms becomes 1700000000. A null reach date sends null, which pages from
            // the start.
            reachDateTime = (new Timestamp(reach.getTime())).getTime() / 1000;
        }

        getService().loadTimeline(reachDateTime, latitude, longitude, limit, keyword).enqueue(new Callback<ArrayList<Post>>() {
            @Override
            public void onResponse(Call<ArrayList<Post>> call, Response<ArrayList<Post>> response) {
                if (response.errorBody() != null) {
                    callback.onResult(null, new Exception(response.message()));
                    return;
                }
                // Unlike loadPost, an empty body is passed through, so postList may be null with a
                // null exception.
                callback.onResult(response.body(), null);
            }
            @Override
            public void onFailure(Call<ArrayList<Post>> call, Throwable t) {
                callback.onResult(null, new Exception(t.getMessage()));
            }
        });
    }

    public static void loadUserPosts(String userId, Post refPost, final PostsLoadCallback callback){
        // Paging cursor taken from refPost: its eaten date and create date, both in seconds. When
        // refPost is given, its create date must be non-null, because getTime is called on it
        // unguarded.
        Long refEatenDateTimestamp = null;
        Long postCreateDateTimestamp = null;
        if (refPost != null) {
            if (refPost.getEatenDateTime() != null) {
                refEatenDateTimestamp = refPost.getEatenDateTime().getTime() / 1000;
            }
            postCreateDateTimestamp = refPost.getCreateDate().getTime() / 1000;
        }

        // When no refPost is given, both cursor values are null and the first page is requested.
        getService().loadUserPostsByDate(userId, refEatenDateTimestamp, postCreateDateTimestamp).enqueue(new Callback<ArrayList<Post>>() {
            @Override
            public void onResponse(Call<ArrayList<Post>> call, Response<ArrayList<Post>> response) {
                if (response.errorBody() != null) {
                    callback.onResult(null, new Exception(response.message()));
                    return;
                }
                callback.onResult(response.body(), null);
            }
            @Override
            public void onFailure(Call<ArrayList<Post>> call, Throwable t) {
                callback.onResult(null, new Exception(t.getMessage()));
            }
        });
    }

    public interface PostLoadByRestaurantCallback {
        void onResult(ArrayList<RestaurantPosts> list, Exception exception);
    }

    /**
     * Overload that asks for the user's posts grouped by restaurant, always passing true for the
     * service's flag parameter.
     */
    public static void loadUserPosts(String userId, final PostLoadByRestaurantCallback callback){
        getService().loadUserPostsByRestaurant(userId, true).enqueue(new Callback<ArrayList<RestaurantPosts>>() {
            @Override
            public void onResponse(Call<ArrayList<RestaurantPosts>> call, Response<ArrayList<RestaurantPosts>> response) {
                if (response.errorBody() != null) {
                    callback.onResult(null, new Exception(response.message()));
                    return;
                }
                callback.onResult(response.body(), null);
            }
            @Override
            public void onFailure(Call<ArrayList<RestaurantPosts>> call, Throwable t) {
                callback.onResult(null, new Exception(t.getLocalizedMessage()));
            }
        });
    }

    /**
     * Same paging cursor as the user-posts load, scoped to one restaurant id. getEatenDate and
     * getEatenDateTime return the same value here.
     */
    public static void loadRestaurantPosts(final String restaurantId, final Post refPost, final PostsLoadCallback callback){
        Long refEatenDateTimestamp = null;
        Long postCreateDateTimestamp = null;
        if (refPost != null) {
            if (refPost.getEatenDateTime() != null) {
                refEatenDateTimestamp = refPost.getEatenDate().getTime() / 1000;
            }
            postCreateDateTimestamp = refPost.getCreateDate().getTime() / 1000;
        }
        getService().loadRestaurantPosts(restaurantId, refEatenDateTimestamp, postCreateDateTimestamp).enqueue(new Callback<ArrayList<Post>>() {
            @Override
            public void onResponse(Call<ArrayList<Post>> call, Response<ArrayList<Post>> response) {
                if (response.errorBody() != null) {
                    callback.onResult(null, new Exception(response.message()));
                    return;
                }
                callback.onResult(response.body(), null);
            }

            @Override
            public void onFailure(Call<ArrayList<Post>> call, Throwable t) {
                callback.onResult(null, new Exception(t.getLocalizedMessage()));
            }
        });
    }

    public interface PostSendCallback {
        /**
         * onFailureImageUploading covers a missing or failed image, onFailure covers a failed
         * create request (with the image URL already in hand), and onSuccess reports the created
         * post's id, image URL and place name.
         */
        void onFailure(String imageUrl, Exception e);
        void onFailureImageUploading(Exception e);
        void onSuccess(String postId, String imageUrl, String restaurantName);
    }

    /**
     * privatePlace must be one of the PLACE_* values. Any other value leaves place null. The place
     * is stored as a localized string, and getPrivatePlace later maps that string back.
     */
    public static void sendPostOfPrivatePlace(Context context, Bitmap image, String notUploadedImageUrl, String userId, int privatePlace, String menuName, int price, String comment, String privateComment, Date eatenDate, boolean eatenDateEdited, int rating, PostSendCallback callback) {
        // Private-place posts never get coordinates and never reference a restaurant, so
        // saveNewPost sends null latitude, longitude and restaurant id.
        Post post = new Post();
        post.menuName = menuName;
        post.price = price;
        post.comment = comment;
        post.privateComment = privateComment;
        post.isPrivatePlace = true;
        post.eatenDateEdited = eatenDateEdited;
        post.rating = rating;

        // The label comes from the caller's Context resources, so the stored text depends on the
        // device language. getPrivatePlace compares against labels in several languages for that
        // reason.
        switch (privatePlace) {
            case Post.PLACE_NONE:
                post.place = context.getString(R.string.none);
                break;
            case Post.PLACE_HOME:
                post.place = context.getString(R.string.home);
                break;
            case Post.PLACE_OFFICE:
                post.place = context.getString(R.string.office);
                break;
            case Post.PLACE_SCHOOL:
                post.place = context.getString(R.string.school);
                break;
        }

        sendPost(post, userId, eatenDate, image, notUploadedImageUrl, callback);
    }

    public static void sendPostOfCustomPlace(Bitmap image, String notUploadedImageUrl, String userId, String place_name, Location location, String menuName, int price, String comment, String privateComment, Date eatenDate, boolean eatenDateEdited, int rating, PostSendCallback callback) {
        // Free-text place. isPrivatePlace keeps its default false, and no restaurant is attached.
        Post post = new Post();
        post.menuName = menuName;
        post.price = price;
        post.comment = comment;
        post.privateComment = privateComment;
        post.eatenDateEdited = eatenDateEdited;
        post.rating = rating;
        post.place = place_name;

        // Coordinates are copied only from a non-null location. Otherwise the post is created
        // without them.
        if (location != null) {
            post.latitude = location.getLatitude();
            post.longitude = location.getLongitude();
        }

        sendPost(post, userId, eatenDate, image, notUploadedImageUrl, callback);
    }



    public static void sendPostOfRestaurant(Bitmap image, String notUploadedImageUrl, String userId, Restaurant restaurant, String menuName, int price, String comment, String privateComment, Date eatenDate, boolean eatenDateEdited, int rating, PostSendCallback callback) {
        // Links an existing restaurant. Its name is also copied into place so the created post has
        // a name even without the object.
        Post post = new Post();
        post.menuName = menuName;
        post.price = price;
        post.comment = comment;
        post.privateComment = privateComment;
        post.rating = rating;
        post.eatenDateEdited = eatenDateEdited;

        // A null restaurant still produces a post, but with no place, restaurant id or
        // coordinates.
        if (restaurant != null) {
            post.restaurant = restaurant;
            post.place = restaurant.getName();
            post.restaurantSourceId = restaurant.getSourceId();

            // Coordinates come from the restaurant's own location, not the device's. A restaurant
            // without a location leaves them unset.
            if (restaurant.getLocation() != null) {
                post.latitude = restaurant.getLocation().getLatitude();
                post.longitude = restaurant.getLocation().getLongitude();
            }
        }
        post.isPrivatePlace = false;

        sendPost(post, userId, eatenDate, image, notUploadedImageUrl, callback);
    }

    /**
     * Picks the image source and then saves. An already uploaded URL in notUploadedImageUrl takes
     * precedence over the bitmap, which is then ignored.
     */
    private static void sendPost(Post post, String userId, Date eatenDate, Bitmap image, String notUploadedImageUrl, PostSendCallback callback) {

        if (notUploadedImageUrl != null) {
            saveNewPost(post, userId, eatenDate, notUploadedImageUrl, callback);

        } else {
            // The upload must succeed before the create request is sent, because the request
            // carries the resulting URL. An upload failure goes to onFailureImageUploading, and no
            // post is created.
            if (image != null) {
                // 画像をアップロードしてから投稿を保存する
                ImageUploader.Companion.uploadPostImage(image, new ImageUploader.Companion.ImageUploadCallBack() {
                    @Override
                    public void onSuccess(String imageUrl) {
                        saveNewPost(post, userId, eatenDate, imageUrl, callback);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailureImageUploading(e);
                    }
                });
            } else {
                // With neither a URL nor a bitmap, no request is made, and the caller gets an
                // image failure with an empty exception.
                callback.onFailureImageUploading(new Exception());
            }
        }
    }

    /**
     * Copies the prepared post into a PostCreateRequestBody and sends it. eatenDate and userId
     * come from the parameters, not from the post object.
     */
    private static void saveNewPost(final Post post, String userId, Date eatenDate, final String imageUrl, final PostSendCallback callback) {
        // Coordinates go out only as a pair. getLocation returns null unless both are present.
        Double latitude = null;
        Double longitude = null;
        if (post.getLocation() != null) {
            Location location = post.getLocation();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        PostCreateRequestBody body = new PostCreateRequestBody();

        body.setUserId(userId);
        body.setImageUrl(imageUrl);
        body.setMenuName(post.getMenuName());
        body.setPrice(post.getPrice());
        body.setComment(post.getComment());
        body.setPrivateComment(post.getPrivateComment());
        body.setRating(post.getRating());
        body.setEatenDate(eatenDate);
        body.setEatenDateEdited(post.getEatenDateEdited());
        // getRestaurantId returns null for private and custom places, so only restaurant posts
        // send an id.
        body.setRestaurantId(post.getRestaurantId());
        body.setPlace(post.place);
        body.setRestaurantSourceId(post.getRestaurantSourceId());
        body.setPrivatePlace(post.isPrivatePlace);
        body.setLatitude(latitude);
        body.setLongitude(longitude);

        // The created post returned by the server, not the local draft, supplies the values passed
        // to onSuccess.
        getService().createPost(body).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                if (response.errorBody() != null) {
                    callback.onFailure(imageUrl, new Exception(response.message()));
                    return;
                }
                if (response.body() == null) {
                    callback.onFailure(imageUrl, new Exception());
                    return;
                }
                Post createdPost = response.body();
                // A created post without an image URL is treated as an image failure.
                if (createdPost.getImageUrl() != null) {
                    // The caller is notified before the broadcast is sent, so listeners run after
                    // onSuccess returns. getRestaurantName falls back to the place text for posts
                    // without a restaurant.
                    callback.onSuccess(createdPost.getObjectId(), createdPost.getImageUrl(), createdPost.getRestaurantName());
                    Intent intent = new Intent(BROADCAST_POSTED);
                    LocalBroadcastManager.getInstance(RamenDays.getInstance()).sendBroadcast(intent);
                } else {
                    callback.onFailureImageUploading(new Exception());
                }
            }
            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                // Transport failures also report the image URL, so the caller knows which uploaded
                // image belongs to the failed post.
                callback.onFailure(imageUrl, new Exception(t.getMessage()));
            }
        });
    }

    public interface PostUpdateCallback {
        void onSuccess();
        void onFailure(Exception e);
    }

    /**
     * Builds a full PostUpdateRequestBody from the form values and sends it for this post's
     * objectId. Null strings are sent as "" so that fields are cleared rather than skipped.
     * placeType selects which place fields are filled.
     */
    public void update(String menuName, String priceStr, String comment, String privateComment, Date eatenDate, boolean eatenDateEdited, int rating,
            int placeType, int privatePlace, String privatePlaceName, Restaurant restaurantPlace, final PostUpdateCallback callback) {

        PostUpdateRequestBody body = new PostUpdateRequestBody();
        if (menuName != null) {
            body.setMenuName(menuName);
        } else {
            body.setMenuName("");
        }

        // Example: "850" sets price 850. "0" or unparsable text such as "abc" leaves setPrice
        // uncalled, so the body keeps its own default. A null priceStr explicitly sends 0.
        Integer priceInt = null;
        if (priceStr != null) {
            // 文字列→整数の型変換。入力されたフォームが不正の時は例外が発生する。
            try {
                priceInt = Integer.parseInt(priceStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // 金額のデータがある場合は更新
            if (priceInt != null && priceInt != 0) {
                // The string is parsed a second time here. It cannot throw, because the first
                // parse already succeeded.
                body.setPrice(Integer.parseInt(priceStr));
            }
        } else {
            // nullが来たら0に設定
            body.setPrice(0);
        }

        if (comment != null) {
            body.setComment(comment);
        } else {
            body.setComment("");
        }

        if (privateComment != null) {
            body.setPrivateComment(privateComment);
        } else {
            body.setPrivateComment("");
        }

        // eatenDate is passed through unchanged, null included.
        body.setEatenDate(eatenDate);
        body.setEatenDateEdited(eatenDateEdited);
        body.setRating(rating);

        // This first flag is only a default. The PRIVATE branch below sets it to true again, and
        // the other branches keep this value.
        body.setPrivatePlace(placeType == RESTAURANT_SOURCE_TYPE_PRIVATE);
        // placeType is taken as a restaurant source type: 0 private, 1 manual, 2 linked restaurant.
        // Any other value leaves place, restaurantId and restaurantSourceId unset in the body.
        switch (placeType) {
            // Private place: the localized label is chosen from privatePlace, and the restaurant
            // id and source id are sent as "" to detach any restaurant. A privatePlace outside the
            // four codes sends no place.
            case RESTAURANT_SOURCE_TYPE_PRIVATE: {
                switch (privatePlace) {
                    case PLACE_NONE:
                        body.setPlace(RamenDays.getInstance().getString(R.string.none));
                        break;
                    case PLACE_HOME:
                        body.setPlace(RamenDays.getInstance().getString(R.string.home));
                        break;
                    case PLACE_OFFICE:
                        body.setPlace(RamenDays.getInstance().getString(R.string.office));
                        break;
                    case PLACE_SCHOOL:
                        body.setPlace(RamenDays.getInstance().getString(R.string.school));
                        break;
                }
                body.setPrivatePlace(true);
                body.setRestaurantId("");
                body.setRestaurantSourceId("");
                break;
            }
            // Manual place: the typed name, or "", is stored, and the restaurant link is cleared
            // the same way as for private places. Coordinates are not sent.
            case RESTAURANT_SOURCE_TYPE_MANUAL: {
                if (privatePlaceName != null) {
                    body.setPlace(privatePlaceName);
                } else {
                    body.setPlace("");
                }
                body.setRestaurantId("");
                body.setRestaurantSourceId("");
                break;
            }
            case RESTAURANT_SOURCE_TYPE_RESTAURANT: {
                if (restaurantPlace != null) {
                    body.setPlace(restaurantPlace.getName());
                    body.setRestaurantId(restaurantPlace.getObjectId());
                    body.setRestaurantSourceId(restaurantPlace.getSourceId());
                    // A linked restaurant without a location sends 0.0 for both coordinates
                    // instead of leaving them unset.
                    if (restaurantPlace.getLocation() != null) {
                        body.setLatitude(restaurantPlace.getLocation().getLatitude());
                        body.setLongitude(restaurantPlace.getLocation().getLongitude());
                    } else {
                        body.setLatitude(0.0d);
                        body.setLongitude(0.0d);
                    }
                } else {
                    // A RESTAURANT placeType with no restaurant clears place and the link, the
                    // same as a manual place with an empty name.
                    body.setPlace("");
                    body.setRestaurantId("");
                    body.setRestaurantSourceId("");
                }
                break;
            }
        }

        getService().editPost(getObjectId(), body).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                // An HTTP error stops here, before the success broadcast.
                if (response.errorBody() != null) {
                    callback.onFailure(new Exception(response.message()));
                    return;
                }
                // onSuccess runs before the broadcast. The broadcast reads the id and the whole
                // updated post from the response body, so a successful response must carry one.
                callback.onSuccess();
                Intent intent = new Intent(BROADCAST_EDITED);
                intent.putExtra(BROADCAST_INTENT_EDITED_POST_ID, response.body().getObjectId());
                intent.putExtra(BROADCAST_INTENT_EDITED_POST, response.body());
                LocalBroadcastManager.getInstance(RamenDays.getInstance()).sendBroadcast(intent);
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                callback.onFailure(new Exception(t.getMessage()));
            }
        });
    }

    public interface PostDeleteCallback {
        void onSuccess();
        void onFailure(Exception e);
    }
    /**
     * Deletes this post on the server. objId is captured before the call, so the broadcast uses
     * the id this request was made for.
     */
    public void delete(final PostDeleteCallback callback) {
        String objId = getObjectId();
        getService().deletePost(objId).enqueue(new Callback<HashMap<String, Boolean>>() {
            @Override
            public void onResponse(Call<HashMap<String, Boolean>> call, Response<HashMap<String, Boolean>> response) {
                // Success requires both no error body and a "deleted" value of true in the
                // response map. Anything else is reported as a failure with an empty exception.
                if (response.errorBody() != null || !response.body().get("deleted")) {
                    callback.onFailure(new Exception());
                    return;
                }

                // Unlike update, the broadcast is sent before onSuccess. The deleted post's id
                // goes in the same extra key the edit broadcast uses.
                Intent intent = new Intent(BROADCAST_DELETED);
                intent.putExtra(BROADCAST_INTENT_EDITED_POST_ID, objId);
                LocalBroadcastManager.getInstance(RamenDays.getInstance()).sendBroadcast(intent);

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<HashMap<String, Boolean>> call, Throwable t) {
                callback.onFailure(new Exception(t.getLocalizedMessage()));
            }
        });
    }

    /**
     * A comment on a post, written by a user or by a restaurant. Each accessor prefers fromUser
     * when it is set and falls back to fromRestaurant.
     */
    public static class Comment implements Reactions.Comment, Serializable {
        @Expose
        private String objectId;
        @Expose
        private String text;
        @Expose
        private User fromUser;
        @Expose
        private Restaurant fromRestaurant;
        @JsonAdapter(DateTypeAdapter.class)
        @Expose
        public Date createDate;
        @JsonAdapter(DateTypeAdapter.class)
        @Expose
        public Date updateDate;

        public String getObjectId() {
            return objectId;
        }

        @Override
        public String getText() {
            // Never returns null, so display code can use the text directly.
            return (text == null) ? "" : text;
        }

        @Override
        public Object getFrom() {
            // Returns the user when present, otherwise the restaurant, which may also be null.
            Object from = fromUser;
            if (fromUser == null) {
                from = fromRestaurant;
            }
            return from;
        }

        @Override
        public String getName() {
            // With neither author set, the name is "", which keeps the null-free contract of
            // getText.
            if (fromUser != null) {
                return fromUser.getUserName();
            } else if (fromRestaurant != null) {
                return fromRestaurant.getName();
            } else {
                return "";
            }
        }

        @Override
        public Date getDate() {
            return createDate;
        }

        @Override
        public String getImageUri() {
            if (fromUser != null) {
                return fromUser.getImageUri();
            } else if (fromRestaurant != null) {
                return fromRestaurant.getImageUri();
            } else {
                return null;
            }
        }

        @Override
        public boolean shouldDisplayImageAsCircle() {
            if (fromUser != null) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * A null callback is allowed, and the result is then dropped. The "count" value is unboxed
         * to int, so the response must contain that key.
         */
        public static void loadCommentCount(final String refId, final CountCallback callback){
            getService().getCommentCount(refId).enqueue(new APICallback<HashMap<String, Integer>>() {
                @Override
                public void onSuccess(HashMap<String, Integer> result) {
                    if (callback == null) return;
                    callback.onSuccess(result.get("count"));
                }
                @Override
                public void onFailure(Exception e, APIError apiError) {
                    if (callback == null) return;
                    callback.onFailure(e);
                }
            });
        }
        /**
         * refDate is the paging cursor in whole seconds, and null loads from the start. The second
         * service argument is always null here.
         */
        public static void load(String postId, Date refDate, final Reactions.CommentLoadCallback callback) {
            Long dateTime = null;
            if (refDate != null) {
                dateTime = refDate.getTime() / 1000;
            }
            getService().getComments(postId, null, dateTime).enqueue(new APICallback<ArrayList<Comment>>() {
                @Override
                public void onSuccess(ArrayList<Comment> commentList) {
                    if (callback == null) return;
                    // The list is copied and its order reversed before delivery, so the caller
                    // receives the comments in the opposite order from the server. The raw
                    // ArrayList lets the Comment list be passed where the callback expects
                    // Reactions.Comment items.
                    ArrayList list = new ArrayList<>(commentList);
                    Collections.reverse(list);
                    callback.onSuccess(list);
                }
                @Override
                public void onFailure(Exception e, APIError apiError) {
                    if (callback == null) return;
                    callback.onFailure(e);
                }
            });
        }

        public interface NormalCallback {
            void onSuccess();
            void onFailure(Exception e);
        }

        public static void send(String comment, Post post, ArrayList<Reactions.Comment> commentList, final NormalCallback callback){
            // Nothing is sent without a logged-in user. The caller gets a localized not-logged-in
            // error instead, or nothing if the callback is null.
            if (User.getCurrentUser() == null){
                if (callback == null) return;
                callback.onFailure(new Exception(RamenDays.getInstance().getString(R.string.not_logged_in)));
                return;
            }

            // Only the text and the post's objectId go into the request. The returned Comment is
            // not passed on to the caller.
            getService().postComment(post.objectId, new PostCommentUpdateRequestBody(comment)).enqueue(new APICallback<Comment>() {
                @Override
                public void onSuccess(Comment result) {
                    if (callback == null) return;
                    callback.onSuccess();
                }
                @Override
                public void onFailure(Exception e, APIError apiError) {
                    if (callback == null) return;
                    callback.onFailure(e);
                }
            });
        }

        /**
         * Deletes by the comment's objectId. Success requires the response map to hold "deleted"
         * equal to true.
         */
        public static void delete(Comment comment, final NormalCallback callback){
            getService().deleteComment(new PostCommentDeleteRequestBody(comment.objectId)).enqueue(new APICallback<HashMap<String, Boolean>>() {
                @Override
                public void onSuccess(HashMap<String, Boolean> result) {
                    if (callback == null) return;
                    if (result.get("deleted")) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(new Exception("unknown error."));
                    }
                }
                @Override
                public void onFailure(Exception e, APIError apiError) {
                    if (callback == null) return;
                    callback.onFailure(e);
                }
            });
        }
    }

    /**
     * Shared count callback used by both Comment.loadCommentCount and Nicerar.loadNicerarCount.
     */
    public interface CountCallback {
        void onSuccess(int value);
        void onFailure(Exception e);
    }

    /**
     * A reaction record on a post, made by a user or a restaurant. Its static methods add or
     * remove the current user's reaction, check it, count it and list all reactions.
     */
    public static class Nicerar implements Reactions.Nicerar, Serializable {
        @Expose
        private String postId;
        @Expose
        private User fromUser;
        @Expose
        private Restaurant fromRestaurant;
        @JsonAdapter(DateTypeAdapter.class)
        @Expose
        public Date createDate;
        @JsonAdapter(DateTypeAdapter.class)
        @Expose
        public Date updateDate;

        @Override
        public Object getFrom() {
            Object from = fromUser;
            if (fromUser == null) {
                from = fromRestaurant;
            }
            return from;
        }

        @Override
        public String getImageUri() {
            if (fromUser != null) {
                return fromUser.getImageUri();
            } else if (fromRestaurant != null) {
                return fromRestaurant.getImageUri();
            } else {
                return null;
            }
        }

        @Override
        public boolean shouldDisplayImageAsCircle() {
            // The same rule as for Comment: a circle only for user authors.
            return fromUser != null;
        }


        public interface NormalCallback {
            void onSuccess();
            void onFailure(Exception e);
        }

        /**
         * on chooses between the add call and the delete call. Both report back through the same
         * map, and only a "success" value of true counts as success.
         */
        public static void nicerar(boolean on, String postId, final NormalCallback callback){
            Call<HashMap<String, Boolean>> call;
            if (on){
                call = getService().nicerar(postId);
            } else {
                call = getService().deleteNicerar(postId);
            }
            call.enqueue(new APICallback<HashMap<String, Boolean>>() {
                @Override
                public void onSuccess(HashMap<String, Boolean> result) {
                    if (callback == null) {
                        return;
                    }

                    if (result.get("success")) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(new Exception("unknown error."));
                    }
                }
                @Override
                public void onFailure(Exception e, APIError apiError) {
                    if (callback == null) {
                        return;
                    }
                    callback.onFailure(e);
                }
            });
        }

        public interface CheckCallback {
            void onSuccess(boolean result);
            void onFailure(Exception e);
        }

        public static void checkNicerared(String refId, final CheckCallback callback){
            getService().getHasNicerared(refId).enqueue(new APICallback<HashMap<String, Boolean>>() {
                @Override
                public void onSuccess(HashMap<String, Boolean> result) {
                    if (callback == null){
                        return;
                    }
                    // The "nicerared" value is unboxed to boolean, so the response must contain
                    // that key.
                    boolean nicerared = result.get("nicerared");
                    callback.onSuccess(nicerared);
                }
                @Override
                public void onFailure(Exception e, APIError apiError) {
                    if (callback == null) return;
                    callback.onFailure(e);
                }
            });
        }

        public static void loadNicerarCount(String refId, final CountCallback callback) {
            getService().getNicerarCount(refId).enqueue(new APICallback<HashMap<String, Integer>>() {
                @Override
                public void onSuccess(HashMap<String, Integer> result) {
                    if (callback == null) {
                        return;
                    }
                    // The count is unboxed from the "count" key, the same as for comments.
                    callback.onSuccess(result.get("count"));
                }
                @Override
                public void onFailure(Exception e, APIError apiError) {
                    if (callback == null) {
                        return;
                    }
                    callback.onFailure(e);
                }
            });
        }

        public static void load(String postId, final Reactions.NicerarLoadCallback callback) {
            getService().getNicerars(postId).enqueue(new APICallback<ArrayList<Nicerar>>() {
                @Override
                public void onSuccess(ArrayList<Nicerar> nicerarList) {
                    if (callback == null) return;
                    // The list is copied in server order, with no reversal as Comment.load does.
                    // The raw ArrayList adapts it to the callback's list type.
                    ArrayList list = new ArrayList<>(nicerarList);
                    callback.onSuccess(list);
                }
                @Override
                public void onFailure(Exception e, APIError apiError) {
                    if (callback == null) return;
                    callback.onFailure(e);
                }
            });
        }
    }

}

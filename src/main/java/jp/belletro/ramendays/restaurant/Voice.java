/*
 * Models a posted voice (a restaurant's text post with optional images) and talks to the voice web
 * service for it and its reactions. Gson fills the @Expose fields; the getters turn them into
 * display values, supplying defaults for missing text and images. Each static method builds a
 * VoiceApiService from the shared Retrofit instance, enqueues one asynchronous call and passes the
 * result to a small callback interface, forwarding only the exception and dropping the APIError.
 * The nested Comment and Nicerar types are reactions whose author is either a user or a
 * restaurant, and they are exposed through the Reactions interfaces.
 */
package jp.belletro.ramendays.restaurant;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.api.APICallback;
import jp.belletro.ramendays.api.APIError;
import jp.belletro.ramendays.api.DateTypeAdapter;
import jp.belletro.ramendays.api.VoiceApiService;
import jp.belletro.ramendays.api.VoiceCommentDeleteRequestBody;
import jp.belletro.ramendays.api.VoiceCommentUpdateRequestBody;
import jp.belletro.ramendays.post.Reactions;
import jp.belletro.ramendays.user.User;

public class Voice implements Serializable {

    @Expose
    private String objectId;

    @Expose
    private Restaurant restaurant;

    @Expose
    private String text;

    /**
     * Only the first entry is read, by getImageUri and getImageSize; later images are carried but
     * not used here.
     */
    @Expose
    private List<ImageInfo> images;

    @Expose
    private Date createDate;

    /**
     * Width and height are boxed Integers, so a dimension missing from the JSON stays null instead
     * of becoming 0.
     */
    public class ImageInfo implements Serializable {
        @Expose
        private String url;

        @Expose
        private Integer width;

        @Expose
        private Integer height;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * A null text becomes "", so callers such as getShareContentString can call string methods on
     * the result without a null check.
     */
    public String getText() {
        return (text != null) ? text : "";
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public String getImageUri() {
        return (images.isEmpty()) ? null : images.get(0).url;
    }

    /**
     * Returns null when there are no images or when either dimension of the first image is
     * missing; for example, width 640 with height null gives null rather than a partial pair.
     */
    public Pair<Integer, Integer> getImageSize() {
        if (images.isEmpty()) { return null; }
        Pair<Integer, Integer> size = null;
        ImageInfo imageInfo = images.get(0);
        if (imageInfo.width != null && imageInfo.height != null) {
            size = new Pair<>(imageInfo.width, imageInfo.height);
        }
        return size;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Builds share text in three parts: a headline from a string resource with the restaurant
     * name, a quoted excerpt of the body, and a link ending in objectId. The application context
     * is taken from the singleton because this model has no Context of its own.
     */
    public String getShareContentString() {
        Context c = RamenDays.getInstance();
        StringBuilder builder = new StringBuilder();
        String pref = restaurant.getPrefecture(c.getResources());
        // The headline uses the prefecture variant only when getPrefecture returns a non-empty
        // string; null or "" falls back to the name-only resource.
        if (TextUtils.isEmpty(pref)) {
            builder.append(c.getString(R.string.sharing_voice_tweet, restaurant.getName()));
        } else {
            builder.append(c.getString(R.string.sharing_voice_tweet_with_pref, restaurant.getName(), pref));
        }
        // Newlines become spaces so the excerpt stays on one line, and the Unicode directional
        // formatting marks U+202A and U+202C are removed before the length check, so they do not
        // count toward the 40-character limit.
        String body = getText().replaceAll("\n", " ").replaceAll("\u202c", "").replaceAll("\u202a", "");
        // Bodies longer than 40 characters are cut to their first 40 characters and followed by an
        // ellipsis inside the quotes; a 55-character body yields 40 characters plus "…". Bodies of
        // 1 to 40 characters are quoted whole, and an empty body adds no quote block at all.
        if (body.length() > 40) {
            builder.append("\n\n「").append(body.substring(0, 40)).append("…」");
        } else {
            if (body.length() > 0) {
                builder.append("\n\n「").append(body).append("」");
            }
        }
        // The link is always appended on its own line, even when no excerpt was added, and
        // objectId forms its last path segment.
        builder.append("\nhttps://bowlnotes.example/voice/").append(objectId);
        return builder.toString();
    }

    /**
     * A new service proxy is created on every call; Retrofit state such as the base URL and
     * converters comes from the shared instance.
     */
    private static VoiceApiService getService() {
        return RamenDays.getInstance().retrofit.create(VoiceApiService.class);
    }

    public interface FetchCallback {
        void onSuccess(Voice voice);
        void onFailure(Exception exception);
    }

    /**
     * The result arrives asynchronously through fetchCallback, which must be non-null here
     * because, unlike the Comment and Nicerar methods, this method does not check for null before
     * calling it.
     */
    public static void fetch(String voiceId, final FetchCallback fetchCallback) {
        getService()
                .get(voiceId)
                .enqueue(new APICallback<Voice>() {
                    @Override
                    public void onSuccess(Voice response) {
                        fetchCallback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Exception exception, APIError apiError) {
                        fetchCallback.onFailure(exception);
                    }
                });
    }
    public interface LoadCallback {
        void onSuccess(ArrayList<Voice> loadedVoices);
        void onFailure(Exception exception);
    }

    public static void load(String restaurantId, Date fromDate, final LoadCallback loadCallback) {
        // Converts the Date from milliseconds to whole seconds by integer division; for example,
        // 1700000000123 ms becomes 1700000000. A null fromDate passes null to the service.
        Long since = (fromDate != null) ? fromDate.getTime() / 1000 : null;
        getService()
                .getVoices(restaurantId, null, since)
                .enqueue(new APICallback<ArrayList<Voice>>() {
                    @Override
                    public void onSuccess(ArrayList<Voice> response) {
                        loadCallback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Exception exception, APIError apiError) {
                        loadCallback.onFailure(exception);
                    }
                });
    }

    /**
     * Same flow and seconds conversion as load, but it is not tied to one restaurant; circleId is
     * passed through unchanged, and the first argument is always null.
     */
    public static void loadTimeline(Date fromDate, String circleId, final LoadCallback loadCallback) {
        Long since = (fromDate != null) ? fromDate.getTime() / 1000 : null;
        getService()
                .getTimeline(null, since, circleId)
                .enqueue(new APICallback<ArrayList<Voice>>() {
                    @Override
                    public void onSuccess(ArrayList<Voice> response) {
                        loadCallback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Exception exception, APIError apiError) {
                        loadCallback.onFailure(exception);
                    }
                });
    }

    /**
     * A reaction comment on a voice. Where both authors are set, fromUser takes precedence over
     * fromRestaurant in every accessor.
     */
    public static class Comment implements Reactions.Comment, Serializable {
        @Expose
        private String objectId;

        @Expose
        private Restaurant fromRestaurant;

        @Expose
        private User fromUser;

        @Expose
        private String text;

        /**
         * Both dates are parsed by DateTypeAdapter rather than Gson's default date handling.
         */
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
            return (text != null) ? text : "";
        }

        /**
         * The return type is Object, so callers must check whether they received a User or a
         * Restaurant; the result is null when neither is set.
         */
        public Object getFrom() {
            return (fromUser != null) ? fromUser : fromRestaurant;
        }

        /**
         * Resolves the display name in the same order as getFrom, returning "" rather than null
         * when no author is set.
         */
        public String getName() {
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

        public String getImageUri() {
            if (fromUser != null) {
                return fromUser.getImageUri();
            } else if (fromRestaurant != null) {
                return fromRestaurant.getImageUri();
            } else {
                return null;
            }
        }

        /**
         * Only user authors get a circular image; restaurant authors and comments with no author
         * get false.
         */
        public boolean shouldDisplayImageAsCircle() { return fromUser != null; }

        /**
         * Reads the "count" entry of the response map. A null callback is allowed and the response
         * is then ignored; CountCallback is declared on Voice, so Nicerar.loadNicerarCount shares
         * it.
         */
        public static void loadCommentCount(String voiceId, final CountCallback callback) {
            getService()
                    .getCommentCount(voiceId)
                    .enqueue(new APICallback<HashMap<String, Integer>>() {
                        @Override
                        public void onSuccess(HashMap<String, Integer> response) {
                            if (callback == null) { return; }
                            callback.onSuccess(response.get("count"));
                        }

                        @Override
                        public void onFailure(Exception exception, APIError apiError) {
                            if (callback == null) { return; }
                            callback.onFailure(exception);
                        }
                    });
        }

        /**
         * Converts fromDate to seconds as Voice.load does. The response is copied into a list
         * typed as Reactions.Comment because ArrayList<Comment> is not assignable to that type,
         * and the copy is then reversed, so [A, B, C] from the service reaches the callback as [C,
         * B, A].
         */
        public static void load(String voiceId, Date fromDate, final Reactions.CommentLoadCallback callback) {
            Long from = (fromDate != null) ? fromDate.getTime() / 1000 : null;
            getService()
                    .getComments(voiceId, null, from)
                    .enqueue(new APICallback<ArrayList<Comment>>() {
                        @Override
                        public void onSuccess(ArrayList<Comment> response) {
                            if (callback == null) { return; }
                            ArrayList<Reactions.Comment> newResponse = new ArrayList<>(response);
                            Collections.reverse(newResponse);
                            callback.onSuccess(newResponse);
                        }

                        @Override
                        public void onFailure(Exception exception, APIError apiError) {
                            if (callback == null) { return; }
                            callback.onFailure(exception);
                        }
                    });
        }

        /**
         * Checks for a logged-in user before any network call; with no user, the callback receives
         * a failure carrying the localized not-logged-in message and no request is sent. On
         * success, the Comment returned by the service is not passed on, and the callback only
         * receives onSuccess().
         */
        public static void send(String sending, Voice voice, ArrayList<Reactions.Comment> comments, final NormalCallback callback) {
            User user = User.getCurrentUser();
            if (user == null) {
                if (callback != null) {
                    callback.onFailure(new Exception(RamenDays.getInstance().getString(R.string.not_logged_in)));
                }
                return;
            }

            getService()
                    .postComment(voice.objectId, new VoiceCommentUpdateRequestBody(sending))
                    .enqueue(new APICallback<Comment>() {
                        @Override
                        public void onSuccess(Comment response) {
                            if (callback == null) { return; }
                            callback.onSuccess();
                        }

                        @Override
                        public void onFailure(Exception exception, APIError apiError) {
                            if (callback == null) { return; }
                            callback.onFailure(exception);
                        }
                    });
        }

        /**
         * A successful HTTP response still counts as a failure unless the map's "deleted" entry is
         * true; false yields a generic "unknown error." exception.
         */
        public static void delete(Comment comment, NormalCallback callback) {
            getService()
                    .deleteComment(new VoiceCommentDeleteRequestBody(comment.objectId))
                    .enqueue(new APICallback<HashMap<String, Boolean>>() {
                        @Override
                        public void onSuccess(HashMap<String, Boolean> response) {
                            if (callback == null) { return; }
                            if (response.get("deleted")) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure(new Exception("unknown error."));
                            }
                        }

                        @Override
                        public void onFailure(Exception exception, APIError apiError) {
                            if (callback == null) { return; }
                            callback.onFailure(exception);
                        }
                    });
        }

        /**
         * This interface has the same shape as Nicerar.NormalCallback, but the two are separate
         * types and cannot be passed in place of each other.
         */
        public interface NormalCallback {
            void onSuccess();
            void onFailure(Exception exception);
        }
    }

    /**
     * Count results are delivered as a primitive int, so the Integer read from the response map is
     * unboxed before the call.
     */
    public interface CountCallback {
        void onSuccess(int count);
        void onFailure(Exception exception);
    }

    /**
     * A nicerar reaction on a voice, keyed by voiceId, with the same user-over-restaurant author
     * precedence as Comment.
     */
    public static class Nicerar implements Reactions.Nicerar, Serializable {

        @Expose
        private String voiceId;

        @Expose
        private Restaurant fromRestaurant;

        @Expose
        private User fromUser;

        @JsonAdapter(DateTypeAdapter.class)
        @Expose
        public Date createDate;

        @JsonAdapter(DateTypeAdapter.class)
        @Expose
        public Date updateDate;

        public Object getFrom() {
            return (fromUser != null) ? fromUser : fromRestaurant;
        }

        /**
         * Returns the user's image first, then the restaurant's, and null when neither author is
         * set, matching the order used by getFrom.
         */
        public String getImageUri() {
            if (fromUser != null) { return fromUser.getImageUri(); }
            if (fromRestaurant != null) { return fromRestaurant.getImageUri(); }
            return null;
        }

        public boolean shouldDisplayImageAsCircle() { return fromUser != null; }

        /**
         * userId is not sent; only voiceId reaches the service.
         */
        public static void nicerar(String voiceId, String userId, final NormalCallback callback) {
            // Success requires the map's "success" entry to be true; false becomes a generic
            // failure even though the call itself completed.
            getService()
                    .nicerar(voiceId)
                    .enqueue(new APICallback<HashMap<String, Boolean>>() {
                        @Override
                        public void onSuccess(HashMap<String, Boolean> response) {
                            if (callback == null) { return; }
                            if (response.get("success")) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure(new Exception("unknown error."));
                            }
                        }

                        @Override
                        public void onFailure(Exception exception, APIError apiError) {
                            if (callback == null) { return; }
                            callback.onFailure(exception);
                        }
                    });
        }

        /**
         * Mirrors nicerar: the request goes to the delete endpoint, and the same "success" entry
         * decides the outcome.
         */
        public static void removeNicerar(String voiceId, final NormalCallback callback) {
            getService()
                    .deleteNicerar(voiceId)
                    .enqueue(new APICallback<HashMap<String, Boolean>>() {
                        @Override
                        public void onSuccess(HashMap<String, Boolean> response) {
                            if (callback == null) { return; }
                            if (response.get("success")) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure(new Exception("unknown error."));
                            }
                        }

                        @Override
                        public void onFailure(Exception exception, APIError apiError) {
                            if (callback == null) { return; }
                            callback.onFailure(exception);
                        }
                    });
        }

        /**
         * Reports whether the current account has already given a nicerar by unboxing the
         * "nicerared" entry of the response into a primitive boolean.
         */
        public static void checkNicerared(String voiceId, final Nicerar.CheckCallback callback) {
            getService()
                    .getHasNicerared(voiceId)
                    .enqueue(new APICallback<HashMap<String, Boolean>>() {
                        @Override
                        public void onSuccess(HashMap<String, Boolean> response) {
                            if (callback == null) { return; }
                            boolean isNicerared = response.get("nicerared");
                            callback.onSuccess(isNicerared);
                        }

                        @Override
                        public void onFailure(Exception exception, APIError apiError) {
                            if (callback == null) { return; }
                            callback.onFailure(exception);
                        }
                    });
        }

        /**
         * Reads the "count" entry and unboxes it to int before passing it to the shared
         * CountCallback.
         */
        public static void loadNicerarCount(String voiceId, final CountCallback callback) {
            getService()
                    .getNicerarCount(voiceId)
                    .enqueue(new APICallback<HashMap<String, Integer>>() {
                        @Override
                        public void onSuccess(HashMap<String, Integer> response) {
                            if (callback == null) { return; }
                            int count = response.get("count");
                            callback.onSuccess(count);
                        }

                        @Override
                        public void onFailure(Exception exception, APIError apiError) {
                            if (callback == null) { return; }
                            callback.onFailure(exception);
                        }
                    });
        }

        /**
         * Copies the list only to widen its element type to Reactions.Nicerar; unlike
         * Comment.load, the order is left as the service returned it, and no date filter is sent.
         */
        public static void load(String voiceId, final Reactions.NicerarLoadCallback callback) {
            getService()
                    .getNicerars(voiceId)
                    .enqueue(new APICallback<ArrayList<Nicerar>>() {
                        @Override
                        public void onSuccess(ArrayList<Nicerar> response) {
                            if (callback == null) { return; }
                            ArrayList<Reactions.Nicerar> newResponse = new ArrayList<>(response);
                            callback.onSuccess(newResponse);
                        }

                        @Override
                        public void onFailure(Exception exception, APIError apiError) {
                            if (callback == null) { return; }
                            callback.onFailure(exception);
                        }
                    });
        }

        public interface NormalCallback {
            void onSuccess();
            void onFailure(Exception exception);
        }

        /**
         * Receives the result of checkNicerared, with true meaning the voice has already been
         * given a nicerar.
         */
        public interface CheckCallback {
            void onSuccess(boolean isNicerared);
            void onFailure(Exception exception);
        }
    }
}

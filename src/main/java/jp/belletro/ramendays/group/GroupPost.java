/*
 * Models one group post as read from the server, plus static helpers that wrap the REST calls for
 * posts, their comments and their nicerars. The fields are filled by JSON deserialization and read
 * through getters that turn a null text into "" and an empty image URL into null. Each request is
 * enqueued on a Retrofit service, and its APICallback is adapted into one of the small callback
 * interfaces here, which drop the APIError and keep only the exception. Paging dates go to the
 * server as whole seconds through toSeconds. Comment and Nicerar expose the same sender data
 * through the Reactions interfaces, so code written against those interfaces can handle group
 * posts.
 */
package jp.belletro.ramendays.group;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.api.APICallback;
import jp.belletro.ramendays.api.APIError;
import jp.belletro.ramendays.api.GroupApiService;
import jp.belletro.ramendays.api.GroupPostApiService;
import jp.belletro.ramendays.core.ImageUploader;
import jp.belletro.ramendays.post.Reactions;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.user.User;

/**
 * A post in a group: text, an optional photo and an optional restaurant, written by a user.
 */
public class GroupPost implements Serializable {

    /**
     * Server id of the post, used as the path key by update, delete and postComment.
     */
    @Expose
    private String objectId;
    @Expose
    private Group group;
    @Expose
    private User user;
    @Expose
    private String text;
    @Expose
    private String imageUrl;
    @Expose
    private Restaurant restaurant;
    /**
     * Creation time of the post. The paging code sends the last one shown back as until.
     */
    @Expose
    private Date createDate;

    public String getObjectId() {
        return objectId;
    }

    public Group getGroup() {
        return group;
    }

    public User getUser() {
        return user;
    }

    /**
     * A null text is reported as "", so the auto-link view never gets null.
     */
    public String getText() {
        return (text != null) ? text : "";
    }

    /**
     * An empty URL is normalized to null, so callers only need a null check.
     */
    public String getImageUri() {
        return (imageUrl == null || imageUrl.isEmpty()) ? null : imageUrl;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * A new service proxy is made from the app's shared Retrofit instance on each call.
     */
    private static GroupPostApiService getService() {
        return RamenDays.getInstance().retrofit.create(GroupPostApiService.class);
    }

    public interface FetchCallback {
        void onSuccess(GroupPost post);
        void onFailure(Exception e);
    }

    public interface LoadCallback {
        void onSuccess(ArrayList<GroupPost> posts);
        void onFailure(Exception e);
    }

    public interface NormalCallback {
        void onSuccess();
        void onFailure(Exception e);
    }

    /**
     * Used by the comment and nicerar count loads, which accept a null callback.
     */
    public interface CountCallback {
        void onSuccess(int count);
        void onFailure(Exception e);
    }

    public static void fetch(String postId, FetchCallback callback) {
        getService().get(postId).enqueue(fetchCallback(callback));
    }

    /**
     * Loads a page of the group's posts, newest first. until is the create date of the last post
     * already shown (null for the first page); it is sent in seconds.
     */
    public static void load(String groupId, Date until, LoadCallback callback) {
        // Listing and creating posts go through the group service, keyed by group id. Single-post
        // operations use the post service.
        RamenDays.getInstance().retrofit.create(GroupApiService.class)
                .getPosts(groupId, toSeconds(until)).enqueue(loadCallback(callback));
    }

    /**
     * Loads a page of posts of every group the current user belongs to, newest first.
     */
    public static void loadTimeline(Date until, LoadCallback callback) {
        getService().getTimeline(toSeconds(until)).enqueue(loadCallback(callback));
    }

    /**
     * The photo, when given, is uploaded first and the post is saved with its URL.
     */
    public static void post(final Group group, final String text, Bitmap image, final Restaurant restaurant, final FetchCallback callback) {
        // Without a photo the post is created at once. With a photo, creation waits for the
        // upload, and an upload failure reaches the callback without any post being created.
        if (image == null) {
            create(group, text, null, restaurant, callback);
            return;
        }
        ImageUploader.Companion.uploadPostImage(image, new ImageUploader.Companion.ImageUploadCallBack() {
            @Override
            public void onSuccess(String imageUrl) {
                create(group, text, imageUrl, restaurant, callback);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    private static void create(Group group, String text, String imageUrl, Restaurant restaurant, FetchCallback callback) {
        // The form body always carries text, and carries imageUrl and restaurantId only when
        // present, so absent values are left out instead of sent empty.
        HashMap<String, String> body = new HashMap<>();
        body.put("text", text);
        if (imageUrl != null) {
            body.put("imageUrl", imageUrl);
        }
        if (restaurant != null) {
            body.put("restaurantId", restaurant.getObjectId());
        }
        RamenDays.getInstance().retrofit.create(GroupApiService.class)
                .createPost(group.getObjectId(), body).enqueue(fetchCallback(callback));
    }

    /**
     * The photo is kept. A null restaurant removes the post's restaurant.
     */
    public void updatePost(String text, Restaurant restaurant, FetchCallback callback) {
        HashMap<String, String> body = new HashMap<>();
        body.put("text", text);
        // The key is always sent; an empty id stands for no restaurant. No imageUrl key is sent.
        body.put("restaurantId", (restaurant != null) ? restaurant.getObjectId() : "");
        getService().update(objectId, body).enqueue(fetchCallback(callback));
    }

    public void delete(final NormalCallback callback) {
        getService().delete(objectId).enqueue(new APICallback<HashMap<String, Boolean>>() {
            @Override
            public void onSuccess(HashMap<String, Boolean> result) {
                // Success depends on the "deleted" flag. If the flag is missing or false, the call
                // fails even though the HTTP request succeeded. Boolean.TRUE.equals also treats a
                // null value as false.
                if (Boolean.TRUE.equals(result.get("deleted"))) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(new Exception("unknown error."));
                }
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                callback.onFailure(e);
            }
        });
    }

    private static Long toSeconds(Date date) {
        // Integer division drops the milliseconds: 1,700,000,000,999 ms becomes 1,700,000,000 s. A
        // null date stays null and marks the first page.
        return (date != null) ? date.getTime() / 1000 : null;
    }

    /**
     * Converts a single-post response. The APIError detail is dropped, and callers get only the
     * exception.
     */
    private static APICallback<GroupPost> fetchCallback(final FetchCallback callback) {
        return new APICallback<GroupPost>() {
            @Override
            public void onSuccess(GroupPost result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                callback.onFailure(e);
            }
        };
    }

    private static APICallback<ArrayList<GroupPost>> loadCallback(final LoadCallback callback) {
        return new APICallback<ArrayList<GroupPost>>() {
            @Override
            public void onSuccess(ArrayList<GroupPost> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                callback.onFailure(e);
            }
        };
    }

    /**
     * Unlike fetchCallback and loadCallback, this accepts a null callback and discards the result.
     * The count is unboxed from the "count" key, so the response is expected to contain it.
     */
    private static APICallback<HashMap<String, Integer>> countCallback(final GroupPost.CountCallback callback) {
        return new APICallback<HashMap<String, Integer>>() {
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
        };
    }

    /**
     * A comment on a group post, sent by a user or a restaurant. When both are set, every getter
     * prefers the user.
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
        @Expose
        public Date createDate;

        public String getObjectId() {
            return objectId;
        }

        public String getText() {
            return (text != null) ? text : "";
        }

        public Object getFrom() {
            return (fromUser != null) ? fromUser : fromRestaurant;
        }

        /**
         * Falls back to "" when neither sender is set, so the name view never gets null.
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
         * User avatars are drawn as circles; restaurant images are not.
         */
        public boolean shouldDisplayImageAsCircle() {
            return fromUser != null;
        }

        public static void loadCommentCount(String postId, final GroupPost.CountCallback callback) {
            getService().getCommentCount(postId).enqueue(countCallback(callback));
        }

        /**
         * Loads the comments older than refDate (all when null), sent in seconds. The server
         * answers newest first; the list is reversed so the callback gets the oldest first.
         */
        public static void load(String postId, Date refDate, final Reactions.CommentLoadCallback callback) {
            getService().getComments(postId, toSeconds(refDate)).enqueue(new APICallback<ArrayList<Comment>>() {
                @Override
                public void onSuccess(ArrayList<Comment> result) {
                    if (callback == null) return;
                    // The list is copied into the interface type so it can be reversed and handed
                    // over as Reactions.Comment. A server order of C, B, A reaches the callback as
                    // A, B, C.
                    ArrayList<Reactions.Comment> list = new ArrayList<>(result);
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

        /**
         * Fails at once, without a request, when no user is logged in. comments is not used.
         */
        public static void send(String text, GroupPost post, ArrayList<Reactions.Comment> comments, final GroupPost.NormalCallback callback) {
            if (User.getCurrentUser() == null) {
                if (callback == null) return;
                callback.onFailure(new Exception(RamenDays.getInstance().getString(R.string.not_logged_in)));
                return;
            }
            HashMap<String, String> body = new HashMap<>();
            body.put("text", text);
            // Only success is reported; the created comment the server returns is not passed on.
            getService().postComment(post.objectId, body).enqueue(new APICallback<Comment>() {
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

        public static void delete(Comment comment, final GroupPost.NormalCallback callback) {
            getService().deleteComment(comment.objectId).enqueue(new APICallback<HashMap<String, Boolean>>() {
                @Override
                public void onSuccess(HashMap<String, Boolean> result) {
                    if (callback == null) return;
                    // Uses the same "deleted" flag check as post deletion, with a null callback
                    // allowed.
                    if (Boolean.TRUE.equals(result.get("deleted"))) {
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
     * A nicerar on a group post, credited to its user or, when there is none, its restaurant.
     */
    public static class Nicerar implements Reactions.Nicerar, Serializable {
        @Expose
        private String postId;
        @Expose
        private User fromUser;
        @Expose
        private Restaurant fromRestaurant;
        @Expose
        public Date createDate;

        public Object getFrom() {
            return (fromUser != null) ? fromUser : fromRestaurant;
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

        public boolean shouldDisplayImageAsCircle() {
            return fromUser != null;
        }

        /**
         * The nicerar is made by the signed-in user; userId is not sent.
         */
        public static void nicerar(String postId, String userId, final NormalCallback callback) {
            getService().nicerar(postId).enqueue(successCallback(callback));
        }

        public static void removeNicerar(String postId, final NormalCallback callback) {
            // Takes the same "success" flag check as nicerar through successCallback.
            getService().deleteNicerar(postId).enqueue(successCallback(callback));
        }

        /**
         * Tells whether the signed-in user has nicerared the post.
         */
        public static void checkNicerared(String postId, final CheckCallback callback) {
            getService().getHasNicerared(postId).enqueue(new APICallback<HashMap<String, Boolean>>() {
                @Override
                public void onSuccess(HashMap<String, Boolean> result) {
                    if (callback == null) return;
                    // A missing or null "nicerared" value counts as not nicerared rather than as
                    // an error.
                    callback.onSuccess(Boolean.TRUE.equals(result.get("nicerared")));
                }

                @Override
                public void onFailure(Exception e, APIError apiError) {
                    if (callback == null) return;
                    callback.onFailure(e);
                }
            });
        }

        public static void loadNicerarCount(String postId, final GroupPost.CountCallback callback) {
            getService().getNicerarCount(postId).enqueue(countCallback(callback));
        }

        public static void load(String postId, final Reactions.NicerarLoadCallback callback) {
            getService().getNicerars(postId).enqueue(new APICallback<ArrayList<Nicerar>>() {
                @Override
                public void onSuccess(ArrayList<Nicerar> result) {
                    if (callback == null) return;
                    // Widened to a list of the Reactions interface. Unlike comments, the server's
                    // order is kept.
                    callback.onSuccess(new ArrayList<Reactions.Nicerar>(result));
                }

                @Override
                public void onFailure(Exception e, APIError apiError) {
                    if (callback == null) return;
                    callback.onFailure(e);
                }
            });
        }

        /**
         * The nicerar calls answer with a "success" flag. Any value but true becomes a failure. A
         * null callback is allowed.
         */
        private static APICallback<HashMap<String, Boolean>> successCallback(final NormalCallback callback) {
            return new APICallback<HashMap<String, Boolean>>() {
                @Override
                public void onSuccess(HashMap<String, Boolean> result) {
                    if (callback == null) return;
                    if (Boolean.TRUE.equals(result.get("success"))) {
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
            };
        }

        /**
         * Nicerar has its own NormalCallback, separate from GroupPost.NormalCallback, so nicerar
         * and removeNicerar take this type.
         */
        public interface NormalCallback {
            void onSuccess();
            void onFailure(Exception e);
        }

        public interface CheckCallback {
            void onSuccess(boolean nicerared);
            void onFailure(Exception e);
        }
    }
}

/*
 * A serializable group record plus calls to a GroupApiService made from the retrofit instance held
 * by RamenDays. Saving goes from create or update to save, an optional image upload, and then
 * saveWithImageUrl. saveWithImageUrl picks createGroup or updateGroup by whether the group id is
 * null. Membership calls use this instance's objectId and answer through small callback
 * interfaces. Every failure forwards only the exception.
 */
package jp.belletro.ramendays.group;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.api.APICallback;
import jp.belletro.ramendays.api.APIError;
import jp.belletro.ramendays.api.GroupApiService;
import jp.belletro.ramendays.core.ImageUploader;
import jp.belletro.ramendays.user.User;

/**
 * A user group: name, description, icon and owner. Membership of the current user and the member
 * count are asked from the server separately, as they change without the group itself changing.
 */
public class Group implements Serializable {

    @Expose
    private String objectId;
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private String imageUrl;
    @Expose
    private User owner;
    @Expose
    private Date createDate;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * An empty URL is normalized to null, so callers only need a null check.
     */
    public String getImageUri() {
        return (imageUrl == null || imageUrl.isEmpty()) ? null : imageUrl;
    }

    public User getOwner() {
        return owner;
    }

    /**
     * A new service proxy is created on every call.
     */
    private static GroupApiService getService() {
        return RamenDays.getInstance().retrofit.create(GroupApiService.class);
    }

    public interface GroupLoadCallback {
        void onSuccess(Group result);
        void onFailure(Exception e);
    }

    public interface GroupsLoadCallback {
        void onSuccess(ArrayList<Group> groups);
        void onFailure(Exception e);
    }

    public interface NormalCallback {
        void onSuccess();
        void onFailure(Exception e);
    }

    public interface CheckCallback {
        void onSuccess(boolean joined);
        void onFailure(Exception e);
    }

    public interface CountCallback {
        void onSuccess(int count);
        void onFailure(Exception e);
    }

    public static void loadActiveGroups(final GroupsLoadCallback callback) {
        getService().getActiveGroups().enqueue(groupsCallback(callback));
    }

    public static void searchGroup(String keyword, final GroupsLoadCallback callback) {
        getService().searchGroups(keyword).enqueue(groupsCallback(callback));
    }

    /**
     * The icon, when given, is uploaded first and the group is saved with its URL.
     */
    public static void create(final String name, final String description, Bitmap image, final GroupLoadCallback callback) {
        // A null group id makes saveWithImageUrl create a new group rather than update one.
        save(null, name, description, image, callback);
    }

    /**
     * A null image keeps the current icon.
     */
    public void update(String name, String description, Bitmap image, GroupLoadCallback callback) {
        // The saved group from the server is handed to the callback; this instance's fields are
        // left unchanged.
        save(objectId, name, description, image, callback);
    }

    private static void save(final String groupId, final String name, final String description, Bitmap image, final GroupLoadCallback callback) {
        // Without an image, the request goes out with no upload and no imageUrl.
        if (image == null) {
            saveWithImageUrl(groupId, name, description, null, callback);
            return;
        }
        // The upload must succeed first. On failure, nothing is saved and the callback gets the
        // upload error.
        ImageUploader.Companion.uploadGroupImage(image, new ImageUploader.Companion.ImageUploadCallBack() {
            @Override
            public void onSuccess(String imageUrl) {
                saveWithImageUrl(groupId, name, description, imageUrl, callback);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    private static void saveWithImageUrl(String groupId, String name, String description, String imageUrl, final GroupLoadCallback callback) {
        HashMap<String, String> body = new HashMap<>();
        body.put("name", name);
        body.put("description", description);
        // The key is left out when there is no URL, so an update without an image does not send an
        // imageUrl.
        if (imageUrl != null) {
            body.put("imageUrl", imageUrl);
        }
        APICallback<Group> apiCallback = new APICallback<Group>() {
            @Override
            public void onSuccess(Group result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                callback.onFailure(e);
            }
        };
        // For example, create passes null and calls createGroup, while update passes objectId and
        // calls updateGroup.
        if (groupId == null) {
            getService().createGroup(body).enqueue(apiCallback);
        } else {
            getService().updateGroup(groupId, body).enqueue(apiCallback);
        }
    }

    /**
     * Adds the current user to the group.
     */
    public void join(NormalCallback callback) {
        getService().join(objectId).enqueue(successCallback(callback));
    }

    /**
     * Removes the current user from the group.
     */
    public void leave(NormalCallback callback) {
        getService().leave(objectId).enqueue(successCallback(callback));
    }

    /**
     * Tells whether the current user is a member.
     */
    public void checkJoined(final CheckCallback callback) {
        getService().getHasJoined(objectId).enqueue(new APICallback<HashMap<String, Boolean>>() {
            @Override
            public void onSuccess(HashMap<String, Boolean> result) {
                // A missing or null "joined" value counts as not joined rather than as a failure.
                callback.onSuccess(Boolean.TRUE.equals(result.get("joined")));
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                callback.onFailure(e);
            }
        });
    }

    public void loadMemberCount(final CountCallback callback) {
        getService().getMemberCount(objectId).enqueue(new APICallback<HashMap<String, Integer>>() {
            @Override
            public void onSuccess(HashMap<String, Integer> result) {
                // Passes the server's "count" value straight to the callback.
                callback.onSuccess(result.get("count"));
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Shared by loadActiveGroups and searchGroup, since both return a group list.
     */
    private static APICallback<ArrayList<Group>> groupsCallback(final GroupsLoadCallback callback) {
        return new APICallback<ArrayList<Group>>() {
            @Override
            public void onSuccess(ArrayList<Group> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                callback.onFailure(e);
            }
        };
    }

    private static APICallback<HashMap<String, Boolean>> successCallback(final NormalCallback callback) {
        return new APICallback<HashMap<String, Boolean>>() {
            @Override
            public void onSuccess(HashMap<String, Boolean> result) {
                // Only an explicit true counts as success. A false or missing "success" becomes a
                // failure with the message "unknown error.".
                if (Boolean.TRUE.equals(result.get("success"))) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(new Exception("unknown error."));
                }
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                callback.onFailure(e);
            }
        };
    }
}

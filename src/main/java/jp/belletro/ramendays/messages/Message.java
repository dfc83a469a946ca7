package jp.belletro.ramendays.messages;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.api.APICallback;
import jp.belletro.ramendays.api.APIError;
import jp.belletro.ramendays.api.MessageApiService;
import jp.belletro.ramendays.user.User;

/**
 * A message in a room shared by two users.
 */
public class Message implements Serializable {

    @Expose
    private String objectId;
    @Expose
    private User sender;
    @Expose
    private String text;
    @Expose
    private Date createDate;

    public String getObjectId() {
        return objectId;
    }

    public User getSender() {
        return sender;
    }

    /**
     * A null text is reported as "", so the auto-link view never gets null.
     */
    public String getText() {
        return (text != null) ? text : "";
    }

    public Date getCreateDate() {
        return createDate;
    }

    private static MessageApiService getService() {
        return RamenDays.getInstance().retrofit.create(MessageApiService.class);
    }

    public interface RoomCallback {
        void onSuccess(String roomId);
        void onFailure(Exception e);
    }

    public interface LoadCallback {
        void onSuccess(ArrayList<Message> messages);
        void onFailure(Exception e);
    }

    public interface SendCallback {
        void onSuccess(Message message);
        void onFailure(Exception e);
    }

    /**
     * Gets the room of the current user and the given user; the server makes it on first use.
     */
    public static void loadRoom(String userId, final RoomCallback callback) {
        getService().getRoom(userId).enqueue(new APICallback<HashMap<String, String>>() {
            @Override
            public void onSuccess(HashMap<String, String> result) {
                String roomId = result.get("roomId");
                if (roomId != null) {
                    callback.onSuccess(roomId);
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

    /**
     * Loads a page of messages older than until (the newest page when null). The server answers
     * newest first; the list is reversed so the callback gets the oldest first.
     */
    public static void load(String roomId, Date until, LoadCallback callback) {
        getService().getMessages(roomId, toSeconds(until), null).enqueue(loadCallback(callback));
    }

    /**
     * Loads the messages newer than since, oldest first.
     */
    public static void loadNewer(String roomId, Date since, LoadCallback callback) {
        getService().getMessages(roomId, null, toSeconds(since)).enqueue(loadCallback(callback));
    }

    public static void send(String roomId, String text, final SendCallback callback) {
        HashMap<String, String> body = new HashMap<>();
        body.put("text", text);
        getService().send(roomId, body).enqueue(new APICallback<Message>() {
            @Override
            public void onSuccess(Message result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                callback.onFailure(e);
            }
        });
    }

    private static Long toSeconds(Date date) {
        return (date != null) ? date.getTime() / 1000 : null;
    }

    private static APICallback<ArrayList<Message>> loadCallback(final LoadCallback callback) {
        return new APICallback<ArrayList<Message>>() {
            @Override
            public void onSuccess(ArrayList<Message> result) {
                ArrayList<Message> list = new ArrayList<>(result);
                Collections.reverse(list);
                callback.onSuccess(list);
            }

            @Override
            public void onFailure(Exception e, APIError apiError) {
                callback.onFailure(e);
            }
        };
    }
}

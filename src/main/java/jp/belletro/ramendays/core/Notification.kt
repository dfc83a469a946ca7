/*
 * Decodes the server's notification records with Gson and turns each one into a typed
 * UserNotification. The companion load fetches the "notifications" array through Manager, converts
 * every entry with toUserNotification and drops those that give null. It then stores the list in
 * RamenDays before handing it to the callback. markAsRead clears the unread flag locally first,
 * then posts the read request and ignores its outcome.
 */
package jp.belletro.ramendays.core

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.JsonAdapter
import com.google.gson.reflect.TypeToken

import java.io.Serializable
import java.util.ArrayList
import java.util.Date

import jp.belletro.ramendays.RamenDays
import jp.belletro.ramendays.api.DateTypeAdapter
import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.user.User

import org.json.JSONObject

/**
 * A notification as the server sends it. Which of the optional ids are set depends on the type.
 */
class Notification : Serializable {

    /**
     * Gson maps these constants by name, and it reads a type string that matches no constant as
     * null, which toUserNotification then rejects.
     */
    enum class Type {
        PostComment,
        VoiceComment,
        GroupPost,
        GroupPostComment,
        Message
    }

    @Expose var objectId: String = ""
    @Expose var type: Type? = null
    /**
     * The field-level adapter takes precedence over the Date adapter registered on the builder in
     * load.
     */
    @Expose @JsonAdapter(DateTypeAdapter::class) var date: Date = Date()
    @Expose var notificationMessage: String = ""
    @Expose var fromUser: User? = null
    @Expose var fromRestaurant: Restaurant? = null
    @Expose var imageUrl: String? = null
    @Expose var isUnread: Boolean = false
    @Expose var postId: String? = null
    @Expose var commentId: String? = null
    @Expose var isCommentedToMyPost: Boolean? = null
    @Expose var groupId: String? = null
    @Expose var groupName: String? = null
    @Expose var messageRoomId: String? = null
    @Expose var messageId: String? = null

    /** The typed notification, or null for an unknown type or missing ids. */
    fun toUserNotification(): UserNotification? {
        // Each subclass is built from this raw record. A NullPointerException thrown while
        // building it becomes null, so load skips that one entry instead of failing the whole
        // list.
        return try {
            when (type) {
                Type.PostComment -> PostCommentNotification(this)
                Type.VoiceComment -> VoiceCommentNotification(this)
                Type.GroupPost -> GroupPostNotification(this)
                Type.GroupPostComment -> GroupPostCommentNotification(this)
                Type.Message -> MessageNotification(this)
                // A missing or unrecognised type gives no typed notification.
                null -> null
            }
        } catch (e: NullPointerException) {
            null
        }
    }

    interface LoadCallback {
        fun onSuccess(notifications: ArrayList<UserNotification>)
        fun onFailure(error: Exception)
    }

    companion object {
        /**
         * Loads the current user's notifications, newest first, and hands them to
         * RamenDays.setNotifications (which broadcasts the change) and to the callback. Signed out, there are none.
         */
        @JvmStatic
        fun load(callback: LoadCallback?) {
            // Signed out, no request is made: both the stored list and the callback get a new
            // empty list.
            if (User.getCurrentUser() == null) {
                RamenDays.getInstance().setNotifications(ArrayList())
                callback?.onSuccess(ArrayList())
                return
            }
            Manager.sendAPIRequest(Manager.getAPIRequestBuilder("GET", "notifications", null, null), object : Manager.APICallback {
                override fun onSuccess(result: JSONObject) {
                    // When the response has no "notifications" array, "[]" is decoded instead, so
                    // raw is an empty list rather than null.
                    val json = result.optJSONArray("notifications")?.toString() ?: "[]"
                    val gson = GsonBuilder().registerTypeAdapter(Date::class.java, DateTypeAdapter()).create()
                    // The TypeToken keeps the element type, so Gson builds Notification objects
                    // instead of generic maps.
                    val raw: ArrayList<Notification> = gson.fromJson(json, object : TypeToken<ArrayList<Notification>>() {}.type)
                    val list = ArrayList<UserNotification>()
                    // Entries keep the server's order; only those that convert to null are left
                    // out.
                    for (notification in raw) {
                        notification.toUserNotification()?.let { list.add(it) }
                    }
                    // The list is stored in RamenDays before the callback runs, so the callback
                    // already sees the new list there.
                    RamenDays.getInstance().setNotifications(list)
                    callback?.onSuccess(list)
                }

                // setNotifications is not called on failure; only the callback hears of the error.
                override fun onFailure(error: RamenDaysException) {
                    callback?.onFailure(error)
                }
            })
        }

        /** Marks the notification read, here and at the server. */
        @JvmStatic
        fun markAsRead(notification: UserNotification) {
            // The flag is cleared before the request and is not restored if the request fails,
            // since both callbacks below are empty.
            notification.isUnread = false
            Manager.sendAPIRequest(Manager.getAPIRequestBuilder("POST", "notifications/${notification.objectId}/read", null, JSONObject()), object : Manager.APICallback {
                override fun onSuccess(result: JSONObject) {}
                override fun onFailure(error: RamenDaysException) {}
            })
        }
    }
}

package jp.belletro.ramendays.core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.JsonAdapter

import java.io.Serializable
import java.util.Date

import jp.belletro.ramendays.api.DateTypeAdapter
import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.user.User

/**
 * A notification as the server sends it. Which of the optional ids are set depends on the type.
 */
class Notification : Serializable {

    enum class Type {
        PostComment,
        VoiceComment,
        GroupPost,
        GroupPostComment,
        Message
    }

    @Expose var objectId: String = ""
    @Expose var type: Type? = null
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
}

/*
 * Wraps a generic Notification as a voice-comment notification, copying its shared fields and
 * fixing the type to VoiceComment. The display message is formatted once from a string resource
 * with the commenting user's name, else the restaurant's name, else the source message.
 */
package jp.belletro.ramendays.core

import java.io.Serializable
import java.util.Date

import jp.belletro.ramendays.R
import jp.belletro.ramendays.RamenDays
import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.user.User

class VoiceCommentNotification(notification: Notification)
    : UserNotification, Serializable {

    override val objectId: String

    override val date: Date

    override val type: Notification.Type

    override val fromUser: User?

    override val fromRestaurant: Restaurant?

    override val imageUrl: String?

    override var isUnread: Boolean

    val voiceId: String

    val commentId: String

    override val notificationMessage: String

    init {
        objectId = notification.objectId
        date = notification.date
        type = Notification.Type.VoiceComment
        fromUser = notification.fromUser
        fromRestaurant = notification.fromRestaurant
        imageUrl = notification.imageUrl
        isUnread = notification.isUnread
        // The voice's id is read from the notification's postId field; this and commentId throw if
        // null.
        voiceId = notification.postId!!
        commentId = notification.commentId!!
        // The safe call makes this false when fromUser is null, so the fromUser!! below runs only
        // with a non-empty user name.
        if (!fromUser?.userName.isNullOrEmpty()) {
            notificationMessage = RamenDays.getInstance()
                    .getString(R.string.notification_msg_voice_comment, fromUser!!.userName)
        } else if (!fromRestaurant?.name.isNullOrEmpty()) {
            // The restaurant name fills the same string resource when no user name is available.
            notificationMessage = RamenDays.getInstance()
                    .getString(R.string.notification_msg_voice_comment, fromRestaurant!!.name)
        } else {
            // Fallback when neither name is present.
            notificationMessage = notification.notificationMessage
        }
    }
}

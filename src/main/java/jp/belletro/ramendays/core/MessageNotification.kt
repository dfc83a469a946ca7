/*
 * Wraps a generic Notification as a direct-message notification. It copies the shared fields
 * unchanged and fixes the type to Message.
 */
package jp.belletro.ramendays.core

import java.io.Serializable
import java.util.Date

import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.user.User

class MessageNotification(notification: Notification) : UserNotification, Serializable {
    override val objectId: String? = notification.objectId
    override val notificationMessage: String = notification.notificationMessage
    override val date: Date? = notification.date
    override val type: Notification.Type = Notification.Type.Message
    override val fromUser: User? = notification.fromUser
    override val fromRestaurant: Restaurant? = notification.fromRestaurant
    override val imageUrl: String? = notification.imageUrl
    override var isUnread: Boolean = notification.isUnread
    /**
     * Construction throws NullPointerException if the message room id or message id is null.
     */
    val roomId: String = notification.messageRoomId!!
    val messageId: String = notification.messageId!!
}

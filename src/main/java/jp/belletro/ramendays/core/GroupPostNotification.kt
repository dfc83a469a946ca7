/*
 * Wraps a generic Notification as a new-post-in-group notification. It copies the shared fields
 * and fixes the type to GroupPost. It throws NullPointerException if the post id, group id or
 * group name is null. The message is formatted once during construction.
 */
package jp.belletro.ramendays.core

import java.io.Serializable
import java.util.Date

import jp.belletro.ramendays.R
import jp.belletro.ramendays.RamenDays
import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.user.User

class GroupPostNotification(notification: Notification) : UserNotification, Serializable {
    override val objectId: String? = notification.objectId
    override val date: Date? = notification.date
    override val type: Notification.Type = Notification.Type.GroupPost
    override val fromUser: User? = notification.fromUser
    override val fromRestaurant: Restaurant? = notification.fromRestaurant
    override val imageUrl: String? = notification.imageUrl
    override var isUnread: Boolean = notification.isUnread
    val postId: String = notification.postId!!
    val groupId: String = notification.groupId!!
    val groupName: String = notification.groupName!!
    override val notificationMessage: String

    init {
        // The user name is preferred over the restaurant name. If both are null or empty, the
        // original notification text is used.
        notificationMessage = if (!fromUser?.userName.isNullOrEmpty()) {
            RamenDays.getInstance().getString(R.string.notification_msg_group, fromUser?.userName, groupName)
        } else if (!fromRestaurant?.name.isNullOrEmpty()) {
            RamenDays.getInstance().getString(R.string.notification_msg_group, fromRestaurant?.name, groupName)
        } else {
            notification.notificationMessage
        }

    }
}

/*
 * Wraps a generic Notification as a group-post comment notification. The constructor copies the
 * shared fields and fixes the type to GroupPostComment. Post id, group id, group name, comment id
 * and isCommentedToMyPost must all be non-null, or construction throws NullPointerException. The
 * init block builds the display text once, so it does not change with later edits to the source
 * Notification.
 */
package jp.belletro.ramendays.core

import java.io.Serializable
import java.util.Date

import jp.belletro.ramendays.R
import jp.belletro.ramendays.RamenDays
import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.user.User

class GroupPostCommentNotification(notification: Notification) : UserNotification, Serializable {
    override val objectId: String? = notification.objectId
    override val date: Date? = notification.date
    override val type: Notification.Type = Notification.Type.GroupPostComment
    override val fromUser: User? = notification.fromUser
    override val fromRestaurant: Restaurant? = notification.fromRestaurant
    override val imageUrl: String? = notification.imageUrl
    override var isUnread: Boolean = notification.isUnread
    val postId: String = notification.postId!!
    val groupId: String = notification.groupId!!
    val groupName: String = notification.groupName!!
    val commentId: String = notification.commentId!!
    val isCommentedToMyPost: Boolean = notification.isCommentedToMyPost!!
    override val notificationMessage: String

    init {
        // The sender name comes from the user first, then the restaurant. For example, an empty
        // userName and restaurant name "X" takes the restaurant branch. isCommentedToMyPost
        // chooses between the two format strings. When both names are null or empty, the incoming
        // message is kept unchanged.
        notificationMessage = if (!fromUser?.userName.isNullOrEmpty()) {
            if (isCommentedToMyPost) {
                RamenDays.getInstance().getString(R.string.notification_msg_group_comment, fromUser?.userName, groupName)
            } else {
                RamenDays.getInstance().getString(R.string.notification_msg_group_comment_other_users_post, fromUser?.userName, groupName)
            }
        } else if (!fromRestaurant?.name.isNullOrEmpty()) {
            if (isCommentedToMyPost) {
                RamenDays.getInstance().getString(R.string.notification_msg_group_comment, fromRestaurant?.name, groupName)
            } else {
                RamenDays.getInstance().getString(R.string.notification_msg_group_comment_other_users_post, fromRestaurant?.name, groupName)
            }
        } else {
            notification.notificationMessage
        }
    }
}

/*
 * Wraps a generic Notification as a post-comment notification by copying its shared fields, fixing
 * the type to PostComment and requiring the post, comment and ownership values to be present. The
 * display message is built once at construction from string resources, naming the commenting user
 * or else the restaurant, and picks the wording by whether the comment was on the reader's own
 * post. If neither name is available, the incoming notification's own message is kept.
 */
package jp.belletro.ramendays.core

import java.io.Serializable
import java.util.Date

import jp.belletro.ramendays.R
import jp.belletro.ramendays.RamenDays
import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.user.User

class PostCommentNotification(notification: Notification)
    : UserNotification, Serializable {

    override val objectId: String

    override val date: Date

    override val type: Notification.Type

    override val fromUser: User?

    override val fromRestaurant: Restaurant?

    override val imageUrl: String?

    override var isUnread: Boolean

    val postId: String

    val commentId: String

    val isCommentedToMyPost: Boolean

    override val notificationMessage: String

    init {
        objectId = notification.objectId
        date = notification.date
        // The type is set here rather than copied, so it stays PostComment whatever the source
        // notification reports.
        type = Notification.Type.PostComment
        fromUser = notification.fromUser
        fromRestaurant = notification.fromRestaurant
        imageUrl = notification.imageUrl
        isUnread = notification.isUnread
        // Each of these three !! throws a NullPointerException at construction if the source
        // notification lacks the value, so only notifications carrying all three can be wrapped.
        postId = notification.postId!!
        commentId = notification.commentId!!
        isCommentedToMyPost = notification.isCommentedToMyPost!!
        // When fromUser is null, the safe call yields null and isNullOrEmpty is true, so this
        // branch and its fromUser!! run only for a user with a non-empty name.
        if (!fromUser?.userName.isNullOrEmpty()) {
            // A comment on the reader's own post uses notification_msg_comment; a comment on
            // another user's post uses notification_msg_comment_other_users_post, with the name
            // filled into either.
            notificationMessage = if (isCommentedToMyPost) {
                RamenDays.getInstance()
                        .getString(R.string.notification_msg_comment, fromUser!!.userName)
            } else {
                RamenDays.getInstance()
                        .getString(R.string.notification_msg_comment_other_users_post,
                                fromUser!!.userName)
            }
        } else if (!fromRestaurant?.name.isNullOrEmpty()) {
            notificationMessage = if (isCommentedToMyPost) {
                RamenDays.getInstance()
                        .getString(R.string.notification_msg_comment, fromRestaurant!!.name)
            } else {
                RamenDays.getInstance()
                        .getString(R.string.notification_msg_comment_other_users_post,
                                fromRestaurant!!.name)
            }
        } else {
            // Fallback when neither name is present.
            notificationMessage = notification.notificationMessage
        }
    }
}

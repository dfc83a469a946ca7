package jp.belletro.ramendays.core

import java.util.Date

import jp.belletro.ramendays.restaurant.Restaurant
import jp.belletro.ramendays.user.User

/**
 * A notification shown to the user, typed by the subclass made from a raw Notification.
 */
interface UserNotification {
    val objectId: String?
    val notificationMessage: String
    val date: Date?
    val type: Notification.Type
    val fromUser: User?
    val fromRestaurant: Restaurant?
    val imageUrl: String?
    var isUnread: Boolean
}

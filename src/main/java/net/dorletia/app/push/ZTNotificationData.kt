package net.dorletia.app.push

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Represents notification data received from a push notification.
 *
 * This data includes the essential information for displaying a notification, such as the notification
 * ID, title, body text, icon URL, sticky state, optional click action, deep link URL, color, additional extra data,
 * image URL, sound, priority, number, visibility, tag, and a collapse key.
 *
 * @param id The unique ID of the notification.
 * @param title The title of the notification.
 * @param body The body text of the notification.
 * @param icon The URL or resource identifier for the notification's icon, if available.
 * @param isSticky True if the notification should be sticky, false otherwise.
 * @param clickAction An action to be performed when the notification is clicked, if available.
 * @param deepLink A deep link URL to open a specific component within the app when notification is clicked, if available.
 * @param color The color of the notification, as an ARGB integer.
 * @param extra Additional custom data.
 * @param image The URL or resource identifier for the notification's image, if available.
 * @param sound The URL or resource identifier for the notification sound.
 * @param priority The priority of the notification.
 * @param count The number of events this notification represents.
 * @param visibility The visibility of the notification.
 * @param tag The tag of the notification.
 * @param actions A list of actions that should be displayed at the bottom of the notification.
 * @param collapseKey The collapse key of the notification, may be used to collapse notifications.
 * @property isSticky The sticky state of the notification. Default is false.
 * @property color The color of the notification. Default is 0 (transparent).
 */
@Parcelize
data class ZTNotificationData(
    val id: String,
    val title: String,
    val body: String,
    val icon: String?,
    val isSticky: Boolean = false,
    val clickAction: String?,
    val deepLink: String?,
    val color: Int = 0,
    val extra: String?,
    val image: String?,
    val sound: String?,
    val priority: Int,
    val count: Int,
    val visibility: Int,
    val tag: String?,
    val actions: List<ZTNotificationActionData>?,
    val collapseKey: String?
) : Parcelable

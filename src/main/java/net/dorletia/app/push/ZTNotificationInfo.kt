package net.dorletia.app.push

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Remote intent-related notification information data object.
 *
 * @property id The unique identifier for the notification.
 * @property localNotificationId The local ID of the notification.
 * @property title The title of the notification.
 * @property body The body text of the notification.
 * @property intentAction The action for the intent.
 * @property clickAction An action to be performed when the notification is clicked, if available.
 * @property deepLink A deep link URL to open a specific component within the app when notification is clicked, if available.
 * @property extra Additional custom data.
 * @property actionInfo The associated action information Parcelable object, if available.
 * @property tag The tag of the notification.
 */
@Parcelize
data class ZTNotificationInfo(
    val id: String,
    val localNotificationId: Int,
    val title: String,
    val body: String,
    val intentAction: String? = null,
    val clickAction: String? = null,
    val deepLink: String? = null,
    val extra: String? = null,
    val actionInfo: ZTNotificationActionInfo? = null,
    val tag: String? = null
) : Parcelable

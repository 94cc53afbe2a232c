/*
 * Groups the fixed values the push code shares: a notification channel name, a minimum Google Play
 * services version alongside that service's package name, strings naming message and notification
 * events, and the keys used for push payload fields.
 */
package net.dorletia.app.push

object ZTPushConstants {

    const val CHANNEL_NAME = "push-notification"
    const val MINIMUM_GPS_VERSION = 16000000
    const val GOOGLE_PLAY_SERVICE_PACKAGE = "com.google.android.gms"

    object Values {
        const val MESSAGE_DELIVERED = "delivered"
        const val MESSAGE_CLICK = "clicked"
        const val NOTIFICATION_TAP = "tapped"
        const val NOTIFICATION_DISMISS = "dismissed"
    }

    object Keys {

        const val KEY_CHANNEL = "channel"
        const val KEY_MESSAGE_ID = "zt_message_id"
        const val MESSAGE_ID = "message_id"
        const val TIME_STAMP = "timestamp"
        const val ACTION_IDENTIFIER = "action_identifier"
        const val DEEPLINK = "deeplink"
        const val CATEGORY = "category"
        const val CATEGORY_IS_FOREGROUND = "is_foreground"
        const val CLICK_ACTION = "zt_click_action"
        const val URL = "url"
    }
}

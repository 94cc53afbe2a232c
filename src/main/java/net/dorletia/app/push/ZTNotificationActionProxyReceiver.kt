/*
 * Receives notification action broadcasts. It reads the notification info from the intent, tracks
 * the event, removes the notification if auto-cancel applies, then passes the info to the
 * background callback. Intents without info are ignored.
 */
package net.dorletia.app.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ZTNotificationActionProxyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            ZTPush.getNotificationInfo(it)?.let { notificationInfo ->
                val shouldCancelNotification = ZTPush.notificationConfiguration?.notificationChannel?.autoCancel ?:true
                ZTPush.trackEvent(notificationInfo)
                if (shouldCancelNotification && context != null) {
                    ZTPush.removeNotification(context, notificationInfo.localNotificationId, notificationInfo.tag)
                }
                ZTPush.onBackGroundActionCallBack?.invoke(notificationInfo)

            }
        }
    }

}

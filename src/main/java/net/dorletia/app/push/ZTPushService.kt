/*
 * Connects Firebase Cloud Messaging callbacks to the app. Each refreshed registration token is
 * handed to ZetaClient's user and then logged. Each incoming message is logged and then passed to
 * ZTPush together with the application context, which outlives this service.
 */
package net.dorletia.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.logger.ZTLogger

class ZTPushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        ZetaClient.user.updatePushToken(token)
        ZTLogger.log(message = "Push notification token:$token")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        ZTLogger.log(message = "Push Message:${message.data}")
        ZTPush.handleMessage(applicationContext, message)
    }
}

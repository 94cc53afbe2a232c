/*
 * Runs one FCM data payload, read from a JSON file, through the push service under Robolectric and
 * prints what it produced. It first configures ZTPush and its two callbacks, then hands the
 * payload to a freshly created service, then lists the posted notifications. It also prints what
 * ZetaClient recorded. Finally it sends the first notification's delete intent and prints the
 * record again.
 */
package net.dorletia.app.push

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Color
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import net.dorletia.app.zetacore.ZetaClient
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The example: does the host's and the app's part under Robolectric for one FCM data payload.
 * Run: mvn -q test -Dtest=PushExample -Dpayload=FILE (default: src/test/resources/sample-payload.json).
 */
@RunWith(RobolectricTestRunner::class)
class PushExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // The path comes from the payload system property; without it, the bundled sample file is
        // used.
        val file = File(System.getProperty("payload") ?: "src/test/resources/sample-payload.json")
        val json = JSONObject(file.readText())
        // Only top-level keys are taken, and each value is read with getString, so nested objects
        // reach the service as their JSON text.
        val data = json.keys().asSequence().associateWith { json.getString(it) }
        println("Payload from $file: $data")

        ZTPush.initConfig(ZTNotificationConfig(color = Color.BLUE,
            notificationChannel = ZTNotificationChannel("offers", "Offers", "Offers and news")))
        ZTPush.setActionBackgroundCallback { println("Background action callback: $it") }
        ZTPush.setNonZtNotificationCallback { println("Non-ZT message callback: ${it.data}") }

        // create() runs the service's onCreate before the message is delivered, as the system
        // would.
        val service = Robolectric.buildService(ZTPushService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())

        val posted = manager.activeNotifications
        println("Posted notifications: ${posted.size}")
        posted.forEach {
            val notification = it.notification
            println("  id=${it.id} tag=${it.tag} channel=${notification.channelId}" +
                " title=${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}" +
                " text=${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                " actions=${notification.actions?.map { action -> action.title } ?: emptyList()}")
        }
        // The events printed here are those the receive step tracked, such as the delivered event.
        printRecord()

        posted.firstOrNull()?.let {
            println("Swiping away notification ${it.id}")
            it.notification.deleteIntent.send()
            // send() only queues the broadcast, and idling the main looper lets the receiver run
            // before the second printout.
            shadowOf(Looper.getMainLooper()).idle()
            printRecord()
        }
    }

    private fun printRecord() {
        println("Core stand-in: push component=${ZetaClient.pushComponent?.javaClass?.simpleName}" +
            " push token=${ZetaClient.user.pushToken}")
        ZetaClient.event.trackedEvents.forEach { (name, data) -> println("  event $name $data") }
    }
}

/*
 * Tests ZTPush and ZTPushService under Robolectric. Each test builds FCM messages, feeds them to a
 * new service instance and then checks three things: the notifications the system manager holds,
 * the events ZetaClient recorded, and the callbacks ZTPush made. ZTPush and ZetaClient are
 * singletons whose state outlives a test, so reset clears the config, the non-ZT callback and the
 * event list before each one. The first group checks each job end to end, and the second checks
 * the parsing, fallback and intent rules those jobs depend on.
 */
package net.dorletia.app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import net.dorletia.app.zetacore.ZetaClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZTPushTest {

    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * This is the very list ZetaClient.event appends to, so tests read tracked events from it
     * directly. Because it lives in a singleton it keeps entries between tests unless it is
     * cleared.
     */
    private val events = ZetaClient.event.trackedEvents
    /**
     * Each test gets a new instance and a new list, which is why reset registers the background
     * callback again.
     */
    private val backgroundCallbacks = mutableListOf<ZTNotificationInfo>()

    private val zt = mapOf(ZTPush.KEY_TITLE to "Sale", ZTPush.KEY_BODY to "Half off", ZTPush.KEY_MESSAGE_ID to "m1")
    private val actions = """[{"action_title":"Yes","action_value":"yes","action_is_foreground":false},
        {"action_title":"No","action_value":"no","action_is_foreground":false},
        {"action_title":"Open","action_value":"open","action_is_foreground":true}]"""

    @Before
    fun reset() {
        // Tests that skip initConfig therefore see ZTPush with no config, which is how the default
        // channel case is reached.
        ZTPush.notificationConfiguration = null
        ZTPush.onNonZtNotificationCallBack = null
        ZTPush.setActionBackgroundCallback { backgroundCallbacks.add(it) }
        events.clear()
    }

    private fun receive(data: Map<String, String>) {
        val service = Robolectric.buildService(ZTPushService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())
    }

    /** Posts the message as the only notification and returns it. */
    private fun post(data: Map<String, String>): Notification {
        // Earlier notifications are cleared so that single() below sees only this message's
        // notification. Some tests post several times in a row.
        manager.cancelAll()
        receive(data)
        // single() throws if the message posted nothing or more than one notification.
        return manager.activeNotifications.single().notification
    }

    private fun config(autoCancel: Boolean = true, enableAppLaunch: Boolean = true) = ZTNotificationConfig(
        smallIcon = 7, color = Color.BLUE, enableAppLaunch = enableAppLaunch,
        notificationChannel = ZTNotificationChannel("offers", "Offers", "Offers and news", false, autoCancel, 5)
    )

    private fun sendAndIdle(intent: PendingIntent) {
        intent.send()
        // PendingIntent.send only queues delivery, and idling the main looper runs the receiver
        // before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun clickAction(event: Pair<String, Map<String, Any>>) = event.second["zt_click_action"] as Map<String, Any>

    // Jobs

    @Test
    fun initConfigRegistersAndConfiguresNotifications() {
        ZTPush.initConfig(config())
        val notification = post(zt)

        // initConfig registers ZTPush itself as ZetaClient's push component.
        assertSame(ZTPush, ZetaClient.pushComponent)
        assertEquals("offers", notification.channelId)
        assertEquals(7, notification.smallIcon.resId)
        assertEquals(Color.BLUE, notification.color)
    }

    @Test
    fun ztMessagePostsNotificationAndTracksDelivered() {
        val notification = post(zt + mapOf(ZTPush.KEY_TAG to "t", ZTPush.KEY_COUNT to "3", ZTPush.KEY_STICKY to "true",
            ZTPush.KEY_ACTION_LIST to actions))

        assertEquals("t", manager.activeNotifications.single().tag)
        // reset cleared the config, so the notification falls back to a channel with id default
        // and name Default.
        assertEquals("default", notification.channelId)
        assertEquals("Default", manager.getNotificationChannel("default").name)
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Half off", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(3, notification.number)
        // The sticky value "true" makes the notification ongoing.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("Yes", "No", "Open"), notification.actions.map { it.title.toString() })
        // Dismissal is routed to a broadcast receiver, not an activity.
        assertTrue(shadowOf(notification.deleteIntent).isBroadcast)
        val (name, data) = events.single()
        assertEquals("delivered", name)
        assertEquals("push-notification", data["channel"])
        assertEquals("m1", (data["zt_message_id"] as Map<*, *>)["message_id"])
        // The timestamp matches the UTC pattern of ZTDeviceUtil.formatDateToIso, for example
        // 2026-01-02T03:04:05.678Z.
        assertTrue(((data["zt_message_id"] as Map<*, *>)["timestamp"] as String).matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
    }

    @Test
    fun otherMessageGoesToNonZtCallback() {
        val received = mutableListOf<RemoteMessage>()
        ZTPush.setNonZtNotificationCallback { received.add(it) }
        // A payload with a title alone goes to the non-ZT callback and posts nothing, whereas
        // title plus body without a message id still posts, as
        // intentWithoutMessageIdIsIgnoredByReceiver shows.
        receive(mapOf(ZTPush.KEY_TITLE to "Only a title"))

        assertEquals("Only a title", received.single().data[ZTPush.KEY_TITLE])
        assertTrue(manager.activeNotifications.isEmpty())
        // handleMessage returns false for this message, and that result is what sends it to the
        // non-ZT callback.
        assertFalse(ZTPush.handleMessage(context, received.single()))
        assertTrue(events.isEmpty())
    }

    @Test
    fun newTokenGoesToTheUser() {
        // The service passes the new token to ZetaClient.user.updatePushToken.
        Robolectric.buildService(ZTPushService::class.java).create().get().onNewToken("t1")

        assertEquals("t1", ZetaClient.user.pushToken)
    }

    @Test
    fun backgroundActionTracksItsValueCancelsAndCallsBack() {
        val notification = post(zt + (ZTPush.KEY_ACTION_LIST to actions))
        // This drops the delivered event from posting, so single() below sees only the click.
        events.clear()
        // Action 0 is Yes, and its action_is_foreground is false, so its intent goes to the
        // background receiver rather than an activity.
        sendAndIdle(notification.actions[0].actionIntent)

        val (name, data) = events.single()
        assertEquals("clicked", name)
        // The action's value becomes action_identifier and its title becomes category.
        assertEquals(mapOf("action_identifier" to "yes", "category" to "Yes", "is_foreground" to false), clickAction(events.single()))
        assertEquals("m1", (data["zt_message_id"] as Map<*, *>)["message_id"])
        assertEquals("yes", backgroundCallbacks.single().actionInfo?.actionValue)
        // With no config set, a background action still removes the notification.
        assertTrue(manager.activeNotifications.isEmpty())
    }

    @Test
    fun dismissTracksDismissedAndCallsBack() {
        val notification = post(zt)
        events.clear()
        sendAndIdle(notification.deleteIntent)

        assertEquals("clicked", events.single().first)
        // A dismissal is tracked under the clicked event name, with dismissed as the action
        // identifier.
        assertEquals("dismissed", clickAction(events.single())["action_identifier"])
        // The background callback also fires on dismissal, with intentAction set to
        // NOTIFICATION_ACTION_DISMISS.
        assertEquals(ZTPush.NOTIFICATION_ACTION_DISMISS, backgroundCallbacks.single().intentAction)
    }

    @Test
    fun openedFromNotificationReadsInfoAndTracksTap() {
        val notification = post(zt + mapOf(ZTPush.KEY_DEEP_LINK to "app://sale/1", ZTPush.KEY_EXTRA to "x", ZTPush.KEY_TAG to "t"))
        // getNotificationInfo rebuilds the info from the extras on the content intent that the tap
        // would deliver.
        val info = ZTPush.getNotificationInfo(shadowOf(notification.contentIntent).savedIntent)!!
        events.clear()
        ZTPush.trackEvent(info)

        // A deep link makes the content intent ACTION_VIEW, and the info carries the posted
        // notification id so the app can cancel that notification.
        assertEquals(ZTNotificationInfo("m1", manager.activeNotifications.single().id, "Sale", "Half off",
            Intent.ACTION_VIEW, null, "app://sale/1", "x", null, "t"), info)
        assertEquals(mapOf("action_identifier" to "tapped", "deeplink" to "app://sale/1"), clickAction(events.single()))
        // Besides the click action map, a tap with a deep link also records the link under url.
        assertEquals("app://sale/1", events.single().second["url"])
    }

    @Test
    fun removeNotificationCancelsByIdAndTag() {
        post(zt + (ZTPush.KEY_TAG to "t"))
        ZTPush.removeNotification(context, manager.activeNotifications.single().id, "t")

        assertTrue(manager.activeNotifications.isEmpty())
    }

    @Test
    fun playServicesMissingIsReported() {
        val statuses = mutableListOf<PlayServicesStatus>()
        // Robolectric has no Play services package installed by default, so the check reports
        // MISSING_GPS.
        ZTPush.checkGooglePlayServicesStatus(context) { statuses.add(it) }

        assertEquals(listOf(PlayServicesStatus.MISSING_GPS), statuses)
    }

    // Rules the jobs rest on

    @Test
    fun payloadRulesAndFallbacks() {
        // Upper-case TRUE still counts as sticky, and priority and visibility are given by their
        // NotificationCompat constant names.
        val given = ZTPush.prepareNotificationData(zt + mapOf(
            ZTPush.KEY_COLOR to "#FF0000", ZTPush.KEY_STICKY to "TRUE", ZTPush.KEY_COUNT to "4",
            ZTPush.KEY_PRIORITY to "PRIORITY_HIGH", ZTPush.KEY_VISIBILITY to "SECRET",
            ZTPush.KEY_ACTION_LIST to """[{"action_title":"Yes","action_value":"yes","action_is_foreground":false},
                {"action_title":"Bad","action_is_foreground":false}]"""
        ))
        assertEquals(Color.RED, given.color)
        assertTrue(given.isSticky)
        assertEquals(4, given.count)
        assertEquals(NotificationCompat.PRIORITY_HIGH, given.priority)
        assertEquals(NotificationCompat.VISIBILITY_SECRET, given.visibility)
        assertEquals(listOf("yes"), given.actions?.map { it.actionId })

        // The colour parses without a leading #, so 00FF00 gives Color.GREEN.
        assertEquals(Color.GREEN, ZTPush.prepareNotificationData(mapOf(ZTPush.KEY_COLOR to "00FF00")).color)

        ZTPush.initConfig(config())
        // There is no colour key here, so the colour comes from the config (BLUE). Unparseable
        // count, priority and visibility fall back to 0, PRIORITY_DEFAULT and VISIBILITY_PUBLIC.
        val fallback = ZTPush.prepareNotificationData(zt + mapOf(
            ZTPush.KEY_COUNT to "many", ZTPush.KEY_PRIORITY to "URGENT", ZTPush.KEY_VISIBILITY to "HIDDEN"
        ))
        assertEquals(Color.BLUE, fallback.color)
        assertFalse(fallback.isSticky)
        assertEquals(0, fallback.count)
        assertEquals(NotificationCompat.PRIORITY_DEFAULT, fallback.priority)
        assertEquals(NotificationCompat.VISIBILITY_PUBLIC, fallback.visibility)
    }

    @Test
    fun contentIntentPrefersClickActionThenDeepLinkThenLauncher() {
        val launcher = ComponentName(context.packageName, "net.dorletia.app.push.MainActivity")
        // A launcher activity is registered so the app-launch fallback has something to resolve
        // to.
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val deepLink = shadowOf(post(zt + (ZTPush.KEY_DEEP_LINK to "app://sale")).contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, deepLink.action)
        assertEquals("app://sale", deepLink.dataString)

        val both = zt + mapOf(ZTPush.KEY_DEEP_LINK to "app://sale", ZTPush.KEY_CLICK_ACTION to "app.OPEN_SALE")
        // When both are present, the click action beats the deep link.
        assertEquals("app.OPEN_SALE", shadowOf(post(both).contentIntent).savedIntent.action)

        // With neither a click action nor a deep link, the content intent targets the app's
        // launcher activity.
        assertEquals(launcher, shadowOf(post(zt).contentIntent).savedIntent.component)

        ZTPush.initConfig(config(enableAppLaunch = false))
        // With app launch disabled and no click action or deep link, no content intent is set at
        // all.
        assertNull(post(zt).contentIntent)
    }

    @Test
    fun foregroundActionAndBareActionIdentifiers() {
        // Action 2 is Open, whose action_is_foreground is true, so its intent starts an activity
        // and does not go to the receiver.
        val foreground = shadowOf(post(zt + (ZTPush.KEY_ACTION_LIST to actions)).actions[2].actionIntent)
        assertTrue(foreground.isActivity)
        val info = ZTPush.getNotificationInfo(foreground.savedIntent)!!
        ZTPush.trackEvent(info)
        // An info with NOTIFICATION_ACTION and no action info is treated as a plain tap.
        ZTPush.trackEvent(info.copy(intentAction = ZTPush.NOTIFICATION_ACTION, actionInfo = null))

        // events[0] is the delivered event from posting, so drop(1) leaves the two events tracked
        // here.
        assertEquals(listOf("open", "tapped"), events.drop(1).map { clickAction(it)["action_identifier"] })
        assertEquals(true, clickAction(events[1])["is_foreground"])
    }

    @Test
    fun intentWithoutMessageIdIsIgnoredByReceiver() {
        val notification = post(mapOf(ZTPush.KEY_TITLE to "Sale", ZTPush.KEY_BODY to "Half off"))
        events.clear()
        // The notification is posted without a message id, so the receiver tracks nothing and
        // makes no callback on dismissal.
        sendAndIdle(notification.deleteIntent)

        assertTrue(events.isEmpty())
        assertTrue(backgroundCallbacks.isEmpty())
    }

    @Test
    fun autoCancelOffLeavesNotificationAfterAction() {
        ZTPush.initConfig(config(autoCancel = false))
        val notification = post(zt + (ZTPush.KEY_ACTION_LIST to actions))
        // Action 1 is No, which is a background action.
        sendAndIdle(notification.actions[1].actionIntent)

        assertEquals("no", backgroundCallbacks.single().actionInfo?.actionValue)
        // With autoCancel false, the notification stays after the action and FLAG_AUTO_CANCEL is
        // not set.
        assertEquals(1, manager.activeNotifications.size)
        assertEquals(0, notification.flags and Notification.FLAG_AUTO_CANCEL)
    }

    @Test
    fun channelIsBuiltFromConfig() {
        ZTPush.initConfig(config())
        post(zt)
        val channel = manager.getNotificationChannel("offers")

        assertEquals("Offers", channel.name)
        assertEquals("Offers and news", channel.description)
        assertFalse(channel.canShowBadge())
        assertEquals("android.resource://${context.packageName}/5", channel.sound.toString())
    }

    @Test
    fun playServicesDisabledOutdatedAndCurrent() {
        fun statusWith(enabled: Boolean, version: Long): List<PlayServicesStatus> {
            // Each call installs a package under the Play services name with the given enabled
            // flag and version code, then collects what the check reports.
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = ZTPushConstants.GOOGLE_PLAY_SERVICE_PACKAGE
                longVersionCode = version
                applicationInfo = ApplicationInfo().apply {
                    packageName = ZTPushConstants.GOOGLE_PLAY_SERVICE_PACKAGE
                    this.enabled = enabled
                }
            })
            return mutableListOf<PlayServicesStatus>().also { statuses ->
                ZTPush.checkGooglePlayServicesStatus(context) { statuses.add(it) }
            }
        }

        // A disabled package reports ENABLE_GPS even with a high version.
        assertEquals(listOf(PlayServicesStatus.ENABLE_GPS), statusWith(false, 20000000))
        // Versions 15999999 and 16000000 sit either side of the limit: the first reports
        // UPDATE_GPS and the second reports nothing.
        assertEquals(listOf(PlayServicesStatus.UPDATE_GPS), statusWith(true, 15999999))
        assertEquals(emptyList<PlayServicesStatus>(), statusWith(true, 16000000))
    }
}

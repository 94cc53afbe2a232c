/*
 * Turns push data messages into posted Android notifications and reports their delivery and clicks
 * as push events. A message passes the key check in handleMessage, prepareNotificationData parses
 * its string map into ZTNotificationData, and postTheNotification creates the channel on Android O
 * and later, builds the notification, attaches content, delete and button intents, posts it under
 * a time-based id and records delivery. Every intent gets the same extras from
 * setNotificationDataToIntent, and getNotificationInfo reads them back into a ZTNotificationInfo
 * that trackEvent reports. The shared state is notificationConfiguration and two callbacks, all
 * set through setters. Each read of the configuration has a fallback, so posting works before
 * initConfig, with defaults.
 */
package net.dorletia.app.push

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import net.dorletia.app.zetacore.ZetaClient
import net.dorletia.app.zetacore.common.ZTDeviceUtil
import net.dorletia.app.zetacore.common.ZTSystem
import net.dorletia.app.zetacore.components.ZTPushComponent
import net.dorletia.app.zetacore.logger.ZTLogger
import org.json.JSONArray

/**
 * A singleton, so the configuration and callbacks are shared by the whole process; as a
 * ZTPushComponent it also supplies the device token through fetchDeviceToken.
 */
object ZTPush : ZTPushComponent() {

    /**
     * Extra name for the locally generated int id, which is separate from the string message id
     * that comes in the payload.
     */
    const val KEY_LOCAL_NOTIFICATION_ID = "com.zmp.android.push.LOCAL_ID"
    /**
     * Each of these keys is read from the payload's data map and is also reused as an extra name
     * on the intents built below.
     */
    const val KEY_TITLE = "com.zmp.android.title"
    const val KEY_COLLAPSE = "com.zmp.android.collapse"
    const val KEY_BODY = "com.zmp.android.body"
    const val KEY_COLOR = "com.zmp.android.color"
    const val KEY_SOUND = "com.zmp.android.sound"
    const val KEY_DEEP_LINK = "com.zmp.android.deeplink"
    const val KEY_STICKY = "com.zmp.android.sticky"
    const val KEY_PRIORITY = "com.zmp.android.notification_priority"
    const val KEY_IMAGE = "com.zmp.android.image"
    const val KEY_COUNT = "com.zmp.android.notification_count"
    const val KEY_VISIBILITY = "com.zmp.android.visibility"
    const val KEY_TAG = "com.zmp.android.tag"
    const val KEY_MESSAGE_ID = "com.zmp.android.message_id"
    const val KEY_EXTRA = "com.zmp.android.extra"
    const val KEY_ICON = "com.zmp.android.icon"
    const val KEY_CLICK_ACTION = "com.zmp.android.click_action"
    const val KEY_ACTION_LIST = "com.zmp.android.actions"
    /**
     * Used whenever the configuration has no channel, or the channel leaves one of these fields
     * null.
     */
    const val DEFAULT_NOTIFICATION_CHANNEL_ID = "default"
    const val DEFAULT_NOTIFICATION_CHANNEL_DESC =  "Default notifications channel"
    const val DEFAULT_NOTIFICATION_CHANNEL_NAME = "Default"
    /**
     * Extra names for a button's data, written by setNotificationDataToActionIntent and read back
     * by getNotificationInfo.
     */
    const val KEY_NOTIFICATION_ACTION_NAME = "action_title"
    const val KEY_NOTIFICATION_ACTION_DESCRIPTION = "action_description"
    const val KEY_NOTIFICATION_ACTION_VALUE = "action_value"
    const val KEY_NOTIFICATION_ACTION_ICON = "action_icon"
    const val KEY_NOTIFICATION_ACTION_IS_FORE_GROUND = "action_is_foreground"

    /**
     * Stays null until setActionBackgroundCallback replaces it.
     */
    internal var onBackGroundActionCallBack: ((ZTNotificationInfo) -> Unit)? = null
    /**
     * handleMessage passes messages that fail isZTRemoteMessage to this callback; while it is null
     * they are only rejected.
     */
    internal var onNonZtNotificationCallBack: ((RemoteMessage) -> Unit)? = null
    /**
     * Intent actions for broadcasts to ZTNotificationActionProxyReceiver;
     * getNotificationActionIdentifier maps the first to the button's value and the second to
     * "dismissed".
     */
    const val NOTIFICATION_ACTION = "net.dorletia.app.push.ACTION"
    const val NOTIFICATION_ACTION_DISMISS = "net.dorletia.app.push.ACTION_DELETE"

    /**
     * Lookup is exact and case-sensitive: "PRIORITY_HIGH" gives PRIORITY_HIGH, but "high" or a
     * missing key falls back to PRIORITY_DEFAULT in getNotificationPriority, which is also the
     * value of "PRIORITY_NONE".
     */
    private val notificationPriorityMap = mapOf(
        "PRIORITY_DEFAULT" to NotificationCompat.PRIORITY_DEFAULT,
        "PRIORITY_HIGH" to NotificationCompat.PRIORITY_HIGH,
        "PRIORITY_LOW" to NotificationCompat.PRIORITY_LOW,
        "PRIORITY_MAX" to NotificationCompat.PRIORITY_MAX,
        "PRIORITY_MIN" to NotificationCompat.PRIORITY_MIN,
        "PRIORITY_NONE" to NotificationCompat.PRIORITY_DEFAULT
    )

    /**
     * Keys are matched exactly; getNotificationVisibility returns VISIBILITY_PUBLIC for a missing
     * or unknown value.
     */
    private val notificationVisibilityMap = mapOf(
        "PRIVATE" to NotificationCompat.VISIBILITY_PRIVATE,
        "PUBLIC" to NotificationCompat.VISIBILITY_PUBLIC,
        "SECRET" to NotificationCompat.VISIBILITY_SECRET
    )

    /**
     * Null until initConfig; its small icon, channel fields, color, autoCancel and enableAppLaunch
     * each have a default when it or the field is null.
     */
    internal var notificationConfiguration: ZTNotificationConfig? = null

    /**
     * Stores the configuration for later posts and registers this object with ZetaClient as its
     * push component.
     */
    fun initConfig(config: ZTNotificationConfig) {
        notificationConfiguration = config
        ZetaClient.subscribePushComponent(this)
    }

    /**
     * The default small icon is worked out at call time from the configuration's icon, or else the
     * app's own icon. Returns false after handing a foreign message to the callback, so the caller
     * can handle it some other way.
     */
    fun handleMessage(
        context: Context,
        remoteMessage: RemoteMessage,
        @DrawableRes smallIcon: Int = notificationConfiguration?.smallIcon ?: context.applicationInfo.icon
    ): Boolean {
        if (!isZTRemoteMessage(remoteMessage)) {
            onNonZtNotificationCallBack?.invoke(remoteMessage)
            return false
        }
        // A bad color string or a malformed action list makes parsing throw, and the exception
        // leaves handleMessage before anything is posted; the large icon is always null on this
        // path.
        postTheNotification(
            context = context, notificationData = prepareNotificationData(remoteMessage.data),
            smallIcon = smallIcon, largeIcon = null
        )
        return true
    }

    /**
     * Steps in order: channel, builder, content and delete intents, buttons, then notify and
     * delivery tracking; the local id must exist before any PendingIntent, because each one uses
     * it as its request code.
     */
    internal fun postTheNotification(
        context: Context, notificationData: ZTNotificationData,
        @DrawableRes smallIcon: Int, @DrawableRes largeIcon: Int?
    ) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Resolved outside the version check because NotificationCompat.Builder takes the id on
        // every version; below Android O it is ignored.
        val channelId = notificationConfiguration?.notificationChannel?.id ?: DEFAULT_NOTIFICATION_CHANNEL_ID

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val channelName = notificationConfiguration?.notificationChannel?.name ?: DEFAULT_NOTIFICATION_CHANNEL_NAME
            val channelDesc = notificationConfiguration?.notificationChannel?.description ?: DEFAULT_NOTIFICATION_CHANNEL_DESC
            // Fixed at IMPORTANCE_DEFAULT; from Android O the channel's importance rules, so the
            // payload priority set on the builder matters only on older versions.
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(
                channelId,
                channelName,
                importance
            )
            val shouldShowBadge = notificationConfiguration?.notificationChannel?.showBadge ?: true
            channel.setShowBadge(shouldShowBadge)
            channel.description = channelDesc
            val notificationSoundId =  notificationConfiguration?.notificationChannel?.notificationSound
            notificationSoundId?.let {soundId ->
                if (soundId != 0) {
                    val sound = Uri.parse("android.resource://" + context.applicationInfo.packageName + "/" + soundId)
                    val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build()
                    channel.setSound(sound, audioAttributes)
                }
            }

            // This runs on every post; for an id that already exists Android keeps the channel's
            // sound and importance, so later configuration changes to those do not reach it.
            notificationManager.createNotificationChannel(channel)
        }

        // The payload may name a drawable; getDrawableId gives 0 when the name is empty or not
        // found, and then the smallIcon argument is used.
        val customSmallIcon = getDrawableId(context, notificationData.icon)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(if (customSmallIcon == 0) smallIcon else customSmallIcon)
            .setContentTitle(notificationData.title)
            .setContentText(notificationData.body)
            .setPriority(notificationData.priority)
            .setVisibility(notificationData.visibility)
            .setOngoing(notificationData.isSticky)
        // Auto-cancel defaults to true, so a tap dismisses the notification unless the channel
        // configuration turns it off.
        val autoCancel = notificationConfiguration?.notificationChannel?.autoCancel ?: true
        builder.setAutoCancel(autoCancel)
        // A color of 0 means none, which is what getColor returns when neither the payload nor the
        // configuration gives one; a payload of "#00000000" also parses to 0 and is skipped.
        if (notificationData.color != 0) {
            builder.setColor(notificationData.color)
        }

        largeIcon?.let {
            val largeIconBitmap = IconCompat.createWithResource(context, it).toIcon(context)
            builder.setLargeIcon(largeIconBitmap)
        }

        // A missing or non-numeric count parses to 0, so no badge number is set.
        if (notificationData.count > 0) {
            builder.setNumber(notificationData.count)
        }

        // One id serves as the notify id, as the request code of every PendingIntent and as the
        // KEY_LOCAL_NOTIFICATION_ID extra.
        val localNotificationId = getNotificationNextId()
        setNotificationContentIntent(notificationData, localNotificationId, context, builder)

        // Buttons are added in payload order; each gets its own PendingIntent from
        // prepareNotificationAction.
        notificationData.actions?.forEach {
            builder.addAction(
                prepareNotificationAction(
                    context, localNotificationId, it, notificationData
                )
            )
        }

        // The tag and id together identify the notification, so removeNotification must get the
        // same tag to cancel it.
        notificationData.tag?.let {
            notificationManager.notify(it, localNotificationId, builder.build())
        } ?: notificationManager.notify(localNotificationId, builder.build())
        // Sent after notify with the payload message id, which is an empty string when the message
        // passed the check through title and body alone.
        trackNotificationDelivered(notificationData.id)

    }

    /**
     * Precedence comes from the order of these steps: the deep link sets the content intent, a
     * click action then overwrites it, and the launcher is used only when neither exists; the
     * delete intent is always set.
     */
    private fun setNotificationContentIntent(
        notificationData: ZTNotificationData,
        notificationId: Int,
        context: Context,
        notificationBuilder: NotificationCompat.Builder
    ) {
        if (!notificationData.deepLink.isNullOrEmpty()) {
            // ACTION_VIEW with the link as data; getNotificationInfo reads the deep link from
            // intent.data, so it finds it only on this kind of intent.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(notificationData.deepLink))
            setNotificationDataToIntent(notificationId, intent, notificationData)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) // Reuse the top activity if it already handles the deep link
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
            // FLAG_IMMUTABLE stops whoever sends it from changing the intent.
            val actionPendingIntent = PendingIntent.getActivity(
                context, notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            intent.putExtra(KEY_LOCAL_NOTIFICATION_ID, notificationId)
            notificationBuilder.setContentIntent(actionPendingIntent)
        }

        // Opens the activity that declares this action in its intent filter.
        // That activity must be declared inside the manifest.
        if (!notificationData.clickAction.isNullOrEmpty()) {
            // Only an action is set, with no component, so the system resolves the activity
            // through its intent filters.
            val intent = Intent(notificationData.clickAction)
            setNotificationDataToIntent(notificationId, intent, notificationData)
            val clickActionPendingIntent = PendingIntent.getActivity(
                context, notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            notificationBuilder.setContentIntent(clickActionPendingIntent)
        }

        //it will trigger the broadcast receiver when you dismiss/clear the notification
        val deleteIntent = Intent(context, ZTNotificationActionProxyReceiver::class.java)
        // An explicit component plus this action sets it apart from button broadcasts, which use
        // NOTIFICATION_ACTION with the same request code.
        deleteIntent.setAction(NOTIFICATION_ACTION_DISMISS)
        deleteIntent.putExtra(KEY_LOCAL_NOTIFICATION_ID, notificationId)
        setNotificationDataToIntent(notificationId, deleteIntent, notificationData)
        val deletePendingIntent = PendingIntent.getBroadcast(context, notificationId,
            deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        notificationBuilder.setDeleteIntent(deletePendingIntent)

        //If the push notification has neither deeplink nor clickAction,
        //then take a click action of app launch
        if (shouldSetLauncher(notificationData)) {
            // Returns null when the app has no launcher activity; the notification then gets no
            // content intent.
            val intent = context.applicationContext.packageManager.getLaunchIntentForPackage(context.applicationInfo.packageName)
            // setFlags replaces the flags the launch intent already had, leaving only these two.
            intent?.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent?.let {launcherIntent ->
                setNotificationDataToIntent(notificationId, launcherIntent, notificationData)
                val launcherActivityPendingIntent = PendingIntent.getActivity(
                    context, notificationId,
                    launcherIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                notificationBuilder.setContentIntent(launcherActivityPendingIntent)
            }
        }
    }

    /**
     * A foreground button opens an activity chosen by the action id. A background button sends a
     * broadcast to ZTNotificationActionProxyReceiver. Both carry the notification extras plus the
     * button's own.
     */
    internal fun prepareNotificationAction(
        context: Context, localNotificationId: Int, action: ZTNotificationActionData,
        notificationData: ZTNotificationData
    ): NotificationCompat.Action {

        val pendingIntent = if (action.isForeGround) {
            // The action id becomes the intent action, so an activity filtering on that exact
            // string must exist; getNotificationActionIdentifier later matches it against the
            // action value extra.
            val intent = Intent(action.actionId)
            setNotificationDataToIntent(localNotificationId, intent, notificationData)
            setNotificationDataToActionIntent(intent, action)
            // This shares the notification's request code with the content intent; PendingIntents
            // are matched without their extras, so they stay distinct only while the action
            // strings differ.
            PendingIntent.getActivity(
                context,
                localNotificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            val intent = Intent(context, ZTNotificationActionProxyReceiver::class.java)
            intent.setAction(NOTIFICATION_ACTION)
            // The category keeps the background buttons of one notification apart; without it
            // they share one PendingIntent, which carries the extras of the last button.
            intent.addCategory(action.actionId)
            setNotificationDataToIntent(localNotificationId, intent, notificationData)
            setNotificationDataToActionIntent(intent, action)
            PendingIntent.getBroadcast(context,
                localNotificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // The icon is looked up by name, and getDrawableId gives 0 when it is missing or not
        // found.
        return NotificationCompat.Action(
            getDrawableId(context, action.icon), action.name, pendingIntent
        )
    }

    /**
     * Accepted when both title and body are present, or when a message id is. For example, {title,
     * body} passes, {title} alone fails, and {message_id} alone passes.
     */
    internal fun isZTRemoteMessage(remoteMessage: RemoteMessage): Boolean {
        val data = remoteMessage.data
        return (data.containsKey(KEY_TITLE) && data.containsKey(KEY_BODY))
                || data.containsKey(KEY_MESSAGE_ID)
    }

    /**
     * Missing keys become empty strings or nulls, and missing flags, counts, priority and
     * visibility fall back to their defaults; the color and action parsers can throw on malformed
     * input.
     */
    internal fun prepareNotificationData(remoteMessage: Map<String, String>): ZTNotificationData {
        val title = remoteMessage[KEY_TITLE] ?: ""
        val body = remoteMessage[KEY_BODY] ?: ""
        val color = getColor(remoteMessage[KEY_COLOR] ?: "")
        val sound = remoteMessage[KEY_SOUND] ?: ""
        val deepLink = remoteMessage[KEY_DEEP_LINK] ?: ""
        // String.toBoolean is true only for "true", ignoring case; "1" or "yes" give false.
        val isSticky = remoteMessage[KEY_STICKY]?.toBoolean() ?: false
        val priority = getNotificationPriority(remoteMessage[KEY_PRIORITY] ?: "")
        val image = remoteMessage[KEY_IMAGE]
        val count = remoteMessage[KEY_COUNT]?.toIntOrNull() ?: 0
        val visibility = getNotificationVisibility(remoteMessage[KEY_VISIBILITY] ?: "")
        val tag = remoteMessage[KEY_TAG]
        val extra = remoteMessage[KEY_EXTRA]
        val messageId = remoteMessage[KEY_MESSAGE_ID] ?: ""
        val icon = remoteMessage[KEY_ICON] ?: ""
        val clickAction = remoteMessage[KEY_CLICK_ACTION] ?: ""
        val actions = getNotificationActions(remoteMessage[KEY_ACTION_LIST])
        val collapseKey = remoteMessage[KEY_COLLAPSE]


        // Arguments are positional up to actions, so their order must follow the
        // ZTNotificationData constructor.
        return ZTNotificationData(
            messageId, title, body, icon, isSticky, clickAction, deepLink, color, extra, image,
            sound, priority, count, visibility, tag, actions = actions, collapseKey
        )
    }

    /**
     * A null or empty string gives an empty list. Otherwise the string must be a JSON array of
     * objects, or JSONArray or getJSONObject throws. An element is dropped when fromJson returns
     * null, so two objects with one rejected give a one-item list.
     */
    private fun getNotificationActions(actions: String?): List<ZTNotificationActionData> {
        var actionsList = ArrayList<ZTNotificationActionData>()
        if (!actions.isNullOrEmpty()) {
            val jsonArray = JSONArray(actions)

            // Iterate over each object in the array
            for (objIndex in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(objIndex)
                ZTNotificationActionData.fromJson(jsonObject.toString())?.let { actionsList.add(it) }
            }
        }

        return actionsList
    }

    @SuppressLint("DiscouragedApi")
    internal fun getDrawableId(context: Context, icon: String?): Int {
        // getIdentifier looks the name up among drawables of the application id's package and
        // returns 0 when nothing matches, for example a name with a file extension.
        if (!icon.isNullOrEmpty()) {
            // Retrieve the resource ID by its name
            return context.resources.getIdentifier(icon, "drawable", ZTDeviceUtil.getApplicationId(context))
        }
        return 0
    }

    private fun getNotificationPriority(value: String): Int {
        return notificationPriorityMap[value] ?: NotificationCompat.PRIORITY_DEFAULT
    }

    private fun getNotificationVisibility(value: String): Int {
        return notificationVisibilityMap[value] ?: NotificationCompat.VISIBILITY_PUBLIC
    }

    /**
     * A "#" is added when missing, so "FF0000" parses as red and "80FF0000" as half-transparent
     * red. A color name like "red" becomes "#red", which Color.parseColor rejects with an
     * exception. An empty value falls back to the configuration color, or 0.
     */
    private fun getColor(value: String): Int {
        return if (value.isNotEmpty()) {
            val colorStr = if (value.startsWith("#")) value else "#$value"
            Color.parseColor(colorStr)
        } else {
            notificationConfiguration?.color ?: 0
        }
    }

    /**
     * True whenever the deep link is null or empty, whether or not a click action exists.
     */
    internal fun shouldLaunchTheApp(notificationData: ZTNotificationData): Boolean {
        return notificationData.deepLink.isNullOrEmpty()
    }

    /**
     * The local id, the message id and the sticky flag are always written. Other fields are
     * written only when non-empty, so a reader gets null for them. The deep link extra is written
     * here, but getNotificationInfo takes the link from the intent data instead.
     */
    internal fun setNotificationDataToIntent(
        localNotificationId: Int, intent: Intent,
        notificationData: ZTNotificationData
    ) {
        intent.putExtra(KEY_LOCAL_NOTIFICATION_ID, localNotificationId)
        intent.putExtra(KEY_MESSAGE_ID, notificationData.id)
        if (!notificationData.clickAction.isNullOrEmpty()) {
            intent.putExtra(KEY_CLICK_ACTION, notificationData.clickAction)
        }
        if (!notificationData.deepLink.isNullOrEmpty()) {
            intent.putExtra(KEY_DEEP_LINK, notificationData.deepLink)
        }
        if (notificationData.tag?.isNotEmpty() == true) {
            intent.putExtra(KEY_TAG, notificationData.tag)
        }
        if (notificationData.extra?.isNotEmpty() == true) {
            intent.putExtra(KEY_EXTRA, notificationData.extra)
        }
        if (notificationData.body.isNotEmpty()) {
            intent.putExtra(KEY_BODY, notificationData.body)
        }
        if (notificationData.title.isNotEmpty()) {
            intent.putExtra(KEY_TITLE, notificationData.title)
        }
        if (!notificationData.collapseKey.isNullOrEmpty()) {
            intent.putExtra(KEY_COLLAPSE, notificationData.collapseKey)
        }

        intent.putExtra(KEY_STICKY, notificationData.isSticky)
    }

    /**
     * Value and name are always written, even when empty; getNotificationInfo builds button info
     * only when both are non-empty.
     */
    private fun setNotificationDataToActionIntent(
        intent: Intent,
        actionData: ZTNotificationActionData
    ) {
        intent.putExtra(KEY_NOTIFICATION_ACTION_VALUE, actionData.actionId)
        intent.putExtra(KEY_NOTIFICATION_ACTION_NAME, actionData.name)

        if (!actionData.description.isNullOrEmpty()) {
            intent.putExtra(KEY_NOTIFICATION_ACTION_DESCRIPTION, actionData.description)
        }
        intent.putExtra(KEY_NOTIFICATION_ACTION_IS_FORE_GROUND, actionData.isForeGround)
    }

    /**
     * Replaces any earlier callback; only one is kept.
     */
    fun setActionBackgroundCallback(onBackGroundActionCallBack: (ZTNotificationInfo) -> Unit) {
        this.onBackGroundActionCallBack = onBackGroundActionCallBack
    }

    /**
     * Replaces any earlier callback; only one is kept.
     */
    fun setNonZtNotificationCallback(onNonZtNotificationCallBack: (RemoteMessage) -> Unit) {
        this.onNonZtNotificationCallBack = onNonZtNotificationCallBack
    }

    /**
     * Returns null when the intent has no message id. That covers notifications that passed the
     * check through title and body only, as well as intents not built here. A missing local id
     * reads as 0.
     */
    fun getNotificationInfo(intent: Intent): ZTNotificationInfo? {
        val intentAction = intent.action
        val id = intent.getStringExtra(KEY_MESSAGE_ID) ?: ""
        val clickAction = intent.getStringExtra(KEY_CLICK_ACTION)
        val deepLink = intent.data?.toString()
        val title = intent.getStringExtra(KEY_TITLE) ?: ""
        val body = intent.getStringExtra(KEY_BODY) ?: ""
        val extra = intent.getStringExtra(KEY_EXTRA)
        val localNotificationId = intent.getIntExtra(KEY_LOCAL_NOTIFICATION_ID, 0)
        val actionTitle = intent.getStringExtra(KEY_NOTIFICATION_ACTION_NAME) ?: ""
        val actionDescription = intent.getStringExtra(KEY_NOTIFICATION_ACTION_DESCRIPTION)
        val actionValue = intent.getStringExtra(KEY_NOTIFICATION_ACTION_VALUE) ?: ""
        val isActionForeground = intent.getBooleanExtra(KEY_NOTIFICATION_ACTION_IS_FORE_GROUND, false)
        val tag = intent.getStringExtra(KEY_TAG)
        // Button info needs both extras: content, delete and launcher intents lack them, so action
        // is null for those.
        val action = if (actionTitle.isNotEmpty() && actionValue.isNotEmpty()) {
            ZTNotificationActionInfo(
                name = actionTitle, description = actionDescription, actionValue = actionValue,
                isForeGround = isActionForeground
            )
        } else {
            null
        }

        return if (id.isNotEmpty()) {
            ZTNotificationInfo(
                id, localNotificationId, title, body, intentAction, clickAction, deepLink, extra,
                action, tag
            )
        } else null
    }

    /**
     * With no deep link and no click action, the app launch is used unless the configuration sets
     * enableAppLaunch to false; a null configuration counts as enabled.
     */
    internal fun shouldSetLauncher(notificationData: ZTNotificationData): Boolean {
        if (!notificationData.deepLink.isNullOrEmpty()) return false
        if (!notificationData.clickAction.isNullOrEmpty()) return false
        if (notificationConfiguration?.enableAppLaunch ?: true) return true
        return false
    }

    /**
     * The tag must match the one used when posting; with a null tag only the untagged notification
     * with that id is cancelled.
     */
    fun removeNotification(context: Context, notificationId: Int, tag: String? = null) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(tag, notificationId)
        ZTLogger.log(message = "Notification removed:$notificationId")
    }

    /**
     * toInt keeps the low 32 bits of the millisecond count, so ids can also be negative.
     */
    internal fun getNotificationNextId(): Int {
        val time = ZTSystem.currentTimeMillis() // Use current time as the uniqueID

        // The long time is truncated to int by casting.
        // This may result in duplicate IDs when two notifications are posted in quick succession.
        return time.toInt()
    }

    /**
     * Sends a "delivered" push event whose nested map holds the message id and an ISO timestamp of
     * when it was sent.
     */
    fun trackNotificationDelivered(notificationId: String) {
        val messageId = mapOf<String, String>(
            "message_id" to notificationId,
            "timestamp" to ZTDeviceUtil.formatDateToIso(ZTSystem.currentTimeMillis())
        )
        val eventData = mapOf<String, Any>(
            "zt_message_id" to messageId, "channel" to "push-notification"
        )
        ZetaClient.event.trackPushEvent("delivered", eventData)
    }

    /**
     * Sends a "clicked" event; when the intent carries a deep link, it appears both inside the
     * click action map and as "url".
     */
    fun trackEvent(notificationInfo: ZTNotificationInfo) {
        val messageId = mapOf<String, String>(
            "message_id" to notificationInfo.id,
            "timestamp" to ZTDeviceUtil.formatDateToIso(ZTSystem.currentTimeMillis())
        )
        val clickAction = mutableMapOf<String, Any>(
            "action_identifier" to getNotificationActionIdentifier(notificationInfo)
        )
        if (notificationInfo.deepLink != null) {
            clickAction["deeplink"] = notificationInfo.deepLink
        }
        if (notificationInfo.actionInfo != null) {
            clickAction["category"] = notificationInfo.actionInfo.name
            clickAction["is_foreground"] = notificationInfo.actionInfo.isForeGround
        }
        val eventData = mutableMapOf<String, Any>(
            "zt_message_id" to messageId, "channel" to "push-notification",
            "zt_click_action" to clickAction
        )
        if (notificationInfo.deepLink != null) {
            eventData["url"] = notificationInfo.deepLink
        }
        ZetaClient.event.trackPushEvent("clicked", eventData)
    }

    /**
     * A background button broadcast yields its action value, and a dismiss yields "dismissed". A
     * foreground button's intent action equals its action value, so that value is returned.
     * Content taps by deep link, click action or launcher, and a button broadcast without a value,
     * fall through to "tapped".
     */
    private fun getNotificationActionIdentifier(notificationInfo: ZTNotificationInfo): String {
        val intentAction = notificationInfo.intentAction
        return if (intentAction == NOTIFICATION_ACTION) {
            notificationInfo.actionInfo?.actionValue ?: "tapped"
        } else if (intentAction == NOTIFICATION_ACTION_DISMISS) {
            "dismissed"
        } else if (!intentAction.isNullOrEmpty()
            && intentAction == notificationInfo.actionInfo?.actionValue) {
           intentAction
        } else {
            "tapped"
        }
    }

    /**
     * Asynchronous: the callback runs once the Firebase task completes, with the token or with
     * null on failure.
     */
    override fun fetchDeviceToken(onDeviceToken: (String?) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onDeviceToken(task.result)
            } else {
                onDeviceToken(null)
            }
        }
    }

    /**
     * Calls back at most once, and not at all when Play services is installed, enabled and new
     * enough. Any exception, such as the package not being found, is reported as MISSING_GPS.
     */
    fun checkGooglePlayServicesStatus(context: Context, result: (PlayServicesStatus) -> Unit) {
        try {
            val pm = context.packageManager

            // Get package info
            @Suppress("DEPRECATION")
            val googlePackage = pm.getPackageInfo("com.google.android.gms", 0)

            // Check whether Google Play services is enabled
            val appInfo = pm.getApplicationInfo("com.google.android.gms", 0)
            val isEnabled = appInfo.enabled

            if (!isEnabled) {
                result(PlayServicesStatus.ENABLE_GPS)
                return
            }
            val version: Long

            // longVersionCode exists from Android P; older versions only offer the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = googlePackage.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                version = googlePackage.versionCode.toLong()
            }

            if (version < ZTPushConstants.MINIMUM_GPS_VERSION) {
                result(PlayServicesStatus.UPDATE_GPS)
            }
        } catch (e: Exception) {
            result(PlayServicesStatus.MISSING_GPS)
        }
    }
}

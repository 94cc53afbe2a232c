package net.dorletia.app.push

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * A Class that provides a configuration for the Push Notifications
 * @param [smallIcon] Optional parameter that represents the icon resource identifier
 * @param [color] An Optional ColorInt that represents the color for the notification is the small
 * icon
 * @param [enableAppLaunch] An optional Boolean to disable and enable the launch of the app when the
 * user taps on the notification, Defaults to true
 * @param notificationChannel A non null [ZTNotificationChannel] that represents the channel to be set up
 */


data class ZTNotificationConfig(@DrawableRes val smallIcon: Int? = null,
                                @ColorInt val color: Int? = null, val enableAppLaunch: Boolean = true,
                                val notificationChannel: ZTNotificationChannel)

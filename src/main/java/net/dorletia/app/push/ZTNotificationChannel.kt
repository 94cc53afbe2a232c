package net.dorletia.app.push

import androidx.annotation.RawRes

/**
 *
 * A class that represents a notification channel
 * Following should be defined to set up a notiification channel
 * @param id An immutable String representing the channel ID
 * @param name A String representation of the channel name
 * @param description A String that represents the Description of the channel
 * @param [showBadge] An Optional Boolean that tells whether we need to show badge, Defaults to true
 * @param [autoCancel] An Optional Boolean that represents whether the notification should be dismissed upon
 * tapping on the notification, Defaults to true
 * @param notificationSound A Raw audio file to be played when the notification is received.
 */



data class ZTNotificationChannel(val id: String, val name: String, val description:String, val showBadge: Boolean = true,
                                 val autoCancel: Boolean = true,
                                 @RawRes val notificationSound: Int? = null)

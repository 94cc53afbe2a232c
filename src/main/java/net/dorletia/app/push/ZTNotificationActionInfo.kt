/*
 * Parcelable value holding an action's name, optional description, value and foreground flag.
 */
package net.dorletia.app.push

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class ZTNotificationActionInfo(val name: String, val description: String?,
                                    val actionValue: String, val isForeGround: Boolean) : Parcelable

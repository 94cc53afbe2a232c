/*
 * Parses one notification action from a JSON string into a Parcelable value that can be put into
 * Android intents or bundles. Any parse failure is logged and returns null instead of throwing.
 */
package net.dorletia.app.push

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import net.dorletia.app.zetacore.logger.ZTLogger

import org.json.JSONObject

@Parcelize
data class ZTNotificationActionData(val name: String, val icon: String?,
                                    val description: String?,
                                    val actionId: String, val isForeGround: Boolean) : Parcelable {
    companion object {
        fun fromJson(data: String): ZTNotificationActionData? {
            return try {
                val actionJson = JSONObject(data)
                // The action_title, action_value and action_is_foreground keys are required.
                // getString and getBoolean throw a JSONException when a key is missing, and the
                // catch turns that into null.
                val actionName = actionJson.getString("action_title")
                val actionId = actionJson.getString("action_value")
                val isActionForeground = actionJson.getBoolean("action_is_foreground")
                // The icon and description are optional, so an absent key gives null rather than
                // failing the whole parse.
                val icon: String? = if (actionJson.has("action_icon")) actionJson.getString("action_icon") else null
                val description: String? = if (actionJson.has("action_description")) actionJson.getString("action_description") else null

                ZTNotificationActionData(
                        name = actionName,
                        icon = icon,
                        description = description,
                        actionId = actionId,
                        isForeGround = isActionForeground
                )

            } catch (exc: Exception) {
                // Catching Exception also covers invalid JSON syntax in data itself. The full raw
                // string is logged.
                ZTLogger.log(message = "Malformed notification action Json:$data")
                null
            }

        }
    }
}

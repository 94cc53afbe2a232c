// Stand-in for the SDK core (net.dorletia.app.zetacore), which this repository lacks: it keeps
// what the push module hands it, so that a run can show it, and sends nothing to any server.
package net.dorletia.app.zetacore

import net.dorletia.app.zetacore.components.ZTPushComponent
import net.dorletia.app.zetacore.logger.ZTLogger

object ZetaClient {

    var pushComponent: ZTPushComponent? = null
        private set

    val event = Event()
    val user = User()

    fun subscribePushComponent(component: ZTPushComponent) {
        pushComponent = component
    }

    class Event {
        /** Each tracked event, name and data, in the order it came. */
        val trackedEvents = mutableListOf<Pair<String, Map<String, Any>>>()

        fun trackPushEvent(eventName: String, eventData: Map<String, Any>) {
            trackedEvents.add(eventName to eventData)
            ZTLogger.log(message = "Push event $eventName:$eventData")
        }
    }

    class User {
        var pushToken: String? = null
            private set

        fun updatePushToken(token: String) {
            pushToken = token
            ZTLogger.log(message = "User push token:$token")
        }
    }
}

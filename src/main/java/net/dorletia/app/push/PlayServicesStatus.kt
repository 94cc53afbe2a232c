/*
 * Pairs each Google Play services problem state with a title and a message string for telling the
 * user about it.
 */
package net.dorletia.app.push

/**
 * Enum to denote the status of google GooglePlayServices
 */
enum class PlayServicesStatus(val title: String, val message: String) {
    ENABLE_GPS("Enable Google Play Services","ZTPush won't work unless you enable Google Play services"),
    UPDATE_GPS("Update Google Play Services","You are currently using outdated Google Play services. Please update them."),
    MISSING_GPS("Unable to locate Google Play Service","Unable to verify Google Play Services version")
}

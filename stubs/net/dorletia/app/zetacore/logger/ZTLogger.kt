// Stand-in for the SDK core (net.dorletia.app.zetacore): its logger, on android.util.Log.
package net.dorletia.app.zetacore.logger

import android.util.Log

object ZTLogger {
    private const val TAG = "ZetaCore"

    fun log(message: String) {
        Log.d(TAG, message)
    }
}

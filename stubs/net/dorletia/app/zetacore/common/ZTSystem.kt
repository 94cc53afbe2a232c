// Stand-in for the SDK core (net.dorletia.app.zetacore): its clock.
package net.dorletia.app.zetacore.common

object ZTSystem {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}

// Stand-in for the SDK core (net.dorletia.app.zetacore): the push component that ZetaClient keeps.
package net.dorletia.app.zetacore.components

abstract class ZTPushComponent {
    abstract fun fetchDeviceToken(onDeviceToken: (String?) -> Unit)
}

/*
 * Exposes four Tauri commands on Android for products, purchases, restores and entitlements; each
 * one rejects its invoke with the same message, so callers receive an error and never any store
 * data.
 */
package studio.prisavo.plugins.epiap

import android.app.Activity
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin

@TauriPlugin
class EpIapPlugin(private val activity: Activity) : Plugin(activity) {

    /**
     * Each command rejects without reading any arguments from the invoke.
     */
    @Command
    fun getProducts(invoke: Invoke) {
        invoke.reject("In-app purchases are not yet supported on Android")
    }

    @Command
    fun purchase(invoke: Invoke) {
        invoke.reject("In-app purchases are not yet supported on Android")
    }

    @Command
    fun restorePurchases(invoke: Invoke) {
        invoke.reject("In-app purchases are not yet supported on Android")
    }

    @Command
    fun getEntitlements(invoke: Invoke) {
        invoke.reject("In-app purchases are not yet supported on Android")
    }
}

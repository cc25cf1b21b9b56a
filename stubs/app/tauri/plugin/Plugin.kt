// Stand-in for the Tauri runtime's Plugin base class: loaded with the WebView, destroyed with the
// app, and its events go as JSON to the listeners that the host registered (JS addPluginListener).
package app.tauri.plugin

import android.app.Activity
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList

abstract class Plugin(activity: Activity) {
    private val listeners = CopyOnWriteArrayList<(String, String) -> Unit>()

    fun addEventListener(listener: (event: String, json: String) -> Unit) {
        listeners += listener
    }

    open fun load(webView: WebView) {}

    open fun onDestroy() {}

    fun trigger(event: String, data: JSObject) = emit(event, data.toString())

    fun triggerObject(event: String, data: Any) = emit(event, Invoke.toJson(data))

    private fun emit(event: String, json: String) = listeners.forEach { it(event, json) }
}

// Stand-in for the Tauri runtime's JSObject: a JSONObject with a getter that takes a default.
package app.tauri.plugin

import org.json.JSONObject

class JSObject(json: String = "{}") : JSONObject(json) {
    fun getString(name: String, defaultValue: String?): String? =
        if (has(name) && !isNull(name)) getString(name) else defaultValue
}

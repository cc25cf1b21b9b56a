package studio.prisavo.plugins.epstems

import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import android.view.WindowManager
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

/**
 * Plugin bus: `epstems` — keep-alive during long renders + content-URI
 * filename lookup.
 *
 * # Keep-alive
 *
 * [keepAliveBegin] sets `FLAG_KEEP_SCREEN_ON` on the activity window so the
 * device stays awake for the duration of a long operation; [keepAliveEnd]
 * clears it. The flag is window-scoped, so repeated calls are harmless.
 * `keepAliveProgress` is a no-op that always resolves.
 *
 * # Content-URI display name
 *
 * [displayName] resolves a `content://` URI to its document filename as
 * reported by the provider. The result has no `name` if the provider
 * won't say.
 */
@TauriPlugin
class EpStemsPlugin(private val activity: Activity) : Plugin(activity) {

    /**
     * Resolves only after the flag is applied, so awaiting callers know the screen is held on.
     */
    @Command
    fun keepAliveBegin(invoke: Invoke) {
        // Window flags must be touched on the UI thread. The flag is
        // idempotent so repeated/overlapping begin-end is benign.
        activity.runOnUiThread {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            invoke.resolve()
        }
    }

    /**
     * Exists so callers can report progress without any effect on the window.
     */
    @Command
    fun keepAliveProgress(invoke: Invoke) {
        // No-op: always resolve so fire-and-forget callers never reject.
        invoke.resolve()
    }

    /**
     * Clears the flag outright with no counting, so one end cancels every earlier begin.
     */
    @Command
    fun keepAliveEnd(invoke: Invoke) {
        activity.runOnUiThread {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            invoke.resolve()
        }
    }

    @Command
    fun displayName(invoke: Invoke) {
        // A missing or null uri skips the lookup and resolves an empty object.
        val args = invoke.parseArgs(DisplayNameArgs::class.java)
        val result = JSObject()
        val uriStr = args.uri
        if (uriStr != null) {
            try {
                val uri = Uri.parse(uriStr)
                // query() may return null for an unknown provider; the safe call then leaves the
                // result without a name.
                activity.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        // Only the first row is read; a null column is treated the same as no row.
                        result.put("name", cursor.getString(0))
                    }
                }
            } catch (e: Exception) {
                // Best-effort lookup: resolve without a name instead of
                // rejecting.
            }
        }
        invoke.resolve(result)
    }
}

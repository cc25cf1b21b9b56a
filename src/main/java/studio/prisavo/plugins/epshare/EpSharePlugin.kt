package studio.prisavo.plugins.epshare

import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.core.content.FileProvider
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin
import java.io.File

/** Files older than this in `cache/ep-share/` are reaped at the start of
 *  the next share. */
internal const val STALE_SHARE_MS = 60 * 60 * 1000L

/**
 * Plugin bus: `epshare` — present the Android share sheet (`ACTION_SEND`)
 * for a file handed over from JS as `{ filename, dataBase64, mimeType }`.
 *
 * The bytes are written to `cache/ep-share/<timestamp>/<sanitized>`, exposed
 * through a `content://` URI from the AndroidX `FileProvider`, and offered
 * via a chooser intent. Stale cache entries are reaped on the next share so
 * the directory stays bounded.
 */
@TauriPlugin
class EpSharePlugin(private val activity: Activity) : Plugin(activity) {

    /**
     * Rejects on missing arguments, undecodable base64, a failed write, a missing FileProvider
     * path and a failed chooser launch; resolves only once the chooser activity has been started.
     */
    @Command
    fun shareFile(invoke: Invoke) {
        val args = invoke.getArgs()
        val filename = args.optString("filename", "")
        val dataBase64 = args.optString("dataBase64", "")
        // A missing mimeType falls back to a generic binary type, so the share target still
        // receives a typed stream.
        val mimeType = args.optString("mimeType", "application/octet-stream")
        if (filename.isEmpty() || dataBase64.isEmpty()) {
            invoke.reject("Invalid arguments: filename and dataBase64 required")
            return
        }

        // Base64.DEFAULT tolerates line breaks in the payload; malformed input throws
        // IllegalArgumentException, which becomes a rejection instead of a crash.
        val bytes = try {
            Base64.decode(dataBase64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            invoke.reject("Invalid base64 data", e)
            return
        }

        // Reap stale entries (older than 1 hour) before writing the new
        // one, so the directory size stays bounded.
        val cacheDir = File(activity.cacheDir, "ep-share").apply { mkdirs() }
        val cutoff = System.currentTimeMillis() - STALE_SHARE_MS
        // listFiles() returns null if the directory could not be created or read, so the reap is
        // skipped rather than failing the share.
        cacheDir.listFiles()?.forEach { child ->
            if (child.lastModified() < cutoff) {
                child.deleteRecursively()
            }
        }

        // Per-share subdirectory keeps siblings from clobbering each
        // other if two shares are in flight concurrently.
        val shareDir = File(cacheDir, System.currentTimeMillis().toString())
            .apply { mkdirs() }
        // Only the last path segment survives, so "a/b/c.pdf" is written as "c.pdf" inside the
        // per-share directory.
        val outFile = File(shareDir, sanitize(filename))
        try {
            outFile.writeBytes(bytes)
        } catch (e: Exception) {
            invoke.reject("Failed to write temp file: ${e.message}", e)
            return
        }

        // ── FileProvider URI ────────────────────────────────────────
        // The authority string must match the <provider> entry in the
        // AndroidManifest.xml.
        val authority = "${activity.packageName}.fileprovider"
        val uri = try {
            // Throws IllegalArgumentException when the file lies outside every path the provider
            // declares, not only on an authority mismatch.
            FileProvider.getUriForFile(activity, authority, outFile)
        } catch (e: IllegalArgumentException) {
            invoke.reject(
                "FileProvider misconfigured ($authority): ${e.message}",
                e,
            )
            return
        }

        // ── Share-sheet intent ──────────────────────────────────────
        // ACTION_SEND with FLAG_GRANT_READ_URI_PERMISSION hands the
        // share target a read grant for the URI.
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Chooser wrapper triggers the OS share-sheet UI instead of a
        // silent default-app pickup.
        val chooser = Intent.createChooser(sendIntent, "Share ${outFile.name}").apply {
            // The grant is repeated on the chooser itself, since the chooser is the intent
            // actually started.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.runOnUiThread {
            try {
                activity.startActivity(chooser)
                // Resolution means the sheet was shown, not that the user picked a target or the
                // share completed.
                invoke.resolve()
            } catch (e: Exception) {
                invoke.reject("Failed to present share sheet: ${e.message}", e)
            }
        }
    }

    /**
     * Strip path separators from the suggested filename so a malicious
     * or buggy caller can't traverse the cache directory.
     */
    private fun sanitize(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        // A name ending in a separator leaves nothing after it, so a fixed fallback keeps the file
        // inside the share directory.
        return if (base.isEmpty()) "shared.bin" else base
    }
}

package studio.prisavo.ep_patchstudio

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host example: runs the calls in the file that `-Dcalls=FILE` names, one a line as
 * `<plugin class> <command> <json args>`, and prints each answer, event and started activity.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = TauriHost(print = true)
        for (line in File(System.getProperty("calls")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            println("> $line")
            // limit = 3 keeps the JSON args whole even when they hold spaces. A line without args
            // sends {}.
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            host.call(parts[0], parts[1], parts.getOrElse(2) { "{}" })
        }
        host.destroy()
    }
}

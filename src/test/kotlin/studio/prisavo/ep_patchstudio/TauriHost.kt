package studio.prisavo.ep_patchstudio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.util.concurrent.CopyOnWriteArrayList
import midi.FakeMidiService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the Tauri host's part under Robolectric: publishes the MIDI stand-in, starts MainActivity,
 * creates each plugin by its class with that activity and loads it once, listens to its events,
 * runs its commands and prints (and keeps) one line per answer, event and started activity.
 */
class TauriHost(private val print: Boolean = false) {
    val midi: FakeMidiService = FakeMidiService.install()
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A concurrent list, because events may come from plugin threads while the test reads it.
     */
    val lines: MutableList<String> = CopyOnWriteArrayList()
    val started: MutableList<Intent> = ArrayList()
    private val plugins = LinkedHashMap<String, Plugin>()

    init {
        // Each test is a new app process with a new data directory: FileProvider's cache of its
        // roots, static in the sandbox, starts empty too.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * One instance per class name. Later calls reuse it, so load runs only once.
     */
    fun plugin(className: String): Plugin = plugins.getOrPut(className) {
        val plugin = Class.forName(className).getConstructor(Activity::class.java).newInstance(activity) as Plugin
        // The listener is added before load, so events emitted during load are kept.
        plugin.addEventListener { event, json -> out("event $event $json") }
        plugin.load(activity.webView)
        plugin
    }

    /** Runs [command] with [args] and returns its answer: `resolve <json>` or `reject <json>`. */
    fun call(className: String, command: String, args: String = "{}"): String {
        val answers = send(className, command, args)
        // The answer may come from a posted callback or another thread, so wait for it.
        until { answers.isNotEmpty() }
        out(answers[0])
        // Takes every activity started since the last call, in start order.
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: break
            started += intent
            out("started " + describe(intent))
        }
        return answers[0]
    }

    /** Hands [command] to its plugin; the list gets the answer when the plugin gives it. */
    fun send(className: String, command: String, args: String = "{}"): List<String> {
        val plugin = plugin(className)
        val method = plugin.javaClass.getMethod(command, Invoke::class.java)
        // A public method without @Command fails the call instead of running.
        check(method.isAnnotationPresent(Command::class.java)) { "$command is no @Command" }
        val answers = CopyOnWriteArrayList<String>()
        method.invoke(plugin, Invoke(JSObject(args)) { kind, json -> answers += "$kind $json" })
        return answers
    }

    /** Lets the main looper and the plugins' threads run until [done], for 10 s at most. */
    fun until(done: () -> Boolean) {
        // The deadline counts real time, not the paused looper's clock.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no answer in 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // One more idle runs whatever the last answer posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun destroy() = plugins.values.forEach { it.onDestroy() }

    private fun out(line: String) {
        lines += line
        if (print) println(line)
    }

    /**
     * Extras are sorted by key so the printed line is the same on each run. A nested Intent, such
     * as the chooser's, is printed in full.
     */
    private fun describe(intent: Intent): String = "$intent" + (intent.extras?.let { extras ->
        extras.keySet().sorted().joinToString(", ", " extras {", "}") { key ->
            val value = extras.get(key)
            "$key=" + if (value is Intent) describe(value) else value
        }
    } ?: "")
}

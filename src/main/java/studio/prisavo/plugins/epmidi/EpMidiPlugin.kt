/*
 * Bridges Android's MIDI service to a Tauri webview: it lists device ports, sends SysEx bytes to
 * ports the app writes to, and listens on ports the app reads from, forwarding each complete SysEx
 * message as an event. Opened devices and ports are cached in three maps guarded by one lock and
 * reused by later commands until the port is closed or the device is removed. Device opening is
 * asynchronous, so the work after it runs on the plugin's handler thread. Incoming bytes pass
 * through SysexBuffer, which assembles framed messages before emitting them.
 */
package studio.prisavo.plugins.epmidi

import android.app.Activity
import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.HandlerThread
import android.webkit.WebView

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin

private const val SYSEX_START: Int = 0xF0
private const val SYSEX_END: Int = 0xF7
/**
 * Cap on one buffered incoming message, 4,194,304 bytes including the start byte.
 */
private const val MAX_SYSEX_BYTES: Int = 4 * 1024 * 1024
/**
 * Largest slice handed to a single port.send call; a 600-byte message goes out as 256, 256 and 88.
 */
private const val SEND_CHUNK: Int = 256

@TauriPlugin
class EpMidiPlugin(private val activity: Activity) : Plugin(activity) {
    /**
     * Device callbacks and asynchronous device opens run on this thread's looper, not the main
     * thread.
     */
    private val handlerThread: HandlerThread =
        HandlerThread("ep-midi").apply { start() }
    private val handler: Handler = Handler(handlerThread.looper)
    private val lock = Any()
    /**
     * Keyed by the Android device id; at most one open MidiDevice per id is kept.
     */
    private val openDevices: MutableMap<Int, MidiDevice> = HashMap()
    /**
     * Keyed by full "deviceId:tx:portNumber" strings, holding ports that sendSysex writes to.
     */
    private val inputPorts: MutableMap<String, MidiInputPort> = HashMap()
    // Key: "deviceId:rx:portNumber" for output ports we open for receive
    private val outputPorts: MutableMap<String, OpenInput> = HashMap()

    /**
     * Set in load, so load must run before any command or device enumeration.
     */
    private lateinit var midiManager: MidiManager

    override fun load(webView: WebView) {
        midiManager = activity.getSystemService(Context.MIDI_SERVICE) as MidiManager
        // Only removals release cached objects; an added device just triggers a fresh
        // device-change event.
        midiManager.registerDeviceCallback(object : MidiManager.DeviceCallback() {
            override fun onDeviceAdded(device: MidiDeviceInfo) {
                emitDeviceChange()
            }
            override fun onDeviceRemoved(device: MidiDeviceInfo) {
                handleDeviceRemoved(device)
            }
        }, handler)
        emitDeviceChange()
    }

    private fun handleDeviceRemoved(info: MidiDeviceInfo) {
        val androidId = info.id
        // Closers are gathered under the lock and run after it is released, so the lock is not
        // held while ports and devices close.
        val toClose = ArrayList<() -> Unit>()
        synchronized(lock) {
            // Keys are matched by parsing them, so every cached port of the removed device is
            // dropped, whatever its port number.
            val inKeys = inputPorts.keys.filter { parseId(it)?.deviceId == androidId }
            for (key in inKeys) {
                val port = inputPorts.remove(key)
                if (port != null) toClose.add { port.close() }
            }
            val outKeys = outputPorts.keys.filter { parseId(it)?.deviceId == androidId }
            for (key in outKeys) {
                val open = outputPorts.remove(key)
                if (open != null) toClose.add {
                    open.port.disconnect(open.receiver)
                    open.port.close()
                }
            }
            val device = openDevices.remove(androidId)
            if (device != null) toClose.add { device.close() }
        }
        for (closer in toClose) {
            // Each close is wrapped separately so one failure does not stop the remaining ports or
            // the device from closing.
            runCatching { closer() }
        }
        emitDeviceChange()
    }

    @Command
    fun listMidiDevices(invoke: Invoke) {
        invoke.resolveObject(enumerateDevices())
    }

    @Command
    fun sendSysex(invoke: Invoke) {
        val args = invoke.getArgs()
        val deviceId = args.optString("device_id", "")
        val data = args.optJSONArray("data")
        if (deviceId.isEmpty() || data == null) {
            invoke.reject("Invalid arguments: device_id and data required")
            return
        }
        val portId = parseId(deviceId)
        if (portId == null || portId.role != "tx") {
            invoke.reject("Invalid output device id: $deviceId")
            return
        }

        // Each value keeps only its low eight bits, so 240 and -16 both become 0xF0; the bytes are
        // not checked for SysEx framing here.
        val bytes = ByteArray(data.length()) { (data.getInt(it) and 0xFF).toByte() }
        // A cached port skips device lookup entirely and sends on the calling thread.
        val cached = synchronized(lock) { inputPorts[deviceId] }
        if (cached != null) {
            trySend(invoke, cached, bytes)
            return
        }
        withDevice(portId.deviceId, invoke) { device ->
            val port = synchronized(lock) {
                inputPorts[deviceId]
                    ?: device.openInputPort(portId.portNumber)?.also { inputPorts[deviceId] = it }
            }
            if (port == null) {
                invoke.reject("Failed to open MIDI input port for $deviceId")
                return@withDevice
            }
            trySend(invoke, port, bytes)
        }
    }

    @Command
    fun openMidiInput(invoke: Invoke) {
        val deviceId = invoke.getArgs().optString("device_id", "")
        val portId = parseId(deviceId)
        if (portId == null || portId.role != "rx") {
            invoke.reject("Invalid input device id: $deviceId")
            return
        }
        // Opening an already open input succeeds without doing anything.
        synchronized(lock) {
            if (outputPorts.containsKey(deviceId)) {
                invoke.resolve()
                return
            }
        }
        withDevice(portId.deviceId, invoke) { device ->
            synchronized(lock) {
                if (outputPorts.containsKey(deviceId)) {
                    invoke.resolve()
                    return@withDevice
                }
            }
            val outputPort = device.openOutputPort(portId.portNumber)
            if (outputPort == null) {
                invoke.reject("Failed to open MIDI output port for $deviceId")
                return@withDevice
            }
            // One buffer per open port, so partial messages from different devices are never
            // mixed.
            val buffer = SysexBuffer { message ->
                triggerObject(
                    "ep-midi://sysex-received",
                    mapOf(
                        "device_id" to deviceId,
                        "data" to message.map { it.toInt() and 0xFF },
                    ),
                )
            }
            val receiver = object : MidiReceiver() {
                override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
                    buffer.append(msg, offset, count)
                }
            }
            // The receiver is connected before the map entry is added, so a duplicate opener must
            // undo its own connection below.
            outputPort.connect(receiver)
            // Another caller may have opened the same port meanwhile; keep only one
            val added = synchronized(lock) {
                if (outputPorts.containsKey(deviceId)) {
                    false
                } else {
                    outputPorts[deviceId] = OpenInput(outputPort, receiver)
                    true
                }
            }
            if (!added) {
                runCatching {
                    outputPort.disconnect(receiver)
                    outputPort.close()
                }
            }
            invoke.resolve()
        }
    }

    @Command
    fun closeMidiInput(invoke: Invoke) {
        val deviceId = invoke.getArgs().optString("device_id", "")
        // Removing under the lock first means a concurrent close or device removal cannot close
        // the same port twice.
        val open = synchronized(lock) { outputPorts.remove(deviceId) }
        if (open == null) {
            invoke.reject("Input not open: $deviceId")
            return
        }
        try {
            open.port.disconnect(open.receiver)
            open.port.close()
        } catch (_: Exception) {
        }
        invoke.resolve()
    }

    private fun enumerateDevices(): List<Map<String, String>> {
        val result = ArrayList<Map<String, String>>()
        for (device in midiManager.devices) {
            val name = deviceName(device)
            for (port in device.ports) {
                when (port.type) {
                    // Android names ports from the device's side: an input port receives data from
                    // the app, so it gets the "tx" role and is shown as an output.
                    MidiDeviceInfo.PortInfo.TYPE_INPUT -> result += mapOf(
                        "id" to "${device.id}:tx:${port.portNumber}",
                        "name" to name,
                        "direction" to "output",
                    )
                    // A device output port sends data to the app, so it becomes an "rx" id shown
                    // as an input.
                    MidiDeviceInfo.PortInfo.TYPE_OUTPUT -> result += mapOf(
                        "id" to "${device.id}:rx:${port.portNumber}",
                        "name" to name,
                        "direction" to "input",
                    )
                }
            }
        }
        return result
    }

    /**
     * Uses the name property, then the product property, then a fixed label.
     */
    private fun deviceName(info: MidiDeviceInfo): String {
        val props = info.properties
        return props.getString(MidiDeviceInfo.PROPERTY_NAME)
            ?: props.getString(MidiDeviceInfo.PROPERTY_PRODUCT)
            ?: "USB MIDI Device"
    }

    private fun findDeviceInfo(androidId: Int): MidiDeviceInfo? =
        midiManager.devices.firstOrNull { it.id == androidId }

    /**
     * Runs block with the cached device if one exists, synchronously on the caller's thread;
     * otherwise it opens the device and runs block later on the handler thread, or rejects the
     * invoke and never runs block.
     */
    private fun withDevice(
        androidId: Int,
        invoke: Invoke,
        block: (MidiDevice) -> Unit,
    ) {
        val existing = synchronized(lock) { openDevices[androidId] }
        if (existing != null) {
            block(existing)
            return
        }
        val info = findDeviceInfo(androidId)
        if (info == null) {
            invoke.reject("MIDI device not found: $androidId")
            return
        }
        midiManager.openDevice(info, { device ->
            if (device == null) {
                invoke.reject("Failed to open MIDI device: $androidId")
                return@openDevice
            }
            // If another open for the same id finished first, that device is kept and this newly
            // opened one is closed.
            val canonical = synchronized(lock) {
                openDevices[androidId] ?: device.also { openDevices[androidId] = it }
            }
            if (canonical !== device) runCatching { device.close() }
            block(canonical)
        }, handler)
    }

    private fun trySend(invoke: Invoke, port: MidiInputPort, data: ByteArray) {
        try {
            var pos = 0
            while (pos < data.size) {
                // Chunks keep their order because each slice is sent before pos advances; the
                // invoke resolves only after every chunk is sent.
                val len = minOf(SEND_CHUNK, data.size - pos)
                port.send(data, pos, len)
                pos += len
            }
            invoke.resolve()
        } catch (e: Exception) {
            // A failure partway leaves earlier chunks already sent.
            invoke.reject("Send failed: ${e.message}", e)
        }
    }

    private data class PortId(val deviceId: Int, val role: String, val portNumber: Int)

    private data class OpenInput(val port: MidiOutputPort, val receiver: MidiReceiver)

    // Port ids have the form "deviceId:role:portNumber"
    private fun parseId(id: String): PortId? {
        /**
         * Splitting "3:tx:0" gives PortId(3, "tx", 0); any id without exactly three parts or with
         * non-numeric numbers yields null, and callers check the role themselves.
         */
        val parts = id.split(":")
        if (parts.size != 3) return null
        val deviceId = parts[0].toIntOrNull() ?: return null
        val portNumber = parts[2].toIntOrNull() ?: return null
        val role = parts[1]
        return PortId(deviceId, role, portNumber)
    }

    private fun emitDeviceChange() {
        triggerObject(
            "ep-midi://device-change",
            mapOf("devices" to enumerateDevices()),
        )
    }
}

/**
 * Tracks at most one message at a time; an empty buffer means no message is in progress.
 */
private class SysexBuffer(private val onComplete: (ByteArray) -> Unit) {
    private val buffer = ArrayList<Byte>()
    private var overflowed = false

    /**
     * Bytes may arrive split across many calls, so state carries over between calls. For example
     * F0 01 F8 02 F7 emits F0 01 02 F7.
     */
    fun append(bytes: ByteArray, offset: Int, count: Int) {
        for (i in offset until offset + count) {
            val b = bytes[i].toInt() and 0xFF
            when (b) {
                // A new start byte discards any unfinished message and clears an earlier overflow.
                SYSEX_START -> {
                    buffer.clear()
                    overflowed = false
                    buffer.add(bytes[i])
                }
                SYSEX_END -> {
                    // An end byte with no start, or after overflow, emits nothing but still resets
                    // the state.
                    if (buffer.isNotEmpty() && !overflowed) {
                        buffer.add(bytes[i])
                        onComplete(buffer.toByteArray())
                    }
                    buffer.clear()
                    overflowed = false
                }
                else -> {
                    // Real-time bytes (0xF8 and above) are skipped; data is kept only inside a message
                    if (b < 0xF8 && !overflowed && buffer.isNotEmpty()) {
                        // Once the cap is reached, the partial message is dropped and the rest of
                        // its bytes are ignored until the next start or end byte.
                        if (buffer.size >= MAX_SYSEX_BYTES) {
                            buffer.clear()
                            overflowed = true
                        } else {
                            buffer.add(bytes[i])
                        }
                    }
                }
            }
        }
    }
}

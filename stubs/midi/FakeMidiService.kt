// Stand-in for Android's system MIDI service and its devices (a device is not rebuilt): it is
// published as the "midi" binder service, so the real MidiManager and MidiDevice run unchanged on
// it. Each device is a loopback: bytes sent to its input port N reach the receivers connected to
// its output port N (see ShadowMidiInputPort and ShadowMidiOutputPort).
package midi

import android.content.Context
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiReceiver
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import java.io.FileDescriptor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowServiceManager

class FakeMidiService : IMidiManager.Default() {
    private val devices = CopyOnWriteArrayList<MidiDeviceInfo>()
    private val listeners = CopyOnWriteArrayList<IMidiDeviceListener>()
    private val loopback = ConcurrentHashMap<Pair<Int, Int>, MutableList<MidiReceiver>>()
    private var nextId = 1

    /** The receivers connected to output port [port] of device [deviceId]. */
    fun receivers(deviceId: Int, port: Int): MutableList<MidiReceiver> =
        loopback.computeIfAbsent(deviceId to port) { CopyOnWriteArrayList() }

    /** Plugs in a device with one input and one output port, named [name] if it is given. */
    fun plug(name: String?) {
        val properties = Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, name) }
        val info = MidiDeviceInfo(
            MidiDeviceInfo.TYPE_USB, nextId++, 1, 1, arrayOfNulls(1), arrayOfNulls(1),
            properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN,
        )
        devices += info
        listeners.forEach { it.onDeviceAdded(info) }
    }

    fun unplug(info: MidiDeviceInfo) {
        devices.remove(info)
        listeners.forEach { it.onDeviceRemoved(info) }
    }

    override fun getDevices(): Array<MidiDeviceInfo> = devices.toTypedArray()

    override fun registerListener(token: IBinder?, listener: IMidiDeviceListener) {
        listeners += listener
    }

    /**
     * Opens every device at once, skipping the system service's permission checks.
     */
    override fun openDevice(token: IBinder?, info: MidiDeviceInfo, callback: IMidiDeviceOpenCallback) {
        callback.onDeviceOpened(DeviceServer(info), Binder())
    }

    /** One opened device: its ports open on a dummy descriptor, the bytes go by the shadows. */
    inner class DeviceServer(private val info: MidiDeviceInfo) : IMidiDeviceServer.Default() {
        fun receivers(port: Int) = this@FakeMidiService.receivers(info.id, port)

        /**
         * A new unbacked descriptor each call; the system server refuses a second open of one
         * input port.
         */
        override fun openInputPort(token: IBinder?, port: Int) = FileDescriptor()

        override fun openOutputPort(token: IBinder?, port: Int) = FileDescriptor()
    }

    companion object {
        /** Publishes a new service with one loopback device; call before MIDI_SERVICE is first asked for. */
        fun install(): FakeMidiService = FakeMidiService().also {
            ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, it)
            it.plug("Loopback MIDI")
        }
    }
}

// Stand-in for a MIDI device's byte path (Robolectric shadows, named in robolectric.properties):
// what the app sends to an input port reaches the receivers connected to the output port of the
// same number on the same FakeMidiService device.
package midi

import android.media.midi.MidiInputPort
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

private fun loopback(port: Any, portNumber: Int): MutableList<MidiReceiver> =
    ReflectionHelpers.getField<FakeMidiService.DeviceServer>(port, "mDeviceServer").receivers(portNumber)

@Implements(MidiInputPort::class)
class ShadowMidiInputPort {
    @RealObject
    private lateinit var port: MidiInputPort

    @Implementation
    protected fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
        // Delivers on the sender's thread; the real port writes to a socket.
        loopback(port, port.portNumber).forEach { it.send(msg, offset, count, timestamp) }
    }
}

@Implements(MidiOutputPort::class)
class ShadowMidiOutputPort {
    @RealObject
    private lateinit var port: MidiOutputPort

    @Implementation
    protected fun onConnect(receiver: MidiReceiver) {
        loopback(port, port.portNumber) += receiver
    }

    @Implementation
    protected fun onDisconnect(receiver: MidiReceiver) {
        loopback(port, port.portNumber) -= receiver
    }
}

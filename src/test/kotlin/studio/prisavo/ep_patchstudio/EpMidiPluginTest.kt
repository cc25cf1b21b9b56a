package studio.prisavo.ep_patchstudio

import android.media.midi.MidiReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** EpMidiPlugin against the stand-in's loopback device 1 (its input port 0 feeds its output port 0). */
@RunWith(RobolectricTestRunner::class)
class EpMidiPluginTest {
    private val host = TauriHost()
    private val midi = "studio.prisavo.plugins.epmidi.EpMidiPlugin"
    /**
     * These are the arguments of openMidiInput and closeMidiInput, naming input port 0 of device
     * 1.
     */
    private val open = """{"device_id":"1:rx:0"}"""

    /**
     * data is placed into the JSON as written, so callers pass an array's text such as
     * "[240,247]".
     */
    private fun send(data: String) = host.call(midi, "sendSysex", """{"device_id":"1:tx:0","data":$data}""")

    /**
     * Keeps only the sysex-received events and cuts each down to its data array's text. It takes
     * what follows "data": and drops the closing brace, leaving for example "[240,1,247]".
     */
    private fun received() = host.lines.filter { it.startsWith("event ep-midi://sysex-received") }
        .map { it.substringAfter("\"data\":").removeSuffix("}") }

    /** Bytes that the device itself sends on output port 0. */
    private fun feed(vararg bytes: Int) =
        host.midi.receivers(1, 0).forEach { it.send(ByteArray(bytes.size) { i -> bytes[i].toByte() }, 0, bytes.size) }

    @Test
    fun loadEmitsTheDevicesAndListGivesEachPort() {
        // After this call the listing holds a second device with id 2, as the expected list below
        // shows.
        host.midi.plug(null)
        val devices = """[{"id":"1:tx:0","name":"Loopback MIDI","direction":"output"},""" +
            """{"id":"1:rx:0","name":"Loopback MIDI","direction":"input"},""" +
            """{"id":"2:tx:0","name":"USB MIDI Device","direction":"output"},""" +
            """{"id":"2:rx:0","name":"USB MIDI Device","direction":"input"}]"""
        assertEquals("resolve $devices", host.call(midi, "listMidiDevices"))
        assertEquals("event ep-midi://device-change {\"devices\":$devices}", host.lines[0])
    }

    @Test
    fun sysexGoesOutAndComesBackAsAnEvent() {
        assertEquals("resolve null", host.call(midi, "openMidiInput", open))
        assertEquals("resolve null", send("[240,126,127,6,1,247]"))
        assertEquals(
            """event ep-midi://sysex-received {"device_id":"1:rx:0","data":[240,126,127,6,1,247]}""",
            host.lines.last { it.startsWith("event") },
        )
    }

    @Test
    fun longSysexGoesInPiecesOf256AndValuesAreMasked() {
        host.call(midi, "openMidiInput", open)
        val pieces = ArrayList<Int>()
        // This receiver is added beside the one that openMidiInput attached, and it records the
        // size of each piece that reaches the output port.
        host.midi.receivers(1, 0) += object : MidiReceiver() {
            override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
                pieces += count
            }
        }
        // This is 600 values: 240, then 598 ones, then 247. List.toString writes "[240, 1, ...]",
        // and the spaces are removed to give a JSON array.
        val long = (listOf(240) + List(598) { 1 } + listOf(247)).toString().replace(" ", "")
        assertEquals("resolve null", send(long))
        // The 600 bytes arrive as 256 + 256 + 88.
        assertEquals(listOf(256, 256, 88), pieces)
        send("[496,-16,1,-9]")
        assertEquals(listOf(long, "[240,1,247]"), received())
    }

    @Test
    fun receivedBytesAreJoinedIntoWholeMessages() {
        host.call(midi, "openMidiInput", open)
        // A lone 0xF7 with no 0xF0 before it yields nothing.
        feed(0xF7)
        // The 0xF8 inside the message is left out, and the message carries on across separate
        // feeds until 0xF7 arrives.
        feed(0xF0, 1, 0xF8, 2)
        feed(3, 0xF7)
        // A new 0xF0 drops the unfinished [240,9] and starts again.
        feed(0xF0, 9, 0xF0, 4, 0xF7)
        assertEquals(listOf("[240,1,2,3,247]", "[240,4,247]"), received())
    }

    @Test
    fun openTwiceKeepsOneReceiverAndCloseTwiceRejects() {
        assertEquals("resolve null", host.call(midi, "openMidiInput", open))
        assertEquals("resolve null", host.call(midi, "openMidiInput", open))
        // The second open adds no second receiver to the port.
        assertEquals(1, host.midi.receivers(1, 0).size)
        assertEquals("resolve null", host.call(midi, "closeMidiInput", open))
        assertEquals(0, host.midi.receivers(1, 0).size)
        assertEquals("""reject {"message":"Input not open: 1:rx:0"}""", host.call(midi, "closeMidiInput", open))
    }

    @Test
    fun removedDeviceIsClosedAndForgotten() {
        host.call(midi, "openMidiInput", open)
        send("[240,247]")
        // No plug was done in this test, so index 0 is device 1, the only device.
        host.midi.unplug(host.midi.getDevices()[0])
        // Removal is reported asynchronously. The first device-change event came from load, so
        // this waits for the second one.
        host.until { host.lines.count { it.startsWith("event ep-midi://device-change") } == 2 }
        assertEquals("""event ep-midi://device-change {"devices":[]}""", host.lines.last())
        assertTrue(host.midi.receivers(1, 0).isEmpty())
        assertEquals("""reject {"message":"Input not open: 1:rx:0"}""", host.call(midi, "closeMidiInput", open))
        // After removal, sends to device 1 reject as well, because the plugin has forgotten the
        // device.
        assertEquals("""reject {"message":"MIDI device not found: 1"}""", send("[240,247]"))
    }

    @Test
    fun badIdsAndArgumentsReject() {
        // Device 9 is unknown, "1:tx" lacks its port, data is missing, and a tx id is refused as
        // an input.
        assertEquals("""reject {"message":"MIDI device not found: 9"}""",
            host.call(midi, "sendSysex", """{"device_id":"9:tx:0","data":[1]}"""))
        assertEquals("""reject {"message":"Invalid output device id: 1:tx"}""",
            host.call(midi, "sendSysex", """{"device_id":"1:tx","data":[1]}"""))
        assertEquals("""reject {"message":"Invalid arguments: device_id and data required"}""",
            host.call(midi, "sendSysex", """{"device_id":"1:tx:0"}"""))
        assertEquals("""reject {"message":"Invalid input device id: 1:tx:0"}""",
            host.call(midi, "openMidiInput", """{"device_id":"1:tx:0"}"""))
    }
}

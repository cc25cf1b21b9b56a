/*
 * Checks EpSharePlugin.shareFile through TauriHost. It writes the decoded dataBase64 to a file in
 * a subdirectory of cacheDir/ep-share and starts a chooser that wraps an ACTION_SEND intent. That
 * intent's stream is the file's FileProvider uri, and it grants read permission. The tests also
 * cover the rejections, the fallback name for a filename ending in a separator, and removal of
 * share entries older than an hour.
 */
package studio.prisavo.ep_patchstudio

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpSharePluginTest {
    private val host = TauriHost()
    private val share = "studio.prisavo.plugins.epshare.EpSharePlugin"
    private val shareDir = File(host.activity.cacheDir, "ep-share")

    /**
     * Walks shareDir at any depth and lists only regular files, not the per-share directories.
     */
    private fun shared() = shareDir.walk().filter { it.isFile }.toList()

    @Test
    fun shareWritesTheFileAndStartsTheChooserWithItsUri() {
        val args = """{"filename":"banks/bank1.syx","dataBase64":"8H5/BgH3","mimeType":"application/x-sysex"}"""
        assertEquals("resolve null", host.call(share, "shareFile", args))
        // single() also asserts that exactly one file was written; only the part of filename after
        // its last "/" is kept as the name.
        val file = shared().single()
        assertEquals("bank1.syx", file.name)
        assertArrayEquals(byteArrayOf(0xF0.toByte(), 0x7E, 0x7F, 6, 1, 0xF7.toByte()), file.readBytes())

        val chooser = host.started.single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share bank1.syx", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/x-sysex", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The provider exposes ep-share under the path segment ep_share, and the uri keeps the
        // share's own subdirectory name.
        assertEquals("content://studio.prisavo.ep_patchstudio.fileprovider/ep_share/${file.parentFile!!.name}/bank1.syx", "$uri")
    }

    @Test
    fun missingArgumentsAndBadBase64Reject() {
        val missing = """reject {"message":"Invalid arguments: filename and dataBase64 required"}"""
        assertEquals(missing, host.call(share, "shareFile", """{"dataBase64":"AA=="}"""))
        assertEquals(missing, host.call(share, "shareFile", """{"filename":"a.syx"}"""))
        // Five characters is not a valid base64 length, so the decode fails and the call rejects.
        assertEquals("""reject {"message":"Invalid base64 data"}""", host.call(share, "shareFile", """{"filename":"a.syx","dataBase64":"AAAAA"}"""))
        // No activity was started by any of the three rejected calls.
        assertTrue(host.started.isEmpty())
    }

    @Test
    fun nameEndingInASeparatorIsSharedAsBinary() {
        host.call(share, "shareFile", """{"filename":"banks/","dataBase64":"AA=="}""")
        // With no name left after the last "/" and no mimeType given, the file is named shared.bin
        // and sent as application/octet-stream.
        assertEquals("shared.bin", shared().single().name)
        assertEquals("application/octet-stream", host.started.single().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
    }

    @Test
    fun entriesOlderThanAnHourAreReapedAtTheNextShare() {
        // The two entries are 61 and 59 minutes old, one on each side of the one-hour cutoff that
        // the plugin applies to entries in shareDir by their last-modified time.
        val old = File(shareDir, "old").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 61 * 60 * 1000) }
        val fresh = File(shareDir, "fresh").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 59 * 60 * 1000) }
        host.call(share, "shareFile", """{"filename":"a.syx","dataBase64":"AA=="}""")
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }
}

/*
 * Checks the app as a whole on one TauriHost: the manifest's package, label and theme, that five
 * plugin classes can each be created and loaded, the keep-screen-on flag that EpStemsPlugin's
 * keep-alive commands set and clear, how displayName answers, and that EpIapPlugin rejects every
 * command it is given.
 */
package studio.prisavo.ep_patchstudio

import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, EpStemsPlugin and EpIapPlugin. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val host = TauriHost()
    private val stems = "studio.prisavo.plugins.epstems.EpStemsPlugin"
    private val epiap = "studio.prisavo.plugins.epiap.EpIapPlugin"

    @Test
    fun appStartsWithItsManifestAndLoadsThePlugins() {
        val activity = host.activity
        assertEquals("studio.prisavo.ep_patchstudio", activity.packageName)
        assertEquals("EP Patch Studio", activity.packageManager.getApplicationLabel(activity.applicationInfo))
        assertEquals(R.style.Theme_ep_patchstudio, activity.applicationInfo.theme)
        // host.plugin throws when a class cannot be found or has no constructor taking an
        // Activity, so this loop fails the test for such a plugin without needing an assertion.
        for (name in listOf("epmidi.EpMidiPlugin", "epshare.EpSharePlugin", "epstems.EpStemsPlugin", "iap.SquarewaveIapPlugin", "epiap.EpIapPlugin")) {
            host.plugin("studio.prisavo.plugins.$name")
        }
    }

    @Test
    fun keepAliveSetsAndClearsKeepScreenOn() {
        // flag reads the window's flags again on each call and masks them to FLAG_KEEP_SCREEN_ON,
        // so it gives either that flag or 0.
        val flag = { host.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON }
        assertEquals("resolve null", host.call(stems, "keepAliveBegin"))
        assertEquals(FLAG_KEEP_SCREEN_ON, flag())
        // keepAliveProgress leaves the flag set; only keepAliveEnd clears it.
        assertEquals("resolve null", host.call(stems, "keepAliveProgress"))
        assertEquals(FLAG_KEEP_SCREEN_ON, flag())
        assertEquals("resolve null", host.call(stems, "keepAliveEnd"))
        assertEquals(0, flag())
    }

    @Test
    fun displayNameAsksTheProviderAndGivesNothingWithoutAnAnswer() {
        // The file goes under cacheDir/ep-share because FileProvider.getUriForFile throws for a
        // path outside the provider's configured roots.
        val file = File(host.activity.cacheDir, "ep-share/1/take.wav").apply { parentFile!!.mkdirs(); writeText("x") }
        val uri = FileProvider.getUriForFile(host.activity, "studio.prisavo.ep_patchstudio.fileprovider", file)
        assertEquals("""resolve {"name":"take.wav"}""", host.call(stems, "displayName", """{"uri":"$uri"}"""))
        assertEquals("resolve {}", host.call(stems, "displayName"))
        // An authority that no provider declares gets the same empty answer as a call with no uri.
        assertEquals("resolve {}", host.call(stems, "displayName", """{"uri":"content://nobody/take.wav"}"""))
    }

    @Test
    fun everyEpIapCommandRejects() {
        for (command in listOf("getProducts", "purchase", "restorePurchases", "getEntitlements")) {
            assertEquals(
                """reject {"message":"In-app purchases are not yet supported on Android"}""",
                host.call(epiap, command, """{"productIds":["a"],"productId":"a"}"""),
            )
        }
    }
}

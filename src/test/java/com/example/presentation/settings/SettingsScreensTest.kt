/*
 * Drives MainActivity's Settings area through Compose semantics and checks each change both on
 * screen and in the VpnSettings read back from settingsRepository. The helpers build on each
 * other. open navigates to a screen, click and scrollClick find nodes by substring, and toggle,
 * waitFor and waitForText poll through compose.waitUntil so the main looper keeps running.
 * stored() reads the DataStore flow's current value. resetSettings runs before and after every
 * test so values written by one test do not carry into the next. Theme checks render the window
 * into a bitmap instead of reading semantics, and routing checks first register packages in
 * Robolectric's package manager.
 */
package com.example.presentation.settings

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.RullzyeTunnelApplication
import com.example.data.repository.LogRepository
import com.example.domain.model.AppRoutingMode
import com.example.domain.model.CustomPayload
import com.example.domain.model.DnsMode
import com.example.domain.model.ThemeMode
import com.example.domain.model.VpnSettings
import com.example.stubs.StoreBackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Settings, Logs, App Routing, DNS Changer and Custom Payload from MainActivity, then
 * the rules they rest on. Settings are reset to their defaults around each test, since the
 * DataStore outlives a test.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreensTest {

    /**
     * Started when the test instance is constructed, which happens before the activity rule
     * launches MainActivity for the test.
     */
    private val backend = StoreBackendStub.start()

    /**
     * Launches a fresh MainActivity for each test; it is also how the tests reach the activity,
     * its scenario and the waitUntil loop.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the application instance current at that moment.
     */
    private val app get() = RullzyeTunnelApplication.instance
    /**
     * Blocks for the first value the settings flow emits, which is what is stored now; callers
     * wrap it in waitFor when a write may still be pending.
     */
    private fun stored(): VpnSettings = runBlocking { app.settingsRepository.settingsFlow.first() }

    /**
     * Written off the main thread while the main looper keeps running: the DataStore runs a
     * ViewModel's pending edit on the main thread, so blocking that thread could wait forever.
     */
    @Before
    @After
    fun resetSettings() {
        val reset = CoroutineScope(Dispatchers.IO).launch {
            app.settingsRepository.run {
                updateAutoReconnect(true); updateConnectionTimeout(30); updateRetryCount(5); updateMtu(1500)
                updateThemeMode(ThemeMode.SYSTEM); updateSecuritySettings(false, false, true)
                updateDns(DnsMode.AUTOMATIC, "1.1.1.1", "8.8.8.8"); updateAppRouting(AppRoutingMode.ALL_APPS, emptySet())
            }
        }
        // Polls through waitFor so the main looper keeps draining; if the writes do not finish
        // within 15 s, the wait fails the test.
        waitFor { reset.isCompleted }
    }

    /** Waits for a condition on app state, letting the main looper run in between. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    /**
     * Substring match, so a label is found even inside longer text such as a status line; the wait
     * passes once at least one node matches.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * onNodeWithText fails if the substring matches no node or more than one, so the labels passed
     * here must be unique on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performClick()

    /**
     * Scrolls the node into view first, for entries below the visible part of the 411x891 dp
     * screen.
     */
    private fun scrollClick(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    /**
     * Always goes through the Settings tab first; with an entry it also opens that sub-screen,
     * e.g. open("Logs").
     */
    private fun open(entry: String? = null) {
        compose.onNodeWithText("Settings").performClick()
        entry?.let { scrollClick(it) }
    }

    /** Clicks a switch row and waits until it shows the new state (and the screen has the stored value). */
    private fun toggle(label: String, on: Boolean) {
        // Clicks the whole row by its label; the switch state is then read through the row's
        // semantics.
        scrollClick(label)
        // Matches a node that carries the label and is also in the wanted state, so the wait ends
        // only once recomposition shows the new value.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(label) and if (on) isOn() else isOff()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Whether the window's background (left edge, mid height) is drawn dark. */
    private fun drawnDark(): Boolean {
        // Draws the live decor view into an off-screen bitmap; real pixel colours come from the
        // NATIVE graphics mode set on the class.
        val root = compose.activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // x = 2 stays at the left edge, away from centred content, at half the view's height.
        val pixel = bitmap.getPixel(2, root.height / 2)
        // Dark means the RGB channels sum to less than 384, just over half of 765. White (765)
        // therefore reads as light and black (0) as dark.
        return android.graphics.Color.red(pixel) + android.graphics.Color.green(pixel) + android.graphics.Color.blue(pixel) < 384
    }

    /**
     * Registers a package with Robolectric's package manager so the App Routing list can show it
     * under the given label.
     */
    private fun installApp(packageName: String, label: String) {
        // nonLocalizedLabel is the label text used as is, without resource lookups.
        val info = ApplicationInfo().also { it.packageName = packageName; it.nonLocalizedLabel = label }
        shadowOf(compose.activity.packageManager).installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = info })
    }

    // --- Screens ---

    @Test
    fun settingsChangesAreKeptAfterRestart() {
        // Starts on the main Settings screen with the values written by resetSettings.
        open()
        toggle("Auto reconnect", on = false)
        // The three number fields are replaced as text and are saved only by the button clicked
        // below.
        compose.onNodeWithText("Connection timeout (s)").performTextReplacement("45")
        compose.onNodeWithText("Retry count").performTextReplacement("3")
        compose.onNodeWithText("MTU").performTextReplacement("1400")
        scrollClick("Save connection settings")
        // The summary line confirms that the connection settings reached the screen before the
        // switches are touched.
        waitForText("Auto reconnect: OFF")
        toggle("Biometric lock", on = true)
        toggle("Hide passwords", on = true)
        toggle("Encrypt configs", on = false)
        // Waiting on the stored MTU keeps the activity restart below from racing the save.
        waitFor { stored().mtu == 1400 }

        // Recreates the activity; the checks that follow cover both the stored values and the
        // rebuilt screen.
        compose.activityRule.scenario.recreate()
        val s = stored()
        // Compares all seven values in one assertion, so a failure message shows every field at
        // once.
        assertEquals(listOf(false, 45, 3, 1400, true, true, false),
            listOf(s.autoReconnect, s.connectionTimeoutSeconds, s.retryCount, s.mtu, s.biometricLock, s.hidePasswordInUi, s.encryptConfigs))
        compose.onNodeWithText("Auto reconnect").assertIsOff()
        compose.onNodeWithText("Connection timeout (s)").assertTextContains("45")
        compose.onNodeWithText("MTU").assertTextContains("1400")
        compose.onNodeWithText("Biometric lock").performScrollTo().assertIsOn()
        compose.onNodeWithText("Encrypt configs").assertIsOff()
    }

    @Test
    fun themeSwitchRecoloursAtOnce() {
        // With ThemeMode.SYSTEM and no night qualifier, the window starts light.
        open()
        waitFor { !drawnDark() }
        // Choosing Dark must recolour the window without a restart; the stored mode is checked
        // only after the pixels change.
        scrollClick("Dark")
        waitFor { drawnDark() }
        assertEquals(ThemeMode.DARK, stored().themeMode)
    }

    @Test
    fun logsOpenFilterCopyShareAndClear() {
        // A nanoTime tag keeps these lines apart from log lines left behind by other tests.
        val tag = "logs-${System.nanoTime()}"
        // Written before Logs is opened, so the screen shows them on its first load.
        LogRepository.info("$tag info line")
        LogRepository.error("$tag error line")
        open("Logs")
        waitForText("[INFO] $tag info line")
        compose.onNodeWithText("Connection Logs").assertExists()

        // The ERROR filter hides the INFO line; the wait below passes only once no node contains
        // it.
        compose.onNodeWithText("ERROR").performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("$tag info line", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("[ERROR] $tag error line", substring = true).assertExists()

        compose.onNodeWithContentDescription("Copy Logs").performClick()
        waitForText("Logs copied")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard still holds the INFO line while the ERROR filter is on, so copying takes
        // every log line, not only the filtered ones.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("[INFO] $tag info line"))

        compose.onNodeWithContentDescription("Export Logs").performClick()
        // Export starts a chooser that Robolectric records instead of showing; the intent it wraps
        // is read from EXTRA_INTENT and must carry the ERROR line as EXTRA_TEXT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("[ERROR] $tag error line"))

        compose.onNodeWithContentDescription("Clear Logs").performClick()
        // After clearing, the empty-state text replaces the list.
        waitForText("No logs recorded yet.")
        compose.onNodeWithContentDescription("Back").performClick()
        // Back returns to the main Settings screen, recognised by its Auto reconnect row.
        waitForText("Auto reconnect")
    }

    @Test
    fun appRoutingSavesTwoPickedApps() {
        // Both packages must exist in the package manager before App Routing loads its list.
        installApp("com.test.routing.alpha", "Alpha Routing App")
        installApp("com.test.routing.beta", "Beta Routing App")
        open("App Routing")
        click("Selected Applications Only")
        scrollClick("Alpha Routing App")
        scrollClick("Beta Routing App")
        click("Save")
        // The confirmation counts the saved packages: two picks give "(2 apps)".
        waitForText("App routing saved (2 apps)")
        // The mode and the exact package set are both stored, not only the count shown.
        assertEquals(AppRoutingMode.SELECTED_APPS, stored().appRoutingMode)
        assertEquals(setOf("com.test.routing.alpha", "com.test.routing.beta"), stored().routedPackages)
    }

    @Test
    fun customDnsIsSavedAndShownAgain() {
        open("DNS Changer")
        scrollClick("Custom DNS")
        // The fields are replaced, not appended to, so whatever text they held is discarded.
        compose.onNodeWithText("Primary DNS").performTextReplacement("9.9.9.9")
        compose.onNodeWithText("Secondary DNS").performTextReplacement("149.112.112.112")
        scrollClick("Save")
        waitForText("DNS updated to Custom DNS")

        // Leaving and reopening DNS Changer checks that the fields come back filled with the saved
        // pair.
        Espresso.pressBack()
        scrollClick("DNS Changer")
        compose.onNodeWithText("Primary DNS").assertTextContains("9.9.9.9")
        compose.onNodeWithText("Secondary DNS").assertTextContains("149.112.112.112")
    }

    @Test
    fun customPayloadIsSavedOnTheDefaultProfile() {
        val repository = app.tunnelRepository
        // The default profile may not exist yet when the activity starts, so the test polls until
        // the repository returns one.
        waitFor { runBlocking { repository.getDefaultProfile() } != null }
        val original = runBlocking { repository.getDefaultProfile()!! }
        // With the payload cleared, the screen falls back to CustomPayload()'s rawPayload, which
        // the assertion below expects.
        runBlocking { repository.saveProfile(original.copy(customPayload = "")) }
        try {
            open("Custom Payload")
            waitForText("Profile: ${original.name}")
            compose.onNodeWithText("Payload").assertTextContains(CustomPayload().rawPayload)
            // A unique path per run, so the saved value cannot match one left by an earlier test;
            // the [crlf] and [host] tokens are stored exactly as typed.
            val payload = "GET /ws-${System.nanoTime()} HTTP/1.1[crlf]Host: [host][crlf]Upgrade: websocket[crlf][crlf]"
            compose.onNodeWithText("Payload").performTextReplacement(payload)
            scrollClick("Save")
            waitForText("Payload saved to ${original.name}")
            // Reads the profile by id from the repository, so the check covers storage and not
            // only the screen.
            assertEquals(payload, runBlocking { repository.getProfileById(original.id)!!.customPayload })
        } finally {
            // Restores the profile even when an assertion fails, since the profile lives in
            // storage shared by all tests.
            runBlocking { repository.saveProfile(original) }
        }
    }

    // --- Rules ---

    @Test
    @Config(qualifiers = "+night")
    fun themeModeIsPersistedAndAppliedOverTheSystemNightMode() {
        // The +night qualifier makes the system dark, so with ThemeMode.SYSTEM the window starts
        // dark.
        open()
        waitFor { drawnDark() }
        // An explicit Light choice overrides the system night mode.
        scrollClick("Light")
        waitFor { !drawnDark() }
        assertEquals(ThemeMode.LIGHT, stored().themeMode)
        // After recreation, the stored LIGHT mode still wins over the night configuration.
        compose.activityRule.scenario.recreate()
        waitFor { !drawnDark() }
    }

    @Test
    fun togglingAnAppInAndOutLeavesItUnselected() {
        installApp("com.test.toggle.alpha", "Alpha Toggle App")
        installApp("com.test.toggle.beta", "Beta Toggle App")
        open("App Routing")
        // Exclude mode also stores the picked packages as routedPackages, with the mode set to
        // EXCLUDED_APPS.
        click("Exclude Selected Applications")
        scrollClick("Alpha Toggle App")
        scrollClick("Beta Toggle App")
        // A second click on Alpha deselects it, leaving only Beta, so one app is saved.
        scrollClick("Alpha Toggle App")
        click("Save")
        waitForText("App routing saved (1 apps)")
        assertEquals(AppRoutingMode.EXCLUDED_APPS, stored().appRoutingMode)
        assertEquals(setOf("com.test.toggle.beta"), stored().routedPackages)
    }

    @Test
    fun customDnsPairIsSavedWithItsMode() {
        // Built directly on the repository, without any UI, so only the path from ViewModel to
        // storage is exercised.
        val viewModel = SettingsViewModel(app.settingsRepository)
        // The write is asynchronous, so the mode change is polled for before both addresses are
        // read.
        viewModel.updateDns(DnsMode.CUSTOM, "10.0.0.53", "10.0.0.54")
        waitFor { stored().dnsMode == DnsMode.CUSTOM }
        val s = stored()
        assertEquals(listOf("10.0.0.53", "10.0.0.54"), listOf(s.customPrimaryDns, s.customSecondaryDns))
    }
}

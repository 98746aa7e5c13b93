/*
 * Launches MainActivity with the stub backend running and waits for two asynchronous results: the
 * IP line on the home screen and the start-up seeding of profiles. After both have arrived and the
 * UI is idle, it draws the activity's window into a PNG. The fixed qualifiers and NATIVE graphics
 * mode make the layout size and the drawn pixels the same on every run.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.stubs.StoreBackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: MainActivity opens as a user would, the first screen shows, and a screenshot
 * of it is saved to target/screenshots/home.png (the README's start command runs this class).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityStartTest {

    /**
     * A field initializer runs when JUnit builds the test instance, which comes before the rule
     * launches MainActivity. The backend is therefore up before the activity's first requests.
     */
    private val backend = StoreBackendStub.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensHomeWithBottomBarAndSeedsDefaultProfiles() {
        // The IP line shows the address the stub reports, so its appearance means the home data
        // has loaded.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("IP: 127.0.0.1").fetchSemanticsNodes().isNotEmpty() }
        listOf("Home", "My Accounts", "Profiles", "Store", "Settings").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        val repository = RullzyeTunnelApplication.instance.tunnelRepository
        // Seeding happens in the background after start, so the profile count is polled until it
        // is exactly two.
        compose.waitUntil(15_000) { runBlocking { repository.getAllProfiles().first().size == 2 } }
        val profiles = runBlocking { repository.getAllProfiles().first() }
        // Of the two seeded profiles, exactly one carries the default flag.
        assertEquals(1, profiles.count { it.isDefault })
        // Lets pending recompositions finish, so the bitmap shows the settled frame.
        compose.waitForIdle()

        val root = compose.activity.window.decorView.rootView
        // The bitmap has the root view's full size. Drawing real pixels into it relies on the
        // class's NATIVE graphics mode.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is resolved against the test run's working directory, and mkdirs creates the
        // folder if it is missing. PNG is lossless, so the quality value of 100 has no effect.
        val file = File("target/screenshots/home.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/*
 * Drives the My Accounts tab of MainActivity with the stub backend running. It covers the guest
 * view, password masking, sign-in and sign-out, Connect and a backend error. Accounts are created
 * beforehand through a separate repository instance rather than the UI. Security flags and the
 * session change through the settings repository, whose flows the screen follows, so it updates
 * without being reopened. The sign-out test builds AccountsViewModel directly instead of using the
 * screen.
 */
package com.example.presentation.accounts

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.RullzyeTunnelApplication
import com.example.data.api.ApiResult
import com.example.data.repository.RullzyeStoreRepositoryImpl
import com.example.domain.model.UserAccount
import com.example.domain.model.UserSession
import com.example.service.vpn.TunnelVpnService
import com.example.stubs.StoreBackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Account list, sign-in and connect on the My Accounts screen, against the store-backend stand-in. */
@RunWith(AndroidJUnit4::class)
class AccountsScreenTest {

    /**
     * Created while the test instance is built, so the backend runs before the rule launches the
     * activity.
     */
    private val backend = StoreBackendStub.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each test reaches the current application's objects.
     */
    private val app get() = RullzyeTunnelApplication.instance
    private val settings get() = app.settingsRepository

    @Before
    fun signedOut() = runBlocking { settings.clearUserSession() }

    /**
     * Matches by substring and fails the test after 15 s without a match.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The account the backend lists for [email], claiming a trial for it when it has none. */
    private fun accountOf(email: String): UserAccount = runBlocking {
        // Built with its no-argument constructor. The outcome of createTrial is ignored, so an
        // email that already has an account still works. The cast to Success throws if the listing
        // fails, and first() throws if the list is empty.
        val store = RullzyeStoreRepositoryImpl()
        store.createTrial(email, "SSH WebSocket", "Singapore")
        (store.getMyAccounts(email) as ApiResult.Success).data.first()
    }

    private fun openMyAccounts() {
        compose.onNodeWithText("My Accounts").performClick()
        // Session text appears once the screen has loaded.
        waitForText("Session")
    }

    private fun signIn(email: String, name: String) {
        // Fills the sign-in form. The error test passes an empty email here to provoke the
        // backend's message.
        compose.onNodeWithText("Sign in with Google").performClick()
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Name").performTextInput(name)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test
    fun guestSeesTheGuestAddressAccountsWithPasswordMaskedWhenSet() {
        val account = accountOf("guest@store.example")
        val flags = runBlocking { settings.settingsFlow.first() }
        // Only the middle flag changes, and the other two are written back as read. With the
        // middle flag on, passwords show as eight asterisks.
        runBlocking { settings.updateSecuritySettings(flags.biometricLock, true, flags.encryptConfigs) }
        openMyAccounts()
        compose.onNodeWithText("Guest").assertExists()
        waitForText("Username: ${account.username}")
        waitForText("Password: ********")

        // Switching the flag off shows the real password on the open screen.
        runBlocking { settings.updateSecuritySettings(flags.biometricLock, false, flags.encryptConfigs) }
        waitForText("Password: ${account.password}")
    }

    @Test
    fun signInReloadsTheListForThatEmailAndSignOutEmptiesIt() {
        // nanoTime gives an address unused in earlier runs, so the account listed for it is the
        // one just created.
        val email = "user${System.nanoTime()}@mail.example"
        val account = accountOf(email)
        openMyAccounts()
        signIn(email, "Test User")
        waitForText("Signed in as Test User ($email)")
        waitForText("Username: ${account.username}")

        compose.onNodeWithText("Sign out").performClick()
        waitForText("Guest")
        // After sign-out the header returns to Guest and the list count reads zero.
        waitForText("My Accounts (0)")
    }

    @Test
    fun connectMakesTheAccountProfileDefaultAndStartsTheTunnel() {
        val account = accountOf("guest@store.example")
        openMyAccounts()
        waitForText("Username: ${account.username}")
        // More than one card can show Connect, so the matcher takes the one whose sibling is this
        // account's username line. It scrolls that card into view before clicking.
        compose.onNode(hasText("Connect") and hasAnySibling(hasText("Username: ${account.username}"))).performScrollTo().performClick()

        // Connect lands on the screen with the Server Status section.
        waitForText("Server Status")
        val profile = runBlocking { app.tunnelRepository.getDefaultProfile() }!!
        assertEquals(account.username, profile.username)
        // Robolectric records the services started on the application instead of running them. The
        // next one must be TunnelVpnService with ACTION_START and the id of the new default
        // profile.
        val started = shadowOf(app).nextStartedService
        assertEquals(TunnelVpnService::class.java.name, started.component?.className)
        assertEquals(TunnelVpnService.ACTION_START, started.action)
        assertEquals(profile.id, started.getLongExtra(TunnelVpnService.EXTRA_PROFILE_ID, -1L))
    }

    @Test
    fun backendErrorIsShownAsAMessage() {
        openMyAccounts()
        signIn("", "No Email")
        // The backend rejects the empty email, its message is shown, and the session stays Guest.
        waitForText("Email Google wajib diisi")
        compose.onNodeWithText("Email Google wajib diisi").assertExists()
        compose.onNodeWithText("Guest").assertExists()
    }

    @Test
    fun signOutKeepsOtherSettings() {
        val mtu = runBlocking { settings.settingsFlow.first() }.mtu
        // MTU is bumped by one so the test can tell whether sign-out rewrote other settings, and
        // it is put back at the end.
        runBlocking { settings.updateMtu(mtu + 1) }
        val viewModel = AccountsViewModel(settings, tunnelRepository = app.tunnelRepository)
        viewModel.signInWithGoogle("keep${System.nanoTime()}@mail.example", "Keep", "id", "")
        waitForSession(signedIn = true)

        viewModel.signOut()
        val session = waitForSession(signedIn = false)
        // Sign-out blanks both the email and the token.
        assertEquals("" to "", session.email to session.token)
        assertEquals(mtu + 1, runBlocking { settings.settingsFlow.first() }.mtu)
        runBlocking { settings.updateMtu(mtu) }
    }

    /** The ViewModel resumes on the main looper, which waitForIdle runs. */
    private fun waitForSession(signedIn: Boolean): UserSession {
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            runBlocking { settings.userSessionFlow.first() }.isLoggedIn == signedIn
        }
        // Reads the session again once the condition has held.
        return runBlocking { settings.userSessionFlow.first() }
    }
}

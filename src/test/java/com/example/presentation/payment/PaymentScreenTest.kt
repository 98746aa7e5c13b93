/*
 * Covers QRIS checkout in two ways. The first runs end to end from the Store tab through Payment
 * against the stub backend, whose order map the tests edit to mark an order paid or to delete it.
 * The second shows PaymentScreen alone over CountingStore and counts status polls. Two separate
 * clocks move time: Robolectric's paused main looper drives the ViewModel's countdown and polling,
 * and compose.mainClock drives UI animation such as snackbars. Emails and usernames carry nanoTime
 * so orders from different runs do not clash.
 */
package com.example.presentation.payment

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.RullzyeTunnelApplication
import com.example.data.api.ApiResult
import com.example.domain.model.OrderDetail
import com.example.domain.repository.RullzyeStoreRepository
import com.example.stubs.StoreBackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * QRIS checkout from Store -> Payment against the store-backend stand-in, then the
 * polling rules with a PaymentViewModel over a counting fake repository.
 */
@RunWith(AndroidJUnit4::class)
class PaymentScreenTest {

    /**
     * Started while the test instance is built, before the activity launches.
     */
    private val backend = StoreBackendStub.start()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = RullzyeTunnelApplication.instance

    /** PaymentViewModel's delay() runs on the paused main looper: only this moves its time. */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Returns the full text of the one node containing the prefix. single() throws when no node or
     * several nodes match.
     */
    private fun textStartingWith(prefix: String) = compose.onAllNodesWithText(prefix, substring = true)
        .fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text

    /** Signs in as [email], opens Store and Buy on its first product. */
    private fun openCheckout(email: String) {
        // Writes a signed-in session straight into settings, skipping the sign-in UI, so the order
        // has an email.
        runBlocking { app.settingsRepository.saveUserSession(email, "Tester", "g-$email", "", "token") }
        compose.onNodeWithText("Store").performClick()
        waitForText("SSH WebSocket Premium SG")
        // The first Buy button belongs to SSH WebSocket Premium SG, which the checks below confirm
        // along with its 30-day price.
        compose.onAllNodesWithText("Buy")[0].performClick()
        waitForText("Pay")
        compose.onNodeWithText("SSH WebSocket Premium SG").assertExists()
        compose.onNodeWithText("30 days: Rp15.000").assertExists()
    }

    /** Orders as [username] and returns the order's reffId. */
    private fun pay(username: String): String {
        // onNode requires exactly one match, and the username box is the only editable field on
        // the payment screen.
        compose.onNode(hasSetTextAction()).performTextInput(username)
        compose.onNodeWithText("Pay").performClick()
        // Order ids begin with RZ. The id is read back from the Order line.
        waitForText("Order: RZ")
        return textStartingWith("Order: ").removePrefix("Order: ")
    }

    @Test
    fun checkoutShowsBackendErrorThenQrAmountRunningCountdownAndStaysPendingWithItsQrOnACheck() {
        openCheckout("buyer-${System.nanoTime()}@test.example")
        // Pay with no username first, which brings the backend's rejection message.
        compose.onNodeWithText("Pay").performClick()
        waitForText("Username wajib diisi")

        // Taking nanoTime modulo 100000 keeps the username short while still varying between runs.
        val reffId = pay("buyer${System.nanoTime() % 100000}")
        compose.onNodeWithText("Amount: Rp15.000").assertExists()
        compose.onNodeWithContentDescription("QR code").assertExists()
        val first = textStartingWith("Expires in ")
        // Steps the looper 200 ms per poll until the countdown text changes, which shows that it
        // ticks.
        compose.waitUntil(15_000) { advance(200); textStartingWith("Expires in ") != first }
        // Eight seconds of looper time let polling run. Nothing has been paid, so both the screen
        // and the stub still hold the order as pending.
        advance(8_000)
        compose.waitForIdle()
        compose.onNodeWithText("Status: PENDING").assertExists()
        assertEquals("pending", backend.orders[reffId]!!.paymentStatus)
        compose.mainClock.advanceTimeBy(10_000) // the first error's snackbar no longer covers the button
        compose.onNodeWithText("Check status").performScrollTo().performClick()
        // Both clocks move each round: the looper lets the manual check complete, and the compose
        // clock lets its message show.
        compose.waitUntil(15_000) { advance(500); compose.mainClock.advanceTimeBy(500); compose.onAllNodesWithText("masih dalam proses", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // A pending answer leaves the QR code on screen.
        compose.onNodeWithContentDescription("QR code").assertExists()
        compose.onNodeWithText("Status: PENDING").assertExists()
    }

    @Test
    fun paidOrderTurnsPaidByPollingAndItsProfileBecomesDefault() {
        openCheckout("payer-${System.nanoTime()}@test.example")
        val username = "payer${System.nanoTime() % 100000}"
        val reffId = pay(username)
        // Marks the order paid on the stub's side, and 4 s of looper time let polling find it with
        // no click.
        backend.orders[reffId]!!.paymentStatus = "paid"
        advance(4_000)
        waitForText("Status: PAID")
        compose.onNodeWithText("Username: $username").assertExists()
        waitForText("created and set as default")
        // Parses a line such as "Profile #12 ..." up to the first space, giving 12. The profile
        // with that id must be the default and carry the ordered username.
        val id = textStartingWith("Profile #").removePrefix("Profile #").substringBefore(' ').toLong()
        val profile = runBlocking { app.tunnelRepository.getDefaultProfile() }!!
        assertEquals(id, profile.id)
        assertEquals(username, profile.username)
    }

    @Test
    fun backendErrorOfStatusCheckReachesTheUser() {
        openCheckout("checker-${System.nanoTime()}@test.example")
        val reffId = pay("checker${System.nanoTime() % 100000}")
        // With the order deleted on the stub, the next check fails and its not-found message is
        // shown.
        backend.orders.remove(reffId)
        compose.onNodeWithText("Check status").performScrollTo().performClick()
        waitForText("Pesanan $reffId tidak ditemukan")
    }

    /** Answers every order with [ttlMillis] to pay and every status check with PENDING, counting them. */
    private class CountingStore(private val ttlMillis: Long) : RullzyeStoreRepository {
        /**
         * Incremented by each getOrderStatus call, so a test can tell whether polling ran.
         */
        var statusChecks = 0
        override suspend fun createOrder(productId: String, durationDays: Int, email: String, desiredUsername: String) =
            ApiResult.Success(OrderDetail("RZ-fake", 1000, "Rp1.000", qrString = "fake", expiredAtMillis = System.currentTimeMillis() + ttlMillis))
        override suspend fun getOrderStatus(reffId: String): ApiResult<OrderDetail> {
            statusChecks++
            return ApiResult.Success(OrderDetail(reffId, 1000, "Rp1.000", expiredAtMillis = 0))
        }
        override suspend fun authenticateGoogle(email: String, name: String, googleId: String, avatarUrl: String) = TODO()
        override suspend fun createTrial(email: String, protocol: String, location: String) = TODO()
        override suspend fun getProducts() = TODO()
        override suspend fun getServerStats() = TODO()
        override suspend fun getMyAccounts(email: String) = TODO()
        override suspend fun checkPublicIp() = TODO()
    }

    /** Shows PaymentScreen over [store] while the returned state is true, and places an order. */
    private fun showPayment(store: CountingStore): MutableState<Boolean> {
        val shown = mutableStateOf(true)
        // The ViewModel gets the CountingStore, so no network is involved, while the real tunnel
        // repository is still used.
        val viewModel = PaymentViewModel(store, app.tunnelRepository)
        compose.runOnUiThread {
            // Replaces MainActivity's UI with PaymentScreen alone. The screen stays composed only
            // while shown is true, which the leaving test relies on.
            compose.activity.setContent { if (shown.value) PaymentScreen(viewModel, "1", 30, 1000L, "Pro", "rules@test.example") }
        }
        compose.onNode(hasSetTextAction()).performTextInput("rules")
        compose.onNodeWithText("Pay").performClick()
        waitForText("Order: RZ-fake")
        return shown
    }

    @Test
    fun unpaidOrderStaysPendingWhilePollingGoesOn() {
        // Fifteen minutes to pay keeps the order open for the whole test.
        val store = CountingStore(15 * 60_000L)
        showPayment(store)
        advance(8_000)
        compose.waitForIdle()
        // Polling repeats, so 8 s of looper time must bring at least two checks.
        assertTrue(store.statusChecks >= 2)
        compose.onNodeWithText("Status: PENDING").assertExists()
    }

    @Test
    fun countdownReachingZeroMarksExpiredAndStopsPolling() {
        // With 1.5 s to pay, 200 ms steps reach zero after about eight rounds.
        val store = CountingStore(1_500)
        showPayment(store)
        compose.waitUntil(15_000) {
            advance(200)
            compose.onAllNodesWithText("Status: EXPIRED").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Expires in 00:00").assertExists()
        // Takes the count once the order is expired. Twenty more seconds must add no check.
        val checks = store.statusChecks
        advance(20_000)
        compose.waitForIdle()
        assertEquals(checks, store.statusChecks)
    }

    @Test
    fun leavingTheScreenStopsPolling() {
        val store = CountingStore(15 * 60_000L)
        val shown = showPayment(store)
        // Removes the screen before any looper time passes. The count must stay at zero, so
        // leaving composition stops polling before its first check.
        shown.value = false
        compose.waitForIdle()
        advance(20_000)
        compose.waitForIdle()
        assertEquals(0, store.statusChecks)
    }
}

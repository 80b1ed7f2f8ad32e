/*
 * Tests the money screens (transaction list, quick entry, expense and payment forms) on a fixed
 * 360×760dp screen, so scrolling and layout don't change between runs. open seeds a fresh owner's
 * shop, launches and taps a dashboard tile. tap takes the last match, so a control in an open
 * sheet wins over the same text behind it, and it moves the system clock before each click.
 * Assertions poll documents through TestShop because writes finish asynchronously; numbers read
 * back as Double once the app has written them and as Long while they are still as seeded, such as
 * 975.0 against an untouched 1000L.
 */
package com.galvoro.shop

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Date

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h760dp")
class MoneyTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * onAllNodes with isNotEmpty never throws on zero or several matches, so it works for polling.
     */
    private fun shown(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = waitUntil { shown(hasText(text)) }
    /**
     * Every wait in this class allows up to 5 s.
     */
    private fun waitUntil(cond: () -> Boolean) = compose.waitUntil(5000) { cond() }
    // The last match is the one in an open sheet. Top-level moves are dropped within 350 ms of the
    // last one: the clock moves past that first.
    private fun tap(text: String) = compose.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }
        .also { ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) }.performClick()
    /**
     * performTextReplacement replaces the field's text, so typing 100 after 2000 leaves only 100.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    /**
     * The !! fails the test at once if the document doesn't exist.
     */
    private fun doc(path: String) = TestShop.get(path)!!

    /** Signs a fresh owner in with [seed] in the shop, starts the app and opens [tile] on the dashboard. */
    private fun open(tile: String, seed: Map<String, Map<String, Any?>>): ActivityScenario<MainActivity> {
        TestShop.newOwner()
        // Seeded before launch, so the first load already sees the data.
        seed.forEach { (path, data) -> TestShop.set(path, data) }
        return TestShop.launch().also {
            // The dashboard composes asynchronously, so the tile is awaited before it is tapped.
            waitFor(tile)
            tap(tile)
        }
    }

    @Test fun listShowsNewestFirstNarrowsByDateAndTypeAndOpensTheReceipt() {
        val now = System.currentTimeMillis()
        // t2 is now, t1 a minute ago and t3 three days ago: newest first puts the expense above
        // the sale, and the default range hides t3.
        open("লেনদেন", mapOf(
            "transactions/t1" to mapOf("type" to "sale", "customerName" to "Rahim", "totalAmount" to 500, "isComplete" to true, "createdAt" to Date(now - 60_000)),
            "transactions/t2" to mapOf("type" to "expense", "customerName" to "Bills", "amount" to 80, "createdAt" to Date(now)),
            "transactions/t3" to mapOf("type" to "sale", "customerName" to "Old", "totalAmount" to 90, "createdAt" to Date(now - 3 * 86_400_000L)),
        ))
        waitFor("Rahim")
        // Compares top edges in root coordinates; a smaller top means higher on the screen.
        val y = { name: String -> compose.onNodeWithText(name).getBoundsInRoot().top }
        assertTrue(y("Bills") < y("Rahim"))
        // "আজ" is the starting range; the whole time brings the old sale in.
        assertTrue(!shown(hasText("Old")))
        tap("পরিবর্তন")
        tap("সকল সময়")
        waitFor("Old")
        // The month's sales tile opens the list filtered to sales.
        tap("হোম")
        waitFor("এই মাসের বিক্রি")
        tap("এই মাসের বিক্রি")
        waitFor("Rahim")
        // The sales filter hides the expense that the unfiltered list showed.
        assertTrue(!shown(hasText("Bills")))
        // A complete sale opens its receipt.
        tap("Rahim")
        waitFor("লেনদেন রিসিপ্ট")
    }

    @Test fun aSaleOlderThanTheFirstPageIsFoundByTheSalesFilter() {
        val now = System.currentTimeMillis()
        // The 100 expenses at now-1 to now-100 ms are all newer than the sale at now-1000 ms, so
        // the sale sorts after every one of them and the sales tile must still find it.
        val expenses = (1..100).associate { "transactions/e$it" to mapOf<String, Any?>("type" to "expense", "amount" to 1, "createdAt" to Date(now - it)) }
        open("এই মাসের বিক্রি", expenses + ("transactions/s1" to mapOf("type" to "sale", "customerName" to "Rahim", "totalAmount" to 500, "createdAt" to Date(now - 1000))))
        waitFor("Rahim")
    }

    @Test fun quickEntrySavesAnExpenseAndACustomersPayment() {
        val app = open("দ্রুত এন্ট্রি", mapOf(
            "accounts/a1" to mapOf("name" to "নগদ ক্যাশ", "balance" to 1000),
            "customers/c1" to mapOf("name" to "Rahim", "due" to 500),
        ))
        // Keypad keys are clickable nodes with a digit's text; hasClickAction skips the display
        // that echoes the typed amount.
        val key = { k: String -> compose.onNode(hasText(k) and hasClickAction()).performClick() }
        tap("খরচ")
        "25".forEach { key("$it") }
        tap("খরচ রেকর্ড করুন")
        // The 25 expense takes the cash account from 1000 to 975.
        waitUntil { doc("accounts/a1")["balance"] == 975.0 }
        // Moves the Compose clock 5 s on so the success message leaves and the keypad can be
        // reached.
        compose.mainClock.advanceTimeBy(5000) // the message leaves the keypad
        assertEquals(listOf(25.0), TestShop.list("expenses").map { it["amount"] })

        tap("পেমেন্ট ইন")
        tap("নগদ পেমেন্ট ইন")
        tap("Rahim")
        "35".forEach { key("$it") }
        app.recreate() // as on a rotation: the amount and the party stay
        tap("লেনদেন সেভ করুন")
        waitFor("পেমেন্ট ইন রেকর্ড সফল হয়েছে ✓")
        // 975 + 35 = 1010 in the account; the customer's due falls from 500 to 465 and totalPaid
        // becomes 35.
        assertEquals(1010.0, doc("accounts/a1")["balance"])
        assertEquals(465.0, doc("customers/c1")["due"])
        assertEquals(35.0, doc("customers/c1")["totalPaid"])
        assertEquals(setOf("expense", "payment_in"), TestShop.list("transactions").map { it["type"] }.toSet())
    }

    @Test fun expenseLowersTheChosenAccountAndShowsInTheList() {
        open("নতুন খরচ", mapOf(
            "accounts/a1" to mapOf("name" to "Cash", "balance" to 1000),
            "accounts/a2" to mapOf("name" to "Bank", "balance" to 500),
        ))
        // Saving with no amount must show the validation message first.
        tap("খরচ সেভ করুন")
        waitFor("সঠিক পরিমাণ লিখুন")
        compose.mainClock.advanceTimeBy(5000)
        type("খরচের পরিমাণ", "150")
        // Tapping the current head opens the choices; the chosen one is stored as the expense's
        // head.
        tap("অন্যান্য")
        tap("বেতন")
        tap("পেমেন্ট অ্যাকাউন্ট")
        tap("Bank")
        // The balance shown for the chosen account confirms the selection before saving.
        waitFor("ব্যালেন্স: ৳500")
        tap("খরচ সেভ করুন")
        // Only the chosen account moves, 500 − 150 = 350, while the other keeps its seeded Long
        // 1000.
        waitUntil { doc("accounts/a2")["balance"] == 350.0 }
        assertEquals(1000L, doc("accounts/a1")["balance"])
        assertEquals(listOf("বেতন"), TestShop.list("expenses").map { it["head"] })
        waitFor("লেনদেন")
        tap("লেনদেন")
        waitFor("নগদ খরচ")
        compose.onNodeWithText("৳ 150").assertExists()
    }

    @Test fun paymentsMoveTheDueAndTheAccountAndStopAtTheBalance() {
        open("টাকা গ্রহণ", mapOf(
            "accounts/a1" to mapOf("name" to "Cash", "balance" to 1000),
            "customers/c1" to mapOf("name" to "Rahim", "due" to 500),
            "suppliers/s1" to mapOf("name" to "Karim", "due" to 300),
        ))
        // One payment: pick the party, enter the amount, then choose the Cash account.
        val pay = { party: String, amount: String ->
            tap("সিলেক্ট করুন")
            tap(party)
            type("পরিশোধিত পরিমাণ", amount)
            tap("পেমেন্ট অ্যাকাউন্ট")
            tap("Cash")
        }
        pay("Rahim", "200")
        waitFor("ব্যালেন্স: ৳1000")
        tap("পেমেন্ট কনফার্ম করুন")
        // The receipt raises cash from 1000 to 1200 and lowers the customer's due from 500 to 300.
        waitUntil { doc("accounts/a1")["balance"] == 1200.0 }
        compose.mainClock.advanceTimeBy(5000) // the success message, then back to the dashboard
        assertEquals(300.0, doc("customers/c1")["due"])
        assertEquals(200.0, doc("customers/c1")["totalPaid"])

        waitFor("টাকা প্রদান")
        tap("টাকা প্রদান")
        // Paying 2000 to the supplier is more than the 1200 balance, so it must be refused.
        pay("Karim", "2000")
        waitFor("ব্যালেন্স: ৳1200")
        tap("পেমেন্ট কনফার্ম করুন")
        waitFor("অপর্যাপ্ত ব্যালেন্স (৳1200.0)")
        // The refused payment writes nothing, so the supplier's due is still the seeded Long 300.
        assertEquals(300L, doc("suppliers/s1")["due"])
        compose.mainClock.advanceTimeBy(5000)
        type("পরিশোধিত পরিমাণ", "100")
        tap("পেমেন্ট কনফার্ম করুন")
        // 1200 − 100 = 1100 in cash, and the supplier's due falls from 300 to 200.
        waitUntil { doc("accounts/a1")["balance"] == 1100.0 }
        assertEquals(200.0, doc("suppliers/s1")["due"])
        // The stored transaction types must be exactly payment_in and payment_out; a set ignores
        // how many of each exist.
        assertEquals(setOf("payment_in", "payment_out"), TestShop.list("transactions").map { it["type"] }.toSet())
    }
}

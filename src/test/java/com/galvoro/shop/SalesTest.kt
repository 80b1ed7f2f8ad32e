/*
 * Exercises selling, holding, reopening and returning through the UI, then checks the Firestore
 * documents the app wrote. Each test starts from the @Before shop: two products with stock 10 and
 * 5, and one cash account at 0.0, which is the text pickAccount looks for. The helpers run in a
 * set order: cartOfTwo launches the app and leaves checkout open with a cart of 250, pickAccount
 * chooses the account before completing, and openTransactions runs while the dashboard is showing.
 * The assertions compare exact number types, because Firestore returns whole numbers written as
 * integers as Long and everything else as Double, so 8L and 8.0 are different results.
 */
package com.galvoro.shop

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SalesTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs before every test; tests that reseed p2 or accounts/cash overwrite these documents
     * before launching.
     */
    @Before fun shop() {
        TestShop.newOwner()
        TestShop.set("products/p1", mapOf("name" to "চাল", "sellPrice" to 100.0, "buyPrice" to 80.0, "stock" to 10))
        TestShop.set("products/p2", mapOf("name" to "ডাল", "sellPrice" to 50.0, "buyPrice" to 40.0, "stock" to 5))
        TestShop.set("accounts/cash", mapOf("name" to "নগদ ক্যাশ", "balance" to 0.0))
    }

    /**
     * Passes as soon as any node has exactly this text; times out after 5000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntil(5000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls the single node with this text into view and returns it for a further action; it
     * fails if the text matches no node or several.
     */
    private fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo()
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(5000, check)

    /** From the dashboard's "নতুন বিক্রি", on the sale grid: adds chal twice and dal once (250 in all), then opens checkout. */
    private fun cartOfTwo() = TestShop.launch().also {
        node("নতুন বিক্রি").performClick()
        waitFor("ডাল")
        // The first of several add buttons adds the first product; the count label confirms the
        // step before the quantity is raised.
        compose.onAllNodes(hasText("যোগ করুন")).onFirst().performClick()
        waitFor("1 টি পণ্য")
        compose.onNodeWithContentDescription("বাড়ান").performClick()
        waitFor("2 টি পণ্য")
        // onNodeWithText needs exactly one match, so at this point only the second product still
        // shows an add button.
        compose.onNodeWithText("যোগ করুন").performClick()
        waitFor("3 টি পণ্য")
        compose.onNodeWithText("চেকআউট").performClick()
        // 2 × 100 + 1 × 50 = 250, the total that every caller's figures build on.
        waitFor("Total 250")
    }

    /** Opens an account sheet by its row and picks the shop's one account (balance 0.0). */
    private fun pickAccount(row: String) {
        node(row).performClick()
        waitFor("0.0")
        // The balance 0.0 can also appear as plain text, so requiring a click action picks the
        // account row itself.
        compose.onNode(hasText("0.0") and hasClickAction()).performClick()
    }

    /** On the sales invoice: adds a product from the product sheet. */
    private fun invoiceLine(name: String, line: String) {
        node("পণ্য যোগ করুন").performClick()
        // The product name may also appear without a click action, so both the wait and the tap
        // look only for a clickable match.
        waitUntil { compose.onAllNodes(hasText(name) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(name) and hasClickAction()).performClick()
        waitFor(line)
    }

    /**
     * single() fails unless exactly one transaction document exists, so callers also prove that no
     * extra document was written.
     */
    private fun draft() = TestShop.list("transactions").single()

    /**
     * Paying 100 of 250 leaves a due of 150. The account receives 100, and the customer document
     * keyed by the phone 01711 carries the 150 due. Stock drops to 10 − 2 = 8 and 5 − 1 = 4, and
     * totalQuantity is 3.
     */
    @Test fun saleOfTwoProductsPaidInPartCompletesWithItsDueAndShowsTheReceipt() {
        cartOfTwo()
        // The paid-amount field starts at the cart total, which is how it is found.
        node("250.0").performTextReplacement("100")
        compose.onNode(isToggleable()).performScrollTo().performClick() // Due? on, once a due shows
        node("Customer Name").performTextInput("Rahim")
        node("Customer Phone").performTextInput("01711")
        pickAccount("অ্যাকাউন্ট")
        compose.onNodeWithText("সম্পন্ন করুন").performClick()
        waitFor("লেনদেন সম্পন্ন হয়েছে!")
        compose.onNodeWithText("চাল").assertExists()
        compose.onNodeWithText("ডাল").assertExists()
        val sale = draft()
        assertEquals(true, sale["isComplete"])
        assertEquals(listOf(250.0, 100.0, 150.0, 3L, "01711"), listOf(sale["totalAmount"], sale["paidAmount"], sale["dueAmount"], sale["totalQuantity"], sale["partyId"]))
        assertEquals(8L, TestShop.get("products/p1")!!["stock"])
        assertEquals(4L, TestShop.get("products/p2")!!["stock"])
        assertEquals(100.0, TestShop.get("accounts/cash")!!["balance"])
        assertEquals(150.0, TestShop.get("customers/01711")!!["due"])
    }

    /**
     * Paying 300 on a 250 bill records paidAmount 250 and a zero due, and the cash account rises
     * by 250, not 300.
     */
    @Test fun cashPaidOverTheTotalKeepsOnlyTheTotalInTheAccount() {
        cartOfTwo()
        node("250.0").performTextReplacement("300")
        pickAccount("অ্যাকাউন্ট")
        compose.onNodeWithText("সম্পন্ন করুন").performClick()
        waitFor("লেনদেন সম্পন্ন হয়েছে!")
        assertEquals(listOf(250.0, 0.0), listOf(draft()["paidAmount"], draft()["dueAmount"]))
        assertEquals(250.0, TestShop.get("accounts/cash")!!["balance"])
    }

    /** Opens the bottom bar's transaction list from the dashboard. */
    private fun openTransactions() {
        waitFor("এই মাসের বিক্রি")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // past the bottom bar's 350 ms lock
        // The text appears more than once, and the last match is the one tapped.
        compose.onAllNodes(hasText("লেনদেন")).onLast().performClick()
    }

    /** From the dashboard, taps the bill's [row] in the transaction list; the grid shows its cart of three again. */
    private fun reopenFromTheList(row: String) {
        openTransactions()
        waitFor(row)
        compose.onNodeWithText(row).performClick()
        waitFor("3 টি পণ্য")
    }

    /**
     * Holding sets isHeld on the single draft. Back from the grid then returns to the dashboard,
     * where the bill is listed under the cash-sale row. It reopens with the first product's
     * quantity of 2 still set and isComplete false.
     */
    @Test fun heldBillReopensFromTheTransactionListWithItsCart() {
        val app = cartOfTwo()
        compose.onNodeWithContentDescription("হোল্ড").performClick()
        waitUntil { draft()["isHeld"] == true }
        compose.mainClock.advanceTimeBy(5000) // the message closes, then checkout returns to the grid
        waitFor("চেকআউট")
        // Back from the grid, once checkout has returned to it.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        reopenFromTheList("নগদ বিক্রি")
        compose.onNodeWithText("2").assertExists()
        assertEquals(false, draft()["isComplete"])
    }

    /**
     * Two Backs leave checkout and then the grid without holding; the draft must still be listed
     * under the incomplete label and reopen with its three items.
     */
    @Test fun draftLeftWithoutHoldingReopensFromTheTransactionList() {
        val app = cartOfTwo()
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("চেকআউট")
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        reopenFromTheList("অসম্পন্ন")
    }

    /**
     * The seeded line stores quantity 3.0 as a Double, which the receipt is expected to show as 3.
     * The refund field is prefilled with 3 × 50 = 150 and accepts 20.50, which is saved as
     * refundAmount 20.5.
     */
    @Test fun receiptCountsADecimalQuantityAndTakesADecimalRefund() {
        TestShop.set("transactions/s1", mapOf("type" to "sale", "isComplete" to true, "totalAmount" to 150.0, "paidAmount" to 150.0,
            "customerName" to "Rahim", "createdAt" to java.util.Date()))
        TestShop.set("transactions/s1/items/p2", mapOf("productId" to "p2", "nameSnapshot" to "ডাল", "sellPriceSnapshot" to 50.0, "quantity" to 3.0))
        TestShop.set("accounts/cash", mapOf("name" to "নগদ ক্যাশ", "balance" to 500.0))
        TestShop.launch()
        openTransactions()
        waitFor("Rahim")
        compose.onNodeWithText("Rahim").performClick()
        waitFor("3 ") // the row's quantity, stored as 3.0
        node("পণ্য ফেরত (Return)").performClick()
        waitUntil { compose.onAllNodes(hasText("ডাল") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("ডাল") and hasClickAction()).performClick()
        compose.onNode(hasText("150") and hasSetTextAction()).performTextReplacement("20.50")
        compose.onNodeWithText("রিটার্নের কারণ").performTextInput("ভাঙা")
        compose.onNodeWithText("রিটার্ন নিশ্চিত করুন").performClick()
        waitUntil { TestShop.list("transactions").any { it["type"] == "return" } }
        assertEquals(20.5, TestShop.list("transactions").single { it["type"] == "return" }["refundAmount"])
    }

    /**
     * The refund field is prefilled with 2 × 100 = 200, and 5000 is typed into it. The saved
     * return must cap totalAmount, refundAmount and cashRefund at 200 and point back to s1. p1's
     * stock goes back to 10 + 2 = 12, written as a Double, while p2 keeps its seeded 5L. Cash
     * drops to 500 − 200 = 300, and the original sale gets hasReturn.
     */
    @Test fun returningAnItemBringsItsStockBackAndRefundsNoMoreThanItsValue() {
        TestShop.set("transactions/s1", mapOf("type" to "sale", "isComplete" to true, "totalAmount" to 250.0, "paidAmount" to 250.0,
            "dueAmount" to 0.0, "profit" to 50.0, "customerName" to "Rahim", "createdAt" to java.util.Date()))
        TestShop.set("transactions/s1/items/p1", mapOf("productId" to "p1", "nameSnapshot" to "চাল", "sellPriceSnapshot" to 100.0, "quantity" to 2))
        TestShop.set("transactions/s1/items/p2", mapOf("productId" to "p2", "nameSnapshot" to "ডাল", "sellPriceSnapshot" to 50.0, "quantity" to 1))
        TestShop.set("accounts/cash", mapOf("name" to "নগদ ক্যাশ", "balance" to 500.0))
        TestShop.launch()
        openTransactions()
        waitFor("Rahim")
        compose.onNodeWithText("Rahim").performClick()
        node("পণ্য ফেরত (Return)").performClick()
        waitUntil { compose.onAllNodes(hasText("চাল") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("চাল") and hasClickAction()).performClick()
        compose.onNode(hasText("200") and hasSetTextAction()).performTextReplacement("5000") // more than the item is worth
        compose.onNodeWithText("রিটার্নের কারণ").performTextInput("পছন্দ নেই")
        compose.onNodeWithText("রিটার্ন নিশ্চিত করুন").performClick()
        waitUntil { TestShop.list("transactions").any { it["type"] == "return" } }
        val ret = TestShop.list("transactions").single { it["type"] == "return" }
        assertEquals(listOf("s1", 200.0, 200.0, 200.0), listOf(ret["originalTxId"], ret["totalAmount"], ret["refundAmount"], ret["cashRefund"]))
        assertEquals(12.0, TestShop.get("products/p1")!!["stock"])
        assertEquals(5L, TestShop.get("products/p2")!!["stock"])
        assertEquals(300.0, TestShop.get("accounts/cash")!!["balance"])
        assertEquals(true, TestShop.get("transactions/s1")!!["hasReturn"])
        compose.mainClock.advanceTimeBy(5000) // the message closes, then Back leads to the list
        // Passes once the receipt title has left the screen.
        waitUntil { compose.onAllNodes(hasText("লেনদেন রিসিপ্ট")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Saving an empty invoice must write nothing. Two of the 100 product and one of the 50 product
     * then give 250, paid in full to cash. Unlike checkout, the invoice writes p1's stock back as
     * 10 − 2 = 8.0, a Double.
     */
    @Test fun salesInvoiceOfTwoProductsSavesItsItemsAndTotalsAndAnEmptyOneIsRefused() {
        TestShop.launch()
        node("বিক্রয় ইনভয়েস").performClick()
        compose.onNodeWithText("শুধু সেভ").performClick()
        waitFor("ট্রানজেকশন খালি")
        assertEquals(emptyList<Any>(), TestShop.list("transactions"))
        compose.mainClock.advanceTimeBy(5000) // the message leaves the form uncovered
        invoiceLine("চাল", "1 × ৳100.0 = ৳100.0")
        invoiceLine("ডাল", "1 × ৳50.0 = ৳50.0")
        // The first increase button belongs to the first line added, the 100 product.
        compose.onAllNodes(hasContentDescription("বাড়ান")).onFirst().performClick()
        waitFor("2 × ৳100.0 = ৳200.0")
        pickAccount("ক্যাশ অ্যাকাউন্ট: ")
        compose.onNodeWithText("শুধু সেভ").performClick()
        waitUntil { TestShop.list("transactions").isNotEmpty() }
        val sale = TestShop.list("transactions").single()
        assertEquals(listOf(250.0, 250.0, 0.0, 3L, "sale"), listOf(sale["totalAmount"], sale["paidAmount"], sale["dueAmount"], sale["totalQuantity"], sale["type"]))
        // Item documents sit in the sale's items subcollection, found through the listed sale's id
        // field, and are indexed by nameSnapshot so each product's quantity can be checked.
        val items = TestShop.list("transactions/${sale["id"]}/items").associateBy { it["nameSnapshot"] }
        assertEquals(listOf(2L, 1L), listOf(items["চাল"]!!["quantity"], items["ডাল"]!!["quantity"]))
        assertEquals(8.0, TestShop.get("products/p1")!!["stock"])
        assertEquals(250.0, TestShop.get("accounts/cash")!!["balance"])
    }

    /**
     * With no down payment and a 50 discount, the financed due is 250 − 50 − 0 = 200, and the
     * customer phone becomes partyId. The due is spread over six instalments with monthIndex 1 to
     * 6. Their amounts must add up to 200 within 0.001, which allows for shares that are not round
     * numbers.
     */
    @Test fun emiCheckoutWritesTheInstalmentScheduleOverTheDue() {
        cartOfTwo()
        node("EMI").performClick()
        val discountRow = compose.onNodeWithText("🛒 Product Scan Quotation").performScrollTo().fetchSemanticsNode().boundsInRoot
        // The toggle has no text to match, so it is hit by position: 36 dp in from the root's
        // right edge, level with the discount row's centre.
        compose.onRoot().performTouchInput { click(Offset(width - 36.dp.toPx(), discountRow.center.y)) } // the row's edit toggle
        compose.onAllNodes(hasSetTextAction() and hasText("৳ "))[1].performTextInput("50") // a discount, after the down payment field
        node("Customer Name").performTextInput("Karim")
        node("Customer Phone").performTextInput("01822")
        compose.onNodeWithText("সম্পন্ন করুন").performClick()
        waitFor("লেনদেন সম্পন্ন হয়েছে!")
        val sale = draft()
        assertEquals(listOf("emi", 6L, 0.0, 200.0, "01822"), listOf(sale["paymentType"], sale["emiMonths"], sale["downPayment"], sale["dueAmount"], sale["partyId"]))
        val schedule = sale["emiSchedule"] as List<Map<String, Any>>
        assertEquals((1L..6L).toList(), schedule.map { it["monthIndex"] })
        assertEquals(200.0, schedule.sumOf { it["amount"] as Double }, 0.001)
    }

    /**
     * With p2's stock set to 1, raising the quantity to 2 is refused with a stock message. A 20
     * discount makes the total 50 − 20 = 30 against a buy price of 40, so the first save only asks
     * for confirmation and writes nothing. After confirming, the sale saves a total of 30 and a
     * profit of 30 − 40 = −10.
     */
    @Test fun invoiceStopsAtTheStockAndSavesALossOnlyOnceConfirmed() {
        TestShop.set("products/p2", mapOf("name" to "ডাল", "sellPrice" to 50.0, "buyPrice" to 40.0, "stock" to 1))
        TestShop.launch()
        node("বিক্রয় ইনভয়েস").performClick()
        invoiceLine("ডাল", "1 × ৳50.0 = ৳50.0")
        compose.onNodeWithContentDescription("বাড়ান").performClick()
        waitFor("মজুদ শেষ: সর্বোচ্চ 1 টি")
        // Lets the stock message close before the discount field is used.
        compose.mainClock.advanceTimeBy(5000)
        node("ডিসকাউন্ট ৳").performTextInput("20")
        pickAccount("ক্যাশ অ্যাকাউন্ট: ")
        compose.onNodeWithText("শুধু সেভ").performClick()
        waitFor("লোকসানে বিক্রি")
        assertEquals(emptyList<Any>(), TestShop.list("transactions"))
        compose.onNodeWithText("সেভ করুন").performClick()
        waitUntil { TestShop.list("transactions").isNotEmpty() }
        assertEquals(listOf(30.0, -10.0), TestShop.list("transactions").single().let { listOf(it["totalAmount"], it["profit"]) })
    }
}

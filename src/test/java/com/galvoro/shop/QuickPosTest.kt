/*
 * Runs quick POS sales end to end under Robolectric and checks what a saved sale writes to
 * Firestore and hands to printing. Two shadows fill gaps in Robolectric: LoadingWebView finishes
 * page loads and keeps the last HTML, and RecordingPrintManager records print job names in a
 * shared list that is cleared before each test. Each test seeds products and a till account, opens
 * quick POS, taps products into the cart, goes to the confirm screen and saves into the till.
 * savedSale then waits for the single transaction, and num turns stored numbers into doubles for
 * comparison. The print tests read the receipt back from the kept HTML or from the Bluetooth
 * socket's output.
 */
package com.galvoro.shop

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentAdapter.LayoutResultCallback
import android.print.PrintDocumentAdapter.WriteResultCallback
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayInputStream
import java.util.UUID

@RunWith(AndroidJUnit4::class)
@Config(shadows = [QuickPosTest.LoadingWebView::class, QuickPosTest.RecordingPrintManager::class])
class QuickPosTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Robolectric's WebView never finishes a page: this one does, as a device would, and keeps the HTML. */
    @Implements(WebView::class)
    class LoadingWebView : ShadowWebView() {
        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            // Kept in the companion so a test can read the last page any WebView loaded after the
            // save.
            html = data
            // Fires the client's page-finished callbacks, as a device would after loading, before
            // handing on to the base shadow.
            performSuccessfulPageLoadClientCallbacks()
            super.loadDataWithBaseURL(baseUrl ?: "about:blank", data, mimeType, encoding, historyUrl)
        }
        @Implementation
        fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
            override fun onLayout(a: PrintAttributes?, b: PrintAttributes?, c: CancellationSignal?, d: LayoutResultCallback?, e: Bundle?) {}
            override fun onWrite(a: Array<out PageRange>?, b: ParcelFileDescriptor?, c: CancellationSignal?, d: WriteResultCallback?) {}
        }
        companion object { var html: String? = null }
    }

    /** Robolectric has no print service: this PrintManager records the jobs it is handed. */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        @Implementation
        fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
            // Records only the job name; returning null gives the caller no PrintJob to follow.
            jobs += printJobName
            return null
        }
        /**
         * Shared by every instance and every test, which is why noPrintJobsYet clears it before
         * each one.
         */
        companion object { val jobs = mutableListOf<String>() }
    }

    @Before fun noPrintJobsYet() = RecordingPrintManager.jobs.clear()

    /**
     * Substring match with a 5 second limit, so a notice can be found by a fragment of a longer
     * line.
     */
    private fun waitFor(text: String) = compose.waitUntil(5000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits, letting the main thread run its queued work, until [done] holds. */
    private fun until(done: () -> Boolean) = compose.waitUntil(5000) { compose.waitForIdle(); done() }

    /**
     * Finds the node by a fragment of its text and scrolls it into view before clicking, for
     * buttons low on the confirm screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    // Stocks stay above the low-stock mark: the alert's push would finish the save off the main
    // thread under the test's composition dispatcher.
    private fun product(id: String, name: String, sell: Int, buy: Int) =
        TestShop.set("products/$id", mapOf("name" to name, "sellPrice" to sell, "buyPrice" to buy, "stock" to 10))

    /** Gives the shop a till account, opens quick POS from the dashboard and taps [taps] into the cart. */
    private fun openPos(vararg taps: String): ActivityScenario<MainActivity> {
        // A till account holding 1000; the money checks measure each sale against this balance.
        TestShop.set("accounts/a1", mapOf("name" to "Till", "balance" to 1000))
        val scenario = TestShop.launch()
        waitFor("কুইক POS")
        tap("কুইক POS")
        // Waits for the first product to tap, or for the search field when the cart stays empty.
        waitFor(taps.firstOrNull() ?: "পণ্য খুঁজুন")
        // Each tap adds one unit, so naming a product twice puts two of it in the cart.
        taps.forEach { compose.onNodeWithText(it).performClick() }
        return scenario
    }

    private fun confirm() {
        compose.onNodeWithText("পেমেন্ট").performClick()
        waitFor("বিক্রি নিশ্চিত করুন")
    }

    /** On the confirm screen: pays into the till, then taps the save [button]. */
    private fun payIntoTill(button: String, paid: String? = null) {
        // Replaces the cash field's text only when paid is given; otherwise the amount the screen
        // shows is kept.
        paid?.let { compose.onNodeWithText("নগদ জমা").performScrollTo().performTextReplacement(it) }
        tap("ক্যাশ অ্যাকাউন্ট")
        waitFor("Till")
        compose.onNodeWithText("Till").performClick()
        compose.onNodeWithText(button).performClick()
    }

    private fun savedSale(): Map<String, Any> {
        // Waits with the main thread running its queue; single() then requires exactly one
        // transaction.
        until { TestShop.list("transactions").isNotEmpty() }
        return TestShop.list("transactions").single()
    }

    /**
     * Stored numbers may come back as Long or Double, so both are compared as doubles.
     */
    private fun num(v: Any?) = (v as Number).toDouble()

    @Test fun sellingTwoProductsMovesStockMoneyAndTheCustomersDue() {
        TestShop.newOwner()
        product("p1", "Soap", 100, 60)
        product("p2", "Rice", 50, 30)
        TestShop.set("customers/c1", mapOf("name" to "Karim", "phone" to "017", "due" to 20))
        openPos("Soap", "Soap", "Rice")
        confirm()
        compose.onNodeWithContentDescription("কাস্টমার সিলেক্ট করুন").performScrollTo().performClick()
        waitFor("Karim")
        compose.onNodeWithText("Karim").performClick()
        payIntoTill("শুধু সেভ", paid = "150")

        val tx = savedSale()
        assertEquals("sale", tx["type"])
        // Two Soap at 100 and one Rice at 50 make 250; the 150 paid leaves 100 due across 3 units.
        assertEquals(listOf(250.0, 150.0, 100.0, 3.0), listOf("totalAmount", "paidAmount", "dueAmount", "totalQuantity").map { num(tx[it]) })
        assertEquals("c1", tx["partyId"])
        val items = TestShop.list("transactions/${tx["id"]}/items").associate { it["productId"] to num(it["quantity"]) }
        assertEquals(mapOf("p1" to 2.0, "p2" to 1.0), items)
        // Stock seeded at 10 drops by the quantities sold, to 8 and 9.
        assertEquals(listOf(8.0, 9.0), listOf("p1", "p2").map { num(TestShop.get("products/$it")!!["stock"]) })
        // The till goes from 1000 to 1150, and the customer's due from 20 to 120 by adding the 100
        // left unpaid.
        assertEquals(1150.0, num(TestShop.get("accounts/a1")!!["balance"]), 0.0)
        assertEquals(120.0, num(TestShop.get("customers/c1")!!["due"]), 0.0)
        waitFor("পণ্য খুঁজুন") // a fresh quick POS for the next sale
    }

    @Test fun cashPaidOverTheTotalKeepsOnlyTheTotalInTheTill() {
        TestShop.newOwner()
        product("p1", "Soap", 100, 60)
        openPos("Soap")
        confirm()
        payIntoTill("শুধু সেভ", paid = "150")
        // Paying 150 on a 100 sale records 100 paid and nothing due, and the till grows by 100 to
        // 1100, not by 150.
        assertEquals(listOf(100.0, 0.0), listOf("paidAmount", "dueAmount").map { num(savedSale()[it]) })
        assertEquals(1100.0, num(TestShop.get("accounts/a1")!!["balance"]), 0.0)
    }

    @Test fun aQuantityAboveStockIsRefusedAndAnEmptyCartCannotGoOn() {
        TestShop.newOwner()
        // Seeded with a single unit, so the second tap on the product goes over stock.
        TestShop.set("products/p1", mapOf("name" to "Soap", "sellPrice" to 100, "stock" to 1))
        openPos()
        // With nothing in the cart, the payment button stays disabled.
        compose.onNodeWithText("পেমেন্ট").assertIsNotEnabled()
        waitFor("Soap")
        compose.onNodeWithText("Soap").performClick()
        compose.onNodeWithText("Soap").performClick()
        waitFor("মজুদ শেষ: সর্বোচ্চ 1 টি")
    }

    @Test fun aSaleBelowCostAsksFirstAndSavesOnceConfirmed() {
        TestShop.newOwner()
        // Selling at 80 what costs 100 sets off the below-cost prompt.
        product("p1", "Soap", 80, 100)
        openPos("Soap")
        confirm()
        payIntoTill("শুধু সেভ")
        waitFor("লোকসানে বিক্রি")
        // Nothing is saved while the prompt is open; the save happens only after its confirm
        // button.
        assertTrue(TestShop.list("transactions").isEmpty())
        compose.onNodeWithText("বিক্রি করুন").performClick()
        // Profit is 80 minus 100, and selling one unit leaves the stock at 9.
        assertEquals(-20.0, num(savedSale()["profit"]), 0.0)
        assertEquals(9.0, num(TestShop.get("products/p1")!!["stock"]), 0.0)
    }

    @Test fun anEmiSaleCreatesItsCustomerWithUploadedPhotosAndTheInstalments() {
        TestShop.newOwner()
        product("p1", "Soap", 100, 60)
        val scenario = openPos("Soap")
        confirm()
        compose.onNodeWithText("EMI").performScrollTo().performClick()
        mapOf("কিস্তির মাস" to "2", "EMI কাস্টমারের নাম" to "Rahim", "EMI কাস্টমারের মোবাইল" to "018",
            "গ্যারান্টারের নাম" to "Karim", "গ্যারান্টারের মোবাইল" to "019")
            .forEach { (label, text) -> compose.onNodeWithText(label).performScrollTo().performTextInput(text) }
        // Each photo button gets its own content Uri holding three bytes; after the pick, the test
        // waits for that button's upload success notice to appear and then vanish before going on.
        mapOf("কাস্টমারের ছবি" to "গ্রাহক ছবি আপলোড সফল", "গ্যারান্টারের ছবি" to "গ্যারান্টার ছবি আপলোড সফল").forEach { (button, done) ->
            val photo = Uri.parse("content://test/$button.jpg")
            shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver)
                .registerInputStream(photo, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
            tap(button)
            compose.waitForIdle()
            // Returns the photo Uri to the pick request the tap started, with RESULT_OK.
            scenario.onActivity { shadowOf(it).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo)) } }
            waitFor(done)
            compose.waitUntil(10000) { compose.onAllNodes(hasText(done)).fetchSemanticsNodes().isEmpty() }
        }
        // Of the 100 total, 40 is paid now; the 60 left becomes the customer's due and splits over
        // 2 months into 30 and 30.
        payIntoTill("শুধু সেভ", paid = "40")

        val tx = savedSale()
        val customer = TestShop.list("customers").single()
        assertEquals(listOf("Rahim", "Karim", 60.0), listOf(customer["name"], customer["guarantorName"], num(customer["due"])))
        listOf("image", "guarantorImage").forEach { assertTrue(customer[it].toString().startsWith("https://api.upload-host.example/files/")) }
        assertEquals(listOf(customer["id"], "emi"), listOf(tx["partyId"], tx["paymentType"]))
        assertEquals(listOf(30.0, 30.0), (tx["emiSchedule"] as List<*>).map { num((it as Map<*, *>)["amount"]) })
    }

    /** A shop whose profile and bill design the receipt shows, with Soap in the cart. */
    private fun sellSoapWithPrint(): Map<String, Any> {
        product("p1", "Soap", 100, 60)
        // A shop name, phone and bill-design footer are seeded so the receipt can be checked for
        // them.
        TestShop.set("shopdata/default", mapOf("name" to "Galvoro Store", "phone" to "01700"))
        TestShop.set("settings/billDesign", mapOf("footerText" to "Come again", "showLogo" to false))
        openPos("Soap")
        confirm()
        payIntoTill("সেভ ও প্রিন্ট")
        return savedSale()
    }

    @Test fun saveAndPrintHandsTheReceiptToTheAndroidPrintService() {
        TestShop.newOwner()
        val tx = sellSoapWithPrint()
        until { RecordingPrintManager.jobs.isNotEmpty() }
        // The job name is Receipt_ followed by the saved transaction's id.
        assertEquals(listOf("Receipt_${tx["id"]}"), RecordingPrintManager.jobs)
        // The HTML the WebView last loaded must carry the shop name, the footer and the product.
        listOf("Galvoro Store", "Come again", "Soap").forEach { assertTrue(it, LoadingWebView.html!!.contains(it)) }
    }

    @Test fun saveAndPrintInThermalModeWritesTheReceiptToThePrinter() {
        TestShop.newOwner()
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Thermal mode on and a printer address stored in the same pos_prefs that the settings
        // screen writes.
        context.getSharedPreferences("pos_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("thermal_mode", true).putString("printer_address", "00:11:22:33:44:55").commit()
        val tx = sellSoapWithPrint()
        // Robolectric hands every RFCOMM socket of a device out as one, so this is the printer's.
        val socket = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            .getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID())
        val sink = shadowOf(socket).outputStreamSink
        val printed = StringBuilder()
        until {
            // Drains the bytes that have arrived, one char per byte, and keeps waiting until the
            // footer has been written.
            while (sink.available() > 0) printed.append(sink.read().toChar())
            printed.contains("Come again")
        }
        assertTrue(printed.contains("Galvoro Store"))
        // Quantity 1 at 100.0 gives a line total of 100.0.
        assertTrue(printed.toString(), printed.contains("1 x 100.0 = 100.0"))
        assertTrue(printed.contains("Invoice: ${tx["id"]}"))
        // Thermal printing goes to the socket rather than the Android print service, so no print
        // job is recorded.
        assertTrue(RecordingPrintManager.jobs.isEmpty())
    }
}

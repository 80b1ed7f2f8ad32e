/*
 * Drives the inventory, product, category and purchase screens end to end, each test starting from
 * a fresh owner with a cash account of 1000 and the Firestore documents it seeds. Taps go through
 * tap, which waits for the label, moves the clock a second and scrolls where it can; typing finds
 * fields by their label, and dialog fields by position. The system pickers for a photo, a barcode
 * scan and a contact are answered by dispatching a result straight into the activity's result
 * registry. After each flow the test reads products, transactions, accounts and suppliers back
 * through TestShop and checks the stock, amounts and balances the screens wrote. The activity
 * scenario and the default time zone are restored after every test.
 */
package com.galvoro.shop

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
class StockTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set by start and closed after each test; answer and back reach the activity through it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** A fresh owner with a cash account of 1000 and the given documents, on the dashboard. */
    private fun start(vararg docs: Pair<String, Map<String, Any?>>) {
        TestShop.newOwner()
        TestShop.set("accounts/cash", mapOf("name" to "নগদ ক্যাশ", "balance" to 1000))
        // Seeded after the cash account, so a test passing its own accounts/cash replaces the 1000
        // balance, as the restock and shortfall tests do with 100.
        docs.forEach { (path, data) -> TestShop.set(path, data) }
        scenario = TestShop.launch()
    }

    /**
     * Counts nodes whose text contains the string anywhere, so a name also matches longer text
     * that includes it.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size
    private fun waitFor(text: String) = compose.waitUntil(15_000) { count(text) > 0 }
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(15_000) { check() }

    /** Waits for a message to show and go, so that it covers no button any more. */
    private fun snackbar(text: String) {
        waitFor(text)
        // The first wait is needed: checking only for absence could pass before the message ever
        // showed.
        waitUntil { count(text) == 0 }
    }

    /** Scrolls a text into view and taps it; the clock moves on first, as the top-level tabs drop taps within 350 ms of the start. */
    private fun tap(text: String) {
        waitFor(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // performScrollTo is tried and its failure ignored, since a node outside a scrolling
        // container cannot scroll.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Matches an editable field by its label; replacement drops whatever the field held, and an
     * empty string leaves it blank.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /**
     * Editable fields inside a dialog in composition order, 0 being the first.
     */
    private fun dialogField(i: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]

    /** An inventory row's buttons: 0 opens the detail, 1 restocks, 2 records damage. */
    private fun rowButton(name: String, i: Int) = compose.onAllNodes(hasAnySibling(hasText(name)) and hasClickAction())[i].performClick()
    /**
     * For each of the three names, waits until its presence on screen matches whether it was
     * passed, so it checks both that the listed names show and that the others are gone.
     */
    private fun shown(vararg names: String) = listOf("Tea", "Soap", "Rice").forEach { name ->
        waitUntil { (count(name) > 0) == (name in names) }
    }

    /** Hands the activity result the app waits for back through the activity's result registry. */
    private fun answer(data: Intent) {
        // Lets the tap that opened the picker settle, so the activity has recorded its request.
        compose.waitForIdle()
        scenario.onActivity { a ->
            a.activityResultRegistry.dispatchResult(shadowOf(a).nextStartedActivityForResult.requestCode, Activity.RESULT_OK, data)
        }
    }

    @After fun close() = scenario.close()

    /**
     * Goes through the back dispatcher so the app's own back handling runs and leaves the detail
     * screen.
     */
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun addTwoProductsEditOneAndDeleteTheOther() {
        start()
        tap("নতুন পণ্য")
        type("পণ্যের নাম", "Tea"); type("ক্রয়মূল্য", "40"); type("স্টক", "10")
        tap("সেভ করুন")
        // Without a sell price the save is refused and nothing is written.
        snackbar("নাম এবং বিক্রয়মূল্য আবশ্যিক।")
        assertTrue(TestShop.list("products").isEmpty())
        type("বিক্রয়মূল্য", "50")
        tap("সেভ করুন")
        // The save button leaves once the form closes.
        waitUntil { count("সেভ করুন") == 0 }

        // A small file in the cache directory is handed back as the picked image; its content is
        // read again later through the saved imageProduct URI.
        val photo = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "pick.jpg").apply { writeText("jpeg") }
        tap("নতুন পণ্য")
        tap("ছবি যোগ করুন")
        answer(Intent().setData(Uri.fromFile(photo)))
        waitUntil { count("ছবি যোগ করুন") == 0 }
        type("পণ্যের নাম", "Soap"); type("ক্রয়মূল্য", "20"); type("বিক্রয়মূল্য", "30"); type("স্টক", "2.5")
        tap("সেভ করুন")
        waitUntil { count("সেভ করুন") == 0 }
        val soap = TestShop.list("products").first { it["name"] == "Soap" }
        // imageProduct holds a file URI whose content equals the picked file's, and the product is
        // flagged requiresSync.
        assertEquals("jpeg", File(Uri.parse(soap["imageProduct"] as String).path!!).readText())
        assertEquals(true, soap["requiresSync"])

        tap("স্টক")
        waitFor("Soap")
        // Index 0 opens Tea's detail.
        rowButton("Tea", 0)
        tap("ক্রয় / এডিট")
        // The edit form is ready once a field holds the product's name.
        waitUntil { compose.onAllNodes(hasSetTextAction() and hasText("Tea")).fetchSemanticsNodes().isNotEmpty() }
        type("বিক্রয়মূল্য", "55")
        tap("সেভ করুন")
        // The detail shows the new sell price after the save.
        waitFor("৳55")
        back()
        rowButton("Soap", 0)
        tap("ক্রয় / এডিট")
        tap("মুছুন")
        tap("হ্যাঁ")
        // After the deletion the detail screen finds no product.
        waitFor("পণ্য পাওয়া যায়নি")
        back()
        shown("Tea")

        val tea = TestShop.list("products").single()
        // Only the sell price changed; buy price and stock keep the values typed when Tea was
        // added.
        assertEquals(listOf("Tea", 55.0, 40.0, 10.0), listOf(tea["name"], tea["sellPrice"], tea["buyPrice"], tea["stock"]))
        // Both initial stocks were bought from cash: 10 × 40 and 2.5 × 20.
        assertEquals(listOf(400.0, 50.0), TestShop.list("transactions").map { it["totalAmount"] }.sortedByDescending { it as Double })
        // 1000 − 400 − 50 leaves 550 in cash.
        assertEquals(550.0, TestShop.get("accounts/cash")!!["balance"])
    }

    @Test fun searchStatusCategoryAndScanNarrowTheList() {
        start(
            "products/p1" to mapOf("name" to "Tea", "stock" to 3, "category" to "Drinks", "barcode" to "111"),
            "products/p2" to mapOf("name" to "Rice", "stock" to 0, "category" to "Food", "barcode" to "8901234"),
            "categories/c1" to mapOf("name" to "Food", "createdAt" to Date())
        )
        tap("স্টক")
        shown("Tea", "Rice")
        // The only editable field on the stock screen is the search box.
        val search = compose.onNode(hasSetTextAction())
        // "te" matches Tea and not Rice, so the search ignores case.
        search.performTextInput("te")
        shown("Tea")
        search.performTextClearance()
        // The out-of-stock filter leaves Rice, whose stock is 0; the next tap returns to the full
        // view.
        tap("আউট")
        shown("Rice")
        tap("মোট")
        // Buttons beside the inventory header: index 0 opens the stock-status menu, index 1 the
        // category menu.
        val headerButtons = compose.onAllNodes(hasAnySibling(hasText("ইনভেন্টরি স্টক")) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        headerButtons[0].performClick()
        // Low Stock keeps Tea, with 3 left; the following entry clears the choice again.
        tap("Low Stock")
        shown("Tea")
        tap("(সব মুছুন)")
        headerButtons[1].performClick()
        tap("Food")
        shown("Rice")
        tap("(সব মুছুন)")
        shown("Tea", "Rice")

        // The clickable child of the search field is its scan button; the scanned barcode 8901234
        // narrows the list to Rice.
        compose.onNode(hasParent(hasSetTextAction()) and hasClickAction()).performClick()
        answer(Intent().putExtra(Intents.Scan.RESULT, "8901234"))
        shown("Rice")
    }

    @Test fun productDetailShowsItsFiguresAndOpensPurchaseAndEdit() {
        start("products/p1" to mapOf("name" to "Tea", "buyPrice" to 40, "sellPrice" to 55, "stock" to 10, "unit" to "কেজি",
            "category" to "Drinks", "barcode" to "111", "lowStock" to 3))
        tap("স্টক")
        rowButton("Tea", 0)
        // Sell price, buy price, stock with unit, low-stock level, category and barcode all show
        // on the detail.
        listOf("৳55", "৳40", "10 কেজি", "3", "Drinks", "111").forEach { waitFor(it) }
        tap("ক্রয় / এডিট")
        waitUntil { compose.onAllNodes(hasSetTextAction() and hasText("Tea")).fetchSemanticsNodes().isNotEmpty() }
        type("স্টক", "15")
        tap("সেভ করুন")
        // The stock is shown as a double after the save.
        waitFor("15.0 কেজি")
        val tx = TestShop.list("transactions").single()
        // Raising the stock from 10 to 15 records a purchase of 5 at the buy price of 40, 200 in
        // all, paid from cash: 1000 − 200 = 800; the quantity is a Long and the amount a double.
        assertEquals(listOf("purchase", 5L, 200.0), listOf(tx["type"], tx["quantity"], tx["totalAmount"]))
        assertEquals(800.0, TestShop.get("accounts/cash")!!["balance"])
    }

    @Test fun categoriesAddedAndDeletedAreWhatTheAddItemFormOffers() {
        start()
        tap("আরও")
        tap("ক্যাটাগরি ম্যানেজ")
        // The add button sits beside the name field; tapped while the field is empty it shows the
        // name prompt instead of adding.
        val add = compose.onNode(hasAnySibling(hasSetTextAction()) and hasClickAction())
        add.performClick()
        waitFor("নাম লিখুন")
        listOf("Tea", "Rice").forEachIndexed { i, name ->
            compose.onNode(hasSetTextAction()).performTextInput(name)
            add.performClick()
            // Each add writes one category, so the count reaches i + 1 before the next name is
            // typed.
            waitUntil { TestShop.list("categories").size == i + 1 }
        }
        // Index 0 beside Tea in the category list deletes it.
        rowButton("Tea", 0)
        waitUntil { count("Tea") == 0 }
        assertEquals(listOf("Rice"), TestShop.list("categories").map { it["name"] })
        back()
        tap("হোম")
        tap("নতুন পণ্য")
        tap("ক্যাটাগরি")
        waitFor("Rice")
        // The add-item form's category picker offers only the one left, Rice.
        assertEquals(0, count("Tea"))
    }

    /**
     * Kept at construction so zoneBack can restore the default zone a test changed.
     */
    private val zone = TimeZone.getDefault()
    @After fun zoneBack() = TimeZone.setDefault(zone)

    @Test fun purchaseFromASupplierRaisesStockPaysAndLeavesTheRestDue() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")) // west of UTC: the picked day must not slip back
        start("products/p1" to mapOf("name" to "Rice", "stock" to 10), "suppliers/s1" to mapOf("name" to "Karim", "due" to 0))
        tap("নতুন ক্রয়")
        // The date row shows today formatted in the default zone.
        tap(SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()).format(Date())) // the date row, today
        tap("ঠিক আছে") // the picker's day, preselected
        tap("পণ্য সিলেক্ট করুন"); tap("Rice")
        type("মোট দাম (Total Amount)", "500")
        tap("পেমেন্ট অ্যাকাউন্ট"); tap("নগদ ক্যাশ")
        type("নগদ পরিশোধ (Paid Amount)", "300")
        // The due shown is total less paid: 500 − 300 = 200.
        waitFor("৳ 200.0")
        tap("ক্রয় কনফার্ম করুন")
        // Leaving a due without a supplier is refused.
        snackbar("বাকিতে কিনলে সরবরাহকারী (Supplier) সিলেক্ট করা বাধ্যতামূলক!")
        tap("সরবরাহকারী সিলেক্ট করুন"); tap("Karim")
        // A blank quantity is refused too, and neither refusal writes a transaction.
        type("পরিমাণ (Qty)", "")
        tap("ক্রয় কনফার্ম করুন")
        snackbar("সঠিক পরিমাণ (Qty) দিন")
        assertTrue(TestShop.list("transactions").isEmpty())

        type("পরিমাণ (Qty)", "5")
        tap("ক্রয় কনফার্ম করুন")
        // 10 + 5 = 15, written back as a double.
        waitUntil { TestShop.get("products/p1")!!["stock"] == 15.0 }
        val tx = TestShop.list("transactions").single()
        // The stored date equals today's date formatted in UTC.
        assertEquals(SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()), tx["date"])
        assertEquals(listOf("purchase", "s1", "p1", 5L, 500.0, 300.0, 200.0),
            listOf("type", "partyId", "productId", "quantity", "totalAmount", "paidAmount", "dueAmount").map { tx[it] })
        // Only the 300 paid leaves the 1000 in cash; the 200 due is added to Karim's due of 0.
        assertEquals(700.0, TestShop.get("accounts/cash")!!["balance"])
        assertEquals(200.0, TestShop.get("suppliers/s1")!!["due"])
    }

    /** Answers the contact pick with one phone row. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Whatever the query, the cursor takes the caller's projection as columns and one row
         * filled in order with a name then a number, so the projection must have exactly two
         * columns.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf("Rahim", "01711000000")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test fun aCreditPurchaseFromAContactCreatesTheSupplierWithItsDue() {
        // Registers the provider under the contacts authority, so the app's query on the picked
        // contact URI reaches it.
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        // With READ_CONTACTS granted the app can query without asking for permission.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        start("products/p1" to mapOf("name" to "Rice", "stock" to 10))
        tap("নতুন ক্রয়")
        tap("সরবরাহকারী সিলেক্ট করুন"); tap("কন্টাক্ট থেকে সিলেক্ট করুন")
        // Any row id works, as the provider ignores the URI.
        answer(Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")))
        tap("পণ্য সিলেক্ট করুন"); tap("Rice")
        type("মোট দাম (Total Amount)", "500")
        tap("পেমেন্ট অ্যাকাউন্ট"); tap("নগদ ক্যাশ")
        // No paid amount is typed, so the whole 500 is due to the supplier made from the contact.
        tap("ক্রয় কনফার্ম করুন")
        waitUntil { TestShop.list("suppliers").isNotEmpty() }
        val supplier = TestShop.list("suppliers").single()
        assertEquals(listOf("Rahim", "01711000000", 500.0), listOf(supplier["name"], supplier["phone"], supplier["due"]))
        assertEquals(supplier["id"], TestShop.list("transactions").single()["partyId"])
        // No quantity is typed, and the stock rises from 10 to 11.
        assertEquals(11.0, TestShop.get("products/p1")!!["stock"])
    }

    @Test fun restockFromTheListIsSavedAsAPurchaseWithTheDueToANewSupplier() {
        start("products/p1" to mapOf("name" to "Tea", "buyPrice" to 50, "stock" to 2), "accounts/cash" to mapOf("name" to "নগদ ক্যাশ", "balance" to 100))
        tap("স্টক")
        rowButton("Tea", 1)
        // 4 units at the stored buy price of 50 make 200; with 100 in cash, 100 is left due.
        dialogField(0).performTextInput("4")
        tap("Next")
        waitFor("Due: 100.0")
        // The next dialog's field takes a new supplier name, which creates the supplier.
        dialogField(0).performTextInput("New Co")
        tap("Confirm")
        waitUntil { TestShop.get("products/p1")!!["stock"] == 6.0 }
        val supplier = TestShop.list("suppliers").single()
        assertEquals(listOf("New Co", 100.0), listOf(supplier["name"], supplier["due"]))
        val tx = TestShop.list("transactions").single()
        assertEquals(listOf(supplier["id"], 200.0, 100.0), listOf(tx["partyId"], tx["totalAmount"], tx["paidAmount"]))
        // The whole 100 in cash is paid, leaving 0.
        assertEquals(0.0, TestShop.get("accounts/cash")!!["balance"])
    }

    @Test fun damageFromTheListLowersTheStockAndMoreThanTheStockIsRefused() {
        start("products/p1" to mapOf("name" to "Tea", "stock" to 5))
        tap("স্টক")
        rowButton("Tea", 2)
        // 6 exceeds the stock of 5 and is refused, so the stored value stays the Long it was
        // seeded as.
        dialogField(0).performTextInput("6")
        tap("Confirm")
        snackbar("Invalid quantity")
        assertEquals(5L, TestShop.get("products/p1")!!["stock"])
        dialogField(0).performTextReplacement("2")
        tap("Confirm")
        waitUntil { count("Damage") == 0 }
        // 5 − 2 = 3, written back as a double; reopening the dialog shows the new stock.
        assertEquals(3.0, TestShop.get("products/p1")!!["stock"])
        rowButton("Tea", 2)
        waitFor("Stock: 3")
    }

    @Test fun aShortfallPaidByTheOwnerLeavesTheCashAndRecordsTheCapital() {
        start("accounts/cash" to mapOf("name" to "নগদ ক্যাশ", "balance" to 100))
        tap("নতুন পণ্য")
        type("পণ্যের নাম", "Tea"); type("ক্রয়মূল্য", "50"); type("বিক্রয়মূল্য", "60"); type("স্টক", "4")
        tap("সেভ করুন")
        // Four at 50 cost 200 against 100 in cash, a shortfall of 100.
        waitFor("ঘাটতি: ৳100")
        tap("মালিকের মূলধন")
        waitFor("মালিক সব টাকা বিনিয়োগ করবেন")
        tap("সেভ করুন")
        waitUntil { TestShop.list("transactions").size == 2 }
        // false sorts before true, so the purchase comes first and the capital entry second.
        val (purchase, capital) = TestShop.list("transactions").sortedBy { it["type"] != "purchase" }
        assertEquals(listOf("owner_capital", 200.0, 0.0), listOf(purchase["paidBy"], purchase["ownerCapitalAmount"], purchase["dueAmount"]))
        assertEquals(listOf("capital_investment", 200.0), listOf(capital["type"], capital["amount"]))
        // The cash is untouched: still the Long 100 it was seeded as.
        assertEquals(100L, TestShop.get("accounts/cash")!!["balance"])
    }
}

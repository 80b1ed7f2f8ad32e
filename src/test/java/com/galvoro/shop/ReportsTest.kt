/*
 * Drives the report screens end to end and checks the figures each one computes from seeded
 * Firestore data. Each test calls TestShop.newOwner, writes documents with TestShop.set, launches
 * the app and navigates by the visible Bengali labels. Then it waits for the expected texts. Three
 * dates are fixed per test instance: now stands for today and this month, todayStart for midnight,
 * and lastMonth for a moment in the previous month. Seeded rows therefore fall inside or outside
 * the report period on purpose. Every wait gives up after 5000 ms, and the CSV checks read the
 * newest exported file back from the app's storage.
 */
package com.galvoro.shop

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class ReportsTest {
    /**
     * The empty rule starts no activity of its own, so nothing is on screen until a test launches
     * the app.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * JUnit builds a new instance for every test, so each test has its own now.
     */
    private val now = Date()
    /**
     * Midnight at the start of today in the default time zone; the daily summary test seeds a sale
     * one second before it so that the sale falls on the previous day.
     */
    private val todayStart = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time
    /**
     * One day before midnight on the first of this month, which always lands in the previous
     * month. With today 15 March, setting day 1 gives 1 March 00:00, and subtracting 86,400,000 ms
     * gives the last day of February.
     */
    private val lastMonth = Date(Calendar.getInstance().apply { time = todayStart; set(Calendar.DAY_OF_MONTH, 1) }.time.time - 86_400_000L)

    /**
     * Polls the semantics tree until at least one node matches and fails with the matcher's
     * description after 5000 ms; it only waits and does not check how many nodes match.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(matcher.description, 5000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for each text in turn, so the total wait can reach 5000 ms per text.
     */
    private fun waitFor(vararg texts: String) = texts.forEach { waitFor(hasText(it)) }
    /** A figure shown beside its title (the Texts of one stat card). */
    private fun stat(title: String, value: String) = waitFor(hasText(value) and hasAnySibling(hasText(title)))
    /**
     * onNode needs exactly one scrollable node on screen; the list is scrolled until a row with
     * the text has been composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    /**
     * Taps the labels in order, scrolling each into view first, so one call can pass through a
     * menu into a sub-screen; each label must match exactly one node.
     */
    private fun open(vararg labels: String) = labels.forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
    /** The lines of the newest CSV export in the app's files. */
    private fun csv() = ApplicationProvider.getApplicationContext<Context>().let { it.getExternalFilesDir(null) ?: it.filesDir }
        .listFiles().orEmpty().filter { it.name.endsWith(".csv") }.maxByOrNull { it.lastModified() }?.readLines().orEmpty()
    /**
     * Seeds a transaction with type, totalAmount and createdAt. The extra pairs are added last, so
     * a pair using one of those keys overrides it.
     */
    private fun tx(id: String, type: String, amount: Any, at: Date = now, vararg more: Pair<String, Any>) =
        TestShop.set("transactions/$id", mapOf("type" to type, "totalAmount" to amount, "createdAt" to at) + more)

    /**
     * Only this month's rows count. Sales are 500 + 300, less the 50 return, giving 750. Profit is
     * 100 from s1, plus 300 − 250 = 50 derived from s2's totalBuyPrice, plus −10 from the return,
     * giving 140. Expenses are 60 + 20 = 80, and net profit is 140 − 80 = 60. s3 and e3 are dated
     * lastMonth and must not count.
     */
    @Test fun profitAndLossOfTheMonthNetsReturnsAndExpenses() {
        TestShop.newOwner()
        tx("s1", "sale", 500, now, "profit" to 100)
        tx("s2", "sale", 300, now, "totalBuyPrice" to 250)
        tx("s3", "sale", 9000, lastMonth, "profit" to 900)
        tx("r1", "return", 50, now, "profit" to -10)
        tx("e1", "expense", 60)
        tx("e2", "expense", 20)
        tx("e3", "expense", 700, lastMonth)
        TestShop.launch()
        open("রিপোর্ট", "লাভ-ক্ষতি রিপোর্ট")
        waitFor("+ ৳ 750.0", "+ ৳ 140.0", "- ৳ 80.0", "৳ 60.0", "নেট লাভ")
    }

    /**
     * Turns the new owner's user document into staff of its own shop. The merge keeps the
     * document's other fields. The test then signs in again through the login form, and the report
     * must show the denial text and no net profit label.
     */
    @Test fun staffOpeningProfitAndLossIsDenied() {
        val uid = TestShop.newOwner()
        val email = FirebaseAuth.getInstance().currentUser!!.email!!
        runBlocking { FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf("role" to "staff", "shopId" to uid), SetOptions.merge()).await() }
        TestShop.set("transactions/s1", mapOf("type" to "sale", "totalAmount" to 500, "profit" to 100, "createdAt" to now))
        FirebaseAuth.getInstance().signOut()
        TestShop.launch()
        compose.onNodeWithText("ইমেইল").performTextInput(email)
        compose.onNodeWithText("পাসওয়ার্ড").performTextInput("secret1")
        compose.onNodeWithText("লগইন করুন").performClick()
        waitFor("রিপোর্ট")
        open("রিপোর্ট", "লাভ-ক্ষতি রিপোর্ট")
        waitFor("লাভ-ক্ষতির রিপোর্ট দেখার অনুমতি আপনার নেই")
        compose.onNodeWithText("নেট লাভ").assertDoesNotExist()
    }

    /**
     * The expected stock value of 252 is 4 × 25.5 + 3 × 10 + 0 × 7 + 50 × 2 + 20 × 1 = 102 + 30 +
     * 0 + 100 + 20. This only adds up if p2's stock, given as the string "3", and its price under
     * the lower-case key buyprice are both read. p3, with stock 0, is the one counted as out of
     * stock.
     */
    @Test fun stockReportCountsValueLowAndEmptyStock() {
        TestShop.newOwner()
        TestShop.set("products/p1", mapOf("name" to "চাল", "stock" to 4, "buyPrice" to 25.5))
        TestShop.set("products/p2", mapOf("name" to "ডাল", "stock" to "3", "buyprice" to 10))
        TestShop.set("products/p3", mapOf("name" to "তেল", "stock" to 0, "buyPrice" to 7))
        TestShop.set("products/p4", mapOf("name" to "চিনি", "stock" to 50, "buyPrice" to 2, "lowStock" to 60))
        TestShop.set("products/p5", mapOf("name" to "লবণ", "stock" to 20, "buyPrice" to 1))
        TestShop.launch()
        open("রিপোর্ট", "স্টক রিপোর্ট")
        stat("মোট পণ্য", "5")
        stat("স্টক মূল্য", "৳ 252")
        stat("কম স্টক", "3")
        stat("স্টক শেষ", "1")
        waitFor("চাল")
    }

    /**
     * Four alerts are expected: p1 out of stock, p2 with 3 left, c1's due of 500, and t1, whose
     * pending instalment is a day away. p3 with stock 50, c2 with zero due and t2, whose
     * instalment is ten days off, must not appear.
     */
    @Test fun alertsListStockDuesAndNearEmisByPriority() {
        TestShop.newOwner()
        val day = 86_400_000L
        TestShop.set("products/p1", mapOf("name" to "চাল", "stock" to 0))
        TestShop.set("products/p2", mapOf("name" to "ডাল", "stock" to 3))
        TestShop.set("products/p3", mapOf("name" to "তেল", "stock" to 50))
        TestShop.set("customers/c1", mapOf("name" to "রহিম", "due" to 500))
        TestShop.set("customers/c2", mapOf("name" to "সেলিম", "due" to 0))
        fun emi(id: String, name: String, due: Date) = tx(id, "sale", 3000, now, "paymentType" to "emi", "customerName" to name,
            "emiSchedule" to listOf(mapOf("status" to "paid", "dueDate" to Date(now.time - 30 * day), "amount" to 1000),
                mapOf("status" to "pending", "dueDate" to due, "amount" to 1000)))
        emi("t1", "করিম", Date(now.time + day))
        emi("t2", "জামাল", Date(now.time + 10 * day))
        TestShop.launch()
        open("স্মার্ট অ্যালার্ট")
        waitFor("4 নতুন", "করিম", "কিস্তি: ৳ 1000.0", "চাল", "স্টক: 0", "ডাল")
        // Reads the top edges of the two section labels in root coordinates; a smaller top means
        // higher on screen, so the EMI section must come first.
        val top = listOf("EMI", "Stock").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assert(top[0] < top[1]) { "EMI alerts come first: $top" }
        // The customer dues sit further down the list, so they are scrolled into view before the
        // assertions.
        scrollTo("রহিম")
        compose.onNodeWithText("বাকি: ৳ 500.0").assertExists()
        listOf("তেল", "সেলিম", "জামাল").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    /**
     * These rows carry amount instead of totalAmount, so they are written directly rather than
     * through tx. The month total is 100 + 50 + 30 = 180. It splits into 150 for the head shared
     * by e1 and e2 and 30 for e3, whose name is stored under category instead of head. e4 is from
     * last month, so its head must not show, and the sale must not count as an expense.
     */
    @Test fun expenseAnalysisTotalsTheMonthByHead() {
        TestShop.newOwner()
        TestShop.set("transactions/e1", mapOf("type" to "expense", "amount" to 100, "head" to "ভাড়া", "createdAt" to now))
        TestShop.set("transactions/e2", mapOf("type" to "expense", "amount" to 50, "head" to "ভাড়া", "createdAt" to now))
        TestShop.set("transactions/e3", mapOf("type" to "expense", "amount" to 30, "category" to "বিদ্যুৎ", "createdAt" to now))
        TestShop.set("transactions/e4", mapOf("type" to "expense", "amount" to 999, "head" to "বেতন", "createdAt" to lastMonth))
        tx("s1", "sale", 500)
        TestShop.launch()
        open("খরচ বিশ্লেষণ")
        waitFor("৳ 180.0", "৳ 150", "৳ 30")
        compose.onNodeWithText("বেতন").assertDoesNotExist()
    }

    /**
     * Today's sales are 500 + 200 − 50 for the return = 650, and purchases are 300 + 100 = 400.
     * Payments in are 80, and payments out plus expenses are 40 + 60 = 100. s3 is dated one second
     * before midnight and must be left out.
     */
    @Test fun dailySummaryTotalsTodayOnly() {
        TestShop.newOwner()
        tx("s1", "sale", 500, now, "customerName" to "রহিম")
        tx("s2", "sale", 200)
        tx("s3", "sale", 9999, Date(todayStart.time - 1000))
        tx("r1", "return", 50)
        tx("b1", "purchase", 300)
        tx("b2", "purchase", 100)
        tx("i1", "payment_in", 80)
        tx("o1", "payment_out", 40)
        tx("x1", "expense", 60)
        TestShop.launch()
        open("দিনের সারাংশ")
        stat("আজকের বিক্রয়", "৳ 650.0")
        stat("আজকের ক্রয়", "৳ 400.0")
        stat("পেমেন্ট ইন", "৳ 80.0")
        stat("পেমেন্ট আউট ও খরচ", "৳ 100.0")
        scrollTo("রহিম")
    }

    /**
     * Assets are the accounts' 1000 and 500, stock of 10 × 20 + 5 × 30 = 350 and receivables of
     * 300 + 200 = 500, set against payables of 400 + 100 = 500. The month has sales of 1000 + 500
     * = 1500 (t3 is last month) and profit of 200 + 100 − the 120 expense = 180. Net worth is 1000
     * + 500 + 350 + 500 − 500 = 1850.
     */
    @Test fun businessSummaryShowsAssetsAndTheMonth() {
        TestShop.newOwner()
        TestShop.set("accounts/a1", mapOf("name" to "নগদ ক্যাশ", "balance" to 1000))
        TestShop.set("accounts/a2", mapOf("name" to "bKash", "balance" to 500))
        TestShop.set("products/p1", mapOf("stock" to 10, "buyPrice" to 20))
        TestShop.set("products/p2", mapOf("stock" to 5, "buyPrice" to 30))
        TestShop.set("customers/c1", mapOf("due" to 300))
        TestShop.set("customers/c2", mapOf("due" to 200))
        TestShop.set("suppliers/s1", mapOf("due" to 400))
        TestShop.set("suppliers/s2", mapOf("due" to 100))
        tx("t1", "sale", 1000, now, "profit" to 200, "dueAmount" to 300, "discountAmount" to 50)
        tx("t2", "sale", 500, now, "profit" to 100)
        tx("t3", "sale", 9000, lastMonth, "profit" to 900)
        tx("t4", "expense", 120)
        tx("t5", "purchase", 700)
        tx("t6", "payment_in", 250)
        tx("t7", "payment_out", 80)
        TestShop.launch()
        open("ব্যবসার সারাংশ")
        mapOf("হাতে নগদ (Cash)" to "৳ 1000", "মোবাইল ব্যাংক" to "৳ 500", "মজুদ পণ্য (Stock)" to "৳ 350", "পাওনা (Receivable)" to "৳ 500",
            "মোট বিক্রয়" to "৳ 1500", "মোট ক্রয়" to "৳ 700", "মোট খরচ" to "৳ 120", "টাকা গ্রহণ" to "৳ 250", "টাকা প্রদান" to "৳ 80",
            "ডিসকাউন্ট" to "৳ 50", "বাকিতে বিক্রয়" to "৳ 300", "দেনা (Payable)" to "৳ 500", "এই মাসের লাভ (খরচ বাদে)" to "৳ 180",
            "নিট সম্পদ" to "৳ 1850").forEach { (title, value) -> stat(title, value) }
        // Today's date in the Bangladeshi Bengali locale, which is the text the test expects to
        // label today's row on screen.
        val date = SimpleDateFormat("dd MMM yyyy", Locale("bn", "BD")).format(now)
        scrollTo(date)
        compose.onNodeWithText("CSV").performClick()
        // The export should be a header plus six rows for today's t1, t2, t4, t5, t6 and t7, with
        // t3 outside the month. Each data line must begin with the quoted date followed by a
        // comma.
        compose.waitUntil(5000) { csv().size == 7 }
        assertTrue(csv().drop(1).all { it.startsWith("\"$date\",") })
    }

    /**
     * Month totals are sales of 500 + 300 − 50 = 750, purchases of 200 + 100 = 300, payments in of
     * 70, and payments out of 30 plus the 20 expense = 50. The CSV must hold a header and eight
     * rows for this month's transactions, including s1's customer but not s3's, which is from last
     * month.
     */
    @Test fun allTransactionsReportTotalsTheMonthAndExportsItsRows() {
        TestShop.newOwner()
        tx("s1", "sale", 500, now, "customerName" to "রহিম")
        tx("s2", "sale", 300, now, "customerName" to "করিম")
        tx("s3", "sale", 9000, lastMonth, "customerName" to "জামাল")
        tx("r1", "return", 50)
        tx("b1", "purchase", 200)
        tx("b2", "purchase", 100)
        tx("i1", "payment_in", 70)
        tx("o1", "payment_out", 30)
        tx("x1", "expense", 20)
        TestShop.launch()
        open("রিপোর্ট", "সকল লেনদেন রিপোর্ট")
        stat("মোট বিক্রয়", "৳ 750.0")
        stat("মোট ক্রয়", "৳ 300.0")
        stat("মোট পেমেন্ট ইন", "৳ 70.0")
        stat("মোট পেমেন্ট আউট", "৳ 50.0")
        compose.onNodeWithText("CSV ডাউনলোড").performClick()
        compose.waitUntil(5000) { csv().size == 9 }
        assertTrue(csv().any { "রহিম" in it } && csv().none { "জামাল" in it })
    }
}

/*
 * Tests the dashboard, bottom bar, More menu and cash-flow chart of MainActivity under
 * Robolectric, with data seeded through TestShop. A test either signs in through the login screen
 * (signIn) or launches straight into a fresh owner's session, then waits up to 5 s for text,
 * because figures load asynchronously. The native-graphics tests read pixels of the drawn window:
 * screen renders the decor view, brightness averages it, and bars looks for the chart's green and
 * red above each month label. tab moves the main looper a second forward before tapping, so
 * top-level navigation accepts the tap.
 */
package com.galvoro.shop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvoro.shop.auth.ShopSession
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Combines the texts into one matcher that a single node must satisfy, then polls for up to 5
     * s; reduce throws on an empty vararg, so at least one text is needed.
     */
    private fun waitFor(vararg texts: String) = compose.waitUntil(5000) {
        compose.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps a bottom-bar tab once the 350 ms navigation lock (navigateToTopLevel) has passed. */
    private fun tab(label: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithText(label).performClick()
    }

    /** Signs out and signs in again through the login screen (owners' password is "secret1"). */
    private fun signIn(email: String): ActivityScenario<MainActivity> {
        // Signs out first so the launch lands on the login screen and not on the dashboard.
        FirebaseAuth.getInstance().signOut()
        return TestShop.launch().also {
            compose.onNodeWithText("ইমেইল").performTextInput(email)
            compose.onNodeWithText("পাসওয়ার্ড").performTextInput("secret1")
            compose.onNodeWithText("লগইন করুন").performClick()
            // The month's sales tile is the sign that the dashboard has loaded.
            waitFor("এই মাসের বিক্রি")
        }
    }

    @Test fun signInShowsTheMonthsFiguresAndAddsTheCashAccount() {
        TestShop.newOwner()
        val email = FirebaseAuth.getInstance().currentUser!!.email!!
        val now = Date()
        // One second past midnight on the 1st, so these records are the earliest of the month but
        // still inside it; one day earlier falls into the previous month.
        val monthStart = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 1)
        }.time
        val lastMonth = Date(monthStart.time - 86_400_000L)
        // The stock value expected below is 4 × 25.5 + 3 × 10 = 102 + 30 = 132, so the text stock
        // "3" and the lowercase key buyprice must both be read.
        TestShop.set("products/p1", mapOf("stock" to 4, "buyPrice" to 25.5))
        TestShop.set("products/p2", mapOf("stock" to "3", "buyprice" to 10))
        // Sales this month are s1 (500 in totalAmount) and s2 (300 in amount), giving 800; profit
        // is 100 + 60 = 160, quantity 2 + 1 = 3 over 2 sales; s3 from last month is left out.
        TestShop.set("transactions/s1", mapOf("type" to "sale", "totalAmount" to 500, "quantity" to 2, "profit" to 100, "createdAt" to now))
        TestShop.set("transactions/s2", mapOf("type" to "sale", "amount" to 300, "totalQuantity" to 1, "profit" to 60, "createdAt" to monthStart))
        TestShop.set("transactions/s3", mapOf("type" to "sale", "totalAmount" to 9000, "profit" to 900, "createdAt" to lastMonth))
        TestShop.set("transactions/b1", mapOf("type" to "purchase", "totalAmount" to 200, "createdAt" to now))
        // The capitalised "Purchase" still counts, giving 200 + 150 = 350; b3 from last month is
        // left out.
        TestShop.set("transactions/b2", mapOf("type" to "Purchase", "totalAmount" to 150, "createdAt" to monthStart))
        TestShop.set("transactions/b3", mapOf("type" to "purchase", "totalAmount" to 7000, "createdAt" to lastMonth))
        signIn(email)
        waitFor("এই মাসের বিক্রি", "৳ 800")
        waitFor("এই মাসের ক্রয়", "৳ 350")
        waitFor("এই মাসের লাভ", "৳ 160")
        // Today's sales count the earlier sale only when the month began today.
        waitFor("আজকের বিক্রি", if (monthStart.before(todayStart())) "৳ 500" else "৳ 800")
        waitFor("বিক্রি (সংখ্যা / পরিমাণ)", "2 / 3")
        waitFor("স্টক মূল্য", "৳ 132")
        // The cash account is written after sign-in, so the test polls until it appears.
        compose.waitUntil(5000) { TestShop.list("accounts").isNotEmpty() }
        val accounts = TestShop.list("accounts")
        assertEquals(listOf("নগদ ক্যাশ"), accounts.map { it["name"] })
        // The new account is stored with a balance of 0.0, a Double.
        assertEquals(0.0, accounts[0]["balance"])
    }

    @Test fun tabsSwitchedAfterSignInKeepOnlyTheDashboardBelowThem() {
        TestShop.newOwner()
        val app = signIn(FirebaseAuth.getInstance().currentUser!!.email!!)
        tab("পার্টি")
        tab("আরও")
        // Back after two tab switches must show the dashboard, proving the tabs replaced each
        // other instead of stacking.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("এই মাসের বিক্রি")
    }

    @Test fun bottomBarMoreAndReportsHubOpenTheirRoutes() {
        TestShop.newOwner()
        val app = TestShop.launch()
        compose.onNodeWithText("রিপোর্ট").performScrollTo().performClick()
        compose.onNodeWithText("সকল লেনদেন রিপোর্ট").assertExists()
        // Back leaves the reports hub for the dashboard before the More tab is used.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tab("আরও")
        compose.onNodeWithText("আমার প্রোফাইল").assertExists()
        compose.onNodeWithText("রিপোর্ট ড্যাশবোর্ড").performScrollTo().performClick()
        compose.onNodeWithText("লাভ-ক্ষতি রিপোর্ট").assertExists()
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tab("হোম")
        compose.onNodeWithText("এই মাসের বিক্রি").assertExists()
    }

    @Test fun twoEmiSalesDueWithinThreeDaysWriteOneReminderADay() {
        TestShop.newOwner()
        val day = 86_400_000L
        // Each sale has one paid instalment at the epoch and one pending instalment due dueIn
        // milliseconds from now.
        fun emi(dueIn: Long) = mapOf(
            "type" to "sale", "paymentType" to "emi",
            "emiSchedule" to listOf(mapOf("status" to "paid", "dueDate" to Date(0)), mapOf("status" to "pending", "dueDate" to Date(System.currentTimeMillis() + dueIn)))
        )
        TestShop.set("transactions/e1", emi(day))
        TestShop.set("transactions/e2", emi(2 * day))
        // Ten days ahead is outside the three-day window, so only e1 and e2 count, which gives the
        // "2 টি কিস্তি" message.
        TestShop.set("transactions/e3", emi(10 * day))
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("pos_prefs", 0)
        val first = TestShop.launch()
        // The first launch stores the day's alert date in pos_prefs; up to 20 s is allowed.
        compose.waitUntil(20_000) { prefs.getString("last_daily_alert_date", null) != null }
        first.close()
        // A second launch on the same day finds the stored date and must not add another notice.
        TestShop.launch()
        compose.waitForIdle()
        // Half a second of real time lets any late write arrive before the notices are counted.
        Thread.sleep(500)
        val notices = TestShop.list("notifications")
        assertEquals(1, notices.size)
        assertTrue(notices[0]["message"].toString().contains("2 টি কিস্তি"))
    }

    @Test fun staffSeesNoOwnerItemsAndSignOutClearsTheSession() {
        val uid = TestShop.newOwner()
        // merge keeps the owner's other fields while making the user staff of their own shop.
        runBlocking { FirebaseFirestore.getInstance().collection("users").document(uid).set(mapOf("role" to "staff", "shopId" to uid), SetOptions.merge()).await() }
        // The session caches the role, so it is cleared to make the launch read "staff".
        ShopSession.clear()
        TestShop.launch()
        tab("আরও")
        compose.onNodeWithText("ক্যাটাগরি ম্যানেজ").assertExists()
        for (owner in listOf("ব্যবসার প্রোফাইল", "স্টাফ ম্যানেজমেন্ট", "ক্যাশ ও অ্যাকাউন্টস", "রিপোর্ট ড্যাশবোর্ড", "ডেটা ব্যাকআপ/ইম্পোর্ট"))
            compose.onNodeWithText(owner).assertDoesNotExist()
        assertEquals("staff", ShopSession.role)
        compose.onNodeWithText("লগআউট").performScrollTo().performClick()
        compose.onNodeWithText("লগইন করুন").assertExists()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // After logout the session falls back to role "owner" with no shopId.
        assertEquals("owner", ShopSession.role)
        assertNull(ShopSession.shopId)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // draws for real, so the brightness can be measured
    @Test fun darkModeSwitchDarkensTheTheme() {
        TestShop.newOwner()
        val app = signIn(FirebaseAuth.getInstance().currentUser!!.email!!)
        tab("আরও")
        val light = brightness(app)
        compose.onNodeWithText("ডার্ক মোড").performScrollTo().performClick()
        compose.onNodeWithText("ডার্ক মোড").assertExists() // still on More
        // The dark theme must more than halve the mean brightness of the same screen.
        assertTrue(brightness(app) < light / 2)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // draws for real, so the bars can be seen
    @Test fun monthlyCashFlowShowsTheLastSevenMonthsWithBarsInTheirMonths() {
        TestShop.newOwner()
        TestShop.set("transactions/s1", mapOf("type" to "sale", "totalAmount" to 500, "createdAt" to Date()))
        TestShop.set("transactions/x1", mapOf("type" to "expense", "amount" to 200, "createdAt" to Date()))
        // Two months back is index 4 of the seven labels and the current month is index 6.
        TestShop.set("transactions/s2", mapOf("type" to "sale", "totalAmount" to 300, "createdAt" to Calendar.getInstance().apply { add(Calendar.MONTH, -2) }.time))
        val app = TestShop.launch()
        compose.onNodeWithText("Daily").performScrollTo().performClick()
        compose.onNodeWithText("Monthly").performClick()
        // Labels run oldest first: index 0 is six months back and index 6 is the current month, in
        // the "MMM yy" English form.
        val months = (6 downTo 0).map { SimpleDateFormat("MMM yy", Locale.ENGLISH).format(Calendar.getInstance().apply { add(Calendar.MONTH, -it) }.time) }
        waitFor(months[0])
        compose.onNodeWithText(months[0]).performScrollTo()
        // The current month must show both an income bar (the 500 sale) and an expense bar (the
        // 200 expense), index 4 only an income bar, and the other months none.
        assertEquals(List(7) { when (it) { 4 -> setOf("in"); 6 -> setOf("in", "out"); else -> setOf() } }, bars(app, months))
        compose.onNodeWithText("Monthly").performScrollTo().performClick()
        compose.onNodeWithText("Daily").performClick()
        // Today's "dd MMM" label shows that the daily view is back, and the oldest month label
        // must be gone.
        waitFor(SimpleDateFormat("dd MMM", Locale.ENGLISH).format(Date()))
        compose.onNodeWithText(months[0]).assertDoesNotExist()
    }

    /** What the screen shows. */
    private fun screen(app: ActivityScenario<MainActivity>): Bitmap {
        // Waits for pending composition so the drawn frame matches the latest state.
        compose.waitForIdle()
        // lateinit because the onActivity lambda assigns it; onActivity runs the lambda on the
        // main thread and returns after it has finished.
        lateinit var bitmap: Bitmap
        app.onActivity { activity ->
            val view = activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }

    /** Mean brightness (0..255) of what the screen shows. */
    private fun brightness(app: ActivityScenario<MainActivity>): Double {
        val bitmap = screen(app)
        // getPixels fills the array row by row with a stride of one bitmap width.
        val px = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Each pixel's RGB mean is averaged over the screen: all white gives 255 and all black
        // gives 0.
        return px.sumOf { (Color.red(it) + Color.green(it) + Color.blue(it)) / 3.0 } / px.size
    }

    /** The cash-flow bars standing over each label: "in" for a green one, "out" for a red one. */
    private fun bars(app: ActivityScenario<MainActivity>, labels: List<String>): List<Set<String>> {
        val bitmap = screen(app)
        // The chart height is taken as 130dp converted to pixels; the band of that many pixels
        // directly above each label is searched.
        val chart = 130 * ApplicationProvider.getApplicationContext<Context>().resources.displayMetrics.density
        return labels.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInWindow }.map { b ->
            val px = (b.left.toInt() until b.right.toInt()).flatMap { x -> ((b.top - chart).toInt() until b.top.toInt()).map { y -> bitmap.getPixel(x, y) } }.toSet()
            // Only the exact green or red value counts, so a blended edge shade alone doesn't
            // register a bar.
            setOfNotNull("in".takeIf { 0xFF43A047.toInt() in px }, "out".takeIf { 0xFFE53935.toInt() in px })
        }
    }

    /**
     * Midnight today; the earlier test compares monthStart with it.
     */
    private fun todayStart() = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time
}

/*
 * Drives the shop's staff, attendance, cash-account and staff-report screens end to end under
 * Robolectric, against the Firebase Auth and Firestore instances the app itself uses. Each test
 * seeds an owner through TestShop, launches the activity, taps by visible label through the small
 * helpers at the top, then reads the written documents back under the users collection to check
 * them. The helpers need one order: a screen is launched before any tap, and waitFor or gone runs
 * before a tap whose target appears, or is uncovered, asynchronously. Staff scenarios first build
 * a signed-out staff account with staffOnDuty, then log in through the login screen with
 * signInAsStaff.
 */
package com.galvoro.shop

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.ui.StaffUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import servers.PushRelay
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class StaffTest {
    /**
     * An empty compose rule launches no activity of its own; TestShop.launch starts the activity,
     * and the rule only finds and drives its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Both are getters, so each use asks for the current application context and Firestore
     * instance rather than keeping one across tests.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val users get() = FirebaseFirestore.getInstance().collection("users")

    /**
     * Matches a node's whole text, not a substring, and fails after five seconds if no node shows
     * it.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for a snackbar to go: on Robolectric's small screen it covers the list's last button. */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * performScrollTo fails for a node with no scrollable ancestor, so the scroll is tried only
     * when the labelled node sits inside a scrolling container.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).run {
        if (compose.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) performScrollTo()
        performClick()
    }

    /**
     * The path is relative to users, so "$owner/staff/old" reads users/<owner>/staff/old; a
     * missing document gives null, which lets the tests wait for a deletion.
     */
    private fun doc(path: String): Map<String, Any>? = runBlocking { users.document(path).get().await().data }

    /** Starts on the dashboard and taps a top-level entry once navigateToTopLevel's 350 ms lock has passed. */
    private fun open(label: String) {
        TestShop.launch()
        // Idling the main looper for a full second moves the clock well past that lock before the
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(label)
    }

    /** A staff member of a new owner's shop, shift from 90 minutes ago for 8 hours; signed out after. */
    private fun staffOnDuty(): Pair<String, String> {
        // The owner id TestShop.newOwner returns is also the shop id, and it makes the staff email
        // unique per test.
        val owner = TestShop.newOwner()
        // Twelve-hour times with an AM/PM marker; at 10:30 AM the shift runs from 09:00 AM to
        // 05:00 PM, 90 + 390 = 480 minutes in all.
        val hhmm = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
        val staff = mapOf(
            "name" to "Rafi", "email" to "rafi-$owner@shop.test", "role" to "স্টাফ", "createdAt" to Date(),
            "shiftStart" to hhmm.format(Date(System.currentTimeMillis() - 90 * 60_000L)),
            "shiftEnd" to hhmm.format(Date(System.currentTimeMillis() + 390 * 60_000L))
        )
        // Creating the account also signs it in, so the two writes below run as the new staff
        // user.
        val uid = runBlocking { FirebaseAuth.getInstance().createUserWithEmailAndPassword("rafi-$owner@shop.test", "staffpw1").await().user!!.uid }
        runBlocking {
            // The top-level user document ties the uid to the owner's shop through shopId; the
            // staff document under the owner holds the shift the attendance screen reads.
            users.document(uid).set(mapOf("role" to "স্টাফ", "shopId" to owner, "userName" to "Rafi")).await()
            users.document(owner).collection("staff").document(uid).set(staff).await()
        }
        // Signing out and clearing the session makes the next launch open on the login screen
        // rather than on a dashboard.
        FirebaseAuth.getInstance().signOut()
        ShopSession.clear()
        return owner to uid
    }

    private fun signInAsStaff(owner: String) {
        TestShop.launch()
        compose.onNodeWithText("ইমেইল").performTextInput("rafi-$owner@shop.test")
        compose.onNodeWithText("পাসওয়ার্ড").performTextInput("staffpw1")
        compose.onNodeWithText("লগইন করুন").performClick()
        // Waits for the staff-management entry of the signed-in dashboard, which also shows that
        // the login went through.
        waitFor("স্টাফ ম্যানেজমেন্ট")
        tap("স্টাফ ম্যানেজমেন্ট")
    }

    @Test fun ownerAddsTwoAccountsSeesTheirBalancesAndDeletesOne() {
        TestShop.newOwner()
        open("আরও")
        tap("ক্যাশ ও অ্যাকাউন্টস")
        compose.waitUntil(5000) { TestShop.list("accounts").size == 1 } // the dashboard's cash account
        // Types a name and an opening balance into the add-account dialog and confirms it; the
        // dialog must already be open.
        fun fill(name: String, balance: String) {
            compose.onNodeWithText("অ্যাকাউন্টের নাম").performTextInput(name)
            compose.onNodeWithText("প্রারম্ভিক ব্যালেন্স").performTextInput(balance)
            compose.onNodeWithText("যোগ করুন").performClick()
        }
        compose.onNodeWithContentDescription("নতুন অ্যাকাউন্ট").performClick()
        compose.onNodeWithText("যোগ করুন").performClick()
        waitFor("নাম লিখুন") // a blank name is refused and the dialog stays
        fill("bKash", "1500")
        compose.waitUntil(10_000) { TestShop.list("accounts").size == 2 }
        compose.onNodeWithContentDescription("নতুন অ্যাকাউন্ট").performClick()
        fill("City Bank", "25000.5")
        // addAccount writes once its queued snackbars have shown.
        compose.waitUntil(20_000) { TestShop.list("accounts").size == 3 }
        // Balances are shown with two decimals, so 1500 appears as ৳1500.00 and 25000.5 as
        // ৳25000.50.
        waitFor("৳1500.00")
        waitFor("৳25000.50")
        // The cash account stays at 0.0 and the typed balances come back as doubles, keyed by
        // account name.
        assertEquals(mapOf("নগদ ক্যাশ" to 0.0, "bKash" to 1500.0, "City Bank" to 25000.5), TestShop.list("accounts").associate { it["name"] to it["balance"] })
        gone("অ্যাকাউন্ট সফলভাবে যোগ করা হয়েছে!") // the snackbar covers the last card's button
        // The delete button is chosen by sharing a parent with the bKash text, so the City Bank
        // card's button is not hit.
        compose.onNode(hasContentDescription("মুছুন") and hasAnySibling(hasText("bKash"))).performClick()
        compose.waitUntil(5000) { TestShop.list("accounts").size == 2 }
        assertEquals(setOf("নগদ ক্যাশ", "City Bank"), TestShop.list("accounts").map { it["name"] }.toSet())
        // Once bKash is gone, no node shows its balance any more.
        assertTrue(compose.onAllNodes(hasText("৳1500.00")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun ownerCreatesAStaffMemberEditsTheShiftAndDeletesAnother() {
        val owner = TestShop.newOwner()
        // An older staff member created at the epoch, with a matching user document below, so the
        // deletion has both records to change.
        TestShop.set("staff/old", mapOf("name" to "Old Hand", "createdAt" to Date(0)))
        runBlocking { users.document("old").set(mapOf("role" to "স্টাফ", "shopId" to owner)).await() }
        open("স্টাফ ম্যানেজমেন্ট")
        waitFor("Old Hand")
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("ลบ").performClick()
        // Deleting removes the staff document under the owner, and the next assertion shows the
        // user document is kept with its role set to disabled.
        compose.waitUntil(5000) { doc("$owner/staff/old") == null }
        assertEquals("disabled", doc("old")!!["role"])

        compose.onNodeWithContentDescription("เพิ่มพนักงาน").performClick()
        compose.onNodeWithText("পুরো নাম *").performTextInput("Mina")
        // The form scrolls, so the email and password fields are brought into view before typing.
        compose.onNodeWithText("ইমেইল").performScrollTo().performTextInput("mina-$owner@shop.test")
        compose.onNodeWithText("পাসওয়ার্ড").performScrollTo().performTextInput("minapw1")
        compose.onNodeWithContentDescription("সেভ করুন").performClick()
        // An Edit button appears only once the new member is listed, which marks the save as done.
        compose.waitUntil(5000) { compose.onAllNodesWithContentDescription("Edit").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Mina").assertExists()
        // The owner stays signed in on the default Firebase app while the staff account is made.
        assertEquals(owner, FirebaseAuth.getInstance().currentUser!!.uid)
        val staff = TestShop.list("staff").single()
        val uid = staff["id"] as String
        // Equality with the whole map means the user document holds exactly these five fields and
        // no others.
        assertEquals(mapOf("role" to "স্টাফ", "shopId" to owner, "userName" to "Mina", "accessLevel" to "Normal", "userEmail" to "mina-$owner@shop.test"), doc(uid))
        // The staff account was made through a separate FirebaseApp named staff, which is left
        // signed out; signing in there with the chosen password returns the same uid.
        val staffAuth = FirebaseAuth.getInstance(com.google.firebase.FirebaseApp.getInstance("staff"))
        assertNull(staffAuth.currentUser)
        assertEquals(uid, runBlocking { staffAuth.signInWithEmailAndPassword("mina-$owner@shop.test", "minapw1").await().user!!.uid })
        staffAuth.signOut()

        compose.onNodeWithContentDescription("Edit").performClick()
        waitFor("স্টাফ প্রোফাইল এডিট")
        tap("শিফট শুরু")
        // Picks 09:30 AM from the shift-start choices; the save writes it to the staff document
        // while the name stays Mina.
        tap("09:30 AM")
        compose.onNodeWithContentDescription("সেভ করুন").performClick()
        compose.waitUntil(5000) { TestShop.get("staff/$uid")!!["shiftStart"] == "09:30 AM" }
        assertEquals("Mina", TestShop.get("staff/$uid")!!["name"])
    }

    @Test fun staffRecordsEntryAndExitOnTheTerminalAfterThePasswordCheck() {
        val (owner, uid) = staffOnDuty()
        // commit writes the terminal flag and the relay URL synchronously, before the launch reads
        // them; without the flag attendance is refused, as attendanceIsRefusedOffTheTerminal
        // shows.
        context.getSharedPreferences("pos_prefs", 0).edit().putBoolean("is_official_pos_terminal", true)
            .putString("notification_api_url", System.getProperty("push.relay.url")).commit()
        signInAsStaff(owner)
        val staff = doc("$owner/staff/$uid")!!
        // The record is keyed by the logical shift date StaffUtils derives from the stored shift
        // times, so the path matches the one the app writes to.
        val day = StaffUtils.getLogicalShiftDate(staff["shiftStart"] as String, staff["shiftEnd"] as String)
        // A lambda, so every call reads the record again.
        val record = { doc("$owner/attendance/$day/records/$uid") }

        tap("Hajira din")
        compose.onNodeWithText("পাসওয়ার্ড").performTextInput("wrong-pw")
        compose.onNodeWithText("কনফার্ম করুন").performClick()
        waitFor("পাসওয়ার্ড ভুল হয়েছে!")
        // A wrong password writes no attendance record.
        assertNull(record())
        // Replaces rather than appends, so the field holds only the correct password.
        compose.onNodeWithText("পাসওয়ার্ড").performTextReplacement("staffpw1")
        compose.onNodeWithText("কনফার্ম করুন").performClick()
        // Each later action button appears only after the previous step is confirmed, and each one
        // asks for the password again.
        for (action in listOf("Tiffin shuru", "Tiffin shesh", "Duty shesh korun")) {
            waitFor(action)
            gone("হাজিরা সফলভাবে কনফার্ম হয়েছে!") // the snackbar covers the button
            tap(action)
            compose.onNodeWithText("পাসওয়ার্ড").performTextInput("staffpw1")
            compose.onNodeWithText("কনফার্ম করুন").performClick()
        }
        waitFor("Aajker hajira sampanna")
        val r = record()!!
        assertNotNull(r["entryTime"]); assertNotNull(r["exitTime"])
        // The shift began 90 minutes before the entry; 91 is allowed in case a minute boundary
        // passes between writing the shift and confirming the entry.
        assertTrue("late ${r["lateMinutes"]}", r["lateMinutes"] as Long in 90L..91L)
        // As this is the member's first record, the running total of late minutes equals this
        // record's.
        assertEquals(r["lateMinutes"], doc("$owner/staff/$uid")!!["totalLateMinutes"])
        // PushRelay.received is read as a file of one JSON object per line, and only pushes whose
        // data.type is attendance are kept.
        val pushes = { PushRelay.received.readLines().map { JSONObject(it) }.filter { it.getJSONObject("data").getString("type") == "attendance" } }
        // Four pushes: the entry and each of the three later steps, in that order.
        compose.waitUntil(5000) { pushes().size == 4 }
        assertEquals(listOf("হাজিরা এন্ট্রি", "টিফিন শুরু", "টিফিন শেষ", "ডিউটি শেষ"), pushes().map { it.getString("title") })
        // Each push also leaves one notification document under the owner.
        assertEquals(4, runBlocking { users.document(owner).collection("notifications").get().await().documents.size })
    }

    @Test fun attendanceIsRefusedOffTheTerminal() {
        val (owner, _) = staffOnDuty()
        signInAsStaff(owner)
        // This device was never flagged as the terminal, so the screen shows its warning and
        // offers no attendance button.
        waitFor("⚠️ এই ডিভাইস থেকে হাজিরা দেওয়া যাবে না")
        assertTrue(compose.onAllNodes(hasText("Hajira din")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun monthReportShowsTheRecordAndDeductionsAndShares() {
        TestShop.newOwner()
        TestShop.set("staff/s1", mapOf(
            "name" to "Rafi", "role" to "ক্যাশিয়ার", "salary" to "25200", "createdAt" to Date(),
            "shiftStart" to "09:00 AM", "shiftEnd" to "05:00 PM", "breakStart" to "01:00 PM", "breakEnd" to "02:00 PM"
        ))
        // The record is keyed by today's date in yyyy-MM-dd, so the current month's report picks
        // it up.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())
        TestShop.set("attendance/$today/records/s1", mapOf(
            "entryTime" to "09:15 AM", "exitTime" to "05:00 PM", "status" to "15 মিনিট লেট",
            "lateMinutes" to 15, "isOverBreak" to true, "overBreakMinutes" to 10
        ))
        TestShop.launch()
        tap("স্টাফ রিপোর্ট")
        // 25200 / 30 / (480 - 60) = 2 a minute, for 15 late and 10 over-break minutes.
        waitFor("কর্তন: ৳50.00")
        // The exact-text match finds a node holding only the amount, apart from the labelled
        // deduction line.
        waitFor("৳50.00")
        tap("Rafi")
        // Opening the member lists today's record with its entry, exit and status.
        waitFor(today)
        waitFor("09:15 AM - 05:00 PM • 15 মিনিট লেট")
        compose.onNodeWithContentDescription("শেয়ার").performClick()
        // Lets the share click start its activity before the shadow application is asked for it.
        compose.waitForIdle()
        // The share opens a chooser wrapping an ACTION_SEND intent whose text carries the name
        // with role, the late and over-break minutes and the deduction.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "Rafi (ক্যাশিয়ার)" in text && "লেট: 15 মিনিট, ওভারব্রেক: 10 মিনিট" in text && "কর্তন: ৳50.00" in text)
    }

    @Test fun fingerprintEnrolmentRunsThePromptAndSavesTheCount() {
        TestShop.newOwner()
        TestShop.set("staff/s1", mapOf("name" to "Rafi", "createdAt" to Date()))
        // Reports biometric authentication as available, so the enrol button can start a prompt.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        open("স্টাফ ম্যানেজমেন্ট")
        waitFor("Rafi")
        compose.onNodeWithContentDescription("Edit").performClick()
        // A staff document without fingerprint fields shows as not enrolled.
        waitFor("নিবন্ধিত নয় ❌")
        tap("আঙুলের ছাপ যোগ করুন")
        compose.waitForIdle()
        // Completes the open biometric session as if the finger were accepted.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("1 টি আঙুলের ছাপ সংরক্ষিত")
        compose.onNodeWithContentDescription("সেভ করুন").performClick()
        compose.waitUntil(5000) { TestShop.get("staff/s1")!!["fingerprintEnrolled"] == true }
        // Firestore returns whole numbers as Long, so the saved count is compared with 1L.
        assertEquals(1L, TestShop.get("staff/s1")!!["fingerprintCount"])
    }
}

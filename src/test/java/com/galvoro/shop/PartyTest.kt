/*
 * Covers the party book through the UI. It adds customers and suppliers with opening balances,
 * checks a party's detail with its transactions and its call and SMS intents, adds an EMI customer
 * with two uploaded photos from a quick POS sale, and confirms an EMI instalment. Each test seeds
 * Firestore through TestShop and launches MainActivity into the scenario field. It then moves with
 * small helpers that wait for text, tap, fill labelled fields and step past timed notices. The
 * scenario is kept so close() can end the activity after each test, and so tests can reach the
 * activity to answer or inspect the intents it starts.
 */
package com.galvoro.shop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.Timestamp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Date

@RunWith(AndroidJUnit4::class)
class PartyTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set by launch(); close() after each test relies on every test having launched one.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Closing the activity removes its Firestore listeners, which outlive a test otherwise. */
    @After fun close() = scenario.close()

    private fun launch() = TestShop.launch().also { scenario = it }

    /**
     * Polls for up to 10 seconds until at least one node shows the text, matching any part of it
     * when substring is set.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps the first node showing the text, scrolled into view where it sits in a scrolling list. */
    private fun tap(text: String) = compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Types into the node found by its label text; performTextInput appends, so the field is
     * expected to be empty.
     */
    private fun fill(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /** Saves the form and skips the saved notice, which the form waits out before going back. */
    private fun save() {
        tap("সেভ করুন")
        // Moves the compose clock 5 seconds so the notice's wait ends at once.
        compose.mainClock.advanceTimeBy(5000)
    }

    /** Taps a bottom-bar tab; the emulated clock starts near 0, inside navigateToTopLevel's 350 ms lock. */
    private fun tab(text: String) {
        // Waits for the tab, then moves the system clock a second on every call, so two tab taps
        // in one test are always more than 350 ms apart.
        waitFor(text)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        tap(text)
    }

    /** Opens the party book from the dashboard's bottom bar. */
    private fun openPartyBook() {
        launch()
        tab("পার্টি")
        waitFor("মোট পাওনা", substring = true)
    }

    @Test fun addsACustomerAndASupplierWithOpeningBalancesAndRefusesAMissingName() {
        TestShop.newOwner()
        launch()
        waitFor("নতুন পার্টি")
        tap("নতুন পার্টি")
        fill("মোবাইল নম্বর", "01700000001")
        // Save is tapped with only a phone number filled; neither collection may gain a document,
        // which is how a missing name is shown to be refused.
        tap("সেভ করুন")
        compose.waitForIdle()
        assertEquals(0, TestShop.list("customers").size + TestShop.list("suppliers").size)

        // The same open form then gets a name and an opening amount; with no type chosen it saves
        // as a customer, as the assertions below expect.
        fill("নাম", "Rahim")
        fill("পরিমাণ", "500")
        save()
        tap("নতুন পার্টি")
        fill("নাম", "Karim")
        fill("মোবাইল নম্বর", "01800000002")
        tap("সরবরাহকারী")
        fill("পরিমাণ", "300")
        tap("দেবো")
        save()
        // The supplier is saved after the form's timed notice, so its document is waited for
        // rather than read at once.
        compose.waitUntil(5000) { TestShop.list("suppliers").isNotEmpty() }

        val customer = TestShop.list("customers").single()
        assertEquals(listOf("Rahim", "customer", 500.0), listOf(customer["name"], customer["type"], customer["due"]))
        val supplier = TestShop.list("suppliers").single()
        assertEquals(listOf("Karim", "supplier", 300.0), listOf(supplier["name"], supplier["type"], supplier["due"]))
        // Keys each transaction by its party id; equality with the expected map means only these
        // two parties have transactions, each an opening_balance of its own amount.
        val openings = TestShop.list("transactions").associate { it["partyId"] to listOf(it["type"], it["amount"]) }
        assertEquals(mapOf(customer["id"] to listOf("opening_balance", 500.0), supplier["id"] to listOf("opening_balance", 300.0)), openings)

        // Back on the party list, both parties show until the supplier filter is tapped; then the
        // customer must vanish while the supplier stays.
        tab("পার্টি")
        waitFor("Rahim")
        waitFor("Karim")
        tap("সরবরাহকারী")
        compose.waitUntil { compose.onAllNodesWithText("Rahim").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Karim").assertExists()
    }

    @Test fun detailListsThePartysSalesAndPurchasesAndCallsAndTexts() {
        TestShop.newOwner()
        TestShop.set("customers/c1", mapOf("name" to "Rahim", "phone" to "01700000001", "due" to 250))
        TestShop.set("suppliers/s1", mapOf("name" to "Karim", "phone" to "01800000002", "due" to 400))
        TestShop.set("transactions/t1", mapOf("partyId" to "c1", "type" to "sale", "totalAmount" to 750, "createdAt" to Date()))
        TestShop.set("transactions/t2", mapOf("partyId" to "s1", "supplierName" to "Karim", "type" to "purchase", "totalAmount" to 1200, "createdAt" to Date()))
        // A sale for another party id, so the detail's filtering by partyId is checked by 999 not
        // showing.
        TestShop.set("transactions/t3", mapOf("partyId" to "other", "type" to "sale", "totalAmount" to 999, "createdAt" to Date()))
        openPartyBook()
        tap("Rahim")
        waitFor("৳750")
        compose.onNodeWithText("৳999").assertDoesNotExist()
        // The icon buttons (the top bar's, no text) in order: back, call, WhatsApp, SMS.
        val bar = compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
        // Index 1 starts the dial intent and index 3 the SMS intent; index 2 is left untouched.
        bar[1].performClick()
        bar[3].performClick()
        scenario.onActivity {
            val sms = shadowOf(it).nextStartedActivity // the latest first
            assertEquals(listOf(Intent.ACTION_SENDTO, "smsto:01700000001"), listOf(sms.action, sms.dataString))
            // The SMS body must carry the customer's seeded due of 250.
            assertEquals(true, sms.getStringExtra("sms_body")!!.contains("৳250"))
            val call = shadowOf(it).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_DIAL, "tel:01700000001"), listOf(call.action, call.dataString))
            // Going back to the party list lets the supplier be tapped next.
            it.onBackPressedDispatcher.onBackPressed()
        }
        tap("Karim")
        waitFor("৳1200")
        // The supplier's detail shows its 1200 purchase and not the customer's 750 sale.
        compose.onNodeWithText("৳750").assertDoesNotExist()
        tap("পেমেন্ট")
        waitFor("পেমেন্ট আউট")
        waitFor("Karim")
    }

    @Test fun addsAnEmiCustomerWithBothPhotosUploaded() {
        TestShop.newOwner()
        TestShop.set("products/p1", mapOf("name" to "Phone", "sellPrice" to 12000, "buyPrice" to 9000, "stock" to 5))
        launch()
        // Confirming a quick POS sale on EMI offers to add the EMI customer.
        waitFor("কুইক POS")
        tap("কুইক POS")
        waitFor("Phone")
        tap("Phone")
        tap("পেমেন্ট")
        waitFor("EMI")
        tap("EMI")
        // What is typed on the sale stays while the customer is added.
        compose.onNodeWithText("কিস্তির মাস").performScrollTo().performTextInput("6")
        compose.onNodeWithText("নগদ জমা").performScrollTo().performTextReplacement("2000")
        compose.onNodeWithContentDescription("কাস্টমার সিলেক্ট করুন").performScrollTo().performClick()
        waitFor("নতুন কাস্টমার যোগ করুন")
        tap("নতুন কাস্টমার যোগ করুন")
        waitFor("EMI গ্রাহক")
        fill("নাম", "Rahim")
        fill("মোবাইল নম্বর", "01700000001")
        fill("Address", "Mirpur, Dhaka")
        fill("জামিনদারের নাম", "Karim")
        fill("জামিনদারের মোবাইল", "01800000002")
        // Each photo gets its own byte pattern and length, so each stored URL's content can be
        // matched to its own photo, and pickPhoto's size-named cache files do not clash.
        val photos = mapOf("ছবি" to ByteArray(900) { it.toByte() }, "জামিনদারের ছবি" to ByteArray(700) { (it * 3).toByte() })
        photos.forEach { (button, bytes) -> pickPhoto(button, bytes) }
        fill("Total EMI Months", "6")
        tap("\u098f\u0997\u09bf\u09df\u09c7 \u09af\u09be\u09a8")
        // Steps the compose clock past the timed notice after saving, as save() does.
        compose.mainClock.advanceTimeBy(5000)
        compose.waitUntil(5000) { TestShop.list("customers").isNotEmpty() }

        val party = TestShop.list("customers").single()
        assertEquals(listOf("Rahim", "Mirpur, Dhaka", "Karim", "01800000002"), listOf("name", "address", "guarantorName", "guarantorPhone").map { party[it] })
        // Each stored image field must be an uploaded https URL whose content equals the bytes
        // picked for it.
        for ((field, bytes) in listOf("image" to photos.getValue("ছবি"), "guarantorImage" to photos.getValue("জামিনদারের ছবি"))) {
            val url = party[field] as String
            assertEquals(true, url.startsWith("https://api.upload-host.example/files/"))
            assertArrayEquals(bytes, URL(url).readBytes())
        }
        waitFor("বিক্রি নিশ্চিত করুন") // back on the sale
        // The sale screen must still have EMI selected and the months and cash values typed before
        // leaving for the customer form.
        compose.onNode(hasText("EMI") and isSelected()).assertExists()
        compose.onNode(hasText("কিস্তির মাস") and hasText("6")).assertExists()
        compose.onNode(hasText("নগদ জমা") and hasText("2000")).assertExists()
    }

    /** Picks a photo for [button] as the system picker would hand it back, and waits out its upload. */
    private fun pickPhoto(button: String, bytes: ByteArray) {
        tap(button)
        scenario.onActivity { activity ->
            val file = File(activity.cacheDir, "${bytes.size}.jpg").apply { writeBytes(bytes) }
            // Answers the pick request the tap started with RESULT_OK and a file Uri, as the
            // system picker would.
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Waits for the upload's success notice, then advances the clock 5 seconds so the notice
        // is gone before the next step.
        waitFor("আপলোড সফল", substring = true)
        compose.mainClock.advanceTimeBy(5000)
    }

    @Test fun confirmingAnInstalmentMarksItsMonthPaidAndLowersTheDue() {
        TestShop.newOwner()
        // Due dates one and forty days ahead, so both instalments lie in the future and start
        // pending.
        val due1 = Timestamp(Date(System.currentTimeMillis() + 86_400_000L))
        val due2 = Timestamp(Date(System.currentTimeMillis() + 40 * 86_400_000L))
        TestShop.set("customers/c1", mapOf("name" to "Rahim", "phone" to "01700000001", "due" to 1000))
        TestShop.set("transactions/t1", mapOf(
            "partyId" to "c1", "type" to "sale", "totalAmount" to 1000, "createdAt" to Date(),
            "emiSchedule" to listOf(
                mapOf("monthIndex" to 1, "dueDate" to due1, "amount" to 400.0, "status" to "pending"),
                mapOf("monthIndex" to 2, "dueDate" to due2, "amount" to 600.0, "status" to "pending")
            )
        ))
        openPartyBook()
        tap("Rahim")
        waitFor("কনফার্ম")
        tap("কনফার্ম")
        // The prompt must name instalment 1 and its 400, the first pending entry of the schedule.
        waitFor("আপনি কি কিস্তি নম্বর 1 (৳400) কনফার্ম করতে চান?", substring = true)
        tap("নিশ্চিত করুন")
        waitFor("পরিশোধিত")

        // Firestore returns stored integers as Long, so the expected monthIndex values are 1L and
        // 2L even though they were seeded as Int.
        val schedule = TestShop.get("transactions/t1")!!["emiSchedule"] as List<*>
        assertEquals(listOf(
            mapOf("monthIndex" to 1L, "dueDate" to due1, "amount" to 400.0, "status" to "paid"),
            mapOf("monthIndex" to 2L, "dueDate" to due2, "amount" to 600.0, "status" to "pending")
        ), schedule)
        val party = TestShop.get("customers/c1")!!
        // Paying the 400 instalment moves the due from 1000 to 600 and totalPaid to 400; the
        // second entry stays pending.
        assertEquals(listOf(600.0, 400.0), listOf(party["due"], party["totalPaid"]))
    }
}

/*
 * Drives the owner's menu screens through Compose UI under Robolectric and checks what each screen
 * stores. The printer choice and switches go to the pos_prefs shared preferences, and the shop
 * profile and bill design go to Firestore documents. The other tests cover notes, a backup round
 * trip and an image sync. Before each test a new owner is created; the test opens its screen
 * through openFromMore, acts only through the UI, and reads the result back from
 * SharedPreferences, the Firestore cache or TestShop. The compose rule launches nothing, so every
 * test starts its own activity, and the small helpers below only shorten those calls.
 */
package com.galvoro.shop

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Source
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date

@RunWith(AndroidJUnit4::class)
class OwnerMenuTest {
    /**
     * An empty rule launches no activity; each test opens its screen itself, and the returned
     * scenario lets a test close and reopen it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun owner() { TestShop.newOwner("Rina") }

    private fun open(title: String) = compose.openFromMore(title)
    private fun field(label: String) = compose.field(label)
    private fun shows(text: String) = compose.shows(text)
    /**
     * Switches are picked by index among all toggleable nodes on screen, in semantics order, so a
     * switch added above another shifts the indexes the tests use.
     */
    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i]
    /**
     * Source.CACHE reads only the local Firestore cache, so the check sees what the app wrote
     * locally without a server round trip; it fails if the document never reached the cache.
     */
    private fun cached(path: String) = runBlocking { TestShop.doc(path).get(Source.CACHE).await() }

    @Test fun settingsStoreThePairedPrinterAndKeepTheSwitchesAcrossARestart() {
        // Listing bonded devices needs BLUETOOTH_CONNECT on recent Android, so the grant must come
        // before the screen lists the shadow's paired printer.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("POS-58") }
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val first = open("সিস্টেম সেটিংস")
        compose.onNodeWithText("প্রিন্টার").performClick()
        compose.onNodeWithText("POS-58").performClick()
        val prefs = app.getSharedPreferences("pos_prefs", 0)
        assertEquals("00:11:22:33:44:55", prefs.getString("printer_address", null))
        assertEquals("POS-58", prefs.getString("printer_name", null))
        switch(0).performClick()
        switch(1).performClick()
        // Closing and reopening the screen proves the printer and switches come back from stored
        // preferences rather than from the screen's memory.
        first.close()
        open("সিস্টেম সেটিংস")
        compose.onNodeWithText("POS-58").assertExists()
        switch(0).assertIsOn()
        switch(1).assertIsOn()
        // Both switches were off before their single taps, so both stored flags must now be true.
        assertTrue(prefs.getBoolean("thermal_mode", false) && prefs.getBoolean("is_official_pos_terminal", false))
    }

    @Test fun businessProfileAndBillDesignAreWhatTheReceiptReads() {
        open("ব্যবসার প্রোফাইল")
        // Replacement rather than input for the name, so any name already in the field is
        // overwritten instead of appended to; the empty phone and address fields take plain input.
        field("দোকানের নাম").performTextReplacement("Rina Store")
        field("ফোন").performTextInput("01711000000")
        field("ঠিকানা").performTextInput("Dhaka")
        compose.onNodeWithText("সেভ করুন").performClick()
        shows("সেভ করা হয়েছে")
        compose.onNodeWithContentDescription("ফিরে যান").performClick()
        compose.onNodeWithText("রশিদ ডিজাইন (Bill)").performScrollTo().performClick()
        // The first bill-design switch must start on; turning it off is what the stored showLogo
        // false below checks.
        switch(0).assertIsOn().performClick()
        field("ফুটার").performTextInput("Come again")
        compose.onNodeWithText("সেভ করুন").performClick()
        shows("সেভ করা হয়েছে")
        // Read as ui/SaveTransaction.kt reads them for the receipt.
        val shop = cached("shopdata/default")
        assertEquals(listOf("Rina Store", "01711000000", "Dhaka"), listOf("name", "phone", "address").map { shop.getString(it) })
        val design = cached("settings/billDesign")
        assertEquals(false, design.getBoolean("showLogo"))
        assertEquals("Come again", design.getString("footerText"))
    }

    @Test fun notebookAddsTwoNotesAndDeletesOne() {
        open("পার্সোনাল নোটবুক")
        for (note in listOf("Buy rice", "Call supplier")) {
            field("নতুন নোট").performTextInput(note)
            compose.onNodeWithContentDescription("নোট যোগ করুন").performClick()
            shows(note)
        }
        assertEquals(2, TestShop.list("notes").size)
        compose.onAllNodesWithContentDescription("মুছুন")[0].performClick()
        compose.waitUntil { TestShop.list("notes").size == 1 }
        // Which note sits first on screen is not fixed here, so the survivor is read from the
        // store and the deleted one is derived by subtracting it from the two, e.g. keeping Call
        // supplier makes Buy rice the one that must vanish.
        val kept = TestShop.list("notes").single()["content"] as String
        val gone = (listOf("Buy rice", "Call supplier") - kept).single()
        compose.waitUntil { compose.onAllNodes(hasText(gone)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(kept).assertExists()
    }

    @Test fun exportThenImportIntoAnEmptiedShopRestoresTheDocuments() {
        // The seeded documents cover a double, a long, a list, a Timestamp, a null, a nested map
        // and a subcollection document, so the round trip checks that each kind of value survives
        // export and import.
        TestShop.set("products/p1", mapOf("name" to "Rice", "price" to 55.5, "stock" to 10L, "tags" to listOf("a", "b")))
        TestShop.set("transactions/t1", mapOf("total" to 100L, "createdAt" to Timestamp(Date(1_700_000_000_000)), "party" to null))
        TestShop.set("transactions/t1/items/i1", mapOf("qty" to 2L, "meta" to mapOf("unit" to "kg")))
        val paths = listOf("products/p1", "transactions/t1", "transactions/t1/items/i1", "shopdata/default")
        // Snapshots taken before export; the final wait compares the restored documents with
        // these, field for field.
        val before = paths.map { TestShop.get(it) }
        val file = Uri.parse("content://test/shop-backup.json")
        val out = ByteArrayOutputStream()
        // The output stream registered for the content Uri receives whatever the export writes, in
        // place of the file the user would pick.
        shadowOf(app.contentResolver).registerOutputStream(file, out)
        val scenario = open("ডেটা ব্যাকআপ/ইম্পোর্ট")
        fun pick(button: String) {
            compose.onNodeWithText(button).performClick()
            compose.waitForIdle()
            // Answers the activity-for-result the tap started with RESULT_OK and the file Uri, as
            // a system document picker would.
            scenario.onActivity { shadowOf(it).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file)) } }
        }
        pick("ব্যাকআপ ফাইল তৈরি করুন")
        shows("ব্যাকআপ সেভ হয়েছে")
        // Deleting every path, the shop data included, leaves nothing for the import to merge
        // with.
        runBlocking { paths.forEach { TestShop.doc(it).delete().await() } }
        assertTrue(paths.all { TestShop.get(it) == null })
        // The import reads back exactly the bytes the export wrote.
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream(out.toByteArray()))
        pick("ফাইল থেকে ইম্পোর্ট করুন")
        compose.waitUntil(5000) { paths.map { TestShop.get(it) } == before }
    }

    @Test fun backupSyncNowUploadsTheWaitingImages() {
        startAppProcess(app)
        try {
            val logo = File(app.filesDir, "logo.jpg").apply { writeBytes(ByteArray(500) { it.toByte() }) }
            TestShop.set("shopdata/default", mapOf("logoBase64" to "file://${logo.absolutePath}"))
            open("ডেটা সিনক্রোনাইজেশন")
            compose.onNodeWithText("এখনই সিঙ্ক করুন").performClick()
            // The worker runs on WorkManager's threads, which post to the main looper: the wait runs it.
            compose.waitUntil(20_000) { compose.waitForIdle(); Thread.sleep(50); (TestShop.get("shopdata/default")!!["logoBase64"] as String).startsWith("https://") }
            shows("SUCCEEDED")
        } finally {
            // Runs in finally so it follows startAppProcess even when the wait above times out.
            dropWorkManager()
        }
    }

    @Test fun eachInfoScreenOpensAndItsBackButtonReturns() {
        // Opens the menu once and backs out, leaving the menu showing for the loop; each pair is a
        // menu title and a text only that screen shows.
        compose.openFromMore("অ্যাপ তথ্য")
        compose.onNodeWithContentDescription("ফিরে যান").performClick()
        for ((title, content) in listOf(
            "প্লাটিনাম সাবস্ক্রিপশন" to "প্লাটিনাম", "ডেস্কটপ ও\u09dfেব ভার্সন" to "খুলুন", "সাপোর্ট ও সাহায্য" to "সাহায্য প্রয়োজন হলে আমাদের সাথে যোগাযোগ করুন।",
            "ডেটা সিনক্রোনাইজেশন" to "এখনই সিঙ্ক করুন", "অ্যাপ তথ্য" to "Galvoro Shop"
        )) {
            compose.onNodeWithText(title).performScrollTo().performClick()
            compose.onNodeWithText(content).assertExists()
            compose.onNodeWithContentDescription("ফিরে যান").performClick()
            // The text vanishing after back proves the back button left the screen rather than
            // doing nothing.
            compose.onNodeWithText(content).assertDoesNotExist()
        }
    }
}

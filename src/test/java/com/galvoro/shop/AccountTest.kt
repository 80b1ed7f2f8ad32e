/*
 * Tests the account screen, reached from the More menu, against Firebase Auth and Firestore under
 * Robolectric and Compose testing. Each test starts with a fresh owner from TestShop.newOwner,
 * whose data lives under users/<uid>, then drives the UI and checks the stored documents. The
 * helpers at the bottom (openFromMore, field, shows) are shared with other tests in the package.
 * They launch MainActivity, let the clock pass the navigation lock before tapping, and poll for
 * text rather than asserting at once, because saves finish asynchronously.
 */
package com.galvoro.shop

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.auth.ShopSession
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * This rule launches nothing; each test starts the activity through TestShop.launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set before every test; userDoc reads users/<uid>.
     */
    private lateinit var uid: String

    @Before fun owner() { uid = TestShop.newOwner("Rina") }

    private fun openAccount() = compose.openFromMore("আমার প্রোফাইল")

    private fun field(label: String) = compose.field(label)
    private fun shows(text: String) = compose.shows(text)
    /**
     * Blocks on the Firestore read; the data is null once the document is gone, which the
     * delete-account test checks.
     */
    private fun userDoc() = runBlocking { FirebaseFirestore.getInstance().collection("users").document(uid).get().await().data }
    /**
     * The collections the reset must empty; the reset test seeds two documents into each, sixteen
     * in all.
     */
    private val eight = listOf("transactions", "products", "customers", "suppliers", "expenses", "accounts", "categories", "staff")

    @Test fun profileSavesNameAndPhoneAndTakesAnEmptyName() {
        // Kept so this launch can be closed before the screen is opened again in a new start.
        val first = openAccount()
        field("নাম").performTextReplacement("Karim")
        field("ফোন").performTextReplacement("01711000000")
        compose.onNodeWithText("প্রোফাইল সেভ করুন").performClick()
        shows("প্রোফাইল সফলভাবে আপডেট করা হয়েছে!")
        // The save is expected to write the userName and userPhone fields.
        assertEquals("Karim", userDoc()!!["userName"])
        assertEquals("01711000000", userDoc()!!["userPhone"])
        // Open it again in a new start of the app: the saved values are loaded.
        first.close()
        // A new launch reads the stored profile, so finding the values in editable fields proves
        // they were loaded and are not leftover screen state.
        openAccount()
        compose.onNode(hasSetTextAction() and hasText("Karim")).assertExists()
        compose.onNode(hasSetTextAction() and hasText("01711000000")).assertExists()
        // saveProfile has no check on the name: an empty one is saved.
        field("নাম").performTextClearance()
        compose.onNodeWithText("প্রোফাইল সেভ করুন").performClick()
        // Polls the document itself, because this save is checked by its stored value rather than
        // by a message.
        compose.waitUntil { userDoc()!!["userName"] == "" }
    }

    @Test fun passwordResetEmailGoesToTheSignedInAddress() {
        openAccount()
        compose.onNodeWithText("পাসওয়ার্ড পরিবর্তন করুন").performScrollTo().performClick()
        // The Auth stand-in fails for an address without an account.
        shows("পাসওয়ার্ড রিসেট এর ইমেইল পাঠানো হয়েছে!")
    }

    @Test fun resetShopDataNeedsThePasswordAndEmptiesTheEightCollections() {
        // Creates paths d0 and d1 in each of the eight collections.
        eight.forEach { c -> repeat(2) { TestShop.set("$c/d$it", mapOf("n" to it)) } }
        openAccount()
        compose.onNodeWithText("Reset All Shop Data").performScrollTo().performClick()
        field("পাসওয়ার্ড").performTextInput("wrong-pass")
        compose.onNodeWithText("রিসেট করুন").performClick()
        shows("পাসওয়ার্ড সঠিক নয়")
        // After the wrong password all sixteen documents must remain, so the message alone isn't
        // taken as proof that nothing was deleted.
        eight.forEach { assertEquals(it, 2, TestShop.list(it).size) }
        // "secret1" is the password TestShop gives owners, the same one HomeTest's signIn uses.
        field("পাসওয়ার্ড").performTextReplacement("secret1")
        compose.onNodeWithText("রিসেট করুন").performClick()
        shows("সব ডাটা সফলভাবে রিসেট হয়েছে")
        eight.forEach { assertTrue(it, TestShop.list(it).isEmpty()) }
        // The shop profile document is outside the eight collections and must survive, still
        // holding the shop name made from the owner's name.
        assertEquals("Rina's Shop", TestShop.get("shopdata/default")!!["name"])
    }

    @Test fun deleteAccountRemovesTheUserAndReturnsToLogin() {
        // Read before the deletion, because currentUser is null afterwards.
        val email = FirebaseAuth.getInstance().currentUser!!.email!!
        openAccount()
        compose.onNodeWithText("Delete Account Forever").performScrollTo().performClick()
        field("পাসওয়ার্ড").performTextInput("secret1")
        compose.onNodeWithText("ডিলেট করুন").performClick()
        shows("লগইন করুন")
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(userDoc())
        // Signing in again with the old password must fail, which proves the Auth user is gone and
        // not merely signed out.
        assertTrue(runBlocking { AuthRepository().signIn(email, "secret1") }.isFailure)
    }

    @Test fun staffDeletingTheirAccountLeavesTheOwnersShop() {
        TestShop.set("products/p1", mapOf("name" to "Tea"))
        val users = FirebaseFirestore.getInstance().collection("users")
        runBlocking {
            // In Firebase Auth, creating the account signs the new user in, so the screen that
            // follows acts for this staff user and not for the owner.
            val staff = FirebaseAuth.getInstance().createUserWithEmailAndPassword("staff-$uid@shop.test", "staffpw1").await().user!!.uid
            users.document(staff).set(mapOf("role" to "স্টাফ", "shopId" to uid)).await()
        }
        // Clears the cached session so the app reads the staff user's role and shopId again.
        ShopSession.clear()
        openAccount()
        compose.onNodeWithText("Delete Account Forever").performScrollTo().performClick()
        field("পাসওয়ার্ড").performTextInput("staffpw1")
        compose.onNodeWithText("ডিলেট করুন").performClick()
        shows("লগইন করুন")
        // The owner's product under users/<uid> must survive the staff user's account deletion.
        assertEquals("Tea", runBlocking { users.document(uid).collection("products").document("p1").get().await().getString("name") })
    }
}

/** Starts the app as a user does (MainActivity, dashboard) and opens the More menu's entry. */
internal fun ComposeTestRule.openFromMore(title: String): ActivityScenario<MainActivity> = TestShop.launch().also {
    // navigateToTopLevel drops taps in the first 350 ms of the clock, which Robolectric starts near zero.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // Opens the bottom-bar tab first; the entry is then scrolled into view, because the menu can
    // be longer than the screen.
    onNodeWithText("আরও").performClick()
    onNodeWithText(title).performScrollTo().performClick()
}

/**
 * Matches a node that has the label text and a set-text action, which tells an input field apart
 * from plain Text showing the same words.
 */
internal fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/**
 * Polls until some node has the text and fails after timeoutMillis (1 s by default); onAllNodes
 * avoids the error that a single-node lookup raises on zero or several matches.
 */
internal fun ComposeTestRule.shows(text: String, timeoutMillis: Long = 1_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

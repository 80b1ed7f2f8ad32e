/*
 * Checks the login and registration screens against Firebase Auth and Firestore. Each test starts
 * signed out, fills the forms through their labels, and then reads the signed-in user and the
 * documents registration should write. Creating an account directly with
 * createUserWithEmailAndPassword signs that user in, so setup code signs out again before
 * launching the app.
 */
package com.galvoro.shop

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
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

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs before every test so that no session carries over from another test or from a setup
     * step.
     */
    @Before fun signedOut() = FirebaseAuth.getInstance().signOut()

    private fun fill(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /**
     * Switches from the login form to the registration form before filling it, then submits; it
     * waits for nothing, so callers wait for the outcome themselves.
     */
    private fun register(name: String, email: String, password: String) {
        TestShop.launch()
        compose.onNodeWithText("নতুন অ্যাকাউন্ট? রেজিস্টার করুন").performClick()
        fill("নাম", name)
        fill("ইমেইল", email)
        fill("পাসওয়ার্ড", password)
        compose.onNodeWithText("রেজিস্টার করুন").performClick()
    }

    @Test fun startsOnLogin() {
        TestShop.launch()
        compose.onNodeWithText("লগইন করুন").assertExists()
        compose.onNodeWithText("নতুন অ্যাকাউন্ট? রেজিস্টার করুন").assertExists()
    }

    @Test fun wrongPasswordShowsErrorAndStaysOnLogin() {
        // Creating the account signs it in, hence the sign-out before launch.
        runBlocking { FirebaseAuth.getInstance().createUserWithEmailAndPassword("w@shop.test", "secret1").await() }
        FirebaseAuth.getInstance().signOut()
        TestShop.launch()
        fill("ইমেইল", "w@shop.test")
        fill("পাসওয়ার্ড", "wrong-pass")
        compose.onNodeWithText("লগইন করুন").performClick()
        compose.shows("ইমেইল অথবা পাসওয়ার্ড ভুল")
        compose.onNodeWithText("লগইন করুন").assertExists()
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    /**
     * Registration is expected to name the shop after the user with 's Shop appended. It should
     * write users/{uid} with userName and userEmail, and users/{uid}/shopdata/default with that
     * shop name.
     */
    @Test fun registerCreatesTheAccountItsUserAndShopDocumentsAndLandsOnTheDashboard() {
        register("Mina", "mina@shop.test", "secret1")
        compose.shows("Mina's Shop", 5000)
        compose.onNodeWithText("এই মাসের বিক্রি").assertExists()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val user = FirebaseFirestore.getInstance().collection("users").document(uid)
        val (userDoc, shopDoc) = runBlocking { user.get().await() to user.collection("shopdata").document("default").get().await() }
        assertEquals("Mina", userDoc.getString("userName"))
        assertEquals("mina@shop.test", userDoc.getString("userEmail"))
        assertEquals("Mina's Shop", shopDoc.getString("name"))
    }

    /**
     * Registering an email that already exists must show the Auth error and leave no one signed
     * in. The app must stay on the registration form and write no users document with that email.
     */
    @Test fun registeringATakenEmailShowsTheErrorAndCreatesNothing() {
        runBlocking { FirebaseAuth.getInstance().createUserWithEmailAndPassword("taken@shop.test", "secret1").await() }
        FirebaseAuth.getInstance().signOut()
        register("Rina", "taken@shop.test", "secret2")
        // Matched as a substring of the Firebase Auth error message.
        compose.onNodeWithText("already in use", substring = true).assertExists()
        assertNull(FirebaseAuth.getInstance().currentUser)
        compose.onNodeWithText("রেজিস্টার করুন").assertExists()
        val users = runBlocking {
            FirebaseFirestore.getInstance().collection("users").whereEqualTo("userEmail", "taken@shop.test").get().await()
        }
        assertTrue(users.isEmpty)
    }
}

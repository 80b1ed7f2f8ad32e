/*
 * Registers a fresh shop owner for each test and reads and writes that owner's Firestore documents
 * by paths relative to the shop. newOwner must run first, because every other helper starts from
 * the signed-in user's uid and throws NullPointerException when nobody is signed in. set, get and
 * list block until their Firestore task completes.
 */
package com.galvoro.shop

import androidx.test.core.app.ActivityScenario
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.auth.ShopSession
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import java.util.concurrent.atomic.AtomicInteger

/** Shared by the tests: each test gets a shop of its own, the stand-ins keep state per run. */
object TestShop {
    private val count = AtomicInteger()

    /** Signs out, then registers a fresh owner through AuthRepository (as RegisterScreen does); returns the uid. */
    fun newOwner(name: String = "Owner"): String {
        FirebaseAuth.getInstance().signOut()
        ShopSession.clear()
        // The counter gives owner1, owner2 and so on within the JVM, so sign-up never collides
        // with an earlier test's account.
        val email = "owner${count.incrementAndGet()}@shop.test"
        return runBlocking { AuthRepository().signUp(email, "secret1", name).getOrThrow().uid }
    }

    /**
     * The root of every path: doc folds segment pairs onto it, so "products/p1" becomes
     * users/<uid>/products/p1. An odd number of segments leaves a one-element chunk, and
     * destructuring it throws IndexOutOfBoundsException.
     */
    private fun shop() = FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid)

    /** A document of the signed-in owner's shop, e.g. doc("products/p1"). */
    fun doc(path: String) = path.split("/").chunked(2).fold(shop()) { doc, (c, d) -> doc.collection(c).document(d) }

    /** Writes a document under the signed-in owner's shop, e.g. set("products/p1", mapOf(...)). */
    fun set(path: String, data: Map<String, Any?>) = runBlocking { doc(path).set(data).await() }

    /** Reads a document of the signed-in owner's shop. */
    fun get(path: String): Map<String, Any>? = runBlocking { doc(path).get().await().data }

    /** Lists a collection of the signed-in owner's shop, each document's data with its "id". */
    fun list(collection: String): List<Map<String, Any>> = runBlocking {
        shop().collection(collection).get().await().documents.map { it.data!! + ("id" to it.id) }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}

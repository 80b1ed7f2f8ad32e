// Stand-in for the Firebase app registry (the default app and named secondary apps such as the
// one staff accounts are created through), with the base exception of the Firebase services.
package com.google.firebase

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private const val DEFAULT = "[DEFAULT]"
        private val apps = HashMap<String, FirebaseApp>()

        /**
         * The default app is made on first request with empty options, whereas real Firebase
         * throws IllegalStateException if the default app was never initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseApp =
            synchronized(apps) { apps.getOrPut(DEFAULT) { FirebaseApp(FirebaseOptions()) } }

        @JvmStatic
        fun getInstance(name: String): FirebaseApp = synchronized(apps) {
            apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
        }

        /**
         * The context is ignored.
         */
        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp =
            synchronized(apps) {
                check(name !in apps) { "FirebaseApp name $name already exists!" }
                FirebaseApp(options).also { apps[name] = it }
            }
    }
}

/** The settings an app was created with; the stand-in has none of its own to hold. */
class FirebaseOptions internal constructor()

open class FirebaseException(message: String) : Exception(message)

private val random = SecureRandom()
private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

internal fun newId(length: Int): String =
    String(CharArray(length) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

/** Runs the call at once and returns it as an already-completed task. */
internal fun <T> taskOf(block: () -> T): Task<T> =
    try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }

internal fun voidTask(block: () -> Unit): Task<Void> =
    try { block(); Tasks.forResult(null) } catch (e: Exception) { Tasks.forException(e) }

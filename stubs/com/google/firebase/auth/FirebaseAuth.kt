// Stand-in for Firebase Auth (email and password sign-in service): accounts held in memory, one
// signed-in user per app (the default app and e.g. a secondary "staff" app share the accounts).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.newId
import com.google.firebase.taskOf
import com.google.firebase.voidTask

internal class Account(val uid: String, val email: String, val password: String) {
    @Volatile var displayName: String? = null
}

/** Every account, by lower-case email. */
private val accounts = HashMap<String, Account>()

private fun findAccount(email: String): Account? = synchronized(accounts) { accounts[email.lowercase()] }

private fun existingAccount(uid: String): Account = synchronized(accounts) {
    accounts.values.firstOrNull { it.uid == uid }
} ?: throw FirebaseAuthInvalidUserException("The user account has been deleted.")

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = taskOf {
        val account = findAccount(email)
            ?: throw FirebaseAuthInvalidUserException("There is no user record corresponding to this email.")
        if (account.password != password) throw FirebaseAuthInvalidCredentialsException("The password is invalid.")
        signIn(account)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = taskOf {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
            throw FirebaseAuthInvalidCredentialsException("The email address is badly formatted.")
        }
        // A short password raises plain FirebaseAuthInvalidCredentialsException here, whereas
        // Firebase throws its subclass FirebaseAuthWeakPasswordException.
        if (password.length < 6) {
            throw FirebaseAuthInvalidCredentialsException("The password must be at least 6 characters long.")
        }
        val account = synchronized(accounts) {
            if (email.lowercase() in accounts) {
                throw FirebaseAuthUserCollisionException("The email address is already in use by another account.")
            }
            Account(newId(28), email, password).also { accounts[email.lowercase()] = it }
        }
        signIn(account)
    }

    // Only checks that the account exists and sends no email, whereas the real service mails a
    // reset link.
    fun sendPasswordResetEmail(email: String): Task<Void> = voidTask {
        findAccount(email) ?: throw FirebaseAuthInvalidUserException("There is no user record corresponding to this email.")
    }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(account: Account): AuthResult {
        val user = FirebaseUser(account)
        currentUser = user
        return AuthResult(user)
    }

    companion object {
        private val instances = HashMap<FirebaseApp, FirebaseAuth>()

        @JvmStatic
        fun getInstance(): FirebaseAuth = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth =
            synchronized(instances) { instances.getOrPut(app) { FirebaseAuth() } }

        internal fun signOutEverywhere(uid: String) = synchronized(instances) {
            instances.values.filter { it.currentUser?.uid == uid }.forEach { it.signOut() }
        }
    }
}

class FirebaseUser internal constructor(private val account: Account) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    val displayName: String? get() = account.displayName

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> = voidTask {
        existingAccount(uid).displayName = request.displayName
    }

    /**
     * forceRefresh is ignored, and the token is a made-up string of uid, time and random id, not
     * the signed JWT the real service issues.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = taskOf {
        existingAccount(uid)
        GetTokenResult("$uid.${System.currentTimeMillis()}.${newId(32)}")
    }

    fun reauthenticate(credential: AuthCredential): Task<Void> = voidTask {
        val account = findAccount(credential.email)
            ?: throw FirebaseAuthInvalidUserException("There is no user record corresponding to this email.")
        if (account.password != credential.password) throw FirebaseAuthInvalidCredentialsException("The password is invalid.")
        if (account.uid != uid) throw FirebaseAuthInvalidUserException("The credential belongs to another user.")
    }

    /**
     * Never demands a recent sign-in, whereas the real service can fail with
     * FirebaseAuthRecentLoginRequiredException.
     */
    fun delete(): Task<Void> = voidTask {
        synchronized(accounts) { accounts.values.remove(existingAccount(uid)) }
        FirebaseAuth.signOutEverywhere(uid)
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password)
}

class UserProfileChangeRequest private constructor(internal val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(displayName: String?): Builder = apply { this.displayName = displayName }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName)
    }
}

open class FirebaseAuthException(message: String) : FirebaseException(message)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseAuthException(message)

class FirebaseAuthInvalidUserException(message: String) : FirebaseAuthException(message)

class FirebaseAuthUserCollisionException(message: String) : FirebaseAuthException(message)

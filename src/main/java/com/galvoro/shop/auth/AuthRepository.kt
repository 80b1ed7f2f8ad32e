/*
 * Wraps Firebase email/password authentication and links each signed-in account to its Firestore
 * document under "users/{uid}", copying profile and access fields into the process-wide
 * ShopSession. signIn reads that document to fill ShopSession, and signUp creates the account,
 * sets its display name and seeds two documents. resetShopData and deleteAccount rely on
 * ShopSession.shopId from signIn, falling back to the current uid. signOut and a successful
 * deleteAccount clear ShopSession. The suspend methods return a Result failure instead of
 * throwing, except getIdToken, which returns null.
 */
package com.galvoro.shop.auth

import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/**
 * The FirebaseAuth instance can be passed in, for example in tests; Firestore is always fetched
 * via getInstance inside each method.
 */
class AuthRepository(
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
) {

    suspend fun signIn(email: String, password: String): Result<FirebaseUser> {
        return try {
            val result = firebaseAuth.signInWithEmailAndPassword(
                email.trim(),
                password.trim()
            ).await()

            // Returns before any Firestore read, so ShopSession is left untouched when no user
            // comes back.
            val user = result.user ?: return Result.failure(Exception("Login failed: User is null"))

            val firestore = FirebaseFirestore.getInstance()
            val userDocSnapshot = firestore.collection("users").document(user.uid).get().await()
            // A missing document or field gives null here, so role falls back to "owner". shopId
            // may stay null, which resetShopData and deleteAccount then treat as the user's own
            // uid.
            ShopSession.role = userDocSnapshot.getString("role") ?: "owner"
            ShopSession.shopId = userDocSnapshot.getString("shopId")
            ShopSession.authUid = user.uid
            
            // User name and access level from Firestore
            ShopSession.currentUserName = userDocSnapshot.getString("userName") ?: user.displayName ?: "Owner"
            ShopSession.accessLevel = userDocSnapshot.getString("accessLevel") ?: "Normal"

            Result.success(user)
        } catch (e: Exception) {
            // Only these two credential errors get localized user-facing messages. Every other
            // failure, Firestore errors included, keeps its own message.
            when (e) {
                is FirebaseAuthInvalidCredentialsException -> Result.failure(IllegalArgumentException("ইমেইল অথবা পাসওয়ার্ড ভুল"))
                is FirebaseAuthInvalidUserException -> Result.failure(IllegalArgumentException("এই ইমেইলের কোনো ইউজার পাওয়া যায়নি"))
                else -> Result.failure(Exception(e.message ?: "Login failed"))
            }
        }
    }

    suspend fun signUp(email: String, password: String, displayName: String): Result<FirebaseUser> {
        return try {
            val result = firebaseAuth.createUserWithEmailAndPassword(
                email.trim(),
                password.trim()
            ).await()

            // Unlike signIn, this path writes no role or shopId, so those ShopSession fields keep
            // whatever values they already had.
            val user = result.user ?: return Result.failure(Exception("Signup failed: User is null"))

            val profileUpdates = UserProfileChangeRequest.Builder()
                .setDisplayName(displayName.trim())
                .build()

            // If this or a later write throws, the auth account already exists and the caller
            // still gets a failure.
            user.updateProfile(profileUpdates).await()

            // Create default shop profile document under shopdata
            val firestore = FirebaseFirestore.getInstance()
            // Merge keeps any fields already on the document, so a repeated signup for the same
            // uid only overwrites these four keys.
            firestore.collection("users").document(user.uid)
                .collection("shopdata").document("default")
                .set(
                    mapOf(
                        "name" to "${displayName.trim()}'s Shop",
                        "phone" to "",
                        "address" to "",
                        "logoBase64" to ""
                    ),
                    SetOptions.merge()
                ).await()

            // Save the user's profile fields into Firestore
            firestore.collection("users").document(user.uid).set(
                mapOf(
                    "userName" to displayName.trim(),
                    "userEmail" to email.trim(),
                    "userPhone" to "",
                    "userPhoto" to ""
                ),
                SetOptions.merge()
            ).await()

            // Only authUid is set here, while role, accessLevel and the name are filled only by
            // signIn.
            ShopSession.authUid = user.uid
            Result.success(user)
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: "Signup failed"))
        }
    }

    fun signOut() {
        firebaseAuth.signOut()
        ShopSession.clear()
    }

    /**
     * Returns the same value as getCurrentUser; the JvmName gives Java callers a currentUser()
     * accessor.
     */
    val currentUser: FirebaseUser? @JvmName("currentUser") get() = firebaseAuth.currentUser

    fun getCurrentUser(): FirebaseUser? {
        return firebaseAuth.currentUser
    }

    suspend fun getIdToken(): String? {
        return try {
            // Passing true forces a token refresh. A signed-out user and a failed refresh both
            // give null.
            firebaseAuth.currentUser?.getIdToken(true)?.await()?.token
        } catch (e: Exception) {
            null
        }
    }

    suspend fun reAuthenticate(password: String): Result<Boolean> {
        val user = firebaseAuth.currentUser ?: return Result.failure(Exception("Not logged in"))
        return try {
            // An account with no email makes the !! throw, and the catch returns that as a
            // failure.
            val credential = EmailAuthProvider.getCredential(user.email!!, password)
            user.reauthenticate(credential).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun resetShopData(): Result<Boolean> {
        // Tries the session shopId first, then the signed-in uid, and fails only when both are
        // null.
        val shopId = ShopSession.shopId ?: (firebaseAuth.currentUser?.uid) ?: return Result.failure(Exception("Shop ID not found"))
        return try {
            val firestore = FirebaseFirestore.getInstance()
            val userRef = firestore.collection("users").document(shopId)

            // Collections to clear inside shopId node
            val collectionsToClear = listOf(
                "transactions",
                "products",
                "customers",
                "suppliers",
                "expenses",
                "accounts",
                "categories",
                "staff"
            )

            // Deletes run one at a time, so an error partway leaves earlier collections and
            // documents already deleted.
            for (colName in collectionsToClear) {
                val snapshot = userRef.collection(colName).get().await()
                for (doc in snapshot) {
                    doc.reference.delete().await()
                }
            }

            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The Firestore deletions run before user.delete, while the user is still signed in. Any step
     * that throws stops the steps after it and comes back as a failure.
     */
    suspend fun deleteAccount(): Result<Boolean> {
        val user = firebaseAuth.currentUser ?: return Result.failure(Exception("Not logged in"))
        return try {
            val uid = user.uid

            // 1. Wipe Shop Data: only the user's own shop, as a staff member's session points at the owner's.
            if ((ShopSession.shopId ?: uid) == uid) resetShopData().getOrThrow()

            // 2. Delete user node doc
            FirebaseFirestore.getInstance().collection("users").document(uid).delete().await()

            // 3. Delete account
            user.delete().await()

            // 4. Clear User local state
            ShopSession.clear()

            // Reached only after the account is deleted and ShopSession is cleared.
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

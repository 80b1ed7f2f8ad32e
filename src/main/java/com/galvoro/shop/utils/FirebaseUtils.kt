package com.galvoro.shop.utils

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.galvoro.shop.auth.ShopSession

object FirebaseUtils {

    fun getShopCollection(collectionName: String): CollectionReference {
        // ১. প্রথমে নিজস্ব সেশন থেকে চেষ্টা করবে
        var uid = ShopSession.shopId

        // ২. সেশন থেকে না পেলে সরাসরি Firebase Auth থেকে নেবে
        if (uid == null) {
            uid = FirebaseAuth.getInstance().currentUser?.uid
        }

        // ৩. এড়ানো যাবে না, যদি এখনও null থাকে
        if (uid == null) {
            val errorMessage = "SESSION LOST: User ID is null while accessing $collectionName. Please re-login."
            Log.e("FirebaseUtils", errorMessage)

            throw IllegalStateException(errorMessage)
        }

        return FirebaseFirestore.getInstance()
            .collection("users")
            .document(uid)
            .collection(collectionName)
    }
}

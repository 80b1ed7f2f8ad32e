package com.galvoro.shop.ui

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

private suspend fun fetchProductSnapshot(ref: DocumentReference): DocumentSnapshot {
    return try {
        // A cache miss throws, so the default get() is tried next.
        ref.get(Source.CACHE).await()
    } catch (_: Exception) {
        ref.get().await()
    }
}

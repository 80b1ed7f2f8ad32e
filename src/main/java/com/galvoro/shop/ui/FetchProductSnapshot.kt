package com.galvoro.shop.ui

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

// Prefer the local cache, fall back to the server
internal suspend fun fetchProductSnapshot(ref: DocumentReference): DocumentSnapshot {
    return try {
        // Fails when the document is not cached; the catch then retries with the default source.
        ref.get(Source.CACHE).await()
    } catch (e: Exception) {
        ref.get().await()
    }
}

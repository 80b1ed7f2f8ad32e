/*
 * Removes one category's document from the shop's "categories" collection and reports the outcome
 * in a snackbar. Because the class is a () -> Unit, an instance can be passed straight in as a
 * click handler.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class DeleteCategoryAction(
    val scope: CoroutineScope,
    val category: Category,
    val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // Each call launches its own coroutine on the caller's scope, so repeated calls start
        // repeated deletes.
        scope.launch {
            try {
                // The message shows once the delete succeeded; a failure goes to the catch.
                FirebaseUtils.getShopCollection("categories").document(category.id).delete().await()
                snackbarHostState.showSnackbar("\u0995\u09cd\u09af\u09be\u099f\u09be\u0997\u09b0\u09bf \u09a1\u09bf\u09b2\u09bf\u099f \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7")
            } catch (e: Exception) {
                // If the exception has no message, the string template inserts the text null.
                snackbarHostState.showSnackbar("\u09a1\u09bf\u09b2\u09bf\u099f \u09ac\u09cd\u09af\u09b0\u09cd\u09a5: ${e.message}")
            }
        }
    }
}

/*
 * Shows a snackbar saying the API returned no valid link, with the parsed text appended.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

suspend fun showApiUrlResult(
    snackbarHostState: SnackbarHostState,
    parsedUrl: String
): SnackbarResult {
    return snackbarHostState.showSnackbar("API থেকে সঠিক লিংক পাওয়া যায়নি: $parsedUrl")
}

/*
 * Shows the signed-in user's profile for editing, with the account actions around it. Name, phone
 * and a base64 photo are loaded once per user id from that user's Firestore users document into
 * remembered state, edited in place and written back by saveProfile, while PhotoPicker fills the
 * photo state from the gallery. Cards below handle the reset and data actions; the data card opens
 * a password dialog whose confirm button receives the password, the chosen action and the sign-out
 * callback. Every message reaches the user through one snackbar host.
 */
package com.galvoro.shop.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galvoro.shop.auth.AuthRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun AccountScreen(authRepository: AuthRepository, onBack: () -> Unit, onSignOut: () -> Unit) {
    // Read from authRepository on each recomposition and may be null; then nothing is loaded and
    // the save button does nothing.
    val user = authRepository.getCurrentUser()
    val auth = FirebaseAuth.getInstance()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val userName = remember { mutableStateOf("") }
    val userPhone = remember { mutableStateOf("") }
    val userPhotoBase64 = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val showReauthDialog = remember { mutableStateOf(false) }
    // Passed to the confirm button; while it is true the dialog cannot be closed by tapping
    // outside or by the cancel button.
    val isProcessingAction = remember { mutableStateOf(false) }
    val actionToPerform = remember { mutableStateOf("") }
    val reauthPassword = remember { mutableStateOf("") }
    val reauthError = remember { mutableStateOf<String?>(null) }

    // Keyed on the uid, so the fields reload when a different user signs in; values fetched late
    // overwrite anything typed before the fetch returned.
    LaunchedEffect(user?.uid) {
        if (user == null) return@LaunchedEffect
        try {
            // Missing fields become empty strings, so a document without a photo leaves the picker
            // showing its placeholder icon.
            val doc = FirebaseFirestore.getInstance().collection("users").document(user.uid).get().await()
            userName.value = doc.getString("userName") ?: ""
            userPhone.value = doc.getString("userPhone") ?: ""
            userPhotoBase64.value = doc.getString("userPhoto") ?: ""
        } catch (e: Exception) {
            // showSnackbar suspends until the snackbar is dismissed; the fields keep their
            // previous values, which are empty on a first load.
            snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
        }
    }

    MenuScreenScaffold("আমার প্রোফাইল", onBack, snackbarHostState, navigationIcon = { AccountNavigationIcon(onBack) }) {
        // The picker writes the newly encoded photo into userPhotoBase64, the same state that
        // saveProfile reads.
        PhotoPicker(userPhotoBase64, snackbarHostState, Modifier.align(Alignment.CenterHorizontally))
        OutlinedTextField(userName.value, { userName.value = it }, Modifier.fillMaxWidth(), label = { Text("নাম") }, singleLine = true)
        OutlinedTextField(
            userPhone.value, { userPhone.value = it }, Modifier.fillMaxWidth(), label = { Text("ফোন") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        // saveProfile only clears the saving flag, so it is raised here.
        Button(
            onClick = { if (user != null) { saving.value = true; scope.launch { saveProfile(user, snackbarHostState, userName, userPhone, userPhotoBase64, saving) } } },
            enabled = !saving.value,
            modifier = Modifier.fillMaxWidth()
        ) { SaveButtonContent(saving) }
        Card { AccountScreenResetContent(user, scope, auth, loading, snackbarHostState) }
        // The data card gets the two states that drive the dialog below: which action to perform,
        // and whether the dialog is shown.
        Card { AccountDataCardContent(actionToPerform, showReauthDialog) }
        OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("লগআউট") }
    }

    if (showReauthDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!isProcessingAction.value) showReauthDialog.value = false },
            text = {
                Column {
                    // Typing clears reauthError, so an earlier error disappears as soon as the
                    // password changes.
                    OutlinedTextField(
                        reauthPassword.value, { reauthPassword.value = it; reauthError.value = null },
                        label = { Text("পাসওয়ার্ড") }, singleLine = true, visualTransformation = PasswordVisualTransformation()
                    )
                    AccountScreenReauthErrorText(reauthError)
                }
            },
            confirmButton = {
                AccountScreenReauthConfirmButton(
                    scope, authRepository, onSignOut, isProcessingAction, reauthPassword, reauthError,
                    snackbarHostState, actionToPerform, showReauthDialog
                )
            },
            dismissButton = {
                TextButton(onClick = { showReauthDialog.value = false }, enabled = !isProcessingAction.value) { Text("বাতিল") }
            }
        )
    }
}

/** A round picture that picks a new one from the gallery: 200x200 JPEG in base64 (user photo, shop logo). */
@Composable
internal fun PhotoPicker(photoBase64: MutableState<String>, snackbarHostState: SnackbarHostState, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val imageBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on the string, so the bitmap is decoded again whenever the initial load or a new pick
    // changes photoBase64.
    LaunchedEffect(photoBase64.value) { UserPhotoBitmapLoader(photoBase64, imageBitmap).run(this) }
    // GetContent returns null when the user leaves the picker without choosing, and then no
    // encoding is launched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(block = AccountScreenPhotoEncoder(context, uri, snackbarHostState, photoBase64))
    }
    // The 96 dp box is clipped before its background and click handler, so both the fill and the
    // click ripple stay inside the circle.
    Box(
        modifier.size(96.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer)
            .clickable { picker.launch("image/*") },
        contentAlignment = Alignment.Center
    ) {
        // Copied to a local because a state's value cannot be smart-cast after the null check.
        val bitmap = imageBitmap.value
        // Crop scales the picture to fill the whole circle and cuts off what overflows; until a
        // bitmap exists, the add-photo icon shows instead.
        if (bitmap != null) Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Icon(Icons.Default.AddAPhoto, null)
    }
}

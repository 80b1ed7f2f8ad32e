/*
 * Builds the staff profile form. Each field lives in its own remembered state holder, which is
 * filled from the staff document when an id is given. The same holders go to the top bar, whose
 * save action reads them back into Firestore maps. A picked photo flows from the system picker
 * into selectedBitmap, which takes precedence over the stored Base64 photo both on screen and on
 * save. The seven dropdowns share one list of open flags, and the sign-in fields appear only when
 * creating because editing never touches the account's email or password.
 */
package com.galvoro.shop.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.FirebaseUtils
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The role choices. A new staff member starts on the last entry, and the chosen text is saved
 * as-is under role in both the staff and users documents.
 */
private val roles = listOf("ম্যানেজার", "ক্যাশিয়ার", "সেলসম্যান", "স্টাফ")
/**
 * Access levels are saved as plain text; Normal is the default for a new staff member.
 */
private val accessLevels = listOf("Normal", "Full")

// The weekday names as AttendanceActionPanel formats today ("EEEE", bn-BD), so a weekly off matches.
private val days = listOf("None") + DateFormatSymbols(Locale("bn", "BD")).weekdays.filter { it.isNotEmpty() }

// Half-hour slots in the "hh:mm a" English form that StaffUtils.parseToMins reads.
private val times = SimpleDateFormat("hh:mm a", Locale.ENGLISH).let { f ->
    (0 until 48).map { i -> f.format(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, i / 2); set(Calendar.MINUTE, i % 2 * 30) }.time) }
}

/** Creates a staff member (with a sign-in account) or edits one by staffId. */
@Composable
fun StaffProfileScreen(staffId: String? = null, onBack: () -> Unit) {
    // Edit mode depends only on whether an id was passed. It switches the load, the login fields
    // and the kind of save.
    val isEditMode = staffId != null
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Local helper so each field is a String state that starts empty unless a default is given.
    fun text(v: String = "") = mutableStateOf(v)
    val name = remember { text() }; val email = remember { text() }; val password = remember { text() }
    val phone = remember { text() }; val nid = remember { text() }; val bkashNumber = remember { text() }
    // role and accessLevel start at the defaults listed above; weeklyOff starts at None, the first
    // entry of days.
    val salary = remember { text() }; val role = remember { text("স্টাফ") }; val accessLevel = remember { text("Normal") }
    val weeklyOff = remember { text("None") }
    val shiftStart = remember { text() }; val shiftEnd = remember { text() }
    val breakStart = remember { text() }; val breakEnd = remember { text() }
    // A freshly picked image; null until the picker returns one that decodes.
    val selectedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // The photo as stored in the staff document, kept so that a save without a new pick writes it
    // back unchanged.
    val existingPhotoBase64 = remember { mutableStateOf<String?>(null) }
    // True while a save is in flight; the top bar then shows a spinner in place of the save
    // button.
    val saving = remember { mutableStateOf(false) }
    // The fingerprint values are loaded from the document and shared with FingerprintSection and
    // the save, so a save writes whatever they hold at that moment.
    val fingerprintEnrolled = remember { mutableStateOf(false) }
    val fingerprintCount = remember { mutableIntStateOf(0) }
    // Open flags for the seven dropdowns: 0 role, 1 access level, 2 weekly off, 3 shift start, 4
    // shift end, 5 break start, 6 break end.
    val expanded = remember { List(7) { mutableStateOf(false) } }

    // Keyed on staffId, so the load reruns if the id changes. In create mode it returns at once
    // and the defaults stay.
    LaunchedEffect(staffId) {
        if (staffId == null) return@LaunchedEffect
        try {
            val doc = FirebaseUtils.getShopCollection("staff").document(staffId).get().await()
            // Only keys holding a string overwrite a field. A missing key leaves the empty or
            // default value in place, so a document without shift times still opens with blank
            // times.
            listOf(name to "name", email to "email", phone to "phone", nid to "nid", bkashNumber to "bkashNumber",
                salary to "salary", role to "role", accessLevel to "accessLevel", weeklyOff to "weeklyOff",
                shiftStart to "shiftStart", shiftEnd to "shiftEnd", breakStart to "breakStart", breakEnd to "breakEnd"
            ).forEach { (state, key) -> doc.getString(key)?.let { state.value = it } }
            existingPhotoBase64.value = doc.getString("photoBase64")
            // A missing flag reads as not enrolled and a missing count as 0. The count is stored
            // as a Long and narrowed to Int.
            fingerprintEnrolled.value = doc.getBoolean("fingerprintEnrolled") ?: false
            fingerprintCount.value = doc.getLong("fingerprintCount")?.toInt() ?: 0
        } catch (e: Exception) {
            // A load failure only shows a snackbar; any fields already assigned before the error
            // keep their new values.
            snackbar.showSnackbar("ত্রুটি: ${e.message}")
        }
    }

    // A cancelled pick gives a null uri, and an unreadable stream or undecodable image gives a
    // null bitmap. In each case the previous selection stays.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.use { s -> BitmapFactory.decodeStream(s) } }
            ?.let { selectedBitmap.value = it }
    }

    Scaffold(
        topBar = {
            StaffProfileTopBarContent(
                isEditMode, onBack, scope, staffId, context, saving, name, snackbar, email, password, selectedBitmap,
                existingPhotoBase64, phone, nid, bkashNumber, salary, role, accessLevel, weeklyOff, shiftStart, shiftEnd,
                breakStart, breakEnd, fingerprintEnrolled, fingerprintCount
            )
        },
        snackbarHost = { StaffProfileSnackbarContent(snackbar) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // A newly picked image takes precedence over the stored one; with neither, the person
            // icon is shown instead.
            val displayBitmap = selectedBitmap.value ?: existingPhotoBase64.value?.let(StaffUtils::decodeBase64)
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                val photoModifier = Modifier.size(96.dp).clip(CircleShape)
                // Photo and placeholder share the 96 dp circular clip, so both occupy the same
                // space above the upload button.
                if (displayBitmap != null) Image(displayBitmap.asImageBitmap(), null, photoModifier, contentScale = ContentScale.Crop)
                else Icon(Icons.Default.Person, null, photoModifier, tint = MaterialTheme.colorScheme.primary)
                // Asks the system for any image type; the result arrives in photoPicker's
                // callback.
                Button(onClick = { photoPicker.launch("image/*") }) { StaffProfileUploadButtonContent(displayBitmap) }
            }
            // Indices 0 to 2 of expanded belong to the role, access-level and weekly-off
            // dropdowns.
            StaffProfileFields(
                name, phone, nid, bkashNumber, salary, role, expanded[0], roles,
                accessLevel, expanded[1], accessLevels, weeklyOff, expanded[2], days
            )
            // Login fields appear only when creating, since the save reads email and password only
            // in create mode.
            if (!isEditMode) {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    SectionHeader("লগইন তথ্য", Icons.Default.Lock)
                    ProfileTextField(email.value, { email.value = it }, "ইমেইল", Icons.Default.Email, KeyboardType.Email)
                    ProfileTextField(password.value, { password.value = it }, "পাসওয়ার্ড", Icons.Default.Lock, KeyboardType.Password)
                }
            }
            // Indices 3 to 6 belong to the four time pickers, which all offer the same 48
            // half-hour slots.
            ShiftTimesContent(times, shiftStart, expanded[3], shiftEnd, expanded[4], breakStart, expanded[5], breakEnd, expanded[6])
            FingerprintSection(context, scope, fingerprintEnrolled, fingerprintCount, snackbar).Content()
        }
    }
}

@Composable
fun StaffProfileTopBarTitle(isEditMode: Boolean) {
    Text(if (isEditMode) "স্টাফ প্রোফাইল এডিট" else "নতুন স্টাফ যোগ করুন", fontWeight = FontWeight.Bold)
}

@Composable
fun StaffProfileTopBarNavIcon(onNavigateBack: () -> Unit) {
    NavigateBackButton(onNavigateBack)()
}

/**
 * Save: name required. Edit updates the staff document; create makes the sign-in account through a
 * secondary app named "staff", so the owner stays signed in, then writes users/{uid} and the
 * staff document under the same uid.
 */
@Composable
fun RowScope.StaffProfileTopBarActions(
    scope: CoroutineScope, isEditMode: Boolean, staffId: String?, context: android.content.Context,
    onNavigateBack: () -> Unit, saving: MutableState<Boolean>, name: MutableState<String>, snackbar: SnackbarHostState,
    email: MutableState<String>, password: MutableState<String>, selectedBitmap: MutableState<Bitmap?>,
    existingPhotoBase64: MutableState<String?>, phone: MutableState<String>, nid: MutableState<String>,
    bkashNumber: MutableState<String>, salary: MutableState<String>, role: MutableState<String>,
    accessLevel: MutableState<String>, weeklyOff: MutableState<String>, shiftStart: MutableState<String>,
    shiftEnd: MutableState<String>, breakStart: MutableState<String>, breakEnd: MutableState<String>,
    fingerprintEnrolled: MutableState<Boolean>, fingerprintCount: MutableState<Int>
) {
    // While saving, the spinner replaces the save button entirely, so no second save can start
    // until the finally block clears the flag.
    if (saving.value) {
        CircularProgressIndicator(Modifier.padding(end = 16.dp).size(24.dp))
        return
    }
    IconButton(onClick = {
        if (name.value.isBlank()) {
            scope.launch { showNameRequired(snackbar) }
            return@IconButton
        }
        saving.value = true
        scope.launch {
            try {
                // Only the name is trimmed; the other fields are stored exactly as typed, with
                // empty strings for untouched ones. photoBase64 takes the newly picked image, then
                // the stored string, else an empty string, so the key is always written.
                val staff = mapOf(
                    "name" to name.value.trim(), "phone" to phone.value, "nid" to nid.value,
                    "bkashNumber" to bkashNumber.value, "salary" to salary.value, "role" to role.value,
                    "accessLevel" to accessLevel.value, "weeklyOff" to weeklyOff.value,
                    "shiftStart" to shiftStart.value, "shiftEnd" to shiftEnd.value,
                    "breakStart" to breakStart.value, "breakEnd" to breakEnd.value,
                    "photoBase64" to (selectedBitmap.value?.let(StaffUtils::encodeBitmapToBase64) ?: existingPhotoBase64.value ?: ""),
                    "fingerprintEnrolled" to fingerprintEnrolled.value, "fingerprintCount" to fingerprintCount.value
                )
                // What a staff sign-in reads into the session (AuthRepository.signIn).
                val user = mapOf("role" to role.value, "userName" to name.value.trim(), "accessLevel" to accessLevel.value)
                // users is a top-level collection of the default Firestore instance.
                val users = FirebaseFirestore.getInstance().collection("users")
                if (isEditMode) {
                    // update writes only the listed keys and fails if the staff document does not
                    // exist; the email and createdAt set at creation stay as they were.
                    FirebaseUtils.getShopCollection("staff").document(staffId!!).update(staff).await()
                    // Merge keeps the shopId and userEmail written at creation while refreshing
                    // role, name and access level.
                    users.document(staffId).set(user, SetOptions.merge()).await()
                } else {
                    // FirebaseApp.getInstance throws when no app has that name. The first save
                    // therefore initializes it from the default app's options, and later saves
                    // reuse it.
                    val app = runCatching { FirebaseApp.getInstance("staff") }
                        .getOrElse { FirebaseApp.initializeApp(context, FirebaseApp.getInstance().options, "staff") }
                    val staffAuth = FirebaseAuth.getInstance(app)
                    // Creating the user signs it in on the secondary auth instance only, and the
                    // sign-out right after clears that, leaving the default instance's user
                    // untouched. The new uid becomes the id of both documents.
                    val uid = staffAuth.createUserWithEmailAndPassword(email.value.trim(), password.value).await().user!!.uid
                    staffAuth.signOut()
                    // With no shop id in the session, the signed-in owner's uid is used as the
                    // shop id.
                    val shopId = ShopSession.shopId ?: FirebaseAuth.getInstance().currentUser!!.uid
                    // The users document is written before the staff document. If the second write
                    // fails, the account and its users entry already exist and the error goes to
                    // the snackbar.
                    users.document(uid).set(user + mapOf("shopId" to shopId, "userEmail" to email.value.trim())).await()
                    FirebaseUtils.getShopCollection("staff").document(uid)
                        .set(staff + mapOf("email" to email.value.trim(), "createdAt" to FieldValue.serverTimestamp())).await()
                }
                // Reached only after every write has finished; any exception skips it and keeps
                // the form open.
                onNavigateBack()
            } catch (e: Exception) {
                snackbar.showSnackbar("ত্রুটি: ${e.message}")
            } finally {
                // Runs on success and on failure, so the save button comes back either way.
                saving.value = false
            }
        }
    }) { Icon(Icons.Default.Save, "সেভ করুন") }
}

/**
 * A single-line outlined field spanning the width; keyboardType only chooses the soft keyboard
 * layout.
 */
@Composable
fun ProfileTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        leadingIcon = { Icon(icon, null) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    )
}

/** A read-only time field that opens its list of times, in the manner of StaffProfileFields. */
@Composable
fun TimeDropdown(
    label: String,
    value: String,
    expanded: Boolean,
    items: List<String>,
    onToggle: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    modifier: Modifier
) {
    // The field is drawn first and the clickable Box after it, so the Box lies on top and receives
    // the taps.
    Box(modifier) {
        // Disabled, so the field neither takes focus nor opens the keyboard; it only displays the
        // chosen value.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            enabled = false,
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Default.UnfoldMore, null) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        )
        // matchParentSize covers exactly the field's area without enlarging the Box, and a tap
        // there calls onToggle.
        Box(Modifier.matchParentSize().clickable(onClick = onToggle))
        // Visibility follows expanded alone. This composable never closes the menu itself, so the
        // caller's onSelect and onDismiss must reset the flag.
        DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
            items.forEach { t -> DropdownMenuItem(text = { Text(t) }, onClick = { onSelect(t) }) }
        }
    }
}

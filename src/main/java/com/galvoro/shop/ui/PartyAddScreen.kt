/*
 * Collects a new party's details on one screen and hands them to the bottom bar. Every form value
 * lives in a MutableState holder created here. Each holder is passed by reference to the fields,
 * the photo uploads, the contact picker and PartyAddScreenSurface, so every writer updates the
 * value the bottom bar reads. EMI mode replaces the type chips and balance tabs with an address
 * field, a guarantor section and the EMI inputs. Otherwise, two tabs switch between the opening
 * balance and the address. The EMI numbers are parsed again on every recomposition.
 */
package com.galvoro.shop.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.utils.AppConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Adds a customer or supplier (type "") or an EMI customer (type "EMI", with guarantor and both
// photos); the form's pieces share these states and PartyAddScreenSubmit saves them.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PartyAddScreen(type: String, onBack: () -> Unit) {
    val isEmiMode = type == "EMI"
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The formatter is remembered so that the initial date and every picked date come out in the
    // same text form.
    val dateFormat = remember { SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()) }

    // Holders are kept as MutableState objects rather than delegated properties, because the child
    // composables and upload helpers take the holder itself and write to it.
    val partyName = remember { mutableStateOf("") }
    val phoneNumber = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val imageUrl = remember { mutableStateOf("") }
    val guarantorName = remember { mutableStateOf("") }
    val guarantorPhone = remember { mutableStateOf("") }
    val guarantorImageUrl = remember { mutableStateOf("") }
    // The defaults match the first chip key of each ChoiceRow, so "customer" and "receivable" show
    // as selected on first display.
    val partyType = remember { mutableStateOf("customer") }
    val openingBalance = remember { mutableStateOf("") }
    val balanceType = remember { mutableStateOf("receivable") }
    // The date is held as formatted text and starts at today's date.
    val selectedDate = remember { mutableStateOf(dateFormat.format(Date())) }
    val discountInput = remember { mutableStateOf("") }
    val interestInput = remember { mutableStateOf("") }
    val downpaymentInput = remember { mutableStateOf("") }
    val emiMonthsInput = remember { mutableStateOf("") }
    // A local Uri records a pick even before an upload URL exists, and the photo buttons count
    // either one as a chosen photo.
    val localImageUri = remember { mutableStateOf<Uri?>(null) }
    val guarantorLocalImageUri = remember { mutableStateOf<Uri?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val showValidationError = remember { mutableStateOf(false) }
    val imageUploading = remember { mutableStateOf(false) }
    val guarantorImageUploading = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    // Tab 0 shows the opening balance fields, and any other index shows the address field.
    val selectedTabIndex = remember { mutableIntStateOf(0) }

    // Parsing is lenient: empty or unparsable text counts as zero. For example, "12" gives 12
    // months, while "12.5" fails toIntOrNull and gives 0 months; as a discount, "12.5" parses to
    // 12.5.
    val months = emiMonthsInput.value.toIntOrNull() ?: 0
    val discount = discountInput.value.toDoubleOrNull() ?: 0.0
    val interest = interestInput.value.toDoubleOrNull() ?: 0.0
    val downpayment = downpaymentInput.value.toDoubleOrNull() ?: 0.0

    // A picked photo is kept as a local Uri (saved for a later sync when no URL comes back) and
    // uploaded at once.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A cancelled picker returns null and changes nothing. Storing the Uri first makes
            // PhotoButton count the photo as picked whatever the upload's result.
            localImageUri.value = uri
            // The uploading flag is raised on the main thread before the IO coroutine starts, so
            // the button is disabled from the next frame. The same flag holder is then handed to
            // the upload helper.
            imageUploading.value = true
            scope.launch(Dispatchers.IO) { uploadPartyImage(context, uri, AppConstants.IMAGE_UPLOAD_URL, snackbarHostState, imageUrl, imageUploading) }
        }
    }
    // The guarantor photo follows the same flow with its own Uri, URL and uploading holders, so
    // the two uploads can run side by side.
    val guarantorImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            guarantorLocalImageUri.value = uri
            guarantorImageUploading.value = true
            scope.launch(Dispatchers.IO) { uploadGuarantorImage(context, uri, AppConstants.IMAGE_UPLOAD_URL, snackbarHostState, guarantorImageUrl, guarantorImageUploading) }
        }
    }
    // Results come from the phone-entry picker started by contactPermission. The projection's
    // order fixes the column indexes: 0 for DISPLAY_NAME and 1 for NUMBER.
    val contactPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val contactUri = result.data?.data
        // A cancelled pick, or a result without a Uri, leaves the name and phone untouched.
        if (result.resultCode == Activity.RESULT_OK && contactUri != null) {
            // use closes the cursor, a null cursor skips the block, and only the first row is
            // read.
            context.contentResolver.query(contactUri, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A pick overwrites whatever was typed in both fields, and a null column
                    // becomes empty text.
                    partyName.value = cursor.getString(0) ?: ""
                    phoneNumber.value = cursor.getString(1) ?: ""
                }
            }
        }
    }
    // Every tap on the contacts icon goes through this request, and once READ_CONTACTS is granted
    // the launcher reports true without asking again. ACTION_PICK on Phone.CONTENT_URI lists phone
    // entries, which is why the picked row carries both a name and a number.
    val contactPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) contactPicker.launch(Intent(Intent.ACTION_PICK, Phone.CONTENT_URI))
        else scope.launch { showContactPermissionDenied(snackbarHostState) }
    }

    // The picker state is remembered inside this branch, so it is dropped when the dialog closes
    // and each opening starts with no selection.
    if (showDatePicker.value) {
        val datePickerState = rememberDatePickerState()
        // Confirming without a selected day keeps the old date, and the dialog closes either way.
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { selectedDate.value = dateFormat.format(Date(localDayStart(it))) }
                    showDatePicker.value = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("Cancel") } }
        ) { DatePicker(state = datePickerState) }
    }

    // The bottom bar gets every holder plus the parsed numbers, so what it saves matches what the
    // form shows. months, discount, interest and downpayment are plain values, recomputed and
    // passed again on every recomposition.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isEmiMode) "EMI গ্রাহক" else "পার্টি যোগ করুন", fontWeight = FontWeight.Bold) },
                navigationIcon = { PartyAddScreenNavIcon(onBack)() },
                actions = {
                    Text(selectedDate.value, fontSize = 12.sp)
                    PartyAddScreenDatePickerButton(showDatePicker)()
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        },
        bottomBar = {
            PartyAddScreenSurface(
                isEmiMode, months, partyName, phoneNumber, address, imageUrl, localImageUri, guarantorName,
                guarantorPhone, guarantorImageUrl, guarantorLocalImageUri, submitting, scope, partyType,
                openingBalance, balanceType, context, selectedDate, null, discount, interest, downpayment,
                emiMonthsInput, onBack, showValidationError, snackbarHostState
            )()
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = partyName.value,
                    onValueChange = { partyName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("নাম") },
                    trailingIcon = {
                        IconButton(onClick = { contactPermission.launch(Manifest.permission.READ_CONTACTS) }) { Icon(Icons.Default.Contacts, null) }
                    }
                )
                OutlinedTextField(
                    value = phoneNumber.value,
                    onValueChange = { phoneNumber.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("মোবাইল নম্বর") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                // EMI mode shows no type chips, so partyType keeps its "customer" default there.
                if (!isEmiMode) {
                    ChoiceRow(partyType, listOf("customer" to "গ্রাহক", "supplier" to "সরবরাহকারী"))
                }
                // A photo counts as chosen once either an uploaded URL or a local Uri exists.
                PhotoButton("ছবি", imageUploading, imageUrl.value.isNotBlank() || localImageUri.value != null) { imagePicker.launch("image/*") }
            }
            if (isEmiMode) {
                PartyAddScreenAddressField(address)(this)
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("জামিনদার", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    OutlinedTextField(guarantorName.value, { guarantorName.value = it }, Modifier.fillMaxWidth(), label = { Text("জামিনদারের নাম") })
                    OutlinedTextField(
                        guarantorPhone.value, { guarantorPhone.value = it }, Modifier.fillMaxWidth(),
                        label = { Text("জামিনদারের মোবাইল") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    PhotoButton("জামিনদারের ছবি", guarantorImageUploading, guarantorImageUrl.value.isNotBlank() || guarantorLocalImageUri.value != null) {
                        guarantorImagePicker.launch("image/*")
                    }
                }
                // The route carries no cart, so the sale figures of the summary are zero.
                PartyAddCardContent(isEmiMode, "", discountInput, interestInput, downpaymentInput, emiMonthsInput, months, 0.0, discount, interest, 0.0, 0.0, downpayment)
            } else {
                // The indicator and the tabs both receive the same selectedTabIndex holder that
                // the branch below reads.
                TabRow(selectedTabIndex.intValue, indicator = { PartyAddScreenTabIndicator(selectedTabIndex)(it) }) {
                    PartyAddScreenTabs(selectedTabIndex)()
                }
                // Values on both tabs survive switching, because their states live above this
                // branch. An address typed on the second tab is still there after going back to
                // tab 0.
                if (selectedTabIndex.intValue == 0) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The amount stays as raw text here and goes to the bottom bar unparsed.
                        OutlinedTextField(
                            openingBalance.value, { openingBalance.value = it }, Modifier.fillMaxWidth(),
                            label = { Text("পরিমাণ") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        ChoiceRow(balanceType, listOf("receivable" to "পাবো", "payable" to "দেবো"))
                    }
                } else {
                    PartyAddScreenAddressField(address)(this)
                }
            }
        }
    }
}

/**
 * Draws one FilterChip per (key, label) pair. A chip is selected when the state equals its key,
 * and a tap writes that key, so a state value that matches no key selects no chip.
 */
@Composable
private fun ChoiceRow(state: MutableState<String>, choices: List<Pair<String, String>>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        choices.forEach { (key, label) ->
            FilterChip(selected = state.value == key, onClick = { state.value = key }, label = { Text(label) })
        }
    }
}

/**
 * The button is disabled while its upload runs and shows a spinner. Otherwise its icon shows
 * whether a photo is already chosen, as given by the caller's picked flag.
 */
@Composable
private fun PhotoButton(label: String, uploading: MutableState<Boolean>, picked: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = !uploading.value) {
        if (uploading.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        else Icon(if (picked) Icons.Default.TaskAlt else Icons.Default.CloudUpload, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

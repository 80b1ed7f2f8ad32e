/*
 * Builds a Compose purchase-entry screen whose top-level composable holds every form field as
 * state and passes the fields, derived due amount and visibility flags to PurchaseScreenContent. A
 * date picker and three bottom sheets (supplier, product, payment account) open when their flag is
 * true and write the chosen values back into that state before clearing the flag. Each sheet loads
 * its rows once from a Firestore collection returned by FirebaseUtils.getShopCollection, turning
 * every document into a field map with an added "id" key. The supplier sheet can also fill name
 * and phone from a device contact, asking for READ_CONTACTS first when it is not granted.
 */
package com.galvoro.shop.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import android.app.Activity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PurchaseScreen(
    onNavigateBack: () -> Unit,
    onNavigateToPartyAdd: () -> Unit,
    onNavigateToAddItem: () -> Unit,
    onNavigateToAccounts: () -> Unit
) {
    // Supplier identity is kept in three fields: the id is set only when a Firestore supplier is
    // picked, and the phone only when a device contact is picked. The name starts as a placeholder
    // label until either path runs.
    val supplierName = rememberSaveable { mutableStateOf("সরবরাহকারী সিলেক্ট করুন") }
    val supplierId = rememberSaveable { mutableStateOf("") }
    val supplierPhone = rememberSaveable { mutableStateOf("") }
    
    // The name holds a placeholder label until a product is picked; an empty productId means no
    // product has been chosen yet.
    val productName = rememberSaveable { mutableStateOf("পণ্য সিলেক্ট করুন") }
    val productId = rememberSaveable { mutableStateOf("") }
    
    // Amounts stay as raw text, as typed, and are converted with AppUtils.toNumber only where a
    // number is needed. rememberSaveable keeps them across configuration changes.
    val quantity = rememberSaveable { mutableStateOf("1") }
    val price = rememberSaveable { mutableStateOf("") }
    val discount = rememberSaveable { mutableStateOf("") }
    val paid = rememberSaveable { mutableStateOf("") }
    // The date is stored as text in the "dd MMM, yyyy" pattern for the default locale, so it
    // starts as today and any later pick must use the same pattern.
    val selectedDate = rememberSaveable { mutableStateOf(SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()).format(Date())) }
    
    // The visibility flags use plain remember, so an open dialog or sheet is not restored after
    // the activity is recreated.
    val showDatePicker = remember { mutableStateOf(false) }
    val showSupplierSheet = remember { mutableStateOf(false) }
    val showProductSheet = remember { mutableStateOf(false) }
    val showAccountSheet = remember { mutableStateOf(false) }
    
    // The account name shows a placeholder label until an account is picked from
    // AccountSelectionSheet.
    val accountName = rememberSaveable { mutableStateOf("পেমেন্ট অ্যাকাউন্ট") }
    val accountId = rememberSaveable { mutableStateOf("") }
    
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val showSnackbar = remember { mutableStateOf(false) }
    val note = rememberSaveable { mutableStateOf("") }
    // The submitting flag is created here but only read or changed by PurchaseScreenContent.
    val submitting = remember { mutableStateOf(false) }

    // The total is price minus discount, clamped at zero: price 500 with discount 600 gives 0, not
    // -100. derivedStateOf recomputes it whenever either text state changes. dueAmount below
    // subtracts paid without clamping, so total 400 with paid 150 gives 250, while paying 450
    // gives -50.
    val total by remember { derivedStateOf { (AppUtils.toNumber(price.value) - AppUtils.toNumber(discount.value)).coerceAtLeast(0.0) } }
    // What is not paid now stays due to the supplier.
    val dueAmount = remember { derivedStateOf { total - AppUtils.toNumber(paid.value) } }

    // The Scaffold supplies insets as paddingValues and hosts the snackbar, and all form state,
    // flags and navigation go down to PurchaseScreenContent.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("নতুন ক্রয়") },
                navigationIcon = {
                    TextButton(onClick = onNavigateBack) {}
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        PurchaseScreenContent(paddingValues, productId, productName, supplierId, supplierName, supplierPhone, price, paid, quantity, note,
            accountId, accountName, selectedDate, dueAmount, scope, snackbarHostState, submitting, onNavigateBack,
            showDatePicker, showSupplierSheet, showProductSheet, showAccountSheet)
    }

    // The dialog sits outside the Scaffold, so it shows over the screen whenever the flag is set.
    if (showDatePicker.value) {
        // The picker state is created inside the if block, so each opening starts at the current
        // time rather than the date chosen last time.
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = Calendar.getInstance().timeInMillis)
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let {
                        // A null selectedDateMillis (nothing picked) leaves the date unchanged.
                        // Otherwise the millis go through localDayStart and are formatted with the
                        // same pattern used for the initial value.
                        selectedDate.value = SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()).format(Date(localDayStart(it)))
                    }
                    showDatePicker.value = false
                }) { Text("ঠিক আছে") }
            }
        ) {
            DatePicker(state = datePickerState)
        }
    }

    // Picking a Firestore supplier clears the phone, and picking a contact clears the id, so the
    // two sources never mix; both close the sheet.
    if (showSupplierSheet.value) {
        SupplierSelectionSheet(
            onDismiss = { showSupplierSheet.value = false },
            onSelect = { id, name -> 
                supplierId.value = id
                supplierName.value = name
                supplierPhone.value = ""
                showSupplierSheet.value = false 
            },
            onContactSelect = { name, phone ->
                supplierId.value = ""
                supplierName.value = name
                supplierPhone.value = phone
                showSupplierSheet.value = false
            },
            onAddSupplier = onNavigateToPartyAdd
        )
    }

    // Selecting a product stores its id and name and closes the sheet; the add action only
    // navigates and leaves the flag set.
    if (showProductSheet.value) {
        ProductSelectionSheet(
            onDismiss = { showProductSheet.value = false },
            onSelect = { id, name -> 
                productId.value = id
                productName.value = name
                showProductSheet.value = false 
            },
            onAddProduct = onNavigateToAddItem
        )
    }

    // Selecting an account stores its id and name and closes the sheet.
    if (showAccountSheet.value) {
        AccountSelectionSheet(
            onDismiss = { showAccountSheet.value = false },
            onSelect = { id, name -> 
                accountId.value = id
                accountName.value = name
                showAccountSheet.value = false 
            },
            onNavigateToAccounts = onNavigateToAccounts
        )
    }
}

/**
 * Bold 14sp heading in the surface-variant color, inset 24dp from the start.
 */
@Composable
fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 24.dp, top = 20.dp, bottom = 8.dp),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Outlined rounded card used as a tappable row in the sheets. The clickable modifier comes before
 * the inner padding, so the padded area also responds to taps.
 */
@Composable
fun SelectionCard(label: String, icon: ImageVector, onClick: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))) {
        Row(modifier = Modifier.clickable { onClick() }.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(imageVector = icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.width(16.dp))
            Text(label)
        }
    }
}

/**
 * Lists Firestore suppliers and offers two extra actions: navigate to add a supplier, or choose a
 * device contact.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupplierSelectionSheet(onDismiss: () -> Unit, onSelect: (String, String) -> Unit, onContactSelect: (String, String) -> Unit, onAddSupplier: () -> Unit) {
    // Each entry is a document's field map plus its document id under "id"; the list stays empty
    // until the query succeeds.
    val suppliers = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // Handles the result of the contact picker and ignores any result other than RESULT_OK, such
    // as a cancel.
    val contactPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Without a data URI there is nothing to read, so the sheet stays open and nothing is
            // selected.
            val contactUri = result.data?.data ?: return@rememberLauncherForActivityResult
            // ACTION_PICK on Phone.CONTENT_URI returns the URI of a phone data row, so only its
            // display name and number are asked for.
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )
            // query may return null, which skips selection; use closes the cursor after reading.
            context.contentResolver.query(contactUri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    // getColumnIndex returns -1 for a missing column, so the name falls back to
                    // "Unknown" and the phone to an empty string.
                    val name = if (nameIndex >= 0) cursor.getString(nameIndex) else "Unknown"
                    val phone = if (phoneIndex >= 0) cursor.getString(phoneIndex) else ""
                    onContactSelect(name, phone)
                }
            }
        }
    }
    
    // When permission is granted it opens the same picker; when denied nothing happens and the
    // sheet stays open.
    val requestContactPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            if (isGranted) {
                val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                contactPickerLauncher.launch(intent)
            }
        }
    )
    
    // Keyed on Unit, this runs once each time the sheet enters composition, so reopening the sheet
    // fetches again. Only success is handled; a failure leaves the list empty, and a document with
    // null data becomes an empty map.
    LaunchedEffect(Unit) { 
        FirebaseUtils.getShopCollection("suppliers").get().addOnSuccessListener { docs -> 
            suppliers.value = docs.documents.map { doc -> doc.data?.plus("id" to doc.id) ?: emptyMap<String, Any>() }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The list is capped at 400dp high and scrolls beyond that.
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(max = 400.dp)) {
            item { 
                // The add action only calls back for navigation; the sheet's visibility is left to
                // the caller.
                SelectionCard(label = "নতুন সরবরাহকারী যোগ করুন", icon = Icons.Default.Add, onClick = onAddSupplier) 
                // Picks a contact directly, asking for the contacts permission first if needed
                SelectionCard(label = "কন্টাক্ট থেকে সিলেক্ট করুন", icon = Icons.Default.Phone, onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        // With permission already granted, the picker opens straight away without
                        // a request step.
                        contactPickerLauncher.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
                    } else {
                        requestContactPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                    }
                })
            }
            
            // A missing name shows an empty row, and a missing id is passed to onSelect as an
            // empty string.
            items(suppliers.value) { supplier -> 
                val name = supplier["name"]?.toString() ?: ""
                Text(
                    text = name,
                    modifier = Modifier.fillMaxWidth().clickable { onSelect(supplier["id"]?.toString() ?: "", name) }.padding(16.dp)
                )
            }
        }
    }
}

/**
 * Same loading and selection pattern as the supplier sheet, over the "products" collection and
 * without the contact option.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductSelectionSheet(onDismiss: () -> Unit, onSelect: (String, String) -> Unit, onAddProduct: () -> Unit) {
    val products = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    
    LaunchedEffect(Unit) {
        // Runs once per opening; only the success path updates the list.
        FirebaseUtils.getShopCollection("products").get().addOnSuccessListener { snapshot ->
            products.value = snapshot.documents.map { doc ->
                doc.data?.plus("id" to doc.id) ?: emptyMap()
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(max = 400.dp)) {
            // The add-product card is the first list item, above the fetched products.
            item { SelectionCard("নতুন পণ্য যোগ করুন", Icons.Default.Add, onAddProduct) }
            items(products.value) { product ->
                val name = product["name"]?.toString() ?: ""
                Text(
                    text = name,
                    modifier = Modifier.fillMaxWidth().clickable { onSelect(product["id"]?.toString() ?: "", name) }.padding(16.dp)
                )
            }
        }
    }
}

/**
 * Lists payment accounts from the "accounts" collection with the same fetch and selection pattern,
 * but with no leading action card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSelectionSheet(onDismiss: () -> Unit, onSelect: (String, String) -> Unit, onNavigateToAccounts: () -> Unit) {
    val accounts = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    
    LaunchedEffect(Unit) {
        // Runs once per opening; if the query fails the sheet stays empty.
        FirebaseUtils.getShopCollection("accounts").get().addOnSuccessListener { snapshot ->
            accounts.value = snapshot.documents.map { doc ->
                doc.data?.plus("id" to doc.id) ?: emptyMap()
            }
        }
    }
    
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(max = 400.dp)) {
            // Each row passes its "id" (or an empty string) and the shown name to onSelect.
            items(accounts.value) { account ->
                val name = account["name"]?.toString() ?: ""
                Text(
                    text = name,
                    modifier = Modifier.fillMaxWidth().clickable { onSelect(account["id"]?.toString() ?: "", name) }.padding(16.dp)
                )
            }
        }
    }
}

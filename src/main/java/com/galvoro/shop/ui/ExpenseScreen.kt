/*
 * Collects an expense in local Compose state and, on save, writes it to the shop's Firestore
 * collections in one batch. The button checks the parsed amount, the chosen account and that
 * account's balance, in that order, and only then calls saveExpense. saveExpense marks the screen
 * as submitting, commits the batch, queues the voucher upload if a photo is attached and goes
 * back. The head, date and account sheets are drawn after the Scaffold and share the same state
 * objects as the cards that open them.
 */
package com.galvoro.shop.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FileUtils
import com.galvoro.shop.utils.FirebaseUtils
import com.galvoro.shop.workers.ImageSyncWorker
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Records an expense: head, amount, date, the account it is paid from, a note and an optional voucher photo. */
@Composable
fun ExpenseScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val expenseColor = Color(0xFFE53935)
    // Kept as raw text and parsed only when the button is pressed, so half-typed input never fails
    // while typing.
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // Starts on a fixed head label that the head card shows; the head sheet below receives this
    // same state.
    val expenseHead = remember { mutableStateOf("অন্যান্য") }
    val showHeadPicker = remember { mutableStateOf(false) }
    // Defaults to the moment the screen is first composed; the date dialog's callback replaces it
    // with the picked epoch milliseconds.
    val selectedDate = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val showDatePicker = remember { mutableStateOf(false) }
    // An empty id means no account is chosen yet, and the save check reports this before it looks
    // at the balance.
    val selectedAccountId = remember { mutableStateOf("") }
    val selectedAccountName = remember { mutableStateOf("") }
    val showAccountPicker = remember { mutableStateOf(false) }
    // Starts at 0.0, so until a balance is read for the chosen account, any positive amount fails
    // the balance check.
    val selectedAccountBalance = remember { mutableDoubleStateOf(0.0) }
    val voucher = remember { mutableStateOf<Uri?>(null) }
    val submitting = remember { mutableStateOf(false) }
    // GetContent delivers null when the picker is cancelled, and the callback stores that too, so
    // cancelling a second pick drops the voucher picked earlier.
    val pickVoucher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { voucher.value = it }

    // Given the accounts collection, the selected id, the balance field name and the balance
    // state; the button's balance check reads that state.
    ListenToNumber("accounts", selectedAccountId.value, "balance", selectedAccountBalance)

    Scaffold(topBar = { BackTopBar("খরচ", onBack) }, snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            OutlinedTextField(
                value = amount.value,
                onValueChange = { amount.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("খরচের পরিমাণ") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(12.dp)
            )
            SelectionCard(expenseHead.value, Icons.Default.Category) { showHeadPicker.value = true }
            // A formatter is built on every recomposition and renders the stored milliseconds as
            // day, short month and year in the device locale.
            SelectionCard(SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()).format(Date(selectedDate.longValue)), Icons.Default.DateRange) {
                showDatePicker.value = true
            }
            // Receives the picker flag and the chosen account's name, id and balance states, the
            // same ones the save check reads.
            PaymentOutScreenAccountContent(showAccountPicker, selectedAccountName, selectedAccountId, selectedAccountBalance)
            OutlinedTextField(
                value = note.value,
                onValueChange = { note.value = it },
                modifier = Modifier.fillMaxWidth().height(100.dp),
                label = { Text("নোট") },
                shape = RoundedCornerShape(12.dp)
            )
            SelectionCard(if (voucher.value == null) "ভাউচারের ছবি (ঐচ্ছিক)" else "ভাউচারের ছবি যুক্ত হয়েছে", Icons.Default.AddAPhoto) {
                pickVoucher.launch("image/*")
            }
            Button(
                onClick = {
                    // As on the payment screens: amount, then account, then its balance.
                    val amt = AppUtils.toNumber(amount.value)
                    scope.launch {
                        when {
                            // Any parsed amount of zero or less stops here, before the account is
                            // looked at.
                            amt <= 0 -> showEnterAmountSnackbar(snackbarHostState)
                            selectedAccountId.value.isEmpty() -> showSelectAccountSnackbar(snackbarHostState)
                            // For an amount of 600 and a balance of 500, the first two checks pass
                            // and this one reports. For 500 against 500, the amount is not
                            // greater, so the expense is saved.
                            amt > selectedAccountBalance.doubleValue -> showInsufficientBalanceSnackbar(snackbarHostState, selectedAccountBalance)
                            else -> saveExpense(
                                context, amt, expenseHead.value, note.value, selectedAccountId.value, selectedAccountName.value,
                                selectedDate.longValue, voucher.value, snackbarHostState, submitting, onBack
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(56.dp),
                enabled = !submitting.value,
                colors = ButtonDefaults.buttonColors(containerColor = expenseColor)
            ) {
                // While saving, the label gives way to a spinner and enabled is false, so a second
                // save cannot start from the button.
                if (submitting.value) CircularProgressIndicator(Modifier.size(24.dp), color = Color.White) else Text("খরচ সেভ করুন")
            }
        }
    }

    // The sheet stays in composition only while the flag is true, and dismissing it clears the
    // flag.
    if (showHeadPicker.value) {
        // ExpenseHeadSheetContent returns a content function, which is invoked with the sheet's
        // own scope as its receiver.
        ModalBottomSheet(onDismissRequest = { showHeadPicker.value = false }) { ExpenseHeadSheetContent(expenseHead, expenseColor, showHeadPicker)(this) }
    }
    // The confirm label is built the same way and applied to the dialog's scope; a confirmed pick
    // is written into selectedDate.
    DatePickDialog(showDatePicker, { selectedDate.longValue = it }) { ExpenseDatePickerOkLabel(expenseColor)(this) }
    // Shares the picker flag, id and name states with the account card above.
    AccountSheet(showAccountPicker, selectedAccountId, selectedAccountName)
}

/**
 * One batch: the expense as a transaction, its copy in expenses (which carries the voucher photo for
 * ImageSyncWorker), and the account lowered by the amount.
 */
private suspend fun saveExpense(
    context: Context,
    amount: Double,
    head: String,
    note: String,
    accountId: String,
    accountName: String,
    date: Long,
    voucher: Uri?,
    snackbarHostState: SnackbarHostState,
    submitting: MutableState<Boolean>,
    onBack: () -> Unit
) {
    // Set first so the button stays disabled for the whole save; the finally block clears it after
    // either success or error.
    submitting.value = true
    try {
        // All three writes go into one batch, so at commit either every document changes or none
        // does.
        val batch = FirebaseFirestore.getInstance().batch()
        // document() with no argument makes a new random id locally before anything is written,
        // and that id also names the voucher file.
        val txRef = FirebaseUtils.getShopCollection("transactions").document()
        // createdAt is the date picked on screen, not the time of saving. The account's name is
        // stored as paymentMethod beside its id.
        val data = mapOf(
            "type" to "expense", "amount" to amount, "head" to head, "note" to note,
            "accountId" to accountId, "paymentMethod" to accountName,
            "servedBy" to ShopSession.currentUserName, "createdAt" to Timestamp(Date(date))
        )
        batch.set(txRef, data)
        // The photo is copied into app storage before the commit. If the copy throws, the catch
        // shows the error and nothing has been committed.
        val voucherPath = voucher?.let { FileUtils.copyUriToFilesDir(context, it, "voucher_${txRef.id}.jpg") }
        // Only the expenses copy gets voucherUrl and requiresSync; without a photo, both documents
        // carry identical fields.
        val expense = if (voucherPath == null) data else data + mapOf("voucherUrl" to voucherPath, "requiresSync" to true)
        batch.set(FirebaseUtils.getShopCollection("expenses").document(), expense)
        // increment is applied on the server, so a balance changed elsewhere in the meantime is
        // lowered rather than overwritten; for example, 1000 less an expense of 250 leaves 750.
        batch.update(FirebaseUtils.getShopCollection("accounts").document(accountId), "balance", FieldValue.increment(-amount))
        // await suspends until the commit finishes and rethrows its failure, so the lines below
        // run only after a successful write.
        batch.commit().await()
        if (voucherPath != null) {
            // As after a sale: a failure to queue the upload leaves the saved expense as it is.
            try {
                // The worker is held back until a network connection is available.
                val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(ImageSyncWorker::class.java).setConstraints(constraints).build())
            } catch (_: Exception) {}
        }
        // On failure this is skipped, and the user stays on the filled-in form.
        onBack()
    } catch (e: Exception) {
        // The message follows a fixed prefix, and a null message prints as the text null.
        snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
    } finally {
        submitting.value = false
    }
}

/*
 * Saves a purchase from the screen's Compose form state as one Firestore write batch. It may first
 * create a supplier. It then writes a purchase transaction, raises the product's stock, lowers the
 * paying account's balance and raises an existing supplier's due before committing. The submitting
 * flag stays true the whole time. On success it shows a message and navigates back; on any
 * exception it shows the error message instead.
 */
package com.galvoro.shop.ui

import com.google.firebase.firestore.FirebaseFirestore
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.tasks.await
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.firebase.firestore.FieldValue
import com.galvoro.shop.auth.ShopSession

class SubmitPurchase(
    private val qtyVal: Int,
    private val snackbarHostState: SnackbarHostState,
    private val onNavigateBack: () -> Unit,
    private val submitting: MutableState<Boolean>,
    private val totalAmount: MutableState<String>,
    private val paidAmount: MutableState<String>,
    private val supplierId: MutableState<String>,
    private val dueAmount: State<Double>,
    private val supplierName: MutableState<String>,
    private val supplierPhone: MutableState<String>,
    private val productName: MutableState<String>,
    private val productId: MutableState<String>,
    private val paymentAccountName: MutableState<String>,
    private val selectedDate: MutableState<String>,
    private val note: MutableState<String>,
    private val selectedAccountId: MutableState<String>
) {
    /**
     * All writes go into one batch, so either every document change applies or none does. The
     * success snackbar suspends until it is dismissed, and only then does navigation happen.
     */
    suspend fun submit() {
        submitting.value = true
        try {
            val db = FirebaseFirestore.getInstance()
            val batch = db.batch()
            val totalNum = AppUtils.toNumber(totalAmount.value)
            val paidNum = AppUtils.toNumber(paidAmount.value)
            val timestamp = FieldValue.serverTimestamp()

            // This starts as the selected supplier. It is replaced by the new document's generated
            // ID when a supplier is created, so partyId and the later checks use that ID.
            var activeSupplierId = supplierId.value
            // A typed-in supplier name (not the placeholder) on a credit purchase creates a new supplier
            val isNewSupplier = dueAmount.value > 0 && supplierId.value.isEmpty() && supplierName.value.isNotBlank() && supplierName.value != "সরবরাহকারী সিলেক্ট করুন"

            if (isNewSupplier) {
                val sRef = FirebaseUtils.getShopCollection("suppliers").document()
                activeSupplierId = sRef.id
                // The new supplier's due starts at this purchase's due, which is why the supplier
                // is excluded from the increment further down.
                batch.set(sRef, mapOf(
                    "name" to supplierName.value,
                    "phone" to supplierPhone.value,
                    "image" to "",
                    "type" to "supplier",
                    "due" to dueAmount.value,
                    "createdAt" to timestamp
                ))
            }

            val pRef = FirebaseUtils.getShopCollection("transactions").document()
            
            val purchaseData = mapOf<String, Any>(
                "partyId" to activeSupplierId,
                "supplierName" to supplierName.value,
                "productName" to productName.value,
                "productId" to productId.value,
                "quantity" to qtyVal,
                "totalAmount" to totalNum,
                "paidAmount" to paidNum,
                "dueAmount" to dueAmount.value,
                "type" to "purchase",
                "paymentType" to paymentAccountName.value,
                "date" to selectedDate.value,
                "note" to note.value,
                "accountId" to selectedAccountId.value,
                "servedBy" to (ShopSession.currentUserName ?: "System"),
                "createdAt" to timestamp
            )
            batch.set(pRef, purchaseData)

            // Stock grows by the quantity. The update fails if the product document does not
            // exist, and that makes the whole commit fail.
            val prodRef = FirebaseUtils.getShopCollection("products").document(productId.value)
            batch.update(prodRef, mapOf(
                "stock" to FieldValue.increment(qtyVal.toDouble()),
                "lastPurchaseDate" to timestamp
            ))

            // Example: with 200 paid and an account selected, 200 is subtracted from its balance.
            // With no account chosen, no balance changes.
            if (paidNum > 0 && selectedAccountId.value.isNotEmpty()) {
                val accRef = FirebaseUtils.getShopCollection("accounts").document(selectedAccountId.value)
                batch.update(accRef, "balance", FieldValue.increment(-paidNum))
            }

            // Example: a due of 300 on an existing supplier adds 300 to its due. A supplier
            // created above already holds 300, so it is skipped here.
            if (dueAmount.value > 0 && activeSupplierId.isNotEmpty() && !isNewSupplier) {
                val supRef = FirebaseUtils.getShopCollection("suppliers").document(activeSupplierId)
                batch.update(supRef, "due", FieldValue.increment(dueAmount.value))
            }

            batch.commit().await()
            snackbarHostState.showSnackbar("ক্রয় সফলভাবে সেভ হয়েছে")
            onNavigateBack()
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
        } finally {
            // This runs after both success and failure, so the button leaves its progress state
            // either way.
            submitting.value = false
        }
    }
}

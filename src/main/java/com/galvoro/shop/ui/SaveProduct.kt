/*
 * Saves a product form to Firestore as one write batch, and records the money side of any stock
 * change in the same batch. New products are first checked for a duplicate name or barcode. A
 * product that is edited adds a purchase or stock_adjustment transaction when its stock goes up or
 * down. A product that is added records a purchase for its opening stock. When cash falls short
 * and no shortfallChoice has been made yet, the function fills the pending values, opens the
 * shortfall dialog and returns without writing anything, so the caller must set a choice and call
 * again. After a successful commit it may schedule ImageSyncWorker, shows a snackbar and navigates
 * back.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.time.LocalDate
import android.content.Context
import androidx.compose.runtime.MutableState
import android.net.Uri
import com.galvoro.shop.utils.FirebaseUtils
import com.galvoro.shop.utils.FileUtils
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.auth.ShopSession
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.galvoro.shop.workers.ImageSyncWorker

/**
 * The function reads the form from the MutableState parameters and writes back only to
 * pendingShortfall, pendingTotalPurchase, showShortfallDialog and loading. A shortfallChoice of
 * "none" means the user has not picked how to cover a shortfall. buyVal prices the opening stock
 * in add mode, while edit mode parses buyPrice again.
 */
internal suspend fun saveProduct(
    productId: String?,
    context: Context,
    buyVal: Double,
    snackbarHostState: SnackbarHostState,
    onNavigateBack: () -> Unit,
    itemName: MutableState<String>,
    barcode: MutableState<String>,
    imageUrl: MutableState<String>,
    imageUri: MutableState<Uri?>,
    buyPrice: MutableState<String>,
    sellPrice: MutableState<String>,
    stockCount: MutableState<String>,
    category: MutableState<String>,
    unit: MutableState<String>,
    lowStockLimit: MutableState<String>,
    cashAccountBalance: MutableState<Double>,
    shortfallChoice: MutableState<String>,
    pendingShortfall: MutableState<Double>,
    pendingTotalPurchase: MutableState<Double>,
    showShortfallDialog: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    cashAccountId: MutableState<String>,
    cashAccountName: MutableState<String>,
    originalStockCount: MutableState<Double>,
) {
    // Every exception ends in the catch snackbar, including the duplicate messages thrown below.
    // The finally block clears loading on every exit, including the dialog early returns.
    try {
        val db = FirebaseFirestore.getInstance()

        // Duplicate name check (only for new products)
        if (productId.isNullOrBlank()) {
            val nameTrimmed = itemName.value.trim()
            // whereIn with a one-element list matches the trimmed name exactly, so a name that
            // differs only in case or inner spacing is not caught.
            val dupSnap = FirebaseUtils.getShopCollection("products")
                .whereIn("name", listOf(nameTrimmed))
                .limit(1)
                .get().await()
            // The message of this exception becomes the text of the error snackbar.
            if (!dupSnap.isEmpty) throw Exception("এই নামের পণ্য ইতিমধ্যে রয়েছে।")

            // Duplicate barcode check
            if (barcode.value.isNotBlank()) {
                // Runs only when a barcode was entered, and compares the trimmed barcode against
                // the stored ones.
                val barcodeSnap = FirebaseUtils.getShopCollection("products")
                    .whereEqualTo("barcode", barcode.value.trim())
                    .limit(1)
                    .get().await()
                if (!barcodeSnap.isEmpty) throw Exception("এই বারকোডটি অন্য পণ্যে ব্যবহৃত হচ্ছে।")
            }
        }

        val batch = db.batch()
        val productsCollection = FirebaseUtils.getShopCollection("products")
        // document() with no argument makes a new id on the device, so productRef.id can be used
        // before the commit for the image file name and the items document id.
        val productRef = if (productId.isNullOrBlank()) productsCollection.document() else productsCollection.document(productId)

        // Handle image: copy to internal storage if new URI
        var finalImageUrl = imageUrl.value
        val selectedUri = imageUri.value
        var hasNewImage = false
        if (selectedUri != null) {
            val fileName = "product_${productRef.id}.jpg"
            // If the copy returns null, the product stores an empty image path, but hasNewImage is
            // still set.
            finalImageUrl = FileUtils.copyUriToFilesDir(context, selectedUri, fileName) ?: ""
            hasNewImage = true
        }

        // Numeric fields are parsed with AppUtils.toNumber. lowStock must be a whole number, so
        // text such as "5.5" or "abc" is stored as 0.
        val productData = mutableMapOf<String, Any>(
            "name" to itemName.value.trim(),
            "buyPrice" to AppUtils.toNumber(buyPrice.value.trim()),
            "sellPrice" to AppUtils.toNumber(sellPrice.value.trim()),
            "stock" to AppUtils.toNumber(stockCount.value.trim()),
            "category" to category.value.trim(),
            "unit" to unit.value.trim(),
            "lowStock" to (lowStockLimit.value.trim().toIntOrNull() ?: 0),
            "barcode" to barcode.value.trim(),
            "imageProduct" to finalImageUrl,
            "servedBy" to (ShopSession.currentUserName ?: "System"),
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // requiresSync is added only when a new image was picked in this save, which is also the
        // only case in which ImageSyncWorker is enqueued after the commit.
        if (hasNewImage) {
            // Mark for sync worker
            productData["requiresSync"] = true
        }

        // Cash account deduction preparation
        val selAccountId = cashAccountId.value
        val accBalance = cashAccountBalance.value
        val currentChoice = shortfallChoice.value
        // The one serverTimestamp value is reused as createdAt for every transaction written in
        // this save.
        val timestamp = FieldValue.serverTimestamp()

        if (!productId.isNullOrBlank()) {
            // ── Edit mode ──────────────────────────────
            val newStock = AppUtils.toNumber(stockCount.value.trim())
            // The stock the product was loaded with is compared with the edited value. For
            // example, 10 edited to 15 gives delta 5, which is a purchase, and 10 edited to 7
            // gives delta -3, which is an adjustment.
            val delta = newStock - originalStockCount.value

            if (delta > 0) {
                // Stock increased → record a purchase adjustment transaction
                // Use the new (current) buy price for the additional units
                val newBuyPrice = AppUtils.toNumber(buyPrice.value.trim())
                // The buy price 20 with delta 5 gives totalPurchase 100. With a cash balance of 60
                // the shortfall is 40, and with a balance of 150 it is 0.
                val totalPurchase = AppUtils.roundToTwo(newBuyPrice * delta)
                val shortfall = AppUtils.roundToTwo((totalPurchase - accBalance).coerceAtLeast(0.0))

                // Nothing has been written yet because the batch is never committed. The dialog is
                // driven by the pending values, and the caller is expected to set shortfallChoice
                // and call saveProduct again.
                if (shortfall > 0 && currentChoice == "none") {
                    pendingShortfall.value = shortfall
                    pendingTotalPurchase.value = totalPurchase
                    showShortfallDialog.value = true
                    loading.value = false
                    return@saveProduct
                }

                val txRef = FirebaseUtils.getShopCollection("transactions").document()
                // With total 100 and balance 60: owner_capital takes 0 from cash, hybrid_owner and
                // supplier_due take 60, and any other choice takes the full 100. The last case is
                // reached only when the cash covers the total or when some other choice was set.
                val actualPaid = when (currentChoice) {
                    "owner_capital" -> 0.0
                    "hybrid_owner", "supplier_due" -> minOf(accBalance, totalPurchase)
                    else -> totalPurchase
                }
                // Only supplier_due leaves a debt (40 in the example), so paidAmount becomes 60
                // there and 100 for hybrid_owner and owner_capital.
                val currentDue = if (currentChoice == "supplier_due") shortfall else 0.0
                // The owner puts in the whole 100 under owner_capital and just the 40 shortfall
                // under hybrid_owner.
                val ownerInvested = when (currentChoice) {
                    "owner_capital" -> totalPurchase
                    "hybrid_owner" -> shortfall
                    else -> 0.0
                }
                val note = when (currentChoice) {
                    "supplier_due" -> "দোকানের ক্যাশ ব্যবহার + বাকি ৳${shortfall.toLong()} পার্টি বকেয়া"
                    "owner_capital" -> "পুরো টাকা মালিকের মূলধন থেকে বিনিয়োগ (স্টক সংশোধন)"
                    "hybrid_owner" -> "দোকানের ক্যাশ ব্যবহার + বাকি ৳${shortfall.toLong()} মালিকের মূলধন"
                    else -> "পণ্য এডিট করে স্টক +${delta.toInt()} যোগ করা হয়েছে"
                }
                val txData = mutableMapOf<String, Any>(
                    "supplierId" to "",
                    "supplierName" to "এডিট প্যানেল থেকে স্টক সংশোধন",
                    "totalAmount" to totalPurchase,
                    "paidAmount" to AppUtils.roundToTwo(totalPurchase - currentDue),
                    "dueAmount" to currentDue,
                    "quantity" to delta.toInt(),
                    "type" to "purchase",
                    "note" to note,
                    "servedBy" to (ShopSession.currentUserName ?: "System"),
                    "createdAt" to timestamp
                )
                // paidBy tells a purchase paid fully by the owner from one split between shop cash
                // and the owner.
                if (ownerInvested > 0) {
                    txData["paidBy"] = if (currentChoice == "owner_capital") "owner_capital" else "shop_and_owner"
                    txData["ownerCapitalAmount"] = ownerInvested
                }
                // The selected account is debited only when cash actually pays something and an
                // account is set. The purchase is then tagged with that account's name and id.
                if (actualPaid > 0 && selAccountId.isNotEmpty()) {
                    txData["paymentAccount"] = cashAccountName.value
                    txData["accountId"] = selAccountId
                    val accRef = FirebaseUtils.getShopCollection("accounts").document(selAccountId)
                    batch.update(accRef, "balance", FieldValue.increment(-actualPaid))
                } else if (currentChoice == "owner_capital") {
                    txData["paymentAccount"] = "মালিকের মূলধন"
                }
                batch.set(txRef, txData)

                // The owner's share is also written as a separate capital_investment transaction
                // with the same createdAt.
                if (ownerInvested > 0) {
                    val capRef = FirebaseUtils.getShopCollection("transactions").document()
                    batch.set(capRef, mapOf(
                        "type" to "capital_investment",
                        "amount" to ownerInvested,
                        "totalAmount" to ownerInvested,
                        "note" to "মালিকের মূলধন বিনিয়োগ — ${itemName.value.trim()} স্টক সংশোধন",
                        "servedBy" to (ShopSession.currentUserName ?: "System"),
                        "createdAt" to timestamp
                    ))
                }
            } else if (delta < 0) {
                // Stock decreased → record a stock_adjustment and return its cost to the cash account
                val oldBuyPrice = AppUtils.toNumber(buyPrice.value.trim())
                // The current buy price in the form values the removed units. Price 20 with delta
                // -3 gives 60, which is added back to the account. quantity is stored as a
                // positive 3, while the note shows -3.
                val stockDecreaseCost = AppUtils.roundToTwo(oldBuyPrice * (-delta))

                val txRef = FirebaseUtils.getShopCollection("transactions").document()
                val txData = mapOf(
                    "supplierId" to "",
                    "supplierName" to "এডিট প্যানেল থেকে স্টক হ্রাস সংশোধন",
                    "totalAmount" to stockDecreaseCost,
                    "paidAmount" to stockDecreaseCost,
                    "dueAmount" to 0.0,
                    "quantity" to (-delta).toInt(),
                    "type" to "stock_adjustment",
                    "note" to "পণ্য এডিট করে স্টক ${delta.toInt()} করা হয়েছে (সংশোধন)",
                    "servedBy" to (ShopSession.currentUserName ?: "System"),
                    "createdAt" to timestamp
                )
                batch.set(txRef, txData)

                // The balance is credited only when an account is selected and the cost is
                // positive, so a zero buy price changes no balance.
                if (selAccountId.isNotEmpty() && stockDecreaseCost > 0) {
                    val accRef = FirebaseUtils.getShopCollection("accounts").document(selAccountId)
                    batch.update(accRef, "balance", FieldValue.increment(stockDecreaseCost))
                }
            }
            // delta == 0 → no transaction needed
            batch.update(productRef, productData.toMap())
        } else {
            // ── Add mode ───────────────────────────────
            productData["createdAt"] = timestamp
            // In add mode the product is created with set, and createdAt is only stamped here.
            // Edit mode uses update, which needs the document to exist already.
            batch.set(productRef, productData)

            // Purchase Transaction Logic for initial stock
            val stock = AppUtils.toNumber(stockCount.value.trim())
            if (stock > 0) {
                // buyVal is multiplied by the stock, so 12.5 × 8 gives a total of 200.
                val totalPurchase = AppUtils.roundToTwo(buyVal * stock)

                val shortfall = AppUtils.roundToTwo((totalPurchase - accBalance).coerceAtLeast(0.0))

                // The product set is already queued, but the batch is dropped without a commit, so
                // the product is not created until the user picks a choice and saves again.
                if (shortfall > 0 && currentChoice == "none") {
                    pendingShortfall.value = shortfall
                    pendingTotalPurchase.value = totalPurchase
                    showShortfallDialog.value = true
                    loading.value = false
                    return@saveProduct
                }

                val transactionRef = FirebaseUtils.getShopCollection("transactions").document()

                val finalPaid = when (currentChoice) {
                    "owner_capital" -> 0.0
                    "hybrid_owner", "supplier_due" -> minOf(accBalance, totalPurchase)
                    else -> totalPurchase
                }

                val finalDue = if (currentChoice == "supplier_due") shortfall else 0.0
                val finalOwnerInvested = when (currentChoice) {
                    "owner_capital" -> totalPurchase
                    "hybrid_owner" -> shortfall
                    else -> 0.0
                }
                val finalNote = when (currentChoice) {
                    "supplier_due" -> "দোকানের ক্যাশ ব্যবহার + বাকি ৳${shortfall.toLong()} পার্টি বকেয়া"
                    "owner_capital" -> "পুরো টাকা মালিকের মূলধন থেকে বিনিয়োগ"
                    "hybrid_owner" -> "দোকানের ক্যাশ ব্যবহার + বাকি ৳${shortfall.toLong()} মালিকের মূলধন"
                    else -> "অ্যাড প্রোডাক্ট প্যানেল থেকে ইনভেন্টরি যুক্ত"
                }

                // Unlike the edit-mode purchase, this one adds a local date string and stores
                // quantity as the parsed number without truncating it.
                val transactionData = mutableMapOf<String, Any>(
                    "supplierId" to "",
                    "supplierName" to "ইনিশিয়াল স্টক (অ্যাড প্রোডাক্ট)",
                    "totalAmount" to totalPurchase,
                    "paidAmount" to AppUtils.roundToTwo(totalPurchase - finalDue),
                    "dueAmount" to finalDue,
                    "quantity" to stock,
                    "type" to "purchase",
                    "date" to LocalDate.now().toString(),
                    "note" to finalNote,
                    "servedBy" to (ShopSession.currentUserName ?: "System"),
                    "createdAt" to timestamp
                )

                if (finalOwnerInvested > 0) {
                    transactionData["paidBy"] = if (currentChoice == "owner_capital") "owner_capital" else "shop_and_owner"
                    transactionData["ownerCapitalAmount"] = finalOwnerInvested
                }

                if (finalPaid > 0 && selAccountId.isNotEmpty()) {
                    transactionData["paymentAccount"] = cashAccountName.value
                    transactionData["accountId"] = selAccountId
                    val accRef = FirebaseUtils.getShopCollection("accounts").document(selAccountId)
                    batch.update(accRef, "balance", FieldValue.increment(-finalPaid))
                } else if (currentChoice == "owner_capital") {
                    transactionData["paymentAccount"] = "মালিকের মূলধন"
                }

                batch.set(transactionRef, transactionData)

                if (finalOwnerInvested > 0) {
                    val capRef = FirebaseUtils.getShopCollection("transactions").document()
                    batch.set(capRef, mapOf(
                        "type" to "capital_investment",
                        "amount" to finalOwnerInvested,
                        "totalAmount" to finalOwnerInvested,
                        "note" to "মালিকের মূলধন বিনিয়োগ — ${itemName.value.trim()} ক্রয়",
                        "servedBy" to (ShopSession.currentUserName ?: "System"),
                        "createdAt" to timestamp
                    ))
                }

                // Add item to subcollection
                val itemRef = transactionRef.collection("items").document(productRef.id)
                // The line item sits under the transaction, keyed by the product id, and keeps the
                // name and buy price as they were at purchase time.
                batch.set(itemRef, mapOf(
                    "productId" to productRef.id,
                    "nameSnapshot" to itemName.value.trim(),
                    "quantity" to stock,
                    "buyPriceSnapshot" to buyVal,
                    "totalPrice" to totalPurchase,
                    "timestamp" to timestamp
                ))
            }
        }

        // The batch commits product, transactions and balance increments all together or not at
        // all. A failure skips the worker and navigation and shows the error snackbar.
        batch.commit().await()

        // The worker is enqueued only after the data is committed, and only when a network
        // connection is available.
        if (hasNewImage) {
            // A failure to schedule the worker does not turn a completed save into an error
            // message.
            try {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val request = OneTimeWorkRequest.Builder(ImageSyncWorker::class.java)
                    .setConstraints(constraints)
                    .build()
                WorkManager.getInstance(context).enqueue(request)
            } catch (e: Exception) {
                // Worker scheduling failures are ignored
            }
        }

        // showSnackbar suspends until the snackbar is dismissed, so navigation happens only after
        // the success message.
        snackbarHostState.showSnackbar("পণ্যটি সফলভাবে সেভ করা হয়েছে।")
        onNavigateBack()
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("সেভ করতে সমস্যা: ${e.message}")
    } finally {
        // This runs on success, on error and after the shortfall early returns.
        loading.value = false
    }
}

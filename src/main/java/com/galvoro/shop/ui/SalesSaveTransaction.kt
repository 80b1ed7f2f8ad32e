/*
 * Validates a point-of-sale checkout, then records it in Firestore as one batched write and can
 * print a receipt afterwards. SalesSaveTransaction takes the screen's form state as Compose
 * MutableState holders plus a few precomputed numbers, and save reads their current values when it
 * runs. Control passes through guard checks, amount derivation, a loss-confirmation gate and a
 * parallel stock read. It then builds the batch (an optional new customer, the sale, its line
 * items, and stock, due and balance updates), commits it, and then prints and schedules image
 * sync. The shared submitting flag is cleared whenever save stops at a check, fails with an
 * exception it catches, or finishes.
 */
package com.galvoro.shop.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FileUtils
import com.galvoro.shop.utils.FirebaseUtils
import com.galvoro.shop.utils.PrintHelper
import com.galvoro.shop.workers.ImageSyncWorker
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.tasks.await

/**
 * Holds references to the caller's state rather than copies, so save sees whatever the form holds
 * at call time and writes back to showLossConfirmation and submitting. totalAmount, cartSubtotal,
 * dueAmount and cartItemsCount are plain values fixed at construction.
 */
class SalesSaveTransaction(
    private val paymentMode: MutableState<String>,
    private val cartItems: MutableState<List<QuickPosCartItem>>,
    private val cartItemsCount: Int,
    private val totalAmount: Double,
    private val cartSubtotal: Double,
    private val partyId: MutableState<String>,
    private val partyName: MutableState<String>,
    private val emiCustomerName: MutableState<String>,
    private val emiCustomerPhone: MutableState<String>,
    private val emiCustomerAddress: MutableState<String>,
    private val emiCustomerImageUrl: MutableState<String>,
    private val emiCustomerLocalImageUri: MutableState<Uri?>,
    private val emiGuarantorName: MutableState<String>,
    private val emiGuarantorPhone: MutableState<String>,
    private val emiGuarantorAddress: MutableState<String>,
    private val emiGuarantorImageUrl: MutableState<String>,
    private val emiGuarantorLocalImageUri: MutableState<Uri?>,
    private val emiMonths: MutableState<String>,
    private val mobileBankAmount: MutableState<String>,
    private val mobileBankTxId: MutableState<String>,
    private val selectedBankAccountId: MutableState<String>,
    private val totalAmountInput: MutableState<String>,
    private val discountPercentInput: MutableState<String>,
    private val discountAmount: MutableState<String>,
    private val taxAmount: MutableState<String>,
    private val extraChargeAmount: MutableState<String>,
    private val extraChargeName: MutableState<String>,
    private val isNewEmiCustomer: Boolean,
    private val paidAmount: MutableState<String>,
    private val dueAmount: Double,
    private val selectedCashAccountId: MutableState<String>,
    private val invoiceNo: MutableState<String>,
    private val note: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val showLossConfirmation: MutableState<Boolean>,
    private val submitting: MutableState<Boolean>,
    private val isPrint: Boolean,
    private val snackbarHostState: SnackbarHostState,
    private val onNavigateBack: () -> Unit
) {
    // Suspends because of snackbar display, Firestore awaits and the async stock reads, so it must
    // be called from a coroutine. Each guard before the try block clears submitting itself,
    // because the finally block only covers code inside try.
    suspend fun save() {
        // A cart-less sale is still allowed when a positive total was typed in by hand, as with a
        // manual amount entry.
        if (cartItems.value.isEmpty() && totalAmount <= 0.0) {
            snackbarHostState.showSnackbar("ট্রানজেকশন খালি")
            submitting.value = false
            return
        }
        // This check uses the dueAmount passed in. The due actually stored is recomputed further
        // down from the rounded cash and mobile parts.
        if (dueAmount > 0.0 && partyId.value.isBlank() && !isNewEmiCustomer) {
            snackbarHostState.showSnackbar("বাকি বিক্রির জন্য কাস্টমার নির্বাচন করা বাধ্যতামূলক!")
            submitting.value = false
            return
        }
        // A new EMI customer is created in this same save, so a blank partyId is acceptable here,
        // but the customer's and guarantor's name and phone must all be filled in.
        if (isNewEmiCustomer) {
            if (emiCustomerName.value.isBlank() || emiCustomerPhone.value.isBlank() ||
                emiGuarantorName.value.isBlank() || emiGuarantorPhone.value.isBlank()
            ) {
                snackbarHostState.showSnackbar("নতুন EMI কাস্টমার ও গ্যারান্টারের নাম/নম্বর বাধ্যতামূলক!")
                submitting.value = false
                return
            }
        }
        // Input that does not parse as a number falls back to 1 month, so only an explicit 0 or
        // negative value trips the EMI check.
        val emiMonthsVal = emiMonths.value.toIntOrNull() ?: 1
        if (paymentMode.value == "EMI" && emiMonthsVal <= 0) {
            snackbarHostState.showSnackbar("সঠিক কিস্তির মাস ইনপুট করুন!")
            submitting.value = false
            return
        }
        // The mobile amount needs both a transaction ID and a bank account (checked two guards
        // later). Cash needs only an account.
        if (AppUtils.toNumber(mobileBankAmount.value) > 0.0 && mobileBankTxId.value.isBlank()) {
            snackbarHostState.showSnackbar("মোবাইল পেমেন্টের জন্য Txn ID প্রদান করুন")
            submitting.value = false
            return
        }
        if (AppUtils.toNumber(paidAmount.value) > 0.0 && selectedCashAccountId.value.isBlank()) {
            snackbarHostState.showSnackbar("ক্যাশ জমা নেওয়ার জন্য অ্যাকাউন্ট সিলেক্ট করুন")
            submitting.value = false
            return
        }
        if (AppUtils.toNumber(mobileBankAmount.value) > 0.0 && selectedBankAccountId.value.isBlank()) {
            snackbarHostState.showSnackbar("ব্যাংক জমা নেওয়ার জন্য অ্যাকাউন্ট সিলেক্ট করুন")
            submitting.value = false
            return
        }
        try {
            val db = FirebaseFirestore.getInstance()
            val authUid = ShopSession.authUid
            // Change handed back comes out of the cash: 600 in cash on a total of 500 keeps 500.
            val cashPart = AppUtils.roundToTwo(AppUtils.toNumber(paidAmount.value).coerceAtMost((totalAmount - AppUtils.toNumber(mobileBankAmount.value)).coerceAtLeast(0.0)))
            // Mobile payment is never capped. A mobile amount of 600 on a total of 500 caps cash
            // at 0, keeps mobile at 600, gives a paid amount of 600 and a due of 0.
            val mobPart = AppUtils.roundToTwo(AppUtils.toNumber(mobileBankAmount.value))
            val finalPaid = AppUtils.roundToTwo(cashPart + mobPart)
            val finalTotalAmount = AppUtils.roundToTwo(totalAmount)
            // Without a cart, the discount base is the typed total. Otherwise it is the cart
            // subtotal.
            val subtotal = if (cartItems.value.isEmpty()) AppUtils.toNumber(totalAmountInput.value) else cartSubtotal
            val dPct = AppUtils.toNumber(discountPercentInput.value)
            val dFlat = AppUtils.toNumber(discountAmount.value)
            // Percent and flat discounts add together: a subtotal of 1000 at 10% plus 50 flat
            // gives 150. The value is only stored and is not subtracted from the total here.
            val finalDiscountAmount = AppUtils.roundToTwo(subtotal * (dPct / 100.0) + dFlat)
            val finalTaxAmount = AppUtils.roundToTwo(AppUtils.toNumber(taxAmount.value))
            val finalExtraChargeAmount = AppUtils.roundToTwo(AppUtils.toNumber(extraChargeAmount.value))
            // Overpayment clamps due to zero, e.g. total 500, cash 300, mobile 250 keeps cash 250,
            // so paid is 500 and due 0.
            val finalDueAmount = AppUtils.roundToTwo((finalTotalAmount - finalPaid).coerceAtLeast(0.0))

            // Cost is the sum of buyPrice × qty over the cart. It stays unrounded and is stored
            // that way.
            var totalBuyPrice = 0.0
            cartItems.value.forEach { item -> totalBuyPrice += item.buyPrice * item.qty }
            // Tax is excluded from profit: a total of 1100 with 100 tax and 800 cost gives a
            // profit of 200.
            val finalProfit = AppUtils.roundToTwo(finalTotalAmount - finalTaxAmount - totalBuyPrice)

            // A loss stops the first attempt and raises the confirmation flag. A later call made
            // while the flag is still true passes this gate and saves.
            if (finalProfit < 0) {
                if (!showLossConfirmation.value) {
                    showLossConfirmation.value = true
                    submitting.value = false
                    return
                }
            }

            // All product documents are fetched at the same time. awaitAll returns the results in
            // cart order, so the index below matches each snapshot to its cart item.
            val productSnapshotDeferred = cartItems.value.map { item ->
                scope.async {
                    val productRef = FirebaseUtils.getShopCollection("products").document(item.id)
                    productRef.get().await()
                }
            }
            productSnapshotDeferred.awaitAll().forEachIndexed { index, productSnapshot ->
                val item = cartItems.value[index]
                // Throwing here skips the whole batch. The catch block shows the exception
                // message, so nothing is written for a missing product or short stock.
                if (!productSnapshot.exists()) throw Exception("প্রোডাক্ট '${item.name}' ডাটাবেসে পাওয়া যায়নি")
                // A missing or non-numeric stock field counts as 0 and fails any positive
                // quantity.
                val currentStock = (productSnapshot.get("stock") as? Number)?.toDouble() ?: 0.0
                if (currentStock < item.qty) throw Exception("দুঃখিত, '${item.name}' এর পর্যাপ্ত স্টক নেই (মজুদ: ${currentStock.toInt()})")
            }

            // The batch is committed once, so every write built below is applied together by
            // Firestore or not at all.
            val batch = db.batch()
            val serverTimestamp = FieldValue.serverTimestamp()
            // document() creates the ID on the client, so line items can be placed under this sale
            // and the receipt can use the ID before anything is committed.
            val txDocRef = FirebaseUtils.getShopCollection("transactions").document()
            var finalPartyId = partyId.value
            var finalPartyName = partyName.value

            // For a new EMI customer, the new document's ID becomes the sale's partyId and is part
            // of the local image file names.
            if (isNewEmiCustomer) {
                val customerRef = FirebaseUtils.getShopCollection("customers").document()
                finalPartyId = customerRef.id
                var finalImageUrl = emiCustomerImageUrl.value
                val localCustomerUri = emiCustomerLocalImageUri.value
                // A local image is only copied when no URL is set. A failed copy that returns null
                // leaves the image field empty.
                if (finalImageUrl.isBlank() && localCustomerUri != null) {
                    val localPath = FileUtils.copyUriToFilesDir(context, localCustomerUri, "customer_${finalPartyId}.jpg")
                    finalImageUrl = localPath ?: ""
                }
                var finalGuarantorImageUrl = emiGuarantorImageUrl.value
                val localGuarantorUri = emiGuarantorLocalImageUri.value
                if (finalGuarantorImageUrl.isBlank() && localGuarantorUri != null) {
                    val localPath = FileUtils.copyUriToFilesDir(context, localGuarantorUri, "guarantor_${finalPartyId}.jpg")
                    finalGuarantorImageUrl = localPath ?: ""
                }
                // The customer starts with this sale's due as their full balance. This is why the
                // due increment later skips new customers; otherwise the due would be counted
                // twice.
                val customerData = mutableMapOf<String, Any>(
                    "name" to emiCustomerName.value,
                    "phone" to emiCustomerPhone.value,
                    "image" to finalImageUrl,
                    "address" to emiCustomerAddress.value,
                    "guarantorName" to emiGuarantorName.value,
                    "guarantorPhone" to emiGuarantorPhone.value,
                    "guarantorAddress" to emiGuarantorAddress.value,
                    "guarantorImage" to finalGuarantorImageUrl,
                    "due" to finalDueAmount,
                    "type" to "customer",
                    "createdAt" to serverTimestamp
                )
                if (finalImageUrl.startsWith("file://") || finalGuarantorImageUrl.startsWith("file://")) {
                    customerData["requiresSync"] = true
                }
                batch.set(customerRef, customerData)
                finalPartyName = emiCustomerName.value
            }

            // sellerUid is empty when there is no signed-in uid. customerPhone is filled only for
            // a new EMI customer. createdAt and completedAt receive the server's commit time.
            val txData = mutableMapOf<String, Any>(
                "invoiceNo" to invoiceNo.value,
                "sellerUid" to (authUid ?: ""),
                "partyId" to finalPartyId,
                "customerName" to finalPartyName,
                "customerPhone" to (if (isNewEmiCustomer) emiCustomerPhone.value else ""),
                "totalAmount" to finalTotalAmount,
                "paidAmount" to finalPaid,
                "cashAmount" to cashPart,
                "mobileBankAmount" to mobPart,
                "mobileBankTxId" to mobileBankTxId.value,
                "dueAmount" to finalDueAmount,
                "discountAmount" to finalDiscountAmount,
                "taxAmount" to finalTaxAmount,
                "extraChargeAmount" to finalExtraChargeAmount,
                "extraChargeName" to extraChargeName.value,
                "totalBuyPrice" to totalBuyPrice,
                "paymentType" to paymentMode.value.lowercase(),
                "profit" to finalProfit,
                "type" to "sale",
                "isComplete" to true,
                "isHeld" to false,
                "servedBy" to ShopSession.currentUserName,
                "createdAt" to serverTimestamp,
                "completedAt" to serverTimestamp,
                "totalQuantity" to cartItemsCount
            )
            if (paymentMode.value == "EMI") {
                txData["emiMonths"] = emiMonthsVal
                // One month takes the whole due. Otherwise each month is the rounded share, and
                // the last month takes the remainder: a due of 1000 over 3 months gives 333.33,
                // 333.33, 333.34.
                val monthlyInstallment = if (emiMonthsVal > 1) AppUtils.roundToTwo(finalDueAmount / emiMonthsVal) else finalDueAmount
                val scheduleList = mutableListOf<Map<*, *>>()
                var accumulatedSchedule = 0.0
                for (i in 1..emiMonthsVal) {
                    // Due dates are counted from the moment of saving: month i falls i calendar
                    // months from now.
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.MONTH, i)
                    // Only the first n−1 amounts go into accumulatedSchedule, so the last amount
                    // absorbs the rounding and the schedule sums exactly to the due.
                    val amountToPay = if (i == emiMonthsVal) AppUtils.roundToTwo(finalDueAmount - accumulatedSchedule) else monthlyInstallment
                    if (i < emiMonthsVal) {
                        accumulatedSchedule += amountToPay
                    }
                    scheduleList.add(mapOf("monthIndex" to i, "dueDate" to cal.time, "amount" to amountToPay, "status" to "pending"))
                }
                txData["emiSchedule"] = scheduleList
            }
            if (note.value.isNotBlank()) txData["note"] = note.value
            batch.set(txDocRef, txData)

            // Stock is reduced with an atomic increment of −qty rather than writing the value read
            // earlier. Each line item also keeps snapshots of its name and prices.
            cartItems.value.forEach { item ->
                val productRef = FirebaseUtils.getShopCollection("products").document(item.id)
                batch.update(productRef, "stock", FieldValue.increment(-item.qty.toDouble()))
                val itemDocRef = txDocRef.collection("items").document()
                batch.set(itemDocRef, mapOf(
                    "productId" to item.id,
                    "nameSnapshot" to item.name,
                    "sellPriceSnapshot" to item.price,
                    "buyPriceSnapshot" to item.buyPrice,
                    "quantity" to item.qty,
                    "totalPrice" to AppUtils.roundToTwo(item.qty * item.price),
                    "timestamp" to serverTimestamp
                ))
            }

            // Only an existing party gets the due added to its balance. A cash-only sale with a
            // blank party adds nothing here.
            if (finalDueAmount > 0.0 && finalPartyId.isNotEmpty() && !isNewEmiCustomer) {
                val customerRef = FirebaseUtils.getShopCollection("customers").document(finalPartyId)
                batch.update(customerRef, "due", FieldValue.increment(finalDueAmount))
            }
            // The cash account receives only the capped cash part, not the amount tendered, so
            // change handed back never reaches the balance.
            if (cashPart > 0.0 && selectedCashAccountId.value.isNotEmpty()) {
                val accountRef = FirebaseUtils.getShopCollection("accounts").document(selectedCashAccountId.value)
                batch.update(accountRef, "balance", FieldValue.increment(cashPart))
            }
            if (mobPart > 0.0 && selectedBankAccountId.value.isNotEmpty()) {
                val accountRef = FirebaseUtils.getShopCollection("accounts").document(selectedBankAccountId.value)
                batch.update(accountRef, "balance", FieldValue.increment(mobPart))
            }

            // Any commit failure is thrown into the catch below. In that case no printing, sync
            // scheduling or navigation happens.
            batch.commit().await()

            // Printing happens only after a successful commit and uses the in-memory cart and
            // txData, not a re-read of the saved sale. Line totals on the receipt are not rounded,
            // unlike the stored ones.
            if (isPrint) {
                val printItems = cartItems.value.map { item ->
                    mapOf<String, Any>(
                        "nameSnapshot" to item.name,
                        "quantity" to item.qty,
                        "sellPriceSnapshot" to item.price,
                        "totalPrice" to (item.price * item.qty)
                    )
                }
                // Shop and bill settings come from the cache only; if they are missing the receipt prints without them
                val shopDocSnapshot = try {
                    FirebaseUtils.getShopCollection("shopdata").document("default").get(Source.CACHE).await()
                } catch (e: Exception) {
                    null
                }
                val billDesignSnapshot = try {
                    FirebaseUtils.getShopCollection("settings").document("billDesign").get(Source.CACHE).await()
                } catch (e: Exception) {
                    null
                }
                // The receipt data is a copy of txData, so adding shop and bill fields does not
                // alter the written map.
                val mergedPrintData = txData.toMutableMap()
                if (shopDocSnapshot != null && shopDocSnapshot.exists()) {
                    mergedPrintData["shopName"] = shopDocSnapshot.getString("name") ?: ""
                    mergedPrintData["shopPhone"] = shopDocSnapshot.getString("phone") ?: ""
                    mergedPrintData["shopAddress"] = shopDocSnapshot.getString("address") ?: ""
                    mergedPrintData["shopLogo"] = shopDocSnapshot.getString("logoBase64") ?: ""
                }
                if (billDesignSnapshot != null && billDesignSnapshot.exists()) {
                    // The logo is shown unless the bill design explicitly turns it off.
                    mergedPrintData["showLogo"] = billDesignSnapshot.getBoolean("showLogo") ?: true
                    mergedPrintData["footerText"] = billDesignSnapshot.getString("footerText") ?: ""
                }
                PrintHelper.printReceipt(context, txDocRef.id, mergedPrintData, printItems)
            }

            if (isNewEmiCustomer) {
                // The sync job is scheduled whenever a local image URI was picked, even if a URL
                // was already set. It runs only once a network connection is available, and a
                // failure to enqueue it is ignored so the completed sale still navigates back.
                val mustUpload = emiCustomerLocalImageUri.value != null || emiGuarantorLocalImageUri.value != null
                if (mustUpload) {
                    try {
                        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                        val request = OneTimeWorkRequest.Builder(ImageSyncWorker::class.java).setConstraints(constraints).build()
                        WorkManager.getInstance(context).enqueue(request)
                    } catch (_: Exception) {}
                }
            }
            // Navigation happens only on full success. Any caught failure keeps the user on the
            // form with a message.
            onNavigateBack()
        } catch (e: Exception) {
            // Exceptions without a message fall back to a fixed failure text, so the snackbar is
            // never blank.
            snackbarHostState.showSnackbar(e.message ?: "লেনদেন ব্যর্থ হয়েছে")
        } finally {
            // Clears submitting after success, a caught failure, or the loss-confirmation return
            // inside try.
            submitting.value = false
        }
    }
}

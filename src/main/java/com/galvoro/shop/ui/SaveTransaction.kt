/*
 * Validates and records a point-of-sale checkout, reading the form values from Compose state
 * holders and reporting problems through the snackbar. The checks run first, and each failure
 * clears submittingState and returns. Next the totals, profit and live stock are worked out. One
 * Firestore batch then writes the sale, its items, any new customer, stock changes, customer due
 * and account balances. Only after that commit succeeds does it send stock alerts, print the
 * receipt, queue image syncing and call onSuccess.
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
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FileUtils
import com.galvoro.shop.utils.FirebaseUtils
import com.galvoro.shop.utils.NotificationUtils
import com.galvoro.shop.utils.PrintHelper
import com.galvoro.shop.workers.ImageSyncWorker
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.tasks.await

/**
 * The caller supplies totalAmount, dueAmount and cartSubtotal as already computed values, while
 * the payment and discount fields are read as strings from state. Early returns before the try
 * block must clear submittingState themselves, because the finally block does not cover them.
 */
suspend fun saveTransaction(
    cartItems: List<QuickPosCartItem>,
    totalAmount: Double,
    snackbarHostState: SnackbarHostState,
    dueAmount: Double,
    isNewEmiCustomer: Boolean,
    authRepository: AuthRepository,
    cartSubtotal: Double,
    context: Context,
    cartItemsCount: Int,
    isPrint: Boolean,
    onSuccess: (invoiceNo: String) -> Unit,
    submittingState: MutableState<Boolean>,
    partyIdState: MutableState<String>,
    partyNameState: MutableState<String>,
    emiCustomerNameState: MutableState<String>,
    emiCustomerPhoneState: MutableState<String>,
    emiGuarantorNameState: MutableState<String>,
    emiGuarantorPhoneState: MutableState<String>,
    emiMonthsState: MutableState<String>,
    paymentModeState: MutableState<String>,
    mobileBankAmountState: MutableState<String>,
    mobileBankTxIdState: MutableState<String>,
    paidAmountState: MutableState<String>,
    selectedCashAccountIdState: MutableState<String>,
    selectedBankAccountIdState: MutableState<String>,
    totalAmountInputState: MutableState<String>,
    discountPercentInputState: MutableState<String>,
    discountAmountState: MutableState<String>,
    taxAmountState: MutableState<String>,
    extraChargeAmountState: MutableState<String>,
    showLossConfirmationState: MutableState<Boolean>,
    scope: CoroutineScope,
    partyPhoneState: MutableState<String>,
    emiCustomerImageUrlState: MutableState<String>,
    emiCustomerLocalImageUriState: MutableState<Uri?>,
    emiGuarantorImageUrlState: MutableState<String>,
    emiGuarantorLocalImageUriState: MutableState<Uri?>,
    emiCustomerAddressState: MutableState<String>,
    emiGuarantorAddressState: MutableState<String>,
    invoiceNoState: MutableState<String>,
    extraChargeNameState: MutableState<String>,
    noteState: MutableState<String>
) {
    // A sale with an empty cart can still go through when a manual total above zero was entered.
    if (cartItems.isEmpty() && totalAmount <= 0.0) {
        snackbarHostState.showSnackbar("ট্রানজেকশন খালি")
        submittingState.value = false
        return
    }

    // A credit sale with no selected party but a typed name, other than the fixed cash-sale label,
    // counts as a new customer and passes the check below. The same condition is rebuilt as
    // isAutosaveRequired further down.
    val isNewCustomerRequired = dueAmount > 0.0 && partyIdState.value.isBlank() && !isNewEmiCustomer && partyNameState.value.isNotBlank() && partyNameState.value != "নগদ বিক্রয়"

    if (dueAmount > 0.0 && partyIdState.value.isBlank() && !isNewEmiCustomer && !isNewCustomerRequired) {
        snackbarHostState.showSnackbar("বাকি বিক্রির জন্য কাস্টমার নির্বাচন করা বাধ্যতামূলক!")
        submittingState.value = false
        return
    }

    if (isNewEmiCustomer) {
        if (emiCustomerNameState.value.isBlank() || emiCustomerPhoneState.value.isBlank() || emiGuarantorNameState.value.isBlank() || emiGuarantorPhoneState.value.isBlank()) {
            snackbarHostState.showSnackbar("নতুন EMI কাস্টমার ও গ্যারান্টারের নাম/নম্বর বাধ্যতামূলক!")
            submittingState.value = false
            return
        }
    }

    // Text that is not a number becomes 1 month. A value of 0 or below is rejected only in EMI
    // mode.
    val parsedMonths = emiMonthsState.value.toIntOrNull() ?: 1
    if (paymentModeState.value == "EMI" && parsedMonths <= 0) {
        snackbarHostState.showSnackbar("সঠিক কিস্তির মাস ইনপুট করুন!")
        submittingState.value = false
        return
    }

    // Any mobile amount above zero needs both a transaction ID here and a bank account in the
    // check below.
    if (AppUtils.toNumber(mobileBankAmountState.value) > 0 && mobileBankTxIdState.value.isBlank()) {
        snackbarHostState.showSnackbar("মোবাইল পেমেন্টের জন্য Txn ID প্রদান করুন")
        submittingState.value = false
        return
    }

    if (AppUtils.toNumber(paidAmountState.value) > 0 && selectedCashAccountIdState.value.isBlank()) {
        snackbarHostState.showSnackbar("ক্যাশ জমা নেওয়ার জন্য অ্যাকাউন্ট সিলেক্ট করুন")
        submittingState.value = false
        return
    }

    if (AppUtils.toNumber(mobileBankAmountState.value) > 0 && selectedBankAccountIdState.value.isBlank()) {
        snackbarHostState.showSnackbar("ব্যাংক জমা নেওয়ার জন্য অ্যাকাউন্ট সিলেক্ট করুন")
        submittingState.value = false
        return
    }

    try {
        val db = FirebaseFirestore.getInstance()
        val currentUser = authRepository.getCurrentUser()

        // Change handed back comes out of the cash: 600 in cash on a total of 500 keeps 500.
        val cashPaid = AppUtils.roundToTwo(AppUtils.toNumber(paidAmountState.value).coerceAtMost((totalAmount - AppUtils.toNumber(mobileBankAmountState.value)).coerceAtLeast(0.0)))
        // The mobile amount is not capped, so mobilePaid alone can exceed the total.
        val mobilePaid = AppUtils.roundToTwo(AppUtils.toNumber(mobileBankAmountState.value))
        val currentPaid = AppUtils.roundToTwo(cashPaid + mobilePaid)

        // চূড়ান্ত Total Bill, Discount, Extra Charge, Tax এবং Due ক্যালকুলেশন
        val calculatedTotalAmount = AppUtils.roundToTwo(totalAmount)

        // The discount is worked out only to be stored as discountAmount. For example, a subtotal
        // of 1000 at 10% plus a flat 50 gives 150.
        val subtotalFinal = if (cartItems.isNotEmpty()) cartSubtotal else AppUtils.toNumber(totalAmountInputState.value)
        val discPercent = AppUtils.toNumber(discountPercentInputState.value)
        val discAmount = AppUtils.toNumber(discountAmountState.value)
        val combinedDiscount = AppUtils.roundToTwo((subtotalFinal * (discPercent / 100.0)) + discAmount)

        val taxVal = AppUtils.roundToTwo(AppUtils.toNumber(taxAmountState.value))
        val extraCharge = AppUtils.roundToTwo(AppUtils.toNumber(extraChargeAmountState.value))

        // Overpayment never produces a negative due. A total of 500 with 600 paid gives a due of
        // 0, and 500 is recorded as paid.
        val finalDueAmount = AppUtils.roundToTwo((calculatedTotalAmount - currentPaid).coerceAtLeast(0.0))

        // --- প্রফিট ক্যালকুলেশন ---
        val totalBuyPrice = cartItems.fold(0.0) { acc, item -> acc + (item.buyPrice * item.qty) }
        // For example, a total of 1150 that includes 50 of tax, with a buy cost of 900, gives a
        // profit of 200.
        val finalProfit = AppUtils.roundToTwo(calculatedTotalAmount - taxVal - totalBuyPrice)

        // The first loss-making attempt only raises the confirmation flag and returns, and the
        // finally block clears submittingState. A second call made while the flag is still true
        // goes on to save.
        if (finalProfit < 0.0 && !showLossConfirmationState.value) {
            showLossConfirmationState.value = true
            submittingState.value = false
            return
        }

        // স্টক ভ্যালিডেশন
        val productSnapshots = cartItems.map { item ->
            val ref = FirebaseUtils.getShopCollection("products").document(item.id)
            // The product reads run in parallel on the given scope. awaitAll keeps cart order, so
            // each index below matches cartItems, and any failed read throws into the catch.
            scope.async { ref.get().await() }
        }.awaitAll()

        val stockAlertMessages = mutableListOf<String>()
        productSnapshots.forEachIndexed { index, snap ->
            val item = cartItems[index]
            // One missing product aborts the whole sale before anything is written. The catch
            // block shows this message.
            if (!snap.exists()) throw Exception("প্রোডাক্ট '${item.name}' ডাটাবেসে পাওয়া যায়নি")
            // A missing stock field reads as 0, so any positive quantity fails. A missing lowStock
            // field defaults to 5.
            val liveStock = (snap.get("stock") as? Number)?.toDouble() ?: 0.0
            val liveLowStock = (snap.get("lowStock") as? Number)?.toDouble() ?: 5.0
            if (liveStock < item.qty) throw Exception("দুঃখিত, '${item.name}' এর পর্যাপ্ত স্টক নেই (মজুদ: ${liveStock.toInt()})")

            // Remaining stock at or below the lowStock threshold gets an alert after saving
            val remainingStock = liveStock - item.qty
            if (remainingStock <= liveLowStock) {
                stockAlertMessages.add("${item.name} এর স্টক শেষের দিকে (মজুদ: ${remainingStock.toInt()})")
            }
        }

        // Every write below is grouped, so all of them are committed together or none are.
        val batch = db.batch()
        // The same server-timestamp sentinel is used for every createdAt and completedAt field. It
        // is resolved when the batch commits.
        val now = FieldValue.serverTimestamp()
        // document() creates the ID on the device. That lets the items subcollection and the
        // receipt use transRef.id before the commit.
        val transRef = FirebaseUtils.getShopCollection("transactions").document()
        var finalPartyId = partyIdState.value
        var finalPartyName = partyNameState.value
        val isAutosaveRequired = dueAmount > 0.0 && partyIdState.value.isBlank() && !isNewEmiCustomer && partyNameState.value.isNotBlank() && partyNameState.value != "নগদ বিক্রয়"

        // The new customer starts with due set to finalDueAmount. This is why the due increment
        // further down skips this case, so the amount is not counted twice.
        if (isAutosaveRequired) {
            val newCustRef = FirebaseUtils.getShopCollection("customers").document()
            finalPartyId = newCustRef.id
            val newCustMap = mutableMapOf(
                "name" to partyNameState.value,
                "phone" to partyPhoneState.value,
                "image" to "",
                "due" to finalDueAmount,
                "type" to "customer",
                "createdAt" to now
            )
            batch.set(newCustRef, newCustMap)
        }

        // This runs alone, because autosave excludes EMI. A new customer document is always
        // created, and its ID replaces any selected party.
        if (isNewEmiCustomer) {
            val custRef = FirebaseUtils.getShopCollection("customers").document()
            finalPartyId = custRef.id

            // কাস্টমার এবং গ্যারান্টারের লোকাল ইমেজ ফোল্ডারে সেভ করা
            var finalCustomerImage = emiCustomerImageUrlState.value
            if (finalCustomerImage.isBlank() && emiCustomerLocalImageUriState.value != null) {
                // The file name includes the new customer ID. A null result leaves the image
                // string empty.
                finalCustomerImage = FileUtils.copyUriToFilesDir(context, emiCustomerLocalImageUriState.value!!, "customer_$finalPartyId.jpg") ?: ""
            }

            var finalGuarantorImage = emiGuarantorImageUrlState.value
            if (finalGuarantorImage.isBlank() && emiGuarantorLocalImageUriState.value != null) {
                finalGuarantorImage = FileUtils.copyUriToFilesDir(context, emiGuarantorLocalImageUriState.value!!, "guarantor_$finalPartyId.jpg") ?: ""
            }

            val custMap = mutableMapOf(
                "name" to emiCustomerNameState.value,
                "phone" to emiCustomerPhoneState.value,
                "image" to finalCustomerImage,
                "address" to emiCustomerAddressState.value,
                "guarantorName" to emiGuarantorNameState.value,
                "guarantorPhone" to emiGuarantorPhoneState.value,
                "guarantorAddress" to emiGuarantorAddressState.value,
                "guarantorImage" to finalGuarantorImage,
                "due" to finalDueAmount,
                "type" to "customer",
                "createdAt" to now
            )

            // যদি ইমেজটি এখনো Local URI (file://) হিসেবে থাকে, তার মানে চিহ্নিত করো যাতে পরে আপলোড করা যায়
            if (finalCustomerImage.startsWith("file://") || finalGuarantorImage.startsWith("file://")) {
                // The flag is set when either stored image string still points at a local file.
                custMap["requiresSync"] = true
            }

            batch.set(custRef, custMap)
            finalPartyName = emiCustomerNameState.value
        }

        // paymentType is stored in lower case, while the EMI checks compare the raw state against
        // "EMI". customerPhone is filled only for new EMI customers.
        val transMap = mutableMapOf(
            "invoiceNo" to invoiceNoState.value,
            "sellerUid" to (currentUser?.uid ?: ""),
            "partyId" to finalPartyId,
            "customerName" to finalPartyName,
            "customerPhone" to if (isNewEmiCustomer) emiCustomerPhoneState.value else "",
            "totalAmount" to calculatedTotalAmount,
            "paidAmount" to currentPaid,
            "cashAmount" to cashPaid,
            "mobileBankAmount" to mobilePaid,
            "mobileBankTxId" to mobileBankTxIdState.value,
            "dueAmount" to finalDueAmount,
            "discountAmount" to combinedDiscount,
            "taxAmount" to taxVal,
            "extraChargeAmount" to extraCharge,
            "extraChargeName" to extraChargeNameState.value,
            "totalBuyPrice" to totalBuyPrice,
            "paymentType" to paymentModeState.value.lowercase(),
            "profit" to finalProfit,
            "type" to "sale",
            "isComplete" to true,
            "isHeld" to false,
            "servedBy" to ShopSession.currentUserName,
            "createdAt" to now,
            "completedAt" to now,
            "totalQuantity" to cartItemsCount
        )

        if (paymentModeState.value == "EMI") {
            transMap["emiMonths"] = parsedMonths
            // The last month takes the rounding remainder, so the schedule adds up to the due. For
            // example, a due of 1000 over 3 months gives 333.33, 333.33 and 333.34.
            val baseAmount = if (parsedMonths <= 1) finalDueAmount else AppUtils.roundToTwo(finalDueAmount / parsedMonths)
            var scheduledSum = 0.0
            val emiScheduleList = (1..parsedMonths).map { m ->
                val calendar = Calendar.getInstance()
                // Month m falls due m calendar months after the current device time.
                calendar.add(Calendar.MONTH, m)
                val monthAmount = if (m == parsedMonths) AppUtils.roundToTwo(finalDueAmount - scheduledSum) else { scheduledSum += baseAmount; baseAmount }
                mapOf("monthIndex" to m, "dueDate" to calendar.time, "amount" to monthAmount, "status" to "pending")
            }
            transMap["emiSchedule"] = emiScheduleList
        }

        if (noteState.value.isNotBlank()) {
            transMap["note"] = noteState.value
        }
        batch.set(transRef, transMap)

        for (item in cartItems) {
            val pRef = FirebaseUtils.getShopCollection("products").document(item.id)
            // Stock is decreased with a server-side increment of minus the quantity. The earlier
            // stock check used values read before this commit.
            batch.update(pRef, "stock", FieldValue.increment(-item.qty.toDouble()))

            val itemRef = transRef.collection("items").document()
            val itemMap = mapOf(
                "productId" to item.id, "nameSnapshot" to item.name, "sellPriceSnapshot" to item.price,
                "buyPriceSnapshot" to item.buyPrice, "quantity" to item.qty,
                "totalPrice" to AppUtils.roundToTwo(item.qty * item.price), "timestamp" to now
            )
            // Each item keeps a copy of its name and prices at the time of sale, so later product
            // edits do not change old invoices.
            batch.set(itemRef, itemMap)
        }

        // Only an existing, selected party gets its due raised. New EMI and autosaved customers
        // already carry the due in their new document.
        if (finalDueAmount > 0.0 && finalPartyId.isNotEmpty() && !isNewEmiCustomer && !isAutosaveRequired) {
            val custRef = FirebaseUtils.getShopCollection("customers").document(finalPartyId)
            batch.update(custRef, "due", FieldValue.increment(finalDueAmount))
        }

        if (cashPaid > 0 && selectedCashAccountIdState.value.isNotEmpty()) {
            val cRef = FirebaseUtils.getShopCollection("accounts").document(selectedCashAccountIdState.value)
            // The capped cashPaid is credited, not the raw cash input. For example, 600 paid on a
            // total of 500 credits 500.
            batch.update(cRef, "balance", FieldValue.increment(cashPaid))
        }

        if (mobilePaid > 0 && selectedBankAccountIdState.value.isNotEmpty()) {
            val bRef = FirebaseUtils.getShopCollection("accounts").document(selectedBankAccountIdState.value)
            batch.update(bRef, "balance", FieldValue.increment(mobilePaid))
        }

        // If the commit fails, the catch shows the error and nothing in the batch is written.
        batch.commit().await()

        // stock alert notifications
        for (alertMsg in stockAlertMessages) {
            // Alerts are sent only after a successful commit, one per product at or below its
            // threshold.
            NotificationUtils.sendPushNotification(context, "স্টক অ্যালার্ট", alertMsg, "stock")
        }

        // প্রিন্টিং লজিক
        val itemsMapForPrinting = if (isPrint) {
            // Line totals here are not rounded, unlike the stored item totalPrice.
            cartItems.map { item -> mapOf("nameSnapshot" to item.name, "quantity" to item.qty, "sellPriceSnapshot" to item.price, "totalPrice" to (item.qty * item.price)) }
        } else emptyList()

        // These reads use only the local cache. A cache miss or an error becomes null, and the
        // receipt is then printed without the shop or design fields.
        val shopDoc = if (isPrint) try { FirebaseUtils.getShopCollection("shopdata").document("default").get(Source.CACHE).await() } catch(e:Exception) { null } else null
        val billDesignDoc = if (isPrint) try { FirebaseUtils.getShopCollection("settings").document("billDesign").get(Source.CACHE).await() } catch(e:Exception) { null } else null

        // The copy keeps the print-only fields out of transMap.
        val transMapForPrint = transMap.toMutableMap()
        if (shopDoc != null && shopDoc.exists()) {
            transMapForPrint["shopName"] = shopDoc.getString("name") ?: ""
            transMapForPrint["shopPhone"] = shopDoc.getString("phone") ?: ""
            transMapForPrint["shopAddress"] = shopDoc.getString("address") ?: ""
            transMapForPrint["shopLogo"] = shopDoc.getString("logoBase64") ?: ""
        }
        if (billDesignDoc != null && billDesignDoc.exists()) {
            // When the design document has no showLogo value, the logo is shown.
            transMapForPrint["showLogo"] = billDesignDoc.getBoolean("showLogo") ?: true
            transMapForPrint["footerText"] = billDesignDoc.getString("footerText") ?: ""
        }

        if (isPrint) PrintHelper.printReceipt(context, transRef.id, transMapForPrint, itemsMapForPrinting)

        // The worker is queued only when a local image URI was chosen, and it waits for a network
        // connection. An enqueue error is ignored, so the sale still reports success.
        if (isNewEmiCustomer && (emiCustomerLocalImageUriState.value != null || emiGuarantorLocalImageUriState.value != null)) {
            try {
                val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                val syncRequest = OneTimeWorkRequest.Builder(ImageSyncWorker::class.java).setConstraints(constraints).build()
                WorkManager.getInstance(context).enqueue(syncRequest)
            } catch (e: Exception) { }
        }

        // The callback receives the invoice number from state, not the generated transaction ID.
        onSuccess(invoiceNoState.value)

    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: "লেনদেন ব্যর্থ হয়েছে")
    } finally {
        // This clears the flag on success, on failure and on the loss-confirmation return inside
        // the try block.
        submittingState.value = false
    }

}

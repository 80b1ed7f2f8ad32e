/*
 * Records one quick-entry transaction from the Compose state it is given. It evaluates and checks
 * the typed amount, builds a transaction map, and queues the resulting Firestore writes in one
 * batch. Depending on the tab, the batch may also add an expense record and change a party's
 * totals, a product's stock and an account balance, all committed together. Product and account
 * documents are read before the commit, so this must run in a coroutine. The submitting flag is
 * cleared whether the commit succeeds or fails.
 */
package com.galvoro.shop.ui

import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

internal suspend fun quickEntrySubmit(
    snack: SnackbarHostState,
    amountText: MutableState<String>,
    scope: CoroutineScope,
    selectedTab: MutableState<String>,
    selectedProductId: MutableState<String?>,
    submitting: MutableState<Boolean>,
    selectedProductBuyPrice: MutableDoubleState,
    selectedProductSellPrice: MutableDoubleState,
    selectedProductName: MutableState<String?>,
    partyId: MutableState<String>,
    isCreditTransaction: MutableState<Boolean>,
    partyName: MutableState<String>
) {
    // Only trailing whitespace is trimmed. If the last remaining character is neither a digit nor
    // a dot, such as the trailing operator in "12+5+", that character is dropped and "12+5" goes
    // to evaluate. Otherwise the original untrimmed text is passed.
    val trimmed = amountText.value.trimEnd()
    val needsTrailingCorrection = trimmed.isNotEmpty() && !trimmed.last().isDigit() && trimmed.last() != '.'
    val finalAmount = if (needsTrailingCorrection) {
        evaluate(scope, snack, trimmed.dropLast(1))
    } else {
        evaluate(scope, snack, amountText.value)
    }
    val amount = AppUtils.toNumber(finalAmount)
    // Both validation returns happen before submitting is set, so rejected input never changes the
    // flag.
    if (amount <= 0) { snack.showSnackbar("সঠিক পরিমাণ প্রদান করুন"); return }
    // A product is required only on the sale and purchase tabs. Payment and expense tabs can
    // submit without one.
    if ((selectedTab.value == "বিক্রি" || selectedTab.value == "ক্রয়") && selectedProductId.value == null) {
        snack.showSnackbar("অনুগ্রহ করে লিস্ট থেকে একটি প্রোডাক্ট সিলেক্ট করুন"); return
    }

    submitting.value = true
    try {
        val batch = FirebaseFirestore.getInstance().batch()
        val isStockTab = selectedTab.value == "বিক্রি" || selectedTab.value == "ক্রয়"
        val transactionType = when (selectedTab.value) {
            "বিক্রি" -> "sale"
            "ক্রয়" -> "purchase"
            "পেমেন্ট ইন" -> "payment_in"
            "পেমেন্ট আউট" -> "payment_out"
            "খরচ" -> "expense"
            else -> "other"
        }

        // These defaults, zero profit and quantity one, stay for every entry that has no product
        // line.
        var profit = 0.0
        var finalQuantity = 1.0
        val itemsArray = mutableListOf<Map<String, Any>>()

        if (isStockTab && selectedProductId.value != null) {
            val buyP = selectedProductBuyPrice.doubleValue
            val sellP = selectedProductSellPrice.doubleValue
            val unitPrice = if (selectedTab.value == "ক্রয়") buyP else sellP
            // Quantity is derived from the money amount and rounded to three decimals through a
            // formatted string. For example, 100 at a unit price of 30 gives 3.3333…, which
            // becomes 3.333. With a buy price of 20, the sale profit is then 100 - 20 × 3.333 =
            // 33.34. A zero or negative unit price falls back to quantity 1.
            finalQuantity = if (unitPrice > 0) (amount / unitPrice).let { String.format(Locale.ENGLISH, "%.3f", it).toDouble() } else 1.0
            if (transactionType == "sale") profit = amount - (buyP * finalQuantity)

            itemsArray.add(mapOf(
                "id" to selectedProductId.value!!, "name" to selectedProductName.value!!,
                "buyPrice" to buyP, "sellPrice" to unitPrice, "quantity" to finalQuantity, "total" to amount
            ))
        }

        val entryNote = if (selectedProductName.value == null) "Quick Entry (${selectedTab.value})" else "Quick Entry (${selectedProductName.value})"

        // 🔥 Determine Payment Status
        val hasParty = partyId.value.isNotBlank()
        val paymentStatus = if (hasParty) {
            if (isCreditTransaction.value) "Due" else "Paid"
        } else {
            "Paid" // নগদ বেচাকেনা বা খরচ সবসময় Paid
        }

        // Cash flow direction of the entry: money coming in or going out
        val cashFlow = if (transactionType == "sale" || transactionType == "payment_in" || transactionType == "other") "income" else "expense"

        // The map stays mutable because items, party fields and account fields are added after
        // this point.
        val txData = hashMapOf<String, Any>(
            "amount" to amount, "type" to transactionType, "transactionType" to cashFlow,
            "note" to entryNote, "servedBy" to (ShopSession.currentUserName ?: "System"), "createdAt" to FieldValue.serverTimestamp(),
            "source" to "quick_entry", "paymentStatus" to paymentStatus, "profit" to profit, "totalQuantity" to finalQuantity
        )

        if (itemsArray.isNotEmpty()) txData["items"] = itemsArray
        if (hasParty) {
            txData["partyId"] = partyId.value
            txData["customerName"] = partyName.value
        } else {
            // Entries without a party get a cash label built from the tab name.
            txData["customerName"] = "নগদ ${selectedTab.value}"
        }

        val txRef = FirebaseUtils.getShopCollection("transactions").document()

        if (transactionType == "expense") {
            val expRef = FirebaseUtils.getShopCollection("expenses").document()
            // toMap copies the map at this point, so the expense document lacks the accountId and
            // paymentMethod added later.
            batch.set(expRef, txData.toMap())
        }

        var isCreditApplied = false

        // Party Due Update Logic (ক্রেডিট সেল/পারচেজ হলে ডিউ বাড়বে)
        if (hasParty) {
            val partyCol = if (transactionType == "purchase" || transactionType == "payment_out") "suppliers" else "customers"
            val partyRef = FirebaseUtils.getShopCollection(partyCol).document(partyId.value)
            // A credit sale of 500 adds 500 to the customer's due, and a cash sale adds nothing. A
            // payment_in of 200 subtracts 200.
            val dueChange = when (transactionType) {
                "sale" -> if (isCreditTransaction.value) amount else 0.0
                "payment_in" -> -amount
                "purchase" -> if (isCreditTransaction.value) amount else 0.0
                "payment_out" -> -amount
                else -> 0.0
            }

            // যদি ক্রেডিট মার্ক করা থাকে, তবে আমরা কাস্টমারের Due বাড়াবো, তাই একাউন্ট ব্যালেন্স কমবে না
            isCreditApplied = isCreditTransaction.value && (transactionType == "sale" || transactionType == "purchase")

            // No due update is queued when the change is zero. As a result, cash sales and
            // purchases leave the party document untouched.
            if (dueChange != 0.0) batch.update(partyRef, "due", FieldValue.increment(dueChange))
            if (transactionType == "payment_in") batch.update(partyRef, "totalPaid", FieldValue.increment(amount))
            if (transactionType == "payment_out") batch.update(partyRef, "totalPaid", FieldValue.increment(amount))
        }

        // Inventory Update Logic
        if ((transactionType == "sale" || transactionType == "purchase") && selectedProductId.value != null) {
            val prodRef = FirebaseUtils.getShopCollection("products").document(selectedProductId.value!!)
            val stockChange = if (transactionType == "sale") -finalQuantity else finalQuantity

            // The product is read first because a batched update on a missing document would
            // fail the whole commit. If the read fails, nothing is saved and the error shows.
            val snap = prodRef.get().await()
            if (snap.exists()) batch.update(prodRef, "stock", FieldValue.increment(stockChange))
        }

        // Account Balance Update Logic
        try {
            // The account lookup has its own try, so a failed read is only logged. The entry still
            // commits, but without accountId, paymentMethod or any balance change.
            val accSnap = FirebaseUtils.getShopCollection("accounts").get().await()
            val primaryKeywords = listOf("Cash", "নগদ", "Main", "সন্দুক")

            // ১. প্রথমে চেষ্টা করি প্রাইমারি কি-ওয়ার্ড দিয়ে খুঁজে পেতে
            var targetDoc = accSnap.documents.firstOrNull { doc ->
                val name = doc.getString("name") ?: ""
                // Matching is a case-insensitive substring test on the name field, and the first
                // matching document in query order wins.
                primaryKeywords.any { name.contains(it, ignoreCase = true) }
            }

            // ২. যদি প্রাইমারি কি-ওয়ার্ড দিয়ে না পাওয়া যায়, তবে প্রথম একাউন্টটি ডিফল্ট হিসেবে ধরে নিবো
            if (targetDoc == null) {
                // If no name matches a keyword, the first account returned is used. If there are
                // no accounts at all, no account fields are set.
                targetDoc = accSnap.documents.firstOrNull()
            }

            if (targetDoc != null) {
                // ✅ সরাসরি Firestore এ একাউন্ট আইডি এবং নাম সেভ করে দেওয়া হচ্ছে!
                txData["accountId"] = targetDoc.id
                txData["paymentMethod"] = targetDoc.getString("name") ?: "Cash"

                // ✅ শুধুমাত্র যদি ক্রেডিট মার্ক করা না থাকে, তবেই একাউন্টের ব্যালেন্স চেঞ্জ হবে
                if (!isCreditApplied) {
                    // A cash sale of 100 adds 100 to the balance, and a cash purchase or expense
                    // of 100 subtracts 100. Credit sales and purchases skip this step, so only the
                    // party's due changes.
                    val delta = if (cashFlow == "income") amount else -amount
                    batch.update(targetDoc.reference, "balance", FieldValue.increment(delta))
                }
            }
        } catch (e: Exception) {
            Log.e("QuickEntry", "Account Update Error", e)
        }

        // Ledger Entry
        batch.set(txRef, txData)

        // Commit to Firebase
        batch.commit().await()

        // The tab selection is not reset, so the next entry stays on the same tab.
        snack.showSnackbar("${selectedTab.value} রেকর্ড সফল হয়েছে ✓")
        amountText.value = "0"; partyId.value = ""; partyName.value = ""
        selectedProductId.value = null; selectedProductName.value = null
    } catch (e: Exception) {
        // The message falls back from the localized message to the plain message, then to a fixed
        // text.
        val errorMsg = e.localizedMessage ?: e.message ?: "অজানা সমস্যা"
        snack.showSnackbar("ত্রুটি: $errorMsg")
    } finally { submitting.value = false }
}

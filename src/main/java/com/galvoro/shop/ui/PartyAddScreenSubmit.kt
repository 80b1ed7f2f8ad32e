/*
 * Saves a new customer or supplier from form state in one Firestore batch, with an opening-balance
 * transaction when a balance was entered, then reports the result. Invoke picks the collection and
 * signed due, copies local-only images under names tied to a pre-generated id, and writes both
 * documents together. After the commit it queues ImageSyncWorker if the party was flagged for
 * sync, shows a snackbar, and either hands the new id to onSuccessCreated or navigates back. Any
 * exception ends in an error snackbar instead of propagating.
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
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FileUtils
import com.galvoro.shop.utils.FirebaseUtils
import com.galvoro.shop.workers.ImageSyncWorker
import kotlinx.coroutines.tasks.await

/**
 * Discount, interest and downpayment pass through unchanged to onSuccessCreated; the MutableState
 * fields are only read when invoke runs.
 */
internal class PartyAddScreenSubmit(
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val onSuccessCreated: ((String, String, Double, Double, Double, String) -> Unit)?,
    private val discount: Double,
    private val interest: Double,
    private val downpayment: Double,
    private val onNavigateBack: () -> Unit,
    private val submitting: MutableState<Boolean>,
    private val partyType: MutableState<String>,
    private val openingBalance: MutableState<String>,
    private val balanceType: MutableState<String>,
    private val imageUrl: MutableState<String>,
    private val localImageUri: MutableState<Uri?>,
    private val guarantorImageUrl: MutableState<String>,
    private val guarantorLocalImageUri: MutableState<Uri?>,
    private val partyName: MutableState<String>,
    private val phoneNumber: MutableState<String>,
    private val address: MutableState<String>,
    private val guarantorName: MutableState<String>,
    private val guarantorPhone: MutableState<String>,
    private val selectedDate: MutableState<String>,
    private val emiMonthsInput: MutableState<String>
) {

    /**
     * Suspends on the commit and on each snackbar, so it must run in a coroutine; submitting stays
     * true for the whole run and can guard against a second tap.
     */
    suspend operator fun invoke() {
        submitting.value = true
        try {
            val db = FirebaseFirestore.getInstance()

            // Any partyType other than "customer" is stored under suppliers.
            val partyCollection = if (partyType.value == "customer") "customers" else "suppliers"

            // The opening-balance transaction below is written only when this number is not 0.0.
            val initialBalance = AppUtils.toNumber(openingBalance.value)
            // A customer's due is what the customer owes and a supplier's due what the shop owes,
            // so "receivable" keeps the sign for a customer and "payable" for a supplier. For
            // example, a customer's 500 payable gives due -500, a supplier's 500 payable due 500.
            val finalDue = if ((balanceType.value == "receivable") == (partyCollection == "customers")) initialBalance else -initialBalance

            // Generating the id first lets image file names and the transaction's partyId share
            // it.
            val partyId = FirebaseUtils.getShopCollection(partyCollection).document().id

            var finalPartyImage = imageUrl.value
            // A non-blank imageUrl wins; the local Uri is copied only when no URL exists, and a
            // null copy result leaves an empty image string.
            if (finalPartyImage.isBlank() && localImageUri.value != null) {
                finalPartyImage = FileUtils.copyUriToFilesDir(context, localImageUri.value!!, "party_${partyId}.jpg") ?: ""
            }

            var finalGuarantor = guarantorImageUrl.value
            if (finalGuarantor.isBlank() && guarantorLocalImageUri.value != null) {
                finalGuarantor = FileUtils.copyUriToFilesDir(context, guarantorLocalImageUri.value!!, "guarantor_${partyId}.jpg") ?: ""
            }

            val servedByName = ShopSession.currentUserName ?: "System"

            // These keys are always written; address and guarantor keys are added below only when
            // non-blank.
            val partyData = mutableMapOf<String, Any>(
                "name" to partyName.value,
                "phone" to phoneNumber.value,
                "image" to finalPartyImage,
                "due" to finalDue,
                "type" to partyType.value,
                "servedBy" to servedByName,
                "createdAt" to FieldValue.serverTimestamp()
            )

            // A file:// path is a local copy. Either image sets the same flag for the sync worker.
            if (finalPartyImage.startsWith("file://")) partyData["requiresSync"] = true
            if (finalGuarantor.startsWith("file://")) partyData["requiresSync"] = true

            if (address.value.isNotBlank()) partyData["address"] = address.value
            if (guarantorName.value.isNotBlank()) partyData["guarantorName"] = guarantorName.value
            if (guarantorPhone.value.isNotBlank()) partyData["guarantorPhone"] = guarantorPhone.value
            if (finalGuarantor.isNotBlank()) partyData["guarantorImage"] = finalGuarantor

            val docRef = FirebaseUtils.getShopCollection(partyCollection).document(partyId)
            // The batch makes the party and its opening-balance transaction commit together or not
            // at all.
            val batch = db.batch()
            batch.set(docRef, partyData)

            // Both amounts hold the unsigned balance whatever its type: a customer's 500 payable
            // stores 500 here while the party's due is -500.
            if (initialBalance != 0.0) {
                val txDocRef = FirebaseUtils.getShopCollection("transactions").document()
                batch.set(txDocRef, mapOf(
                    "partyId" to docRef.id,
                    "partyName" to partyName.value,
                    "totalAmount" to initialBalance,
                    "amount" to initialBalance,
                    "type" to "opening_balance",
                    "date" to selectedDate.value,
                    "servedBy" to (ShopSession.currentUserName ?: "System"),
                    "createdAt" to FieldValue.serverTimestamp()
                ))
            }

            // A failed commit throws here, skipping the worker, success snackbar and navigation.
            batch.commit().await()

            // Enqueue errors are swallowed so an already saved party still reports success; the
            // worker waits for a connected network.
            if (partyData["requiresSync"] == true) {
                try {
                    val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                    val syncWork = OneTimeWorkRequest.Builder(ImageSyncWorker::class.java).setConstraints(constraints).build()
                    WorkManager.getInstance(context).enqueue(syncWork)
                } catch (_: Exception) { }
            }

            snackbarHostState.showSnackbar("পার্টি সফলভাবে যোগ করা হয়েছে")

            // With a callback, the new id, name, EMI figures and months text go to the caller
            // instead of navigating back.
            if (onSuccessCreated != null) {
                onSuccessCreated!!(docRef.id, partyName.value, discount, interest, downpayment, emiMonthsInput.value)
            } else {
                onNavigateBack()
            }
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
        } finally {
            // Runs on success, failure and cancellation, so the form is always re-enabled.
            submitting.value = false
        }
    }
}

package com.galvoro.shop.ui

import androidx.compose.runtime.MutableLongState
import com.google.firebase.firestore.QuerySnapshot

// Computes cash-in-hand and bank totals from a Firestore snapshot (outside composable)
fun sumCashAndBank(
    snapshot: QuerySnapshot,
    cashInHand: MutableLongState,
    bankBalance: MutableLongState
) {
    // Sums stay in Double and are truncated once at the end. For example, 10.6 + 10.6 gives 21,
    // not 20.
    var cash = 0.0
    var bank = 0.0
    // Accounts whose name mentions cash count as cash in hand, all others as bank
    for (d in snapshot.documents) {
        // A missing name becomes empty and counts as bank. Lowercasing makes "Cash" match too.
        val name = (d.getString("name") ?: "").lowercase()
        val bal = d.get("balance").toNumber()
        val isCash = name.contains("cash") || name.contains("নগদ") || name.contains("হাত") || name.contains("ক্যাশ")
        if (isCash) cash += bal else bank += bal
    }
    setCashInHand(cashInHand, cash.toLong())
    setBankBalance(bankBalance, bank.toLong())
}

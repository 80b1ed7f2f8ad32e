/*
 * Values the stock in a product snapshot at buy price and stores the total in one state holder.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableLongState
import com.google.firebase.firestore.QuerySnapshot

fun sumStockValue(snapshot: QuerySnapshot, stockVal: MutableLongState) {
    var total = 0L
    for (d in snapshot.documents) {
        // Quantity and price each come from the first present field among their alternative names.
        val stock = (d.get("stock") ?: d.get("qty") ?: d.get("stockProduct")).toNumber()
        val buyPrice = (
            d.get("buyPrice") 
            ?: d.get("buy") 
            ?: d.get("buyprice")
            ?: d.get("purchasePrice")
            ?: d.get("costPrice")
        ).toNumber()
        total += (stock * buyPrice).toLong()
    }
    setStockVal(stockVal, total)
}

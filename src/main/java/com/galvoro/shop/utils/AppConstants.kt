/*
 * Holds shared string constants in one object: the collection names passed around as path
 * segments, and the address image uploads go to.
 */
package com.galvoro.shop.utils

object AppConstants {
    const val COLL_PRODUCTS = "products"
    const val COLL_TRANSACTIONS = "transactions"
    const val COLL_EXPENSES = "expenses"
    const val COLL_CUSTOMERS = "customers"
    const val COLL_SUPPLIERS = "suppliers"
    const val COLL_ACCOUNTS = "accounts"
    const val COLL_STAFF = "staff"

    const val IMAGE_UPLOAD_URL = "https://api.upload-host.example/upload.php"
}

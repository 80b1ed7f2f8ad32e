/*
 * Keeps the signed-in shop's identity and the current user's name, role and access level in one
 * process-wide object; clear restores every field to its default.
 */
package com.galvoro.shop.auth

object ShopSession {
    var shopId: String? = null
    var authUid: String? = null
    var currentUserName: String = "Owner"
    var role: String = "owner"
    var accessLevel: String = "Normal"

    /**
     * True once either identifier is set; the user name, role and access level play no part.
     */
    val isInitialized: Boolean
        get() = shopId != null || authUid != null

    fun clear() {
        shopId = null
        authUid = null
        currentUserName = "Owner"
        role = "owner"
        accessLevel = "Normal"
    }
}

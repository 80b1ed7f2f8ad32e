/*
 * Lists the five bottom-bar tabs that AppBottomItem refers to.
 */
package com.galvoro.shop.ui

enum class AppBottomTab {
    Home,
    Transactions,
    Party,
    Inventory,
    More,
}

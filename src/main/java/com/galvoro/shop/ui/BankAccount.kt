/*
 * Holds a bank account's id, name and balance.
 */
package com.galvoro.shop.ui

data class BankAccount(val id: String, val name: String, val balance: Double)

/*
 * Thin forwarders to AppUtils.toNumber, in call form and extension form.
 */
package com.galvoro.shop.ui

import com.galvoro.shop.utils.AppUtils

/** Reads a Firestore field as a number (AppUtils.toNumber); used by the dashboard and summary pieces. */
internal fun toNumber(v: Any?): Double = AppUtils.toNumber(v)

/**
 * Both functions would compile to the same static toNumber(Object) method, so this one gets a
 * different JVM name.
 */
@JvmName("toNumberOf")
internal fun Any?.toNumber(): Double = AppUtils.toNumber(this)

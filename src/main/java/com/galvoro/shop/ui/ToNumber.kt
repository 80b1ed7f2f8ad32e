package com.galvoro.shop.ui

import com.galvoro.shop.utils.AppUtils

// A Firestore value (number or numeric text) as a Double, 0.0 when it is neither.
internal fun Any?.toNumber(): Double = AppUtils.toNumber(this)

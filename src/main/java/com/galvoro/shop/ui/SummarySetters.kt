package com.galvoro.shop.ui

import androidx.compose.runtime.MutableLongState

internal fun setStockVal(state: MutableLongState, value: Long) { state.longValue = value }

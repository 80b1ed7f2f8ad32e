package com.galvoro.shop.utils

import java.util.Locale

object AppUtils {

    /**
     * Convert any value (Number / String) into Double.
     * Safely handles null, unsupported types, and non-numeric strings.
     */
    fun toNumber(v: Any?): Double {
        return when (v) {
            null -> 0.0
            is Number -> v.toDouble()
            is String -> {
                if (v.isBlank()) return 0.0

                // ১. Remove separators, then convert Bangla digits to English digits
                val cleaned = v.replace("", "").replace(",", "").trim()
                    .replace("০", "0").replace("১", "1").replace("২", "2")
                    .replace("৩", "3").replace("৪", "4").replace("৫", "5")
                    .replace("৬", "6").replace("৭", "7").replace("৮", "8")
                    .replace("৯", "9")

                // ২. উপযুক্ত ডাবলে রূপান্তর
                return cleaned.toDoubleOrNull() ?: 0.0
            }
            else -> 0.0
        }
    }

    /**
     * Round to 2 decimals (for currency / price / taka)
     */
    fun roundToTwo(v: Double): Double {
        return Math.round(v * 100) / 100.0
    }

    /**
     * Format number for display:
     * 10.0 → "10"
     * non-whole values use the decimal format
     */
    fun formatPrice(v: Double): String {
        return if (v % 1.0 == 0.0) {
            v.toLong().toString()       // 10
        } else {
            String.format(Locale.ENGLISH, "%.2f", v)
        }
    }

    /**
     * Formatted price with the display prefix
     */
    fun formatPriceWithIcon(v: Double): String {
        return "${formatPrice(v)}"
    }
}

/*
 * Totals sale and purchase documents from one Firestore query into the dashboard's Compose states,
 * and builds a seven-bucket series of money in and money out from a second query that defaults to
 * the first. run() sums into local variables over two passes and writes the states only after both
 * passes finish. The filter value read at the start of run() decides both the bucket keys and the
 * chart labels.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.galvoro.shop.utils.AppUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Computes the dashboard totals from [snap] and, from [cashflowSnap], the cash flow of the last
 * seven days or, with the monthly filter, of the last seven calendar months.
 */
internal class MonthlySalesProcessor(
        private val snap: com.google.firebase.firestore.QuerySnapshot,
        private val todayStart: Date,
        private val dashboardTotalSales: MutableDoubleState,
        private val dashboardTodaySales: MutableDoubleState,
        private val dashboardTotalPurchases: MutableDoubleState,
        private val dashboardTotalSoldQty: MutableDoubleState,
        private val dashboardTotalProfit: MutableDoubleState,
        private val dashboardSalesCount: MutableIntState,
        private val cashflowFilter: MutableState<String>,
        private val cashflowDates: MutableState<List<String>>,
        private val cashflowIn: MutableState<List<Double>>,
        private val cashflowOut: MutableState<List<Double>>,
        private val cashflowSnap: com.google.firebase.firestore.QuerySnapshot = snap
) {
        /**
         * Only local variables change while documents are read, so each state is written once per
         * run rather than once per document.
         */
        fun run() {
                var totalSales = 0.0
                var todaySales = 0.0
                var totalPurchases = 0.0
                var totalSoldQty = 0.0
                var totalProfit = 0.0
                var salesCount = 0

                // The match is exact, so any other value, including "Monthly", gives daily
                // buckets.
                val monthly = cashflowFilter.value == "monthly"
                val days = 7
                val map = mutableMapOf<String, Pair<Double, Double>>() // in, out
                // The key format sets the bucket width: with "yyyy-MM", a timestamp on day 3 and
                // one on day 28 of the same month get the same key.
                val dateFormat = SimpleDateFormat(if (monthly) "yyyy-MM" else "yyyy-MM-dd", Locale.ENGLISH)
                // Only the labels use this format, so two buckets never merge because their labels
                // look alike.
                val labelFormat = SimpleDateFormat(if (monthly) "MMM yy" else "dd MMM", Locale.ENGLISH)
                val labels = mutableMapOf<String, String>()
                // Seven buckets, today and the six days before it (or this month and the six
                // before it), keyed by zero-padded local date so that sorting the keys puts them
                // oldest first.
                for (i in 0 until days) {
                        // Each step starts from a fresh Calendar at the current time. Going back i
                        // months from a 31st lands on the last day of a shorter month, which still
                        // formats to that month's key.
                        val cal = Calendar.getInstance()
                        cal.add(if (monthly) Calendar.MONTH else Calendar.DAY_OF_YEAR, -i)
                        val k = dateFormat.format(cal.time)
                        labels[k] = labelFormat.format(cal.time)
                        // Buckets start at zero, so a day or month with no documents still appears
                        // in the series.
                        map[k] = Pair(0.0, 0.0)
                }

                // A document's type, amount and creation time.
                fun read(d: Map<String, Any>): Triple<String, Double, Timestamp?> {
                        // Lowercasing lets "Sale" count as a sale. A missing or non-string type
                        // matches no branch below, so that document adds to nothing.
                        val type = ((d["type"] as? String) ?: "").lowercase()
                        // The map returns null both for an absent key and for a null value, so
                        // amount is used in either case.
                        val amt = toNumber(d["totalAmount"] ?: d["amount"])
                        return Triple(type, amt, d["createdAt"] as? Timestamp)
                }

                for (doc in snap.documents) {
                        val d = doc.data ?: continue
                        val (type, amt, createdAtTs) = read(d)

                        when (type) {
                                "sale" -> {
                                        totalSales += amt
                                        // A sale with no createdAt still counts toward the totals
                                        // but never toward today's sales. The comparison is
                                        // inclusive, so a sale stamped exactly at todayStart
                                        // counts as today.
                                        if (createdAtTs != null &&
                                                        createdAtTs.toDate().time >=
                                                                todayStart.time
                                        )
                                                todaySales += amt
                                        totalSoldQty +=
                                                toNumber(d["totalQuantity"] ?: d["quantity"])
                                        totalProfit += toNumber(d["profit"])
                                        salesCount++
                                }
                                "purchase" -> totalPurchases += amt
                        }
                }

                // The cash flow comes from cashflowSnap: this month's snap, or the last seven
                // months' documents while the monthly filter is picked.
                for (doc in cashflowSnap.documents) {
                        // A document with no data skips to the next one through the continue
                        // inside the destructuring.
                        val (type, amt, createdAtTs) = read(doc.data ?: continue)
                        if (createdAtTs != null) {
                                // SimpleDateFormat uses the device's default time zone, so a
                                // document falls into the bucket of its local date.
                                val k = dateFormat.format(createdAtTs.toDate())
                                // Documents older than the seven buckets are left out of the
                                // cash flow.
                                if (map.containsKey(k)) {
                                        val arr = map[k]!!
                                        // Types outside these two groups leave the bucket
                                        // unchanged.
                                        when (type) {
                                                "sale", "payment_in" ->
                                                        map[k] =
                                                                Pair(arr.first + amt, arr.second)
                                                "purchase", "expense", "payment_out" ->
                                                        map[k] =
                                                                Pair(arr.first, arr.second + amt)
                                        }
                                }
                        }
                }

                // Zero-padded "yyyy-MM-dd" or "yyyy-MM" strings compare character by character in
                // the same order as the dates, which puts the oldest bucket first.
                val keys = map.keys.toList().sorted()
                dashboardTotalSales.doubleValue = AppUtils.roundToTwo(totalSales)
                dashboardTodaySales.doubleValue = AppUtils.roundToTwo(todaySales)
                dashboardTotalPurchases.doubleValue = AppUtils.roundToTwo(totalPurchases)
                // Unlike the money totals, the quantity is stored without rounding.
                dashboardTotalSoldQty.doubleValue = totalSoldQty
                dashboardTotalProfit.doubleValue = AppUtils.roundToTwo(totalProfit)
                dashboardSalesCount.intValue = salesCount

                cashflowDates.value = keys.map { labels[it] ?: it }
                // The !! holds because every key here comes from map itself.
                cashflowIn.value = keys.map { map[it]!!.first }
                cashflowOut.value = keys.map { map[it]!!.second }
        }

        /** Reads a Firestore field as a number, treating anything unreadable as zero. */
        private fun toNumber(value: Any?): Double =
                when (value) {
                        is Number -> value.toDouble()
                        is String -> value.toDoubleOrNull() ?: 0.0
                        else -> 0.0
                }
}

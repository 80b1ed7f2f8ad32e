package com.galvoro.shop.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.utils.FirebaseUtils
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Calendar
import kotlin.jvm.internal.Ref

/** Business summary: assets, this month's figures and transactions, CSV export. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusinessSummaryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // cashInHand, bankBalance, stockVal, dueNonEmi, emiDue, salesM, purchaseM, expM, paymentInM,
    // paymentOutM, discountM, creditSalesM, totalPayable, profitM
    val n = remember { List(14) { mutableLongStateOf(0L) } }
    val transactionsList = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val countState = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        BusinessSummaryDisposableEffect(transactionsList.value, transactionsList, countState, loading, scope,
            n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7], n[8], n[9], n[10], n[11], n[12], n[13], loading)(this) as DisposableEffectResult
    }
    Scaffold(topBar = { TopAppBar(title = { Text("ব্যবসার সারাংশ") }, navigationIcon = { NavigateBackIconButton(onBack) }) }) { padding ->
        LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(16.dp)) {
            item {
                BusinessSummaryItemContent(n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7], n[8], n[9], n[10], n[11], n[12], n[13],
                    context, scope, transactionsList)
            }
            items(transactionsList.value) { tx -> TransactionItem(tx) { _, _, _ -> } }
        }
    }
}

/** Listens to accounts, products, customers, suppliers and this month's transactions; removes them on dispose. */
internal fun disposableSummaryEffect(
    items: List<*>, transactionsList: MutableState<*>, countState: MutableIntState, stateB: MutableState<*>, scope: CoroutineScope,
    cashInHand: MutableLongState, bankBalance: MutableLongState, stockVal: MutableLongState, dueNonEmi: MutableLongState,
    emiDue: MutableLongState, salesM: MutableLongState, purchaseM: MutableLongState, expM: MutableLongState,
    paymentInM: MutableLongState, paymentOutM: MutableLongState, discountM: MutableLongState, creditSalesM: MutableLongState,
    totalPayable: MutableLongState, profitM: MutableLongState, loading: MutableState<*>, effectScope: DisposableEffectScope,
): Any? {
    val monthStart = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time
    val listeners = listOf(
        FirebaseUtils.getShopCollection("accounts").addSnapshotListener { s, _ -> if (s != null) sumCashAndBank(s, cashInHand, bankBalance) },
        FirebaseUtils.getShopCollection("products").addSnapshotListener { s, _ -> if (s != null) sumStockValue(s, stockVal) },
        FirebaseUtils.getShopCollection("customers").addSnapshotListener { s, _ -> if (s != null) sumDues(s, dueNonEmi, emiDue) },
        FirebaseUtils.getShopCollection("suppliers").addSnapshotListener { s, _ ->
            if (s != null) totalPayable.longValue = s.documents.sumOf { it.get("due").toNumber().toLong() }
        },
        FirebaseUtils.getShopCollection("transactions").whereGreaterThanOrEqualTo("createdAt", monthStart).addSnapshotListener(
            BusinessSummaryListener(scope, salesM, purchaseM, paymentInM, paymentOutM, creditSalesM, discountM, expM, profitM, transactionsList, loading)),
    )
    return with(effectScope) { onDispose { listeners.forEach { it.remove() } } }
}

/** Sums this month's transactions by type, newest first, and hands them to updateTransactionTotals. */
@Suppress("UNCHECKED_CAST")
internal fun onSummarySnapshotEvent(
    scope: CoroutineScope, salesM: MutableLongState, purchaseM: MutableLongState, paymentInM: MutableLongState,
    paymentOutM: MutableLongState, creditSalesM: MutableLongState, discountM: MutableLongState, expM: MutableLongState,
    profitM: MutableLongState, transactionsList: MutableState<*>, loading: MutableState<*>, value: QuerySnapshot?, error: FirebaseFirestoreException?,
) {
    if (value == null) return
    scope.launch(Dispatchers.Default) {
        val sm = Ref.LongRef(); val purc = Ref.LongRef(); val payIn = Ref.LongRef(); val payOut = Ref.LongRef()
        val cs = Ref.LongRef(); val ds = Ref.LongRef(); val exp = Ref.LongRef(); val pm = Ref.LongRef()
        val list = value.documents.map { d ->
            val data = d.data.orEmpty()
            val amount = (data["totalAmount"] ?: data["amount"]).toNumber().toLong()
            when ((data["type"] as? String)?.lowercase()) {
                "sale" -> { sm.element += amount; cs.element += data["dueAmount"].toNumber().toLong(); pm.element += data["profit"].toNumber().toLong() }
                "return" -> { sm.element -= amount; pm.element += data["profit"].toNumber().toLong() }
                "purchase" -> purc.element += amount
                "payment_in" -> payIn.element += amount
                "payment_out" -> payOut.element += amount
                "expense" -> exp.element += amount
            }
            ds.element += data["discountAmount"].toNumber().toLong()
            data + mapOf("id" to d.id, "createdAtStr" to createdAtStr(data["createdAt"]))
        }.sortedWith(TransactionCreatedAtComparator())
        withContext(Dispatchers.Main) {
            updateTransactionTotals(sm, purc, payIn, payOut, cs, ds, exp, pm, list, salesM, purchaseM, paymentInM, paymentOutM,
                creditSalesM, discountM, expM, profitM, transactionsList as MutableState<List<Map<String, Any>>>)
            (loading as MutableState<Boolean>).value = false
        }
    }
}

@Composable
private fun SummaryLine(label: String, value: Long) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
    Text(label, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text("৳ $value", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun SalesSummaryContent(
    salesM: MutableLongState, purchaseM: MutableLongState, expM: MutableLongState, paymentInM: MutableLongState,
    paymentOutM: MutableLongState, discountM: MutableLongState, creditSalesM: MutableLongState, dueNonEmi: MutableLongState,
    emiDue: MutableLongState, totalPayable: MutableLongState,
) = Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text("এই মাসের হিসাব", fontWeight = FontWeight.Bold)
    SummaryLine("মোট বিক্রয়", salesM.longValue)
    SummaryLine("মোট ক্রয়", purchaseM.longValue)
    SummaryLine("মোট খরচ", expM.longValue)
    SummaryLine("টাকা গ্রহণ", paymentInM.longValue)
    SummaryLine("টাকা প্রদান", paymentOutM.longValue)
    SummaryLine("ডিসকাউন্ট", discountM.longValue)
    SummaryLine("বাকিতে বিক্রয়", creditSalesM.longValue)
    SummaryLine("পাওনা (সাধারণ)", dueNonEmi.longValue)
    SummaryLine("পাওনা (কিস্তি)", emiDue.longValue)
    SummaryLine("দেনা (Payable)", totalPayable.longValue)
}

@Composable
fun ProfitSummaryContent(
    cashInHand: MutableLongState, bankBalance: MutableLongState, stockVal: MutableLongState, dueNonEmi: MutableLongState,
    emiDue: MutableLongState, profitM: MutableLongState, totalPayable: MutableLongState,
) = Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SummaryLine("নিট সম্পদ", cashInHand.longValue + bankBalance.longValue + stockVal.longValue + dueNonEmi.longValue + emiDue.longValue - totalPayable.longValue)
    SummaryLine("এই মাসের লাভ (খরচ বাদে)", profitM.longValue)
}

@Composable
fun SummaryNoteContent() = Text(
    "নিট সম্পদ = নগদ + ব্যাংক + মজুদ পণ্য + পাওনা − দেনা। লাভ = বিক্রয়ের লাভ − খরচ।",
    Modifier.padding(12.dp), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
)

@Composable
fun RowScope.ExportButtonContent() {
    Icon(Icons.Default.Download, contentDescription = null)
    Text("CSV")
}

/** Writes the rows (date, type, party, amount, id) to a CSV file in the app's files and says where. */
fun exportSummaryToCsv(context: Context, rows: List<Map<String, Any>>, scope: CoroutineScope) {
    scope.launch(Dispatchers.IO) {
        val file = File(context.getExternalFilesDir(null) ?: context.filesDir, "report_${System.currentTimeMillis()}.csv")
        file.writeText("date,type,party,amount,id\n" + rows.joinToString("") { tx ->
            listOf(tx["createdAtStr"] ?: tx["createdAt"], tx["type"], tx["customerName"] ?: tx["partyName"] ?: tx["supplierName"],
                tx["totalAmount"] ?: tx["amount"], tx["id"]).joinToString(",") { "\"${(it ?: "").toString().replace("\"", "\"\"")}\"" } + "\n"
        })
        withContext(Dispatchers.Main) { Toast.makeText(context, "CSV: ${file.absolutePath}", Toast.LENGTH_LONG).show() }
    }
}

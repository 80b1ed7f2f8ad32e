/*
 * Prints a sale receipt, either on a Bluetooth thermal printer or through the Android print
 * framework. printReceipt first reads shop details from the transaction map and the printer
 * settings from shared preferences. If thermal mode is on and a printer address is saved, it works
 * out the amounts and hands them to BluetoothPrintHelper on a background coroutine. Otherwise it
 * builds an HTML receipt and loads it into a WebView that is never put on screen. When the page
 * finishes loading, printHtml passes the WebView's print adapter to PrintManager.
 */
package com.galvoro.shop.utils

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object PrintHelper {

    /**
     * tx may be null, and then every field falls back to its default or zero. Each item map is
     * read by key, and missing or wrongly typed values count as absent. The HTML path creates a
     * WebView, which Android requires on the UI thread.
     */
    fun printReceipt(
        context: Context,
        txId: String,
        tx: Map<String, Any?>?,
        items: List<Map<String, Any?>>
    ) {
        // The saved printer address defaults to an empty string, so no saved address and a blank
        // one both lead to the HTML path.
        val prefs = context.getSharedPreferences("pos_prefs", Context.MODE_PRIVATE)
        val isThermalMode = prefs.getBoolean("thermal_mode", false)
        val printerAddress = prefs.getString("printer_address", "")

        // A missing, non-string or whitespace-only name falls back to the default name. The footer
        // text is handled the same way.
        val shopName = (tx?.get("shopName") as? String)
            ?.takeIf { it.isNotBlank() }
            ?: "TORA SHOP"
        val shopPhone = tx?.get("shopPhone") as? String
        val shopAddress = tx?.get("shopAddress") as? String
        val shopLogo = tx?.get("shopLogo") as? String
        // The logo is shown unless showLogo is stored as false. A missing value or one that is not
        // a Boolean counts as true.
        val showLogo = tx?.get("showLogo") as? Boolean ?: true
        val footerText = (tx?.get("footerText") as? String)
            ?.takeIf { it.isNotBlank() }
            ?: "Thank You! Visit Again."

        if (isThermalMode && !printerAddress.isNullOrBlank()) {
            // The stored subtotal wins. Without it, the subtotal is the sum of quantity times
            // sellPriceSnapshot, with missing values as 0. For example, 2 at 50.0 plus 1 with no
            // snapshot gives 100.0. This path does not fall back to sellPrice and does not round.
            val subtotalVal = ((tx?.get("subtotal") as? Number)?.toDouble())
                ?: items.sumOf { ((it["quantity"] as? Number)?.toDouble() ?: 0.0) * ((it["sellPriceSnapshot"] as? Number)?.toDouble() ?: 0.0) }
            // The remaining amounts are passed unrounded, and each is 0.0 when absent.
            val paidVal = ((tx?.get("paidAmount") as? Number)?.toDouble()) ?: 0.0
            val dueVal = ((tx?.get("dueAmount") as? Number)?.toDouble()) ?: 0.0
            val taxVal = ((tx?.get("taxAmount") as? Number)?.toDouble()) ?: 0.0
            val discountVal = ((tx?.get("discountAmount") as? Number)?.toDouble()) ?: 0.0
            val extraChargeVal = ((tx?.get("extraChargeAmount") as? Number)?.toDouble()) ?: 0.0

            // Connecting and printing run on the IO dispatcher, so this method returns before the
            // receipt is sent. A connection is attempted only when none is open. One receipt at a
            // time holds the shared printer connection, so two prints neither interleave nor
            // close each other's socket.
            CoroutineScope(Dispatchers.IO).launch { synchronized(BluetoothPrintHelper) {
                if (!BluetoothPrintHelper.isConnected()) {
                    BluetoothPrintHelper.connectToDevice(context, printerAddress)
                }
                BluetoothPrintHelper.printReceipt(
                    shopName,
                    shopPhone,
                    shopAddress,
                    txId,
                    items,
                    subtotalVal,
                    paidVal,
                    dueVal,
                    taxVal,
                    discountVal,
                    extraChargeVal,
                    footerText
                )
            } }
            // Returning here skips the HTML path. The launched coroutine keeps running after this
            // method has returned.
            return
        }

        // The WebView is created before the HTML is built and is never attached to a layout. It
        // exists only to render the page and supply a print adapter.
        val webView = WebView(context)
        
        val customerName = tx?.get("customerName")?.toString() ?: ""
        val customerPhone = tx?.get("customerPhone")?.toString() ?: ""
        // A missing payment type prints as CASH. Any other value prints in upper case.
        val paymentType = tx?.get("paymentType")?.toString()?.uppercase() ?: "CASH"
        
        // These amounts go through AppUtils.roundToTwo before they are shown. They are printed as
        // stored and are not worked out from the item lines.
        val paidVal = AppUtils.roundToTwo(((tx?.get("paidAmount") as? Number)?.toDouble()) ?: 0.0)
        val dueVal = AppUtils.roundToTwo(((tx?.get("dueAmount") as? Number)?.toDouble()) ?: 0.0)
        val taxVal = AppUtils.roundToTwo(((tx?.get("taxAmount") as? Number)?.toDouble()) ?: 0.0)
        val discountVal = AppUtils.roundToTwo(((tx?.get("discountAmount") as? Number)?.toDouble()) ?: 0.0)
        val extraChargeVal = AppUtils.roundToTwo(((tx?.get("extraChargeAmount") as? Number)?.toDouble()) ?: 0.0)
        
        // createdAt is used only when it is a Firestore Timestamp. Otherwise the current time is
        // printed. The pattern uses a 12-hour clock with an AM/PM marker in the device locale.
        val dateStr = (tx?.get("createdAt") as? Timestamp)?.toDate()
            ?.let { SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault()).format(it) } 
            ?: SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault()).format(Date())
        
        var rowsHtmlStr = ""
        var calculatedTotal = 0.0
        // The product name is taken from the first non-blank of nameSnapshot and productName, and
        // is "Unknown" when neither has one.
        items.forEach { item ->
            val productName = item["nameSnapshot"]?.toString().takeIf { it?.isNotBlank() == true }
                ?: item["productName"]?.toString().takeIf { it?.isNotBlank() == true }
                ?: "Unknown"
                
            // toInt drops any fraction, so a quantity of 1.5 becomes 1 and is used both in the
            // line text and in the line total.
            val qty = (item["quantity"] as? Number)?.toInt() ?: 0
            val price = (item["sellPriceSnapshot"] as? Number)?.toDouble() ?: (item["sellPrice"] as? Number)?.toDouble() ?: 0.0
            
            // With a positive quantity, the line total is quantity times price. Otherwise it is
            // the stored totalPrice. For example, 3 x 12.5 gives 37.5, and a quantity of 0 with
            // totalPrice 40 gives 40.0.
            val lineTotal = AppUtils.roundToTwo(if (qty > 0) qty * price else ((item["totalPrice"] as? Number)?.toDouble() ?: 0.0))
            // The receipt's subtotal is this running sum of rounded line totals. On this path,
            // tx's stored subtotal is never read.
            calculatedTotal += lineTotal
            
            rowsHtmlStr += "<tr>" +
                "<td style='padding: 5px; border-bottom: 1px dashed #ccc;'>${productName} <br> <small>${qty} x ${price}</small></td>" +
                "<td style='padding: 5px; text-align: right; border-bottom: 1px dashed #ccc;'>${lineTotal}</td>" +
                "</tr>"
        }

        // The total is the subtotal minus the discount plus tax and extra charge. For example, 100
        // - 10 + 5 + 2 gives 97.0.
        val finalTotal = AppUtils.roundToTwo(calculatedTotal - discountVal + taxVal + extraChargeVal)

        // The logo string is used directly as the body of a JPEG data URI. It is shown only when
        // enabled and non-blank.
        val logoHtml = if (showLogo && !shopLogo.isNullOrBlank()) {
            "<div style='text-align: center; margin-bottom: 10px;'><img src='data:image/jpeg;base64,$shopLogo' style='max-width: 80px; max-height: 80px;'></div>"
        } else { "" }

        val shopAddressHtml = if (!shopAddress.isNullOrBlank()) "<p>$shopAddress</p>" else ""
        val shopPhoneHtml = if (!shopPhone.isNullOrBlank()) "<p>Phone: $shopPhone</p>" else ""
        // The customer line appears when either the name or the phone is non-blank. The other one
        // then prints empty beside the dash.
        val custInfoStr = if (customerName.isNotBlank() || customerPhone.isNotBlank()) "<b>Customer:</b> $customerName - $customerPhone" else ""
        // Discount, tax and extra-charge rows appear only for amounts above zero. The subtotal,
        // total, paid and due rows are always printed.
        val discountRow = if (discountVal > 0) "<tr><td>ডিসকাউন্ট:</td><td>- ৳ $discountVal</td></tr>" else ""
        val taxRow = if (taxVal > 0) "<tr><td>ট্যাক্স:</td><td>+ ৳ $taxVal</td></tr>" else ""
        val extraChargeRow = if (extraChargeVal > 0) "<tr><td>অতিরিক্ত চার্জ:</td><td>+ ৳ $extraChargeVal</td></tr>" else ""

        // Declaring utf-8 here, and passing UTF-8 when the page is loaded, lets the Bengali labels
        // and the taka sign render correctly.
        val htmlData = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="utf-8">
                <title>Receipt</title>
                <style>
                    body { font-family: sans-serif; font-size: 14px; margin: 0; padding: 20px; color: #000; }
                    .header { text-align: center; margin-bottom: 20px; }
                    .header h2 { margin: 5px 0; }
                    .header p { margin: 2px 0; font-size: 12px; }
                    .info { margin-bottom: 20px; font-size: 12px; }
                    table { width: 100%; border-collapse: collapse; }
                    th { text-align: left; padding: 5px; border-bottom: 2px solid #000; }
                    .totals { width: 100%; margin-top: 20px; text-align: right; border-collapse: collapse; }
                    .totals td { padding: 5px; }
                    .totals tr.border-top td { border-top: 2px solid #000; }
                    .footer { text-align: center; margin-top: 30px; font-size: 12px; border-top: 1px solid #ccc; padding-top: 10px; }
                </style>
            </head>
            <body>
                $logoHtml
                <div class="header">
                    <h2>${shopName}</h2>
                    ${shopAddressHtml}
                    ${shopPhoneHtml}
                    <p style='margin-top: 10px; font-weight: bold;'>Receipt / Invoice</p>
                    <p style='font-size: 11px; margin: 0;'>$dateStr</p>
                </div>
                <div class="info">
                    <b>Invoice ID:</b> $txId<br>
                    <b>Payment:</b> $paymentType<br>
                    $custInfoStr
                </div>
                <table>
                    <thead>
                        <tr>
                            <th>Item</th>
                            <th style='text-align: right;'>Amount</th>
                        </tr>
                    </thead>
                    <tbody>
                        $rowsHtmlStr
                    </tbody>
                </table>
                <table class="totals">
                    <tr>
                        <td width="70%">উপমোট (Subtotal):</td>
                        <td>৳ $calculatedTotal</td>
                    </tr>
                    $discountRow
                    $taxRow
                    $extraChargeRow
                    <tr class="border-top">
                        <td><b>সর্বমোট (Total):</b></td>
                        <td><b>৳ $finalTotal</b></td>
                    </tr>
                    <tr>
                        <td>পরিশোধিত (Paid):</td>
                        <td>৳ $paidVal</td>
                    </tr>
                    <tr class="border-top">
                        <td><b style='color: #d32f2f;'>মোট বকেয়া (Due):</b></td>
                        <td><b style='color: #d32f2f;'>৳ $dueVal</b></td>
                    </tr>
                </table>
                <div class="footer">
                    <p>$footerText</p>
                </div>
            </body>
            </html>
        """.trimIndent()

        // Printing waits for onPageFinished so that the adapter renders the loaded receipt and not
        // an empty page. The client is set before the load call so the callback cannot be missed.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                printHtml(context, webView, "Receipt_" + txId)
            }
        }
        webView.loadDataWithBaseURL(null, htmlData, "text/HTML", "UTF-8", null)
    }

    /**
     * Returns without printing if the print service cannot be obtained as a PrintManager.
     * documentName is used both as the job name and as the adapter's document name. The default
     * attributes leave paper and layout choices to the system print dialog.
     */
    private fun printHtml(context: Context, webView: WebView, documentName: String) {
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return
        val printAdapter = webView.createPrintDocumentAdapter(documentName)
        printManager.print(documentName, printAdapter, PrintAttributes.Builder().build())
    }
}

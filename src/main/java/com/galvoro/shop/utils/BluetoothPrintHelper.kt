/*
 * Keeps one Bluetooth RFCOMM connection to a printer in shared object state and writes text and
 * control bytes to it. Every write goes through the stored outputStream, which stays null until
 * connectToDevice succeeds. Until then, print calls do nothing. printReceipt builds a whole
 * receipt by mixing formatting calls with printText, and returns early when the socket is not
 * connected. I/O errors are logged and swallowed rather than thrown, so only connectToDevice's
 * Boolean tells the caller of a failure.
 */
package com.galvoro.shop.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Bluetooth Printer Helper
 */
object BluetoothPrintHelper {

    /**
     * Shared by all callers; each connectToDevice replaces both fields, so only one printer is
     * connected at a time.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null

    private val PRINTER_UUID: UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Get paired devices */
    fun getPairedDevices(context: Context): List<BluetoothDevice> {
        val manager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter: BluetoothAdapter? = manager.adapter
        // Returns an empty list when there is no Bluetooth adapter or bondedDevices is null.
        return adapter?.bondedDevices?.toList() ?: emptyList()
    }

    /** Connect to a device by MAC address */
    fun connectToDevice(context: Context, address: String): Boolean {
        val manager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter: BluetoothAdapter? = manager.adapter
        // Without an adapter this returns false before any socket is touched.
        val device = adapter?.getRemoteDevice(address) ?: return false

        return try {
            bluetoothSocket?.close()
            bluetoothSocket =
                device.createRfcommSocketToServiceRecord(PRINTER_UUID)
            // connect() blocks until the link is made or fails, so it should not run on the main
            // thread; a failure lands in the catch and returns false.
            bluetoothSocket?.connect()
            outputStream = bluetoothSocket?.outputStream
            true
        } catch (e: Exception) {
            Log.e("BT_PRINT", "Connection failed", e)
            false
        }
    }

    /** Check connection status */
    fun isConnected(): Boolean =
        bluetoothSocket?.isConnected == true

    /** Disconnect */
    fun disconnect() {
        try {
            outputStream?.close()
            bluetoothSocket?.close()
        } catch (e: Exception) {
            Log.e("BT_PRINT", "Disconnect error", e)
        }
    }

    /** Simple text print */
    fun printText(text: String) {
        try {
            outputStream?.write(text.toByteArray())
            outputStream?.flush()
        } catch (e: Exception) {
            Log.e("BT_PRINT", "Print error", e)
        }
    }

    /** Printer config */
    fun printConfig(context: Context) {
        sendBytes(byteArrayOf())
    }

    /** Send raw bytes */
    fun sendBytes(bytes: ByteArray) {
        try {
            outputStream?.write(bytes)
            outputStream?.flush()
        } catch (e: Exception) {
            Log.e("BT_PRINT", "Send bytes error", e)
        }
    }

    // ESC/POS low-level helpers
    fun setAlignCenter() { sendBytes(byteArrayOf()) }
    fun setAlignLeft()   { sendBytes(byteArrayOf()) }
    fun setAlignRight()  { sendBytes(byteArrayOf()) }

    fun setBoldOn()  { sendBytes(byteArrayOf()) }
    fun setBoldOff() { sendBytes(byteArrayOf()) }

    fun setFontSize(size: Int) {
        // Only the low 8 bits of size survive toByte: 17 stays 17, while 256 wraps to 0.
        val sizeByte = size.toByte()
        sendBytes(byteArrayOf(29, 33, sizeByte))
    }

    fun lineFeed() { sendBytes(byteArrayOf()) }

    fun feedPaper(lines: Int) {
        val n = lines.toByte()
        sendBytes(byteArrayOf(27, 100, n))
    }

    // Full receipt printer
    fun printReceipt(
        shopName: String,
        shopPhone: String? = null,
        shopAddress: String? = null,
        txId: String,
        items: List<Map<String, Any?>>,
        subtotal: Double,
        paid: Double,
        due: Double,
        tax: Double = 0.0,
        disc: Double = 0.0,
        extra: Double = 0.0,
        footerText: String? = null
    ) {
        // Prints nothing when no socket is connected, and gives the caller no error signal.
        if (!isConnected()) return

        try {
            // Header
            setAlignCenter()
            setBoldOn()
            setFontSize(17)
            printText("$shopName\n")
            setFontSize(0)
            setBoldOff()

            if (!shopAddress.isNullOrBlank()) printText("$shopAddress\n")
            if (!shopPhone.isNullOrBlank())   printText("Phone: $shopPhone\n")
            printText("Invoice: $txId\n")
            printText("Date: ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(Date())}\n")
            printText("")

            // Items
            for (item in items) {
                setAlignLeft()
                // Item maps are read by key. A missing nameSnapshot prints Unknown, and every name
                // is padded and then cut to exactly 20 characters.
                val name = (item["nameSnapshot"]?.toString() ?: "Unknown").padEnd(20, ' ')
                val qty = (item["quantity"] as? Number)?.toInt() ?: 0
                val price = (item["sellPriceSnapshot"] as? Number)?.toDouble() ?: 0.0
                // Quantity times snapshot price is used first, and totalPrice is read only when
                // quantity is zero, missing or not a number. For example, 2 at 15.5 prints 31.0,
                // while quantity 0 with totalPrice 40 prints 40.0.
                val calculatedTotal = if (qty > 0) (qty * price) else ((item["totalPrice"] as? Number)?.toDouble() ?: 0.0)

                printText("${name.take(20)}\n")
                setAlignRight()
                printText("   ${qty} x ${price} = ${AppUtils.roundToTwo(calculatedTotal)}\n")
            }

            printText("")

            // Totals
            setAlignRight()
            // Totals are printed as raw Double strings, not through AppUtils.formatPrice, so 10.0
            // shows as 10.0. Discount, tax and extra lines appear only for positive amounts.
            printText("Subtotal: $subtotal\n")
            if (disc > 0) printText("Discount: -$disc\n")
            if (tax > 0) printText("Tax: +$tax\n")
            if (extra > 0) printText("Extra: +$extra\n")

            printText("")
            setBoldOn()
            printText("Paid: \u09F3$paid\n")
            printText("Due: \u09F3$due\n")
            setBoldOff()

            // Footer
            lineFeed()
            setAlignCenter()
            printText(if (!footerText.isNullOrBlank()) "$footerText\n" else "Thank You!\n")

            // Final margin
            printText("\n\n\n")
            feedPaper(3)
            feedPaper(3)

        } catch (e: Exception) {
            Log.e("BT_PRINT", "Receipt printing failed", e)
        }
    }
}

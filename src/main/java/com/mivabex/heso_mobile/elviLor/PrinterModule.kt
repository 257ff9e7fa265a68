/*
 * Exposes printer operations to JavaScript as the React Native module "PrinterModule". Most
 * methods forward to PrinterManager and resolve the Promise with a Boolean, turning exceptions
 * into false instead of a rejection. addPrinter, removePrinter and listUsbDevices reject with an
 * error code instead. print resolves with a map built from PrintResult once the worker calls back.
 * getSizeOfBimap renders HTML on a background thread and resolves with the length of the ESC/POS
 * raster bytes.
 */
package com.mivabex.heso_mobile.elviLor

import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import android.util.Log
import com.dantsu.escposprinter.EscPosPrinterCommands
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.izettle.html2bitmap.Html2Bitmap
import com.izettle.html2bitmap.content.WebViewContent

class PrinterModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "PrinterModule"

    @ReactMethod
    fun listUsbDevices(promise: Promise) {
        try {
            val manager = reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceList = manager.deviceList

            val array = Arguments.createArray()

            // Each attached USB device becomes one map of identifiers. With no devices attached,
            // the promise resolves an empty array.
            for (device in deviceList.values) {
                val obj = Arguments.createMap().apply {
                    putString("deviceName", device.deviceName)
                    putInt("vendorId", device.vendorId)
                    putInt("productId", device.productId)
                    putInt("deviceId", device.deviceId)
                    putInt("deviceClass", device.deviceClass)
                }
                array.pushMap(obj)
            }

            promise.resolve(array)

        } catch (e: Exception) {
            promise.reject("USB_LIST_ERROR", e)
        }
    }

    @ReactMethod
    fun addPrinter(id: String, host: String, port: Int, promise: Promise) {
        // PrinterManager.addPrinter returns false only when it caught an exception, so ADD_FAILED
        // signals an error during worker setup.
        if (PrinterManager.addPrinter(id, host, port, reactApplicationContext)) {
            promise.resolve(true);
        } else {
            promise.reject("ADD_FAILED", "Failed to add printer")
        }
    }

    @ReactMethod
    fun removePrinter(id: String, promise: Promise) {
        try {
            PrinterManager.removePrinter(id)
            promise.resolve(true);
        } catch (e: Exception) {
            promise.reject("REMOVE_FAILED", "Failed to REMOVE printer")
        }

    }

    @ReactMethod
    fun disConnectPrinter(id: String, promise: Promise) {
        try {
            // Resolves true even for an unknown id, because disconnectPrinter never returns false.
            promise.resolve(PrinterManager.disconnectPrinter(id))
        } catch (e: Exception){
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun connectPrinter(id: String, promise: Promise) {
        try {
            // A false result covers both an unregistered id and a connect attempt that fails.
            if (PrinterManager.connectPrinter(id)) {
                promise.resolve(true)
            } else {
                promise.resolve(false)
            }
        } catch (e: Exception) {
            promise.resolve(false)
        }

    }

    @ReactMethod
    fun printSelfTest(id: String, promise: Promise) {
        try {
            if (PrinterManager.printSelfTest(id)) {
                promise.resolve(true)
            } else {
                promise.resolve(false)
            }
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun print(id: String, contents: ReadableArray, widthPx: Int, type: String, promise: Promise) {
        // Both branches resolve, so JavaScript sees a print failure as status false inside the map
        // and never as a rejection. The promise settles when the callback runs: at once for an
        // unknown id, otherwise whenever the worker finishes the job.
        PrinterManager.print(id, contents, widthPx, type) { printStatus ->
            if (printStatus.status) {
                promise.resolve(printResultToMap(printStatus));
            } else {
                promise.resolve(printResultToMap(printStatus));
            }
        }
    }

    /**
     * Keys here are the field names JavaScript reads from the print result.
     */
    private fun printResultToMap(result: PrintResult): WritableMap {
        return Arguments.createMap().apply {
            putBoolean("status", result.status)
            putInt("imageLength", result.imageLength)
            putString("type",result.type)
        }
    }

    @ReactMethod
    fun getSizeOfBimap(content: String, promise: Promise) {

        // Resolves 0 when rendering yields no bitmap or throws. The promise is settled from the
        // background thread started by htmlToBitmap.
        htmlToBitmap(reactApplicationContext, content, 580) { bitmap ->
            if (bitmap != null) {
                val bitmapBytes = EscPosPrinterCommands.bitmapToBytes(
                    bitmap,
                    false
                )
                promise.resolve(bitmapBytes.size)
            } else {
                Log.d("Printer", "Bitmap is empty")
                promise.resolve(0)
            }
        }
    }

    private fun htmlToBitmap(
        context: Context,
        html: String,
        widthPx: Int,
        callback: (Bitmap?) -> Unit
    ) {
        // A new thread is started per call, so rendering does not run on the calling thread. The
        // callback runs on that new thread, not on the bridge thread that made the call.
        Thread {
            try {
                val bitmap = Html2Bitmap.Builder()
                    .setContext(context)
                    .setContent(WebViewContent.html(html))
                    .setBitmapWidth(384)
                    .build()
                    .bitmap

                callback(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                // Exceptions are reported as a null bitmap, so callers get a single
                // nullable-result path instead of an error.
                callback(null)
            }
        }.start()
    }

}

/*
 * Maps printer ids to PrinterWorker instances, and each call looks up the worker by id and
 * delegates to it. print queues a PrintJob on the worker and reports failure at once when no
 * worker is registered. addPrinter keeps a worker whose host is unchanged and otherwise stops and
 * replaces it.
 */
package com.mivabex.heso_mobile.elviLor

import android.content.Context
import com.facebook.react.bridge.ReadableArray
import java.util.concurrent.ConcurrentHashMap

object PrinterManager {

    private val printers = ConcurrentHashMap<String, PrinterWorker>()

    fun print(printerId:String,contents:ReadableArray,width:Int,type:String, callBackOnPrintFinish: ((PrintResult) -> Unit)) {
        val worker = printers[printerId];
        if (worker != null) {
            worker.addJob(PrintJob(printerId, width, contents,type,callBackOnPrintFinish))
        } else {
            // An unknown id calls the callback synchronously on the caller's thread with a failed
            // result and image length 0.
            callBackOnPrintFinish(PrintResult(false,0));
        }
    }

    fun addPrinter(id: String, host: String, port: Int, context: Context):Boolean {
       return try {

            // Only the host is compared, so the same id and host with a different port keeps the
            // existing worker and port.
            val existing = printers[id]

            // Kalau printer lama, host sama → tidak perlu double
            if (existing != null && host == existing.getHost()) {
                true
            } else {
                // The old worker is stopped and unregistered before the new one is stored, so an
                // id never maps to two running workers.
                removePrinter(id)

                val worker = PrinterWorker(context, id, host, port)
                printers[id] = worker
                worker.start()

                true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun connectPrinter(id: String):Boolean {
        return  printers[id]?.connect() ?: false;
    }

    fun disconnectPrinter(id: String):Boolean {
        printers[id]?.disconnect()
        // Returns true whether or not the id was registered.
        return true;
    }

    fun removeExistingConnection(id: String){
        printers[id]?.removeExistingConnection()
    }

    fun removePrinter(id: String) {
        printers[id]?.stopWorker()
        printers.remove(id)
    }

    fun printSelfTest(id: String):Boolean {
        return printers[id]?.printSelfTest() ?: false
    }


}

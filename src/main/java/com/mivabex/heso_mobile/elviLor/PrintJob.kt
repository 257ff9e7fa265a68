/*
 * Renders HTML strings to bitmaps with Html2Bitmap and sends them to an ESC/POS printer as raster
 * images, reporting the outcome through a PrintResult callback. print() picks one of three paths:
 * a cash-box command that answers at once, a single HTML string rendered on its own thread and
 * printed inside the render callback, or several strings handed to a coroutine that renders and
 * prints them one after another. Each image is wrapped by a combine helper that appends feed, cut,
 * buzzer and reset bytes as needed. Apart from the cash box, results arrive on a background
 * thread, after print() has already returned.
 */
package com.mivabex.heso_mobile.elviLor

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.provider.MediaStore
import android.util.Log
import com.dantsu.escposprinter.EscPosPrinterCommands
import com.dantsu.escposprinter.connection.tcp.TcpConnection
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import com.facebook.react.bridge.ReadableArray
import com.izettle.html2bitmap.Html2Bitmap
import com.izettle.html2bitmap.content.WebViewContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.net.SocketException
import java.util.Locale
import kotlin.coroutines.resume

/**
 * One print request; print() reads printWidth, contents and type, and reports through its
 * callbackPrint argument rather than through the callback field.
 */
data class PrintJob(
    val printerId: String,
    val printWidth: Int,
    val contents: ReadableArray,
    val type: String,
    val callback: (PrintResult) -> Unit
) {
    // ESC @ = 1b 40
    val RESET_PRINTER = byteArrayOf(0x1B, 0x40)

    /**
     * The outer catch only sees exceptions raised before work moves off this thread. With an empty
     * contents array, for example, getString(0) throws and the caller gets PrintResult(false, 0).
     * Failures inside the render thread or the coroutine are reported by those paths instead.
     */
    @Throws(EscPosConnectionException::class)
    fun print(
        printer: EscPosPrinterCommands?,
        connection: TcpConnection?,
        context: Context,
        callbackPrint: (PrintResult) -> Unit
    ) {
        // Locale.ROOT keeps the upper-casing independent of the device language, so
        // "open_cash_box" matches too. With a null printer nothing is sent, but success is still
        // reported.
        if (type.uppercase(Locale.ROOT) == "OPEN_CASH_BOX") {
            printer?.openCashBox()
            Log.i("Printer", "Cash box opened")
            callbackPrint(PrintResult(true, 1))
            return
        }

        try {
            if (contents.size() > 1) {
                Log.i("Printer", "Start to print detail shift")
                // A fresh scope is created for every call and tied to no lifecycle, so print()
                // returns right away and the result comes later through the lambda.
                CoroutineScope(Dispatchers.IO).launch {
                    processBitmapsSequentially(
                        printer,
                        connection,
                        context,
                        contents,
                        printWidth
                    )
                    { printByteSize, printed ->
                        Log.i("Printer", "Finished printing, total bytes: $printByteSize")
                        callbackPrint(PrintResult(printed, printByteSize))
                    }
                }
            } else {
                // This branch holds exactly one string, because the branch above took every size
                // above one.
                val html = contents.getString(0)
                // Captured and set inside the lambda; it is the bitmap's in-memory byteCount, not
                // the number of bytes sent. A 576x1000 bitmap at 4 bytes per pixel gives
                // 2,304,000.
                var printByteSize = 0;
                Log.i("Printer", "content type: ${type}")
                Log.d("ReactNative", "content type: ${type}")
                // The lambda runs on the thread started by htmlToBitmap, so printing and
                // callbackPrint both happen there.
                htmlToBitmap(context, html, printWidth, type) { bitmap ->
                    if (bitmap != null && bitmap.byteCount > 0) {
                        printByteSize = bitmap.byteCount;
                        var stream = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                        Log.i("Printer", "start to printing")
                        Log.d(
                            "PrintDebug",
                            "Bitmap size: ${bitmap.width}x${bitmap.height}"
                        )
                        try {
                            when (type.uppercase(Locale.ROOT)) {
                                "INVOICE" -> {
                                    // A -90 degree turn swaps the sides: the 1350 px wide invoice
                                    // render becomes 1350 px tall, and its former height becomes
                                    // the printed width.
                                    val matrix = Matrix().apply { postRotate(-90f) }
                                    val rotatedBitmap = Bitmap.createBitmap(
                                        bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                                    )
                                    printer?.printImage(combinePrintAndCutPaper(rotatedBitmap))
                                }

                                "MEAL_TICKET", "KITCHEN_TICKET" -> {
                                    // A 180 degree turn prints the ticket upside down while
                                    // keeping its width.
                                    val matrix = Matrix().apply { postRotate(180f) }
                                    val rotatedBitmap = Bitmap.createBitmap(
                                        bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                                    )
                                    printer?.printImage(combinePrintAndCutPaper(rotatedBitmap))
                                }

                                else -> {
                                    printer?.printImage(combinePrintAndCutPaper(bitmap))
                                }
                            }
                        } catch (e: EscPosConnectionException) {
                            // Only connection and socket errors are reported here as
                            // NETWORK_ISSUE. Any other exception reaches htmlToBitmap's catch,
                            // which calls this lambda again with null and so ends in
                            // PrintResult(false, 0).
                            Log.e(
                                "EscPosConnectionException",
                                "connection issue while printing"
                            )
                            callbackPrint(
                                PrintResult(
                                    false,
                                    printByteSize,
                                    "NETWORK_ISSUE"
                                )
                            )
                            Log.e("Printer", "end with error printing")
                            // Leaves only the lambda, so the success report below is not sent as
                            // well.
                            return@htmlToBitmap;
                        } catch (e: SocketException) {
                            Log.e(
                                "SocketException",
                                "connection issue while printing"
                            )
                            callbackPrint(
                                PrintResult(
                                    false,
                                    printByteSize,
                                    "NETWORK_ISSUE"
                                )
                            )
                            Log.e("Printer", "end with error printing")
                            return@htmlToBitmap;
                        }
                        Log.i("Printer", "end of printing")
                        callbackPrint(PrintResult(true, printByteSize))
                    } else {
                        Log.d("Printer", "Bitmap is empty")
                        callbackPrint(PrintResult(false, 0))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("Printer", e.stackTraceToString())
            Log.d("ReactNative", e.stackTraceToString())
            callbackPrint(PrintResult(false, 0))
        }

    }

    /**
     * Pages render and print strictly in order, because each render suspends until its bitmap
     * arrives. Only the last page is cut; the others get the buzzer with no feed. A null render or
     * a print error stops the run and reports it as failed, with the bytes counted so far.
     */
    private suspend fun processBitmapsSequentially(
        printer: EscPosPrinterCommands?,
        connection: TcpConnection?,
        context: Context,
        contents: ReadableArray,
        printWidth: Int,
        onFinish: ((Int, Boolean) -> Unit)? = null
    ) = withContext(Dispatchers.IO) {

        // Filled with every page that renders, in page order.
        val bitmaps = ArrayList<Bitmap?>()
        val size = contents.size()
        var printByteSize = 0;

        for (i in 0 until size) {
            val html = contents.getString(i)

            // Suspend until callback returns bitmap
            val result = suspendCancellableCoroutine<Bitmap?> { cont ->
                htmlToBitmap(context, html, printWidth, type) { bitmap ->
                    if (cont.isActive)
                        // The isActive check keeps a late render from resuming a coroutine that
                        // has already been cancelled.
                        cont.resume(bitmap)
                }
            }

            // Stop if any bitmap is null
            if (result == null) {
                Log.w("Printer", "Bitmap is null at index $i, stopping...")
                onFinish?.invoke(printByteSize, false)
                return@withContext
            }

            try {
                // Counted before printing, so a page that fails still adds to the total. With
                // three pages of 2,000,000 each and a failure on the second, onFinish gets
                // (4,000,000, false).
                printByteSize += result.byteCount;
                bitmaps.add(result)
                // Invoice pages render 1350 px wide and, as in print(), turn -90 degrees to fit.
                val page = if (type.uppercase(Locale.ROOT) != "INVOICE") result else Bitmap.createBitmap(
                    result, 0, 0, result.width, result.height, Matrix().apply { postRotate(-90f) }, true
                )

                // Only the last index gets the cut. Earlier pages use the no-feed variant, so the
                // next page prints directly below them on the same strip.
                if (i == contents.size() - 1) {
                    printer?.printImage(combinePrintAndCutPaper(page))  // Print the bitmap here
                } else {
                    printer?.printImage(combinePrintWithSoundNoFeed(page))
                }
                Log.w("Printer", "Bitmap printed for page $i")
            } catch (e: Exception) {
                Log.e("Printer", "Error printing index $i: ${e.message}")
                onFinish?.invoke(printByteSize, false)
                return@withContext
            }
        }

        Log.w("Printer", "All pages printed")
        onFinish?.invoke(printByteSize, true)
    }

    /**
     * Layout is image bytes, three line feeds, buzzer, then reset. Each copy's offset is the sum
     * of the sizes copied before it, and the array is sized to the exact total.
     */
    private fun combinePrintWithSound(bitmapData: Bitmap): ByteArray {
        val bitmapBytes: ByteArray =
            EscPosPrinterCommands.bitmapToBytes(bitmapData, false)

        val feedBytes = byteArrayOf(0x0A, 0x0A, 0x0A) // three line feeds

        // Buzzer: ESC B
        val buzzerOnBytes = byteArrayOf(0x1B, 0x42, 0x03, 0x02)
        val combinedBytes =
            ByteArray(bitmapBytes.size + feedBytes.size + buzzerOnBytes.size + RESET_PRINTER.size)
        System.arraycopy(bitmapBytes, 0, combinedBytes, 0, bitmapBytes.size)
        System.arraycopy(feedBytes, 0, combinedBytes, bitmapBytes.size, feedBytes.size)
        System.arraycopy(
            buzzerOnBytes,
            0,
            combinedBytes,
            bitmapBytes.size + feedBytes.size,
            buzzerOnBytes.size
        )
        System.arraycopy(
            RESET_PRINTER,
            0,
            combinedBytes,
            bitmapBytes.size + feedBytes.size + buzzerOnBytes.size,
            RESET_PRINTER.size
        )
        return combinedBytes;
    }

    /**
     * Same as combinePrintWithSound but without the feeds, so consecutive pages join with no blank
     * gap.
     */
    private fun combinePrintWithSoundNoFeed(bitmapData: Bitmap): ByteArray {
        val bitmapBytes: ByteArray =
            EscPosPrinterCommands.bitmapToBytes(bitmapData, false)

        // Buzzer: ESC B
        val buzzerOnBytes = byteArrayOf(0x1B, 0x42, 0x03, 0x02)
        val combinedBytes =
            ByteArray(bitmapBytes.size + buzzerOnBytes.size + RESET_PRINTER.size)
        System.arraycopy(bitmapBytes, 0, combinedBytes, 0, bitmapBytes.size)
        System.arraycopy(
            buzzerOnBytes, 0, combinedBytes, bitmapBytes.size, buzzerOnBytes.size
        )
        System.arraycopy(
            RESET_PRINTER, 0, combinedBytes, bitmapBytes.size + buzzerOnBytes.size, RESET_PRINTER.size
        )
        return combinedBytes;
    }

    /**
     * The image is followed by three line feeds, then the cut, buzzer and reset. With 1000 image
     * bytes, the feeds sit at 1000 to 1002, the cut at 1003 to 1005, the buzzer at 1006 to 1009
     * and the reset at 1010 to 1011, for 1012 bytes in total.
     */
    private fun combinePrintAndCutPaper(bitmapData: Bitmap): ByteArray {
        val bitmapBytes: ByteArray =
            EscPosPrinterCommands.bitmapToBytes(bitmapData, false)

        val feedBytes = byteArrayOf(0x0A, 0x0A, 0x0A) // three line feeds
        val cutBytes = byteArrayOf(0x1D, 0x56, 0x01) // cut: GS V 1

        // Buzzer: ESC B
        val buzzerOnBytes = byteArrayOf(0x1B, 0x42, 0x03, 0x02)

        val combinedBytes =
            ByteArray(bitmapBytes.size + feedBytes.size + cutBytes.size + buzzerOnBytes.size + RESET_PRINTER.size)
        System.arraycopy(bitmapBytes, 0, combinedBytes, 0, bitmapBytes.size)
        System.arraycopy(feedBytes, 0, combinedBytes, bitmapBytes.size, feedBytes.size)
        System.arraycopy(
            cutBytes, 0, combinedBytes, bitmapBytes.size + feedBytes.size, cutBytes.size
        )
        System.arraycopy(
            buzzerOnBytes,
            0,
            combinedBytes,
            bitmapBytes.size + feedBytes.size + cutBytes.size,
            buzzerOnBytes.size
        )

        // reset printer state
        System.arraycopy(
            RESET_PRINTER,
            0,
            combinedBytes,
            bitmapBytes.size + feedBytes.size + cutBytes.size + buzzerOnBytes.size,
            RESET_PRINTER.size
        )
        return combinedBytes;
    }

    private fun selfTest(): ByteArray {
        return byteArrayOf(0x1F, 0x11, 0x04)
    }

    /**
     * Starts a new thread per call because getBitmap() blocks until the page renders or the 5000
     * ms timeout passes. Invoices always render 1350 px wide, at zoom 80 when widthPx is 384 and
     * 100 otherwise. Other types render at widthPx, at zoom 90 for 384 and 100 otherwise.
     */
    private fun htmlToBitmap(
        context: Context,
        html: String,
        widthPx: Int,
        type: String,
        callback: (Bitmap?) -> Unit
    ) {
        Thread {
            try {
                val bitmap: Bitmap?
                if (type.uppercase(Locale.ROOT) == "INVOICE") {
                    var zoom = 100;
                    if (widthPx == 384) {
                        zoom = 80;
                    }
                    bitmap =
                        Html2Bitmap.Builder().setContext(context).setContent(WebViewContent.html(html)) // Bitmap width
                            .setBitmapWidth(1350) // Text zoom
                            .setTextZoom(zoom).setTimeout(5000) // Timeout in milliseconds
                            .build().getBitmap()
                } else {
                    var zoom = 100;
                    if (widthPx == 384) {
                        zoom = 90;
                    }
                    bitmap =
                        Html2Bitmap.Builder().setContext(context).setContent(WebViewContent.html(html)) // Bitmap width
                            .setBitmapWidth(widthPx) // Text zoom
                            .setTextZoom(zoom).setTimeout(5000) // Timeout in milliseconds
                            .build().getBitmap()
                }

                // An exception thrown inside callback also lands in the catch below, which then
                // calls callback a second time with null.
                callback(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
            }
        }.start()
    }

    /**
     * Writes the bitmap as a full-quality PNG through the MediaStore. It returns false when the
     * insert gives no URI or no output stream opens; otherwise it returns the result of
     * compress().
     */
    @Throws(FileNotFoundException::class)
    fun saveBitmapToMediaStore(context: Context, bitmap: Bitmap, fileName: String): Boolean {
        val contentResolver = context.contentResolver

        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Both columns exist from Android 10 on only.
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/MyApp")
                // Hides the entry from other apps until the write below finishes.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        return uri?.let { imageUri ->
            val outputStream = contentResolver.openOutputStream(imageUri)
            outputStream.use { stream ->
                val saved = stream?.let { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                // The pending flag is cleared whether or not compress succeeded, so even a failed
                // write becomes visible.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                    contentResolver.update(imageUri, contentValues, null, null)
                }
                // Null when no stream opened, which the elvis operator below turns into false.
                saved
            } ?: false
        } ?: false
    }

    // Merge vertically (stack them top-to-bottom)
    fun mergeBitmapsVertically(bitmaps: List<Bitmap>): Bitmap {
        val width = bitmaps.maxOf { it.width }
        val height = bitmaps.sumOf { it.height }

        val mergedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mergedBitmap)

        // Each bitmap starts where the previous one ended.
        var y = 0
        for (bmp in bitmaps) {
            canvas.drawBitmap(bmp, 0f, y.toFloat(), null)
            y += bmp.height
        }
        return mergedBitmap
    }
}

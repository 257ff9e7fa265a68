/*
 * Tests PrinterModule against a NetworkPrinter on a free local port. The printer logs each command
 * it gets as a text line and saves raster images as PNG files under folder. Each test adds
 * printers through the module's promise methods and prints HTML pages. Because jobs run on
 * PrinterWorker threads, each test waits with eventually until the printer's lines match. tearDown
 * removes both printer ids from the shared PrinterManager and joins the workers, so no worker or
 * printer carries over into the next test.
 */
package com.mivabex.heso_mobile

import android.content.ContentUris
import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.provider.MediaStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.mivabex.heso_mobile.elviLor.PrintJob
import com.mivabex.heso_mobile.elviLor.PrinterManager
import com.mivabex.heso_mobile.elviLor.PrinterModule
import com.mivabex.heso_mobile.elviLor.PrinterWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.NetworkPrinter
import start.usbDevice
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import javax.imageio.ImageIO
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PrinterModuleTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Lazy because folder.root only exists once the rule has run, which is after the constructor;
     * tearDown closes it, so every test makes one.
     */
    private val printer by lazy { NetworkPrinter(0, folder.root) }
    private val context = StartedApp().context
    private val module = context.getNativeModule(PrinterModule::class.java)!!
    private val page = "<h2>HESO Coffee</h2><p>Order 1024<br>2 x Latte 9.00</p>"
    private val afterLastPage = listOf("feed", "feed", "feed", "cut (partial)", "buzzer 3 times, 2 x 50 ms", "reset")

    @After
    fun tearDown() {
        PrinterManager.removePrinter("p1")
        PrinterManager.removePrinter("p2")
        // Gives each worker up to 5 s to end after its printer is removed.
        workers().forEach { it.join(5000) }
        printer.close()
    }

    private fun add(port: Int = printer.port, host: String = "127.0.0.1", id: String = "p1") =
        assertEquals(true, call { module.addPrinter(id, host, port, it) })

    /**
     * Every call prints 384 dots wide; the ReadableMap result is turned into a map so it compares
     * with result().
     */
    private fun print(type: String, vararg pages: String, id: String = "p1"): Map<String, Any> = (call {
        module.print(id, Arguments.createArray().apply { pages.forEach(::pushString) }, 384, type, it)
    } as ReadableMap).toHashMap()

    private fun workers() = Thread.getAllStackTraces().keys.filterIsInstance<PrinterWorker>().filter { it.isAlive }

    /**
     * Binds a free port and closes it at once, giving a port with nothing listening.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    /** Each raster image the printer got: width, height and its PNG. */
    private fun rasters() = printer.received().filter { it.startsWith("raster") }.map {
        // "raster image 384x520 -> /tmp/x.png" gives 384, 520 and that file.
        val (size, file) = it.removePrefix("raster image ").split(" -> ")
        Triple(size.substringBefore('x').toInt(), size.substringAfter('x').toInt(), File(file))
    }

    private fun result(status: Boolean, imageLength: Int, type: String = "") =
        mapOf("status" to status, "imageLength" to imageLength, "type" to type)

    @Test
    fun addPrinterKeepsOrReplacesTheWorkerAndRemovePrinterStopsIt() {
        add()
        val first = workers().single()
        // The same id, host and port keep the worker.
        add()
        assertSame(first, workers().single())
        // A new host for the same id replaces the worker, and the old one ends.
        add(host = "localhost")
        first.join(5000)
        val second = workers().single()
        assertNotSame(first, second)
        assertEquals("localhost", second.getHost())
        assertEquals(true, call { module.removePrinter("p1", it) })
        second.join(5000)
        assertFalse(second.isAlive)
        // After removal, a print finds no printer and gives status false with length 0.
        assertEquals(result(false, 0), print("RECEIPT", page))
    }

    @Test
    fun connectPrinterTellsWhetherThePrinterIsReachable() {
        add()
        assertEquals(true, call { module.connectPrinter("p1", it) })
        assertEquals(true, call { module.disConnectPrinter("p1", it) })
        // An id never added gives false rather than a rejection.
        assertEquals(false, call { module.connectPrinter("unknown", it) })
        add(closedPort(), id = "p2")
        // A known id whose port has nothing listening also gives false.
        assertEquals(false, call { module.connectPrinter("p2", it) })
    }

    @Test
    fun printSelfTestSendsTheTestPageThenFeedsCutsBeepsAndResets() {
        add()
        assertEquals(true, call { module.printSelfTest("p1", it) })
        // takeLast is used because the self-test text lines come before the tail.
        eventually { printer.received().takeLast(6) == afterLastPage }
        assertTrue(printer.received().containsAll(listOf("text: ====== SELF TEST ======", "text: Printer ID: p1")))
    }

    @Test
    fun printOpenCashBoxPulsesTheDrawer() {
        add()
        // There are no pages, yet imageLength comes back as 1.
        assertEquals(result(true, 1), print("OPEN_CASH_BOX"))
        // Only the pulse arrives: no feed, cut or reset follows.
        eventually { printer.received() == listOf("cash drawer pulse, pin 0, 50 ms on, 500 ms off") }
    }

    @Test
    fun printOnePageRendersAndTurnsItByType() {
        add()
        val receipt = print("RECEIPT", page)
        // Seven lines: one raster, then the six lines of the tail.
        eventually { printer.received().size == 7 }
        val (width, height, receiptImage) = rasters().single()
        assertEquals(384, width)
        // imageLength counts four bytes per pixel of the rendered page: 384 wide and 500 high
        // gives 768000.
        assertEquals(result(true, 384 * height * 4), receipt)
        assertEquals(afterLastPage, printer.received().drop(1))

        assertEquals(true, print("MEAL_TICKET", page)["status"])
        eventually { rasters().size == 2 }
        val straight = ImageIO.read(receiptImage)
        val turned = ImageIO.read(rasters()[1].third)
        for (x in 0 until width) for (y in 0 until height) {
            // MEAL_TICKET is the receipt turned 180 degrees: pixel (x, y) of one is pixel
            // (width-1-x, height-1-y) of the other.
            assertEquals(straight.getRGB(x, y), turned.getRGB(width - 1 - x, height - 1 - y))
        }

        val invoice = print("INVOICE", page)
        eventually { rasters().size == 3 }
        val (invoiceWidth, invoiceHeight, invoiceImage) = rasters()[2]
        // The 1350 rendering width ends up as the raster's height after the turn.
        assertEquals(1350, invoiceHeight)
        // The raster width is the rendered height padded to whole bytes: imageLength 1620000 gives
        // 1620000 / 5400 = 300, padded to 304.
        assertEquals(invoiceWidth, ((invoice["imageLength"] as Int) / (1350 * 4) + 7) / 8 * 8)
        // Turned -90: the page's left-aligned lines end up at the bottom.
        val image = ImageIO.read(invoiceImage)
        // Rows that hold at least one pure black pixel.
        val darkRows = (0 until 1350).filter { y -> (0 until invoiceWidth).any { x -> image.getRGB(x, y) and 0xFFFFFF == 0 } }
        assertTrue(darkRows.min() > 1350 / 2)
    }

    @Test
    fun printSeveralPagesInOrderCutsOnlyTheLast() {
        add()
        val result = print("RECEIPT", page, "<p>Thank you</p>")
        // Ten lines: two rasters, the buzzer and reset after the first page, then the six lines of
        // the tail.
        eventually { printer.received().size == 10 }
        val (first, last) = rasters()
        // imageLength adds up both pages: heights 500 and 100 give 600 * 384 * 4 = 921600.
        assertEquals(result(true, (first.second + last.second) * 384 * 4), result)
        assertTrue(first.second > last.second)
        // Between pages there is only the buzzer and a reset: no feed or cut.
        assertEquals(listOf("buzzer 3 times, 2 x 50 ms", "reset"), printer.received().subList(1, 3))
        assertEquals(afterLastPage, printer.received().drop(4))

        // Invoice pages render 1350 wide and are turned -90, as a single invoice page is.
        assertEquals(true, print("INVOICE", page, "<p>Thank you</p>")["status"])
        eventually { rasters().size == 4 }
        assertEquals(listOf(1350, 1350), rasters().drop(2).map { it.second })
    }

    @Test
    fun getSizeOfBimapIsTheRasterLengthAt384Wide() {
        val size = call { module.getSizeOfBimap(page, it) } as Int
        // 8 header bytes plus 48 bytes per row (384 dots / 8), and this page has more than 20
        // rows, so the rest divides evenly by 48.
        assertTrue(size > 8 + 48 * 20)
        assertEquals(0, (size - 8) % 48)
        // A page that renders nothing gives 0, not just a header.
        assertEquals(0, call { module.getSizeOfBimap("<p> </p>", it) })
    }

    @Test
    fun printFailsWithoutContentNetworkOrPrinter() {
        add()
        // A job with no pages fails before anything is sent.
        assertEquals(result(false, 0), print("RECEIPT"))
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val network = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network the job fails without sending.
        connectivity.setActiveNetworkInfo(null)
        assertEquals(result(false, 0), print("RECEIPT", page))
        connectivity.setActiveNetworkInfo(network)
        add(closedPort(), id = "p2")
        assertEquals(result(false, 0), print("RECEIPT", page, id = "p2"))
        // None of the failed jobs above reached the printer.
        assertTrue(printer.received().isEmpty())
        // A page that renders nothing fails the whole multi-page job.
        assertEquals(false, print("RECEIPT", page, "<p> </p>")["status"])
    }

    @Test
    fun printReportsANetworkIssueWhenTheConnectionIsLost() {
        // The printer answers the connection and its liveness probe, then drops the connection.
        val dropping = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Reads the three probe bytes, then linger 0 makes close reset the connection, so the
        // module's next write fails instead of ending cleanly.
        thread { dropping.accept().use { it.getInputStream().readNBytes(3); it.setSoLinger(true, 0) } }
        add(dropping.localPort)
        // The probe succeeds, so the later failure comes from the dropped connection.
        assertEquals(true, call { module.connectPrinter("p1", it) })
        val result = print("RECEIPT", page)
        assertEquals(false, result["status"])
        assertEquals("NETWORK_ISSUE", result["type"])
        dropping.close()
    }

    @Test
    fun listUsbDevicesListsTheAttachedDevices() {
        assertEquals(0, (call { module.listUsbDevices(it) } as ReadableArray).size())
        val usb = shadowOf(context.getSystemService(UsbManager::class.java))
        // Both devices come from usbDevice, which gives them the printer class, 7, as expected
        // below.
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 1208, 3624), true)
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 1305, 8211), true)
        val devices = call { module.listUsbDevices(it) } as ReadableArray
        assertEquals(
            setOf(
                mapOf("deviceName" to "/dev/bus/usb/001/002", "vendorId" to 1208, "productId" to 3624, "deviceId" to 0, "deviceClass" to 7),
                mapOf("deviceName" to "/dev/bus/usb/001/003", "vendorId" to 1305, "productId" to 8211, "deviceId" to 0, "deviceClass" to 7)),
            (0 until devices.size()).map { devices.getMap(it).toHashMap() }.toSet())
    }

    @Test
    fun saveBitmapToMediaStoreWritesAPngAndClearsPending() {
        val resolver = shadowOf(context.contentResolver)
        val stream = ByteArrayOutputStream()
        // The first image inserted gets id 1, so the bytes written to it land in stream.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), stream)
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // PrintJob is built directly with a callback that does nothing; only its save method runs.
        assertTrue(PrintJob("p1", 384, Arguments.createArray(), "RECEIPT") {}.saveBitmapToMediaStore(context, bitmap, "receipt.png"))
        val inserted = resolver.insertStatements.single().contentValues
        assertEquals("receipt.png", inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", inserted.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/MyApp", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // The single update sets IS_PENDING to 0 after the image is written.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        // Bytes 1 to 3 of the PNG signature spell PNG.
        assertEquals("PNG", String(stream.toByteArray(), 1, 3))
    }
}

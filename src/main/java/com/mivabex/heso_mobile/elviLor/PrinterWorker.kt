/*
 * Runs one thread per printer address that drains a queue of print jobs, and also offers a one-off
 * self-test print. For each job, run() checks that the device has a network, then takes a per-host
 * lock and gets a shared printer and connection from PrinterConnectionPool. It registers its use
 * with PrinterConnectionManager, starts the job and waits on a latch until the job's callback
 * fires. After the job it releases its use, and if no other worker holds that host and port, it
 * closes the connection and drops the pool entry. printSelfTest uses the same acquire, release and
 * close order.
 */
package com.mivabex.heso_mobile.elviLor

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.dantsu.escposprinter.EscPosPrinterCommands
import com.dantsu.escposprinter.connection.tcp.TcpConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class PrinterWorker(
  private val context: Context,
  private val printerId: String,
  private val host: String,
  private val port: Int
) : Thread() {
  /**
   * Set only by connect() from the pooled resource and cleared to null when the pool returns none.
   */
  private var printer: EscPosPrinterCommands? = null
  private var connection: TcpConnection? = null
  /**
   * An unbounded queue, so addJob's offer never blocks or rejects.
   */
  private val queue: BlockingQueue<PrintJob> = LinkedBlockingQueue()
  /**
   * Checked once per loop pass in run(); stopWorker clears it.
   */
  private var running = true
  /**
   * Used for pool lookups; removals build a new key with the same host and port.
   */
  private val key = PhysicalPrinterKey(host, port)
  /**
   * True from just before a job or self-test starts until its callback or finally block clears it;
   * other threads can read it directly.
   */
  @JvmField
  @Volatile
  public var isPrinting = false

  fun getHost(): String {
    return host
  }

  /**
   * Returns false if the pool has no resource or throws; on a thrown exception the old printer and
   * connection fields are left as they were.
   */
  fun connect(): Boolean {
    try {
      val printerResource = PrinterConnectionPool.getOrCreatePrinter(key)

      if (printerResource == null) {
        printer = null
        connection = null
        return false
      }

      printer = printerResource.printer;
      connection = printerResource.connection;
      Log.i("Printer", "Connect printer success");
      return true
    } catch (e: Exception) {
      Log.d("ReactNative", e.stackTraceToString())
      e.printStackTrace()
      return false
    }
  }


  /**
   * Closes only the connection this worker holds and does not change PrinterConnectionManager's
   * use count.
   */
  fun disconnect() {
    try {
      connection?.disconnect()
      Log.i("CLOSED", "Disconnect connection");
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Returns true when writing and sending the status request raises no exception; no reply is
   * read.
   */
  fun isConnected(): Boolean {
    if (connection == null) return false
    return try {
      connection?.write(byteArrayOf(0x10, 0x04, 0x01)) // Send status request command (DLE EOT n)
      connection?.send(1000)
      Log.i("PRINTER", "CONNECTION IS ALIVE");
      true
    } catch (e: Exception) {
      false
    }
  }

  fun printSelfTest(): Boolean {
    val template = """               
                     ====== SELF TEST ======
        
                     Printer ID: $printerId
                     Date: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}
        
                     -------------------------
                     ABCDEFGHIJKLMNOPQRSTUVWXYZ
                     abcdefghijklmnopqrstuvwxyz
                     0123456789
                     Symbols: !@#$%^&*()_+-=[]{}|;:'",.<>?/`
                     -------------------------
                     *** Print Test Completed ***
                     
                     
                     
                     
         """.trimIndent()

    return try {

      // connect() runs before acquire so the manager is handed the connection just taken from the
      // pool.
      if (connect()) {
        isPrinting = true
        PrinterConnectionManager.acquire(host, port, connection)
        connection?.write(combinePrintWithSoundAndCut(template))
        connection?.send(1000)
      } else {
        return false
      }

      true
    } catch (e: Exception) {
      false
    } finally {
      isPrinting = false
      PrinterConnectionManager.release(host, port)

      // The connection is closed and the pool key removed only when canClose reports no other
      // user, so the next connect() gets a new entry.
      if (PrinterConnectionManager.canClose(host, port)) {
        Log.i("printSelfTest", "no other worker using [$host:$port], closing connection")
        PrinterConnectionManager.close(host, port)
        Log.i("removeExistingConnection", "Removed Printer key")
        PrinterConnectionPool.removeKey(PhysicalPrinterKey(host, port))
      }
    }
  }

  /**
   * Builds the text, three line feeds, a partial cut, a beep and a printer reset in that order;
   * for a 100-byte template the cut starts at offset 103, the beep at 106 and the reset at 110.
   */
  private fun combinePrintWithSoundAndCut(template: String): ByteArray {
    val templateBytes = template.toByteArray() // Convert template string to byte array
    val feedBytes = byteArrayOf(
      0x0A,
      0x0A,
      0x0A
    ) // Feed lines
    val cutBytes = byteArrayOf(0x1D, 0x56, 0x01) // Partial cut
    val beepBytes = byteArrayOf(
      0x1B,
      0x42,
      0x03,
      0x02
    ) // Beep: ESC B n1 n2
    val combinedBytes =
      ByteArray(templateBytes.size + feedBytes.size + cutBytes.size + beepBytes.size + EscPosPrinterCommands.RESET_PRINTER.size)

    System.arraycopy(templateBytes, 0, combinedBytes, 0, templateBytes.size)
    System.arraycopy(feedBytes, 0, combinedBytes, templateBytes.size, feedBytes.size)
    System.arraycopy(
      cutBytes,
      0,
      combinedBytes,
      templateBytes.size + feedBytes.size,
      cutBytes.size
    )
    System.arraycopy(
      beepBytes,
      0,
      combinedBytes,
      templateBytes.size + feedBytes.size + cutBytes.size,
      beepBytes.size
    )
    System.arraycopy(
      EscPosPrinterCommands.RESET_PRINTER,
      0,
      combinedBytes,
      templateBytes.size + feedBytes.size + cutBytes.size + beepBytes.size,
      EscPosPrinterCommands.RESET_PRINTER.size
    )

    return combinedBytes
  }

  fun addJob(job: PrintJob) {
    queue.offer(job)
  }

  /**
   * The interrupt wakes a thread blocked in poll or in latch.await, so it can stop without waiting
   * out the timeout.
   */
  fun stopWorker() {
    running = false
    interrupt()
  }

  override fun run() {
    while (running) {
      val job = try {
        // The 5-second timeout returns null when the queue is idle, so the running flag is checked
        // again.
        queue.poll(5, TimeUnit.SECONDS)
      } catch (e: InterruptedException) {
        Log.i("PrinterWorker", "InterruptedException [$printerId]")
        // An interrupt while waiting ends the thread at once, and any jobs still queued are left
        // unhandled.
        return
      }
      if (job == null) {
        Log.d("PrinterWorker", "JOB IS NULL:  " + isPrinting)
        continue
      }
      Log.i("JOB", job.contents.size().toString());

      // Without an active network, the job fails with imageLength 0 and the printer is never
      // contacted.
      if (!isNetworkAvailable(context)) {
        Log.i("CHECK CONNECTION", "Connection is down !!")
        PrinterConnectionManager.close(host, port)
        job.callback(PrintResult(false, 0))
        continue;
      }

      var success = false;
      var imageLength = 0
      var type: String = "";
      // attempt is never incremented, so every log reports attempt 1.
      var attempt = 0;


      // Use physical printer lock to ensure sequential access to the same printer
      PhysicalPrinterLockManager.runWithLock(host) {
        try {

          if(!connect()){
            success = false;
            // This leaves only the lambda, so the finally block below still releases and may close
            // the connection.
            return@runWithLock;
          }

          try {
              Log.i("Printer", "acquire connection")
              PrinterConnectionManager.acquire(host, port, connection);
              // The latch holds the host lock until the job's callback fires; if the callback
              // never fires, await blocks until the thread is interrupted.
              val latch = CountDownLatch(1)
                isPrinting = true

              Log.d("PrinterWorker", "setting isPrinting:  " + isPrinting)
              job.print(printer, connection, context) { printStatus ->
                success = printStatus.status
                imageLength = printStatus.imageLength
                type = printStatus.type

                  if (success) {
                      Log.d("Printer", "Print successful on attempt ${attempt + 1}")
                      Log.d("ReactNative", "Print successful on attempt ${attempt + 1}")
                  } else {
                      Log.e("Printer", "Print failed on attempt ${attempt + 1}")
                      Log.d("ReactNative", "Print failed on attempt ${attempt + 1}")
                  }
                // The pause happens inside the callback before countDown, so the lock is held 2 s
                // more for meal and kitchen tickets and 1 s for other types.
                when (job.type.uppercase()) {
                  "MEAL_TICKET" -> Thread.sleep(2000)
                  "KITCHEN_TICKET" -> Thread.sleep(2000)
                  else -> Thread.sleep(1000)
                }
                latch.countDown()
                isPrinting = false
                Log.d("PrinterWorker", "set back isPrinting:  " + isPrinting)
              }
              latch.await()
            } catch (e: InterruptedException) {
              Log.i(
                      "Printer",
                      "throw InterruptedException when printing ${attempt + 1}"
              )
              e.printStackTrace()
              success = false;
            } catch (e: Exception) {
              Log.i(
                      "Printer",
                      "throw Exception when printing ${attempt + 1}. Stop printing"
              )
              e.printStackTrace()
              success = false;
            }
        } finally {
          isPrinting = false;
          Log.i("Printer", "Release connection");
          PrinterConnectionManager.release(host, port)
          if (PrinterConnectionManager.canClose(host, port)) {
            Log.i(
                    "PrinterWorker",
                    "After printing no other worker using [$host:$port], closing connection"
            );
            PrinterConnectionManager.close(host, port)
            Log.i("removeExistingConnection", "Removed Printer key");
            PrinterConnectionPool.removeKey(PhysicalPrinterKey(host, port))
          }else{
            Log.i(
              "PrinterWorker",
              "After printing but another worker still using [$host:$port]"
            );
          }
        }
      }

      // A failed result carries the type reported by the job, while a successful one carries only
      // the image length.
      if (!success) {
        Log.d("JOB", "return call back job:  " + success + " " + type);
        job.callback(PrintResult(false, imageLength, type))
      } else {
        job.callback(PrintResult(true, imageLength))
      }
      if (!success) {
        Log.e("Printer", "Print failed after 1 attempts")
      }
    }
  }

  /**
   * Returns true only when an active network exists and reports itself connected.
   */
  private fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
  }

  /**
   * Drops the pool entry without closing its connection or changing the manager's use count.
   */
  fun removeExistingConnection() {
    PrinterConnectionPool.removeKey(PhysicalPrinterKey(host, port))
    Log.i("removeExistingConnection", "Removed Printer key");
  }
}

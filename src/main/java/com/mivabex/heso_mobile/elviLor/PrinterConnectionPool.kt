/*
 * Keeps one reusable ESC/POS TCP connection per PhysicalPrinterKey. getOrCreatePrinter hands back
 * a cached entry only after isConnected probes it. A failed probe closes the old socket and builds
 * a new pair under the same key, and a missing entry is built the same way. All three methods lock
 * on this object, so lookups, reconnects and removals run one at a time. Connection failures
 * return null instead of throwing.
 */
package com.mivabex.heso_mobile.elviLor

import android.util.Log
import com.dantsu.escposprinter.EscPosPrinterCommands
import com.dantsu.escposprinter.connection.tcp.TcpConnection
import java.util.concurrent.ConcurrentHashMap

object PrinterConnectionPool {
    /**
     * Pairs the command object with the connection it writes to, so the pool can probe and close
     * the socket without going through the printer.
     */
    data class SharedPrinter(
        val printer: EscPosPrinterCommands,
        val connection: TcpConnection
    )

    private val pool = ConcurrentHashMap<PhysicalPrinterKey, SharedPrinter>()

    @Synchronized
    fun getOrCreatePrinter(key: PhysicalPrinterKey): SharedPrinter? {

        var sharedPrinter = pool[key]

        Log.e("PrinterConnectionPool","Pool size " + pool.size)
        Log.e("PrinterConnectionPool","Check existing printer key " + key)

        if (sharedPrinter != null) {
            // isConnected is also @Synchronized on this same object, and JVM monitors are
            // reentrant, so calling it while holding the lock does not block.
            val isConnectionAlive= isConnected(sharedPrinter.connection)
            if (isConnectionAlive) {
                Log.e("Printer","connection still alive")
                return sharedPrinter
            } else {
               Log.e("PrinterConnectionPool","Reconnection");
                try {
                    // The stale socket is closed before the replacement opens.
                    sharedPrinter.connection.disconnect()
                    Log.i("PrinterConnectionPool","disconnect success!! will be re connect")
                    // 3000 is the connect timeout handed to TcpConnection for the new socket.
                    val newConnection = TcpConnection(key.host, key.port, 3000)
                    val printer = EscPosPrinterCommands(newConnection)
                    printer.connect()
                    val newShared = SharedPrinter(printer, newConnection)
                    pool[key] = newShared
                    return newShared
                } catch (e: Exception) {
                    Log.e("PRINTING", "Failed to reconnect to printer at ${key.host}:${key.port}", e)
                    // The old, disconnected entry stays in the map, so the next call for this key
                    // probes it again and retries.
                    return null
                }
            }
        } else {
            try {
                val newConnection = TcpConnection(key.host, key.port, 3000)
                val printer = EscPosPrinterCommands(newConnection)
                printer.connect()
                val newShared = SharedPrinter(printer, newConnection)
                pool[key] = newShared
                return newShared
            } catch (e: Exception) {
                Log.i("getOrCreatePrinter", "Error when connecting printer [$e]")
                return null
            }
        }
    }

    @Synchronized
    fun isConnected(connection: TcpConnection):Boolean {

        return try {
            // DLE EOT 1: real-time printer status request, used as a liveness probe
            val statusCommand = byteArrayOf(0x10, 0x04, 0x01)
            connection.write(statusCommand)
            // send(0) pushes the buffered bytes out. Nothing is read back, so true means only that
            // the write did not throw, and any exception counts as a dead link.
            connection.send(0)
            true
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    fun removeKey(key: PhysicalPrinterKey) {
        // Drops the entry and closes its connection. The next lookup for this key opens a fresh one.
        val sharedPrinter = pool.remove(key)
        sharedPrinter?.connection?.disconnect()
    }

}

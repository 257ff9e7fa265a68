/*
 * Tracks shared TCP printer connections by "host:port" with a usage count, so callers acquire
 * before printing, release afterwards and close only when canClose reports no users. Every method
 * is synchronized on the object, so map and count updates never interleave. Only the first
 * non-null connection handed to acquire for a key is stored; later ones are ignored. Closing
 * removes the entry and disconnects, logging rather than throwing on failure.
 */
package com.mivabex.heso_mobile.elviLor

import android.util.Log
import com.dantsu.escposprinter.connection.tcp.TcpConnection

object PrinterConnectionManager {

    private data class ConnectionRef(
        val host: String,
        val port: Int,
        var usageCount: Int = 0,
        var lastActive: Long = System.currentTimeMillis(),
        var connection: TcpConnection? = null
    )

    private val connections = mutableMapOf<String, ConnectionRef>()

    private fun key(host: String, port: Int): String = "$host:$port"

    @Synchronized
    fun acquire(host: String, port: Int, connection: TcpConnection?) {
        val key = key(host, port)

        val ref = connections.getOrPut(key) {
            ConnectionRef(host, port)
        }

        ref.usageCount++
        ref.lastActive = System.currentTimeMillis()

        if (ref.connection == null) {
            ref.connection = connection
        }

        println("Acquire [$key], usage=${ref.usageCount}")
    }


    @Synchronized
    fun release(host: String, port: Int) {
        val key = key(host, port)

        val ref = connections[key] ?: return

        // The count is clamped at zero, so extra releases cannot drive it negative.
        if (ref.usageCount > 0) ref.usageCount--

        ref.lastActive = System.currentTimeMillis()

        println("Release [$key], usage=${ref.usageCount}")
    }


    @Synchronized
    fun canClose(host: String, port: Int): Boolean {
        val key = key(host, port)

        // An unknown key has no users, so it counts as closable.
        val ref = connections[key] ?: return true

        return ref.usageCount <= 0
    }


    @Synchronized
    fun close(host: String, port: Int) {
        val key = key(host, port)

        // Removing first means a later acquire starts a fresh entry with count 0 and no stored
        // connection.
        val ref = connections.remove(key)

        if (ref == null) return
        try {
            ref.connection?.disconnect()
            Log.i(
                "PrinterConnectionManager",
                "Closed connection [$key]"
            )
        } catch (e: Exception) {

            Log.i(
                "PrinterConnectionManager",
                "Error closing connection [$key]: ${e.message}"
            )
        }
    }
}

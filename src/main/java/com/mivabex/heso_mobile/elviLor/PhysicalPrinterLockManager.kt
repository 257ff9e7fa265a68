/*
 * Serializes actions per printer id: each id maps to one lock object, created on first use and
 * kept for the life of the process.
 */
package com.mivabex.heso_mobile.elviLor

import java.util.concurrent.ConcurrentHashMap

object PhysicalPrinterLockManager {

    private val locks = ConcurrentHashMap<String, Any>()

    fun runWithLock(physicalId: String, action: () -> Unit) {

        // computeIfAbsent is atomic, so two threads asking for a new id get the same lock.
        val lock =
            locks.computeIfAbsent(physicalId) { Any() }

        synchronized(lock) {
            action()
        }
    }
}
